// Stand-in for the 360 statistics SDK: there is no statistics service here.
package com.qihoo.stat;

public class QHStatDo {

	public static void OnExit() {
	}
}
