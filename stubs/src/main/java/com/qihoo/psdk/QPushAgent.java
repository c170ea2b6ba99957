// Stand-in for the 360 push SDK: there is no push service here.
package com.qihoo.psdk;

import android.content.Context;

public class QPushAgent {

	public static void init(Context context) {
	}
}
