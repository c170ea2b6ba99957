/*
 * Handle per request: the parsed reply (object or array, the other null), caller data, the
 * listener and a cancel flag.
 */
package com.zennobex.android.jgxcore;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONHttpRequestStub {

	public JSONObject mJSONObject = null;
	public JSONArray mJSONArray = null;
	public Object mUserData = null;

	JSONHttpRequestListener mListener = null;
	volatile boolean mCancelled = false;

	JSONHttpRequestStub(JSONHttpRequestListener listener, Object userData) {
		mListener = listener;
		mUserData = userData;
	}
}
