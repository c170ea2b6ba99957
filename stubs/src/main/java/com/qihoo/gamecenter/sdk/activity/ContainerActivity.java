// Stand-in for the 360 game center SDK: the activity that hosts its screens; the stand-in shows none.
package com.qihoo.gamecenter.sdk.activity;

import android.app.Activity;

public class ContainerActivity extends Activity {
}
