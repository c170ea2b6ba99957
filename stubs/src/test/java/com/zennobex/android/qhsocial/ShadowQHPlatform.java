// Stand-in for the game's native half (the JNI library qhplatform, which no machine here has): a Robolectric shadow
// of QHPlatform that loads no library and keeps each native call as a line, e.g. "nativeOnLoginDone 1".
package com.zennobex.android.qhsocial;

import java.util.List;
import java.util.Vector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(QHPlatform.class)
public class ShadowQHPlatform {

	public static final List<String> calls = new Vector<String>();

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected void setJavaObject() {
		calls.add("setJavaObject");
	}

	@Implementation
	protected void nativeOnLoginDone(int status) {
		calls.add("nativeOnLoginDone " + status);
	}

	@Implementation
	protected void nativeOnExitDone(int status) {
		calls.add("nativeOnExitDone " + status);
	}

	@Implementation
	protected void nativeOnAntiAddictionDone(int status) {
		calls.add("nativeOnAntiAddictionDone " + status);
	}

	@Implementation
	protected void nativeOnRealNameRegisterDone(int status) {
		calls.add("nativeOnRealNameRegisterDone " + status);
	}

	@Implementation
	protected void nativeOnPurchaseDone(int status, String itemId,
			String price, String orderId, String userData, String extra) {
		calls.add("nativeOnPurchaseDone " + status + " " + itemId + " " + price
				+ " " + orderId + " " + userData + " " + extra);
	}
}
