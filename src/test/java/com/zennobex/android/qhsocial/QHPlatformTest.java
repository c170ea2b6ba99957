/*
 * Checks, job by job, which native calls QHPlatform makes, as ShadowQHPlatform records them. Each
 * test sets the Matrix answers and Matrix.paid, starts a PayServer when the job reaches the pay
 * server, calls the platform and polls with reported(). Purchase lines read status, item, price,
 * order id, user data and extra.
 */
package com.zennobex.android.qhsocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.qihoo.gamecenter.sdk.matrix.Matrix;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QHPlatformTest {

	/**
	 * Toast text the tests expect when the pay server cannot be reached or refuses an order.
	 */
	private static final String NETWORK_ERROR = "网络错误，请重试。";

	private GameActivity mActivity;
	private QHPlatform mPlatform;
	private PayServer mServer;

	@Before
	public void setUp() {
		// These lists are static and outlive each test; left uncleared, a line from an earlier
		// test could satisfy reported().
		ShadowQHPlatform.calls.clear();
		Matrix.answers.clear();
		Matrix.paid = false;
		mActivity = Robolectric.buildActivity(GameActivity.class).setup().get();
		mPlatform = new QHPlatform(mActivity);
	}

	@After
	public void tearDown() {
		if (null != mServer) {
			mServer.stop();
		}
	}

	// runs the game's frames, as its loop would, until the native half hears the line (false after two seconds)
	private boolean reported(String line) throws InterruptedException {
		// remove() consumes one matching line, so a test can wait for the same line again later.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			mPlatform.update();
			if (ShadowQHPlatform.calls.remove(line)) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	/**
	 * Waits for a successful login so later steps run signed in; the token must be one the running
	 * PayServer knows.
	 */
	private void signIn(String token) throws InterruptedException {
		Matrix.answers.put(257, "{\"data\":{\"access_token\":\"" + token + "\"}}");
		mPlatform.login();
		assertTrue(reported("nativeOnLoginDone 1"));
	}

	@Test
	public void antiAddictionReportsTheStatusOrShowsTheError() throws Exception {
		// The status of the first ret entry is expected unchanged; the error reply below gives -1
		// and toasts its error_msg.
		Matrix.answers.put(2052, "{\"error_code\":0,\"content\":{\"ret\":[{\"status\":2}]}}");
		mPlatform.antiAddiction();
		assertTrue(reported("nativeOnAntiAddictionDone 2"));

		Matrix.answers.put(2052, "{\"error_code\":4009,\"error_msg\":\"busy\"}");
		mPlatform.antiAddiction();
		assertTrue(reported("nativeOnAntiAddictionDone -1"));
		assertEquals("busy", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void realNameRegisterReportsWhetherTheScreenAnswered() throws Exception {
		Matrix.answers.put(260, "{}");
		mPlatform.realNameRegister();
		assertTrue(reported("nativeOnRealNameRegisterDone 1"));

		// With no answer, Matrix hands the callback null, which is expected to report 0.
		Matrix.answers.clear();
		mPlatform.realNameRegister();
		assertTrue(reported("nativeOnRealNameRegisterDone 0"));
	}

	@Test
	public void exitEndsTheGameOnlyWhenThePlayerQuits() throws Exception {
		mPlatform.update();
		assertFalse(ShadowQHPlatform.calls.contains("nativeOnExitDone 0"));

		Matrix.answers.put(2050, "{\"which\":1}");
		mPlatform.exit();
		assertTrue(reported("nativeOnExitDone 1"));
		// which 1 reports 1 but keeps the game running; which 2 below finishes the activity.
		assertFalse(mActivity.isFinishing());

		Matrix.answers.put(2050, "{\"which\":2}");
		mPlatform.exit();
		assertTrue(reported("nativeOnExitDone 2"));
		assertTrue(mActivity.isFinishing());
	}

	@Test
	public void loginTakesTheIdThatThePayServerGivesTheToken() throws Exception {
		mServer = new PayServer("token-a", "1001");
		signIn("token-a");
		assertEquals("1001", mPlatform.getUserId());
		assertEquals("token-a", mPlatform.getToken());
		assertTrue(mPlatform.isLogined());
	}

	@Test
	public void loginFailsForAnUnknownTokenOrAClosedScreen() throws Exception {
		mServer = new PayServer("token-a", "1001");
		// PayServer answers {} for the unknown token-x, so there is no id; the null answer after
		// it is the closed screen.
		Matrix.answers.put(257, "{\"data\":{\"access_token\":\"token-x\"}}");
		mPlatform.login();
		assertTrue(reported("nativeOnLoginDone 0"));

		Matrix.answers.clear();
		mPlatform.login();
		assertTrue(reported("nativeOnLoginDone 0"));
		assertFalse(mPlatform.isLogined());
	}

	@Test
	public void loginFailsWithTheNetworkErrorWhenThePayServerIsDown() throws Exception {
		// Stopping at once leaves the proxy on a closed loopback port, so requests to the pay
		// server cannot connect.
		new PayServer().stop();
		Matrix.answers.put(257, "{\"data\":{\"access_token\":\"token-a\"}}");
		mPlatform.login();
		assertTrue(reported("nativeOnLoginDone 0"));
		assertEquals(NETWORK_ERROR, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void switchAccountReplacesTheFirstAccount() throws Exception {
		mServer = new PayServer("token-a", "1001", "token-b", "1002");
		signIn("token-a");
		Matrix.answers.put(258, "{\"data\":{\"access_token\":\"token-b\"}}");
		mPlatform.switchAccount();
		assertTrue(reported("nativeOnLoginDone 1"));
		assertEquals("1002", mPlatform.getUserId());
		assertEquals("token-b", mPlatform.getToken());
	}

	@Test
	public void unpaidPurchaseFailsWithTheServersOrder() throws Exception {
		mServer = new PayServer("token-a", "1001");
		signIn("token-a");
		mPlatform.startPurchase();
		mPlatform.payPurchase("gem", "6", "Gem", "a gem", "u1", "", "ch", "", "data-1");
		// Order 1 is the first id PayServer hands out; it stays at status 3 without a payment
		// notice, and 0 is expected.
		assertTrue(reported("nativeOnPurchaseDone 0 gem 6 1 data-1 "));

		// After stopPurchase() the report is expected to wait until startPurchase(); the failed
		// wait takes about two seconds.
		mPlatform.stopPurchase();
		mPlatform.payPurchase("gem", "6", "Gem", "a gem", "u1", "", "ch", "", "data-2");
		assertFalse(reported("nativeOnPurchaseDone 0 gem 6 2 data-2 "));
		mPlatform.startPurchase();
		assertTrue(reported("nativeOnPurchaseDone 0 gem 6 2 data-2 "));
	}

	@Test
	public void purchaseBeforeSignInIsRefusedByTheServer() throws Exception {
		mServer = new PayServer("token-a", "1001");
		mPlatform.startPurchase();
		mPlatform.payPurchase("gem", "6", "Gem", "a gem", "u1", "", "ch", "", "data-1");
		// Without sign-in, model=1 gives payId -1, which is expected as the order id.
		assertTrue(reported("nativeOnPurchaseDone 0 gem 6 -1 data-1 "));
		assertEquals(NETWORK_ERROR, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void paidPurchaseIsReportedUntilTheGameFinishesIt() throws Exception {
		mServer = new PayServer("token-a", "1001");
		signIn("token-a");
		// Matrix then notifies the pay server, which marks order 1 paid with status 1.
		Matrix.paid = true;
		mPlatform.startPurchase();
		mPlatform.payPurchase("gem", "6", "Gem", "a gem", "u1", "", "ch", "", "data-1");
		assertFalse(reported("nativeOnPurchaseDone 0 gem 6 1 data-1 "));
		mPlatform.startPurchase();
		assertTrue(reported("nativeOnPurchaseDone 1 gem 6 1 data-1 "));

		// A new platform on the same activity still reports the paid order; after
		// finishPurchase("1"), the next one does not.
		mPlatform.free();
		mPlatform = new QHPlatform(mActivity);
		mPlatform.startPurchase();
		assertTrue(reported("nativeOnPurchaseDone 1 gem 6 1 data-1 "));

		mPlatform.finishPurchase("1");
		mPlatform.free();
		mPlatform = new QHPlatform(mActivity);
		mPlatform.startPurchase();
		assertFalse(reported("nativeOnPurchaseDone 1 gem 6 1 data-1 "));
	}
}
