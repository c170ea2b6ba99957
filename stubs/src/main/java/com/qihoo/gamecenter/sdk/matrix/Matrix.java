// Stand-in for the 360 game center SDK's entry point. It shows no screen: each screen hands its callback, at once,
// the answer that the run set for its function_code (what the player chose), or null where none was set (the
// player closed it). The pay screen (1025) answers unpaid unless a test's own call set paid; then it notifies the
// intent's notify_uri of the order, as the payment service does, and answers paid.
package com.qihoo.gamecenter.sdk.matrix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;

public class Matrix {

	// the player's answer on each screen, by function_code
	public static final Hashtable<Integer, String> answers = new Hashtable<Integer, String>();
	public static boolean paid = false;

	public static void init(Activity activity) {
	}

	public static void destroy(Context context) {
	}

	public static void invokeActivity(Context context, Intent intent,
			IDispatcherCallback callback) {
		int functionCode = intent.getIntExtra("function_code", 0);
		if (1025 == functionCode) {
			callback.onFinished(pay(intent));
		} else {
			callback.onFinished(answers.get(functionCode));
		}
	}

	public static void execute(Context context, Intent intent,
			IDispatcherCallback callback) {
		invokeActivity(context, intent, callback);
	}

	private static String pay(Intent intent) {
		if (paid) {
			try {
				String form = "app_order_id="
						+ URLEncoder.encode(intent.getStringExtra("app_order_id"), "UTF-8")
						+ "&amount=" + intent.getStringExtra("amount");
				HttpURLConnection connection = (HttpURLConnection) new URL(
						intent.getStringExtra("notify_uri")).openConnection();
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				out.write(form.getBytes("UTF-8"));
				out.close();
				if (200 == connection.getResponseCode()) {
					return "{\"error_code\":0,\"error_msg\":\"paid\"}";
				}
			} catch (IOException e) {
			}
		}
		return "{\"error_code\":-1,\"error_msg\":\"not paid\"}";
	}
}
