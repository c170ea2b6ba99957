// Stand-in for the game's pay server (http://payserver.example/pay/qihu, and /pay/qihucb where the payment service
// notifies it), on loopback. It knows the accounts that the run gives (token, id) and keeps its orders in memory:
// model=token gives the id of a known token; model=1 a new order for a known token, else "-1"; model=2 the status of
// each asked order, 3 until it is paid, then 1. Starting it points the JVM's http proxy at it, so the URLs in
// QHPlatform stay as written.
package com.zennobex.android.qhsocial;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayServer implements HttpHandler {

	private HttpServer mServer = null;
	private Map<String, String> mAccounts = new HashMap<String, String>();
	private Map<String, Integer> mOrders = new HashMap<String, Integer>();

	public PayServer(String... tokensAndIds) throws IOException {
		for (int i = 0; i + 1 < tokensAndIds.length; i += 2) {
			mAccounts.put(tokensAndIds[i], tokensAndIds[i + 1]);
		}
		mServer = HttpServer.create(new InetSocketAddress(
				InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/pay/", this);
		mServer.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort",
				String.valueOf(mServer.getAddress().getPort()));
	}

	public void stop() {
		mServer.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(),
				"UTF-8").split("&")) {
			String[] nameValue = pair.split("=", 2);
			if (2 == nameValue.length) {
				form.put(URLDecoder.decode(nameValue[0], "UTF-8"),
						URLDecoder.decode(nameValue[1], "UTF-8"));
			}
		}
		String answer = null;
		try {
			answer = answer(exchange.getRequestURI().getPath(), form);
		} catch (JSONException e) {
		}
		if (null == answer) {
			exchange.sendResponseHeaders(400, -1);
			exchange.close();
			return;
		}
		byte[] body = answer.getBytes("UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private String answer(String path, Map<String, String> form)
			throws JSONException {
		if ("/pay/qihucb".equals(path)) {
			String orderid = form.get("app_order_id");
			if (null != orderid && mOrders.containsKey(orderid)) {
				mOrders.put(orderid, 1);
			}
			return "ok";
		}
		String model = form.get("model");
		if ("token".equals(model)) {
			String id = mAccounts.get(form.get("token"));
			return null == id ? "{}" : new JSONObject().put("id", id).toString();
		}
		if ("1".equals(model)) {
			String orderid = "-1";
			if (mAccounts.containsKey(form.get("token"))) {
				orderid = String.valueOf(mOrders.size() + 1);
				mOrders.put(orderid, 3);
			}
			return new JSONObject().put("payId", orderid).toString();
		}
		if ("2".equals(model)) {
			JSONArray statuses = new JSONArray();
			for (String orderid : form.get("payIds").split(",")) {
				if (mOrders.containsKey(orderid)) {
					statuses.put(new JSONObject().put("payId", orderid)
							.put("status", mOrders.get(orderid)));
				}
			}
			return statuses.toString();
		}
		return null;
	}
}
