/*
 * Callbacks for a JSONHttpRequest: done or error on the main looper, cancel from cancel() itself.
 */
package com.zennobex.android.jgxcore;

public interface JSONHttpRequestListener {

	void OnJSONRequestDone(JSONHttpRequestStub stub);

	void OnJSONRequestError(JSONHttpRequestStub stub, int statuscode);

	void OnJSONRequestCancel(JSONHttpRequestStub stub);
}
