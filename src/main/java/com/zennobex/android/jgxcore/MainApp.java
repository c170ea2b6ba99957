/*
 * Keeps the activity it was built with so callers can finish it.
 */
package com.zennobex.android.jgxcore;

import android.app.Activity;

public class MainApp {

	private Activity mActivity = null;

	public MainApp(Activity activity) {
		mActivity = activity;
	}

	public void exitApp() {
		mActivity.finish();
	}
}
