/*
 * Drives one QHPlatform through sign-in, anti-addiction, real-name register, an unpaid purchase
 * and exit against a loopback PayServer, setting the Matrix answer that each step needs before the
 * call. frames() follows each call and clears the recorded lines after printing them.
 */
package com.zennobex.android.qhsocial;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.qihoo.gamecenter.sdk.matrix.Matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The start: plays the game's part around QHPlatform, as its activity and native half would, and prints what the
// native half hears for each job. Run it with: mvn -q test -Dtest=GameExample
@RunWith(RobolectricTestRunner.class)
public class GameExample {

	private QHPlatform mPlatform;

	@Test
	public void play() throws Exception {
		// Started first so the http proxy points at it; it knows player-token, the token the
		// sign-in answer gives, with id 360001.
		PayServer server = new PayServer("player-token", "360001");
		GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
		mPlatform = new QHPlatform(activity);
		frames("start");

		Matrix.answers.put(257, "{\"data\":{\"access_token\":\"player-token\"}}");
		mPlatform.login();
		frames("sign-in");
		System.out.println("  user id " + mPlatform.getUserId() + ", token " + mPlatform.getToken());

		Matrix.answers.put(2052, "{\"error_code\":0,\"content\":{\"ret\":[{\"status\":0}]}}");
		mPlatform.antiAddiction();
		frames("anti-addiction");

		Matrix.answers.put(260, "{}");
		mPlatform.realNameRegister();
		frames("real-name register");

		// No answer is set and Matrix.paid stays false, so the pay screen answers unpaid.
		mPlatform.startPurchase();
		mPlatform.payPurchase("gem", "6", "Gem", "a bag of gems", "player", "", "demo", "", "bag-1");
		frames("purchase (the player does not pay)");

		Matrix.answers.put(2050, "{\"which\":2}");
		mPlatform.exit();
		frames("exit");
		System.out.println("  game finishing: " + activity.isFinishing());

		mPlatform.stopPurchase();
		mPlatform.free();
		server.stop();
	}

	// the game's frame loop: lets the main looper run and calls update() until the native half hears something
	private void frames(String job) throws InterruptedException {
		System.out.println(job + ":");
		int frame = 0;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			mPlatform.update();
			Thread.sleep(20);
		} while (ShadowQHPlatform.calls.isEmpty() && ++frame < 250);
		for (String call : ShadowQHPlatform.calls) {
			System.out.println("  " + call);
		}
		ShadowQHPlatform.calls.clear();
	}
}
