/*
 * Runs a form-encoded HTTP POST on a new thread, reads the body only on status 200, then posts the
 * outcome through mHandler to the main looper, which parses it as JSON into the stub that
 * request() has already returned. cancel() sets the stub's flag, so a reply posted later is
 * dropped, and it calls OnJSONRequestCancel at once on the caller's thread.
 */
package com.zennobex.android.jgxcore;

import android.content.Context;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JSONHttpRequest {

	private Handler mHandler = null;

	public JSONHttpRequest(Context context) {
		// Bound to the context's main looper so that deliver() runs listener callbacks on the main
		// thread.
		mHandler = new Handler(context.getMainLooper());
	}

	// POSTs the params form-encoded on a background thread; the listener hears back on the main looper
	public JSONHttpRequestStub request(final String url,
			final List<NameValuePair> params,
			JSONHttpRequestListener listener, Object userData) {
		final JSONHttpRequestStub stub = new JSONHttpRequestStub(listener,
				userData);
		new Thread() {
			public void run() {
				int statuscode = -1;
				String body = null;
				try {
					HttpURLConnection connection = post(url, params);
					statuscode = connection.getResponseCode();
					if (200 == statuscode) {
						body = read(connection.getInputStream());
					}
				} catch (IOException e) {
					// Any IOException, even one after a 200 status was read, reports -1 through
					// OnJSONRequestError.
					statuscode = -1;
				}
				deliver(stub, statuscode, body);
			}
		}.start();
		return stub;
	}

	public void cancel(JSONHttpRequestStub stub) {
		stub.mCancelled = true;
		stub.mListener.OnJSONRequestCancel(stub);
	}

	private void deliver(final JSONHttpRequestStub stub, final int statuscode,
			final String body) {
		mHandler.post(new Runnable() {
			public void run() {
				// A cancel() made before this runnable runs suppresses every other callback; the
				// network work itself is not stopped.
				if (stub.mCancelled) {
					return;
				}
				if (200 != statuscode) {
					stub.mListener.OnJSONRequestError(stub, statuscode);
					return;
				}
				// A body that is not JSON, or is a bare string or number, leaves both fields null
				// yet still ends in OnJSONRequestDone.
				try {
					Object value = new JSONTokener(body).nextValue();
					if (value instanceof JSONObject) {
						stub.mJSONObject = (JSONObject) value;
					} else if (value instanceof JSONArray) {
						stub.mJSONArray = (JSONArray) value;
					}
				} catch (JSONException e) {
				}
				stub.mListener.OnJSONRequestDone(stub);
			}
		});
	}

	private static HttpURLConnection post(String url,
			List<NameValuePair> params) throws IOException {
		StringBuilder form = new StringBuilder();
		// Builds name=value pairs joined by &, each side URL-encoded as UTF-8; a null value is
		// sent empty, e.g. (a, null),(b, x y) gives a=&b=x+y.
		for (NameValuePair pair : params) {
			if (form.length() > 0) {
				form.append('&');
			}
			String value = pair.getValue() == null ? "" : pair.getValue();
			form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
					.append(URLEncoder.encode(value, "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url)
				.openConnection();
		// setDoOutput makes the connection send a POST; the body is written before returning, so
		// request() only waits for the reply.
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type",
				"application/x-www-form-urlencoded; charset=UTF-8");
		OutputStream out = connection.getOutputStream();
		out.write(form.toString().getBytes("UTF-8"));
		out.close();
		return connection;
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return bytes.toString("UTF-8");
	}
}
