/*
 * Activity base that gives each instance a MainApp holding itself.
 */
package com.zennobex.android.jgxcore;

import android.app.Activity;

public class SimpleActivity extends Activity {

	public MainApp mMainApp = new MainApp(this);
}
