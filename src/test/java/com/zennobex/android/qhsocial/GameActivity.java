/*
 * Empty SimpleActivity subclass that the tests build with Robolectric.
 */
package com.zennobex.android.qhsocial;

import com.zennobex.android.jgxcore.SimpleActivity;

public class GameActivity extends SimpleActivity {
}
