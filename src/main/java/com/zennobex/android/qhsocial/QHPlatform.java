/*
 * Connects a native game layer to a game-center SDK for login, account switching, exit,
 * anti-addiction and real-name screens, and to a pay server for purchases. Public methods only
 * post a message to a Handler, which later runs the SDK or HTTP work on the thread that built this
 * object. Callbacks record results in flags and in the notify list, and the host must keep calling
 * update() to pass them to native code. A purchase asks the server for an order id, opens the SDK
 * pay screen, then polls the server for that order's status on a timer until a final status
 * arrives. Orders that have an id are kept in a file: load() reads it in the constructor and
 * save() writes it in free().
 */
package com.zennobex.android.qhsocial;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.zennobex.android.jgxcore.JSONHttpRequest;
import com.zennobex.android.jgxcore.JSONHttpRequestListener;
import com.zennobex.android.jgxcore.JSONHttpRequestStub;
import com.zennobex.android.jgxcore.SimpleActivity;
import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.qihoo.psdk.QPushAgent;
import com.qihoo.stat.QHStatDo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QHPlatform {

	private final String TAG = "QHPlatform";
	private String mAppId = "";
	/**
	 * Holds the telephony device id, or the Wi-Fi MAC address when that is empty. It is sent as
	 * "imei" with each order request.
	 */
	private String mIMEI = "";
	private String mPackageName = "";
	/**
	 * Holds the app's versionName, or "0" when the package lookup fails.
	 */
	private String mGVersion = "";
	private SimpleActivity mMainActivity = null;

	private ProgressDialog mProgressDialog = null;

	private TextView mItemInfoView = null;

	/**
	 * Built in the constructor, so it is bound to that thread's Looper; every message-driven SDK
	 * and HTTP call runs there.
	 */
	private Handler mHandler = null;
	private JSONHttpRequest mJSONHttpRequest = null;
	private JSONHttpRequestStub mRequestOrderIdStub = null;
	private JSONHttpRequestStub mRequestInfoStub = null;

	/**
	 * Item lookup used by payPurchase; when an id is missing, a new ItemInfo is built from the
	 * call's arguments instead.
	 */
	private Hashtable<String, ItemInfo> mItems = new Hashtable<String, ItemInfo>();
	/**
	 * Delay in milliseconds (20 s) before each scheduled order-status poll.
	 */
	private int mRequestInterval = 20000;
	/**
	 * Poll budget that startPurchase and payPurchase give each payment. getOrderInfo takes one off
	 * per pass and skips a payment once it reaches 0.
	 */
	private int mTryRequestCount = 10;

	private Timer mRequestScheduleTimer = null;
	private static final String kHistory_File_Name = "qihuhistory.dat";
	/**
	 * Codes for mHandler messages; their values serve only as switch keys in dispatchMessage.
	 */
	private static final int kPay = 0;
	private static final int kGetOrderInfo = 3;
	private static final int kLogin = 5;
	private static final int kSwitchAccount = 6;
	private static final int kExit = 7;
	private static final int kAntiAddiction = 8;
	private static final int kRealNameRegister = 9;

	/**
	 * Set to 1 on login success and 0 on failure; stays -1 before any attempt.
	 */
	private int loginStatus = -1;
	private String mQiHooId;
	private String mQiHooToken;
	/**
	 * Set by the login callbacks; update() clears it and then reports mLogined to native code.
	 */
	private boolean mLoginStatusChanged = false;
	private boolean mLogined = false;

	/**
	 * JSON text with type "qh" and the token, built on login success.
	 */
	private String Session = null;
	private boolean mSwitchAccountStatusChanged = false;
	private boolean mExitStatusChanged = false;
	/**
	 * The "which" value from the exit screen's result, passed to nativeOnExitDone.
	 */
	private int mExitStatus;

	private boolean mAntiAddictionStatusChanged = false;
	private int mAntiAddictionStatus;
	private boolean mRealNameRegisterStatusChanged = false;
	private int mRealNameRegisterStatus;
	/**
	 * Controls whether update() delivers purchase results; startPurchase sets it and stopPurchase
	 * clears it.
	 */
	private boolean mStarted = false;
	
	private String mAppName;

	private boolean mIsLandscape = true; // 是否横屏

	// payment
	private class ItemInfo {
		public String id = "";
		public String productId = "";
		public String name = "";
		public String price = "";
		public String desc = "";
		public String local = "";
		public String currency = "";
		public String baseproductid = "";
	}

	/**
	 * Holds the state of one purchase, stored in mPayments under its server order id. mStatus is
	 * the result reported to native code; mServerStatus drives polling, because getOrderInfo only
	 * queries payments whose mServerStatus is 0.
	 */
	private class PayInfo {

		public final static int STATUS_PENDING = -1;
		public final static int STATUS_FAILED = 0;
		public final static int STATUS_SUCCESSFUL = 1;

		public int mStatus;
		/**
		 * Starts at -1, is 0 while a status query is due, and otherwise holds the last status the
		 * server or pay callback set.
		 */
		public int mServerStatus;
		public ItemInfo mInfo;
		public String mUID;
		public String mUserName;
		public String mChannel;
		public String mCBURL;
		public String mUserData;

		public String mSubId;
		public String mOrderId;

		/**
		 * Remaining poll budget; -1 (the default, and what load() leaves) means unlimited and is
		 * never decremented.
		 */
		public int mRequestCount;

		public PayInfo() {
			mStatus = STATUS_PENDING;
			mServerStatus = STATUS_PENDING;
			mUID = "";
			mChannel = "";
			mCBURL = "";
			mUserData = "";
			mSubId = "";
			mOrderId = "";
			mRequestCount = -1;
		}
	}

	/**
	 * The purchase in progress from payPurchase until the SDK pay callback handles a known error
	 * code and sets this to null. A new payPurchase call replaces it.
	 */
	private PayInfo mCurPayInfo = null;
	/**
	 * Orders that have a server id, saved and loaded by save/load. An entry is removed by
	 * finishPurchase or when the server reports status 4.
	 */
	private Hashtable<String, PayInfo> mPayments = new Hashtable<String, PayInfo>();

	/**
	 * Order ids that have a status query in flight, so getOrderInfo never puts the same order in
	 * two queries at once. The ids are released when that query finishes, fails or is cancelled.
	 */
	private Hashtable<String, PayInfo> mRequestStatusList = new Hashtable<String, PayInfo>();
	/**
	 * Results waiting to be delivered by update(); filled from callbacks and emptied while its own
	 * lock is held.
	 */
	private Vector<PayInfo> mNotifyList = new Vector<PayInfo>();

	/**
	 * User messages and server endpoints. PayURL serves three requests told apart by "model": 1
	 * creates an order, 2 queries statuses, and "token" resolves a login token.
	 */
	private static final class strings {
		public static String NetworkError = "网络错误，请重试。";
		public static String Connecting = "正在处理数据,请稍候……";
		public static String PayURL = "http://payserver.example/pay/qihu";
		public static String NotifyURL = "http://payserver.example/pay/qihucb";
	}

	/**
	 * Reads the orientation, starts the SDK, builds the handler, and collects device, version and
	 * app-name data. It then creates the HTTP client and restores saved payments. setJavaObject is
	 * called last, after every field is set.
	 */
	@SuppressLint("NewApi")
	public QHPlatform(SimpleActivity activity) {
		mMainActivity = activity;
		// The orientation is read only once here; every SDK screen opened later uses mIsLandscape.
		if (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT == mMainActivity
				.getRequestedOrientation()) {
			mIsLandscape = false;
		}
		Matrix.init(activity);
		QPushAgent.init(activity);
		// Overrides dispatchMessage, so each code runs its task directly on the handler's thread.
		mHandler = new Handler() {
			public void dispatchMessage(Message msg) {
				switch (msg.what) {
				case kPay: {
					doRequestOrderId();
				}
					break;
				case kGetOrderInfo: {
					getOrderInfo();
				}
					break;
				case kLogin: {
					qhlogin();
				}
					break;
				case kSwitchAccount: {
					qhSwitchAccount();
				}
					break;
				case kExit: {
					qhExit();
				}
					break;
				case kAntiAddiction: {
					qhAntiAddiction();
				}
					break;
				case kRealNameRegister: {
					qhRealNameRegister();
				}
					break;
				default:
					break;
				}
			}
		};

		// The name comes from the activity class's Java package. It is used both as pkgid and for
		// the versionName lookup, so the lookup falls back to "0" when no installed package has
		// that name.
		mPackageName = mMainActivity.getClass().getPackage().getName();
		TelephonyManager tel = (TelephonyManager) mMainActivity
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (null != tel) {
			mIMEI = tel.getDeviceId();
		}
		// Falls back to the Wi-Fi MAC address when the telephony id is null or empty.
		if (TextUtils.isEmpty(mIMEI)) {
			WifiManager wm = (WifiManager) mMainActivity
					.getSystemService(Context.WIFI_SERVICE);
			if (null != wm) {
				mIMEI = wm.getConnectionInfo().getMacAddress();
			}
		}
		try {
			mGVersion = mMainActivity.getPackageManager().getPackageInfo(
					mPackageName, 0).versionName;
		} catch (Exception e) {
			mGVersion = "0";
		}
		
		Log.i(TAG, "getAppName");
		ApplicationInfo appInfo = mMainActivity.getApplicationInfo();
		// The application label is cast straight to String.
		mAppName = (String) mMainActivity.getPackageManager().getApplicationLabel(appInfo);
		Log.i(TAG, "getAppName done."+mAppName);
		
		mJSONHttpRequest = new JSONHttpRequest(mMainActivity);
		// Restores saved orders before any poll can run, so they are queried with the rest.
		load();

		setJavaObject();
	}

	/**
	 * Cancels the login and order-id requests, saves the current payments, then shuts down the SDK
	 * and stats. Call it when the host is done with this object.
	 */
	public void free() {
		if (null != mRequestInfoStub) {
			mJSONHttpRequest.cancel(mRequestInfoStub);
			mRequestInfoStub = null;
		}
		if (null != mRequestOrderIdStub) {
			mJSONHttpRequest.cancel(mRequestOrderIdStub);
			mRequestOrderIdStub = null;
		}
		save();
		Matrix.destroy(mMainActivity);
		QHStatDo.OnExit();
	}

	public String getUserId() {
		return mQiHooId;
	}

	/**
	 * Returns an empty string instead of null before a token exists.
	 */
	public String getToken() {
		if (mQiHooToken == null) {
			return "";
		} else {
			return mQiHooToken;
		}
	}

	public boolean isLogined() {
		return mLogined;
	}

	/**
	 * Only posts a message; the SDK screen opens later on the handler thread, and the result
	 * reaches native code through update().
	 */
	public void login() {
		mHandler.sendEmptyMessage(kLogin);
	}

	public void switchAccount() {
		mHandler.sendEmptyMessage(kSwitchAccount);
	}

	public void exit() {
		mHandler.sendEmptyMessage(kExit);
	}

	public void antiAddiction() {
		mHandler.sendEmptyMessage(kAntiAddiction);
	}

	public void realNameRegister() {
		mHandler.sendEmptyMessage(kRealNameRegister);
	}

	/**
	 * Turns on result delivery, gives every stored payment a fresh poll budget, and lists again
	 * every payment that already has a result. It then polls at once on the caller's thread
	 * instead of through mHandler. For example, an order restored by load() with count -1 gets 10
	 * here.
	 */
	public void startPurchase() {
		mStarted = true;
		mNotifyList.clear();
		synchronized (mPayments) {
			Enumeration<PayInfo> enumeration = mPayments.elements();
			if (null != enumeration) {
				while (enumeration.hasMoreElements()) {
					PayInfo payinfo = enumeration.nextElement();
					payinfo.mRequestCount = mTryRequestCount;
					// Orders with a final result stay in mPayments until finishPurchase, so each
					// startPurchase reports them again.
					if (PayInfo.STATUS_PENDING != payinfo.mStatus) {
						synchronized (mNotifyList) {
							mNotifyList.add(payinfo);
						}
					}
				}
			}
		}
		getOrderInfo();
	}

	/**
	 * Builds mCurPayInfo from the known item, or from the arguments when the item is unknown, then
	 * posts kPay. An empty price keeps the item's price, and an empty username falls back to uid.
	 */
	public void payPurchase(String itemid, String price, String name,
			String desc, String uid, String username, String channel,
			String cburl, String userdata) {
		mCurPayInfo = new PayInfo();
		mCurPayInfo.mInfo = mItems.get(itemid);
		if (null == mCurPayInfo.mInfo) {
			mCurPayInfo.mInfo = new ItemInfo();
			mCurPayInfo.mInfo.id = itemid;
			mCurPayInfo.mInfo.name = name;
		}
		if (!TextUtils.isEmpty(price)) {
			mCurPayInfo.mInfo.price = price;
		}
		mCurPayInfo.mInfo.desc = desc;
		mCurPayInfo.mUID = uid;
		mCurPayInfo.mUserName = TextUtils.isEmpty(username) ? uid : username;
		mCurPayInfo.mChannel = channel;
		mCurPayInfo.mCBURL = cburl;
		mCurPayInfo.mUserData = userdata;
		mCurPayInfo.mRequestCount = mTryRequestCount;
		mHandler.sendEmptyMessage(kPay);
	}

	/**
	 * Drops the order so it is no longer polled, reported or saved; an unknown id does nothing.
	 */
	public void finishPurchase(String orderid) {
		synchronized (mPayments) {
			mPayments.remove(orderid);
		}
	}

	public void stopPurchase() {
		mStarted = false;
	}

	/**
	 * Must be polled by the host. Each flag is cleared before its native call, so a change is
	 * reported once. Purchase results wait in mNotifyList until mStarted is true.
	 */
	public void update() {
		if (mLoginStatusChanged) {
			mLoginStatusChanged = false;
			nativeOnLoginDone(mLogined ? 1 : 0);
		}

		if (mExitStatusChanged) {
			mExitStatusChanged = false;
			nativeOnExitDone(mExitStatus);
		}

		if (mAntiAddictionStatusChanged) {
			mAntiAddictionStatusChanged = false;
			nativeOnAntiAddictionDone(mAntiAddictionStatus);
		}

		if (mRealNameRegisterStatusChanged) {
			mRealNameRegisterStatusChanged = false;
			nativeOnRealNameRegisterDone(mRealNameRegisterStatus);
		}

		if (mStarted) {
			synchronized (mNotifyList) {
				for (int i = 0; i < mNotifyList.size(); i++) {
					final PayInfo payinfo = mNotifyList.elementAt(i);
					// The last argument is always an empty string.
					nativeOnPurchaseDone(payinfo.mStatus, payinfo.mInfo.id,
							payinfo.mInfo.price, payinfo.mOrderId,
							payinfo.mUserData, "");
				}
				mNotifyList.clear();
			}
		}
	}

	/**
	 * Marks the payment failed and queues it for update(); mServerStatus is not changed here.
	 */
	private void payFailed(PayInfo payinfo) {
		payinfo.mStatus = PayInfo.STATUS_FAILED;
		synchronized (mNotifyList) {
			mNotifyList.add(payinfo);
		}
	}

	/**
	 * Cancels any earlier order-id request, shows the loading dialog, and posts a model 1 request
	 * carrying the user, item, device and login data. mRequestOrderIdListener handles the reply.
	 */
	private void doRequestOrderId() {
		Log.i(TAG, "doRequestOrderId:" + mCurPayInfo.mInfo.id);
		showLoading(strings.Connecting);
		if (null != mRequestOrderIdStub) {
			mJSONHttpRequest.cancel(mRequestOrderIdStub);
		}
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("model", "1"));
		params.add(new BasicNameValuePair("uid", mCurPayInfo.mUID));
		params.add(new BasicNameValuePair("pkgid", mPackageName));
		params.add(new BasicNameValuePair("itemid", mCurPayInfo.mInfo.id));
		params.add(new BasicNameValuePair("price", mCurPayInfo.mInfo.price));
		params.add(new BasicNameValuePair("cburl", mCurPayInfo.mCBURL));
		params.add(new BasicNameValuePair("qihuid", mQiHooId));
		params.add(new BasicNameValuePair("token", mQiHooToken));
		params.add(new BasicNameValuePair("name", mCurPayInfo.mInfo.name));
		params.add(new BasicNameValuePair("desc", mCurPayInfo.mInfo.desc));
		params.add(new BasicNameValuePair("channel", mCurPayInfo.mChannel));
		params.add(new BasicNameValuePair("device_type", "ANDK"));
		params.add(new BasicNameValuePair("imei", mIMEI));
		params.add(new BasicNameValuePair("gversion", mGVersion));
		// device_id is sent as the device model name, and osversion as the older string form of
		// the SDK level.
		params.add(new BasicNameValuePair("device_id", Build.MODEL));
		params.add(new BasicNameValuePair("osversion",
				Build.VERSION.SDK));
		Log.i(TAG, "doRequestOrderId.kRequestOrderURL:" + strings.PayURL);
		mRequestOrderIdStub = mJSONHttpRequest.request(strings.PayURL, params,
				mRequestOrderIdListener, null);
	}

	/**
	 * Turns the price into a whole-number amount and opens the SDK pay screen, with mPayCallback
	 * handling the result. For example, price "6.5" gives 6.5 * 100 = 650, sent as "650". A price
	 * that is not a number fails the purchase without opening the screen.
	 */
	private void startPluginPay() {
		String amount;
		try {
			// 金额单位为分
			amount = String.valueOf((int) (Float.valueOf(
					mCurPayInfo.mInfo.price).floatValue() * 100.0F));
		} catch (Exception e) {
			payFailed(mCurPayInfo);
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putBoolean("screen_orientation", mIsLandscape);
		bundle.putString("access_token", mQiHooToken);
		bundle.putString("qihoo_user_id", mQiHooId);
		bundle.putString("amount", amount);
		bundle.putString("rate", "1");
		bundle.putString("product_name", mCurPayInfo.mInfo.name);
		bundle.putString("product_id", mCurPayInfo.mInfo.id);
		bundle.putString("notify_uri", strings.NotifyURL);
		bundle.putString("app_name", mAppName);
		bundle.putString("app_user_name", mCurPayInfo.mUID);
		bundle.putString("app_user_id", mCurPayInfo.mUID);
		bundle.putString("app_order_id", mCurPayInfo.mOrderId);
		// function_code is set both in the bundle and as a direct extra, with the same value.
		bundle.putInt("function_code", 1025);

		Intent intent = new Intent(mMainActivity, ContainerActivity.class);
		intent.putExtras(bundle);
		intent.putExtra("function_code", 1025);
		Matrix.invokeActivity(mMainActivity, intent, mPayCallback);
	}

	/**
	 * Handles the order-id reply. A JSONObject with a payId other than "-1" stores the payment in
	 * mPayments and opens the pay screen. Any other reply, or a request error, shows the network
	 * toast and fails the purchase.
	 */
	private JSONHttpRequestListener mRequestOrderIdListener = new JSONHttpRequestListener() {

		@Override
		public void OnJSONRequestCancel(JSONHttpRequestStub stub) {
		}

		@Override
		public void OnJSONRequestDone(JSONHttpRequestStub stub) {
			hideLoading();
			// The exact-class check turns away a reply whose root is not a plain JSONObject.
			if (null != stub.mJSONObject
					&& stub.mJSONObject.getClass().equals(JSONObject.class)) {
				try {
					mCurPayInfo.mOrderId = stub.mJSONObject.getString("payId");
					if (!mCurPayInfo.mOrderId.equals("-1")) {
						// The order is stored before the pay screen opens, so it can still be
						// polled, and saved by free(), whatever the screen returns.
						mPayments.put(mCurPayInfo.mOrderId, mCurPayInfo);
						startPluginPay();
						return;
					}
				} catch (Exception e) {
					Log.i(TAG, "RequestOrderURL.Exception:" + e);
				}
			}
			Toast.makeText(mMainActivity, strings.NetworkError,
					Toast.LENGTH_LONG).show();
			payFailed(mCurPayInfo);
		}

		@Override
		public void OnJSONRequestError(JSONHttpRequestStub stub,
				int statuscode) {
			Log.i(TAG, "OnJSONRequestError:" + statuscode);
			hideLoading();
			Toast.makeText(mMainActivity, strings.NetworkError,
					Toast.LENGTH_LONG).show();
			payFailed(mCurPayInfo);
		}
	};

	/**
	 * Reads error_code from the pay screen's result. Codes 0 and -2 set mServerStatus to 0 and
	 * start the poll timer. Codes 1 and -1 fail the purchase with mServerStatus 2. Any other code,
	 * or a missing error_code or error_msg, leaves mCurPayInfo set and reports nothing.
	 */
	protected IDispatcherCallback mPayCallback = new IDispatcherCallback() {

		@Override
		public void onFinished(String data) {
			Log.d(TAG, "mPayCallback, data is " + data);
			try {
				JSONObject jsonRes = new JSONObject(data);
				int errorCode = jsonRes.getInt("error_code");
				jsonRes.getString("error_msg");
				switch (errorCode) {
				case 0:
					mCurPayInfo.mServerStatus = 0;
					scheduleNextRequest();
					mCurPayInfo = null;
					break;
				case 1:
					mCurPayInfo.mServerStatus = 2;
					mCurPayInfo.mStatus = PayInfo.STATUS_FAILED;
					synchronized (mNotifyList) {
						mNotifyList.add(mCurPayInfo);
					}
					mCurPayInfo = null;
					break;
				case -1:
					mCurPayInfo.mServerStatus = 2;
					mCurPayInfo.mStatus = PayInfo.STATUS_FAILED;
					synchronized (mNotifyList) {
						mNotifyList.add(mCurPayInfo);
					}
					mCurPayInfo = null;
					break;
				case -2:
					mCurPayInfo.mServerStatus = 0;
					scheduleNextRequest();
					mCurPayInfo = null;
					break;
				default:
					break;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Handles a status-query reply. Whatever the outcome, the batch's ids are released from
	 * mRequestStatusList and the next poll is scheduled, so polling repeats every interval while
	 * any payment still qualifies.
	 */
	private JSONHttpRequestListener mGetOrdersStatusListener = new JSONHttpRequestListener() {

		@Override
		public void OnJSONRequestCancel(JSONHttpRequestStub stub) {
			// mUserData is the batch Vector that getOrderInfo passed to the request.
			Vector<PayInfo> requestlist = (Vector<PayInfo>) stub.mUserData;
			if (null != requestlist) {
				int n = requestlist.size();
				synchronized (mRequestStatusList) {
					for (int i = 0; i < n; ++i) {
						mRequestStatusList
								.remove(requestlist.elementAt(i).mOrderId);
					}
				}
			}
			scheduleNextRequest();
		}

		@Override
		public void OnJSONRequestDone(JSONHttpRequestStub stub) {
			try {
				// Expects an array of objects with payId and status; entries for orders not in
				// mPayments are ignored.
				if (null != stub.mJSONArray) {
					JSONArray jsarray = stub.mJSONArray;
					Log.i(TAG, "mGetOrdersStatusListener.OnJSONRequestDone:"
							+ jsarray.length());
					synchronized (mPayments) {
						for (int index = 0; index < jsarray.length(); index++) {
							JSONObject item = jsarray.getJSONObject(index);
							if (item.has("payId") && item.has("status")) {
								String orderid = item.getString("payId");
								final PayInfo payinfo = mPayments.get(orderid);
								if (null != payinfo) {
									// 1: 成功, 2: 掉单, 3: 未拿到状态, 4: 完成
									payinfo.mServerStatus = item.getInt("status");

									Log.i(TAG, "orderid:" + orderid);
									Log.i(TAG, "status:"
											+ payinfo.mServerStatus);
									// Status 3 and unknown statuses reset to 0, so the next poll
									// asks again. Statuses 1 and 2 stay non-zero, so the order is
									// reported once and not queried again. Status 4 removes the
									// order.
									switch (payinfo.mServerStatus) {
									case 1:
										payinfo.mStatus = PayInfo.STATUS_SUCCESSFUL;
										synchronized (mNotifyList) {
											mNotifyList.add(payinfo);
										}
										break;
									case 2:
										payFailed(payinfo);
										break;
									case 3:
										payinfo.mServerStatus = 0;
										break;
									case 4:
										mPayments.remove(orderid);
										break;
									default:
										payinfo.mServerStatus = 0;
										break;
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {
				// A bad entry stops the rest of the array, but the ids are still released below.
				e.printStackTrace();
			}

			Vector<PayInfo> requestlist = (Vector<PayInfo>) stub.mUserData;
			if (null != requestlist) {
				int n = requestlist.size();
				synchronized (mRequestStatusList) {
					for (int i = 0; i < n; ++i) {
						mRequestStatusList
								.remove(requestlist.elementAt(i).mOrderId);
					}
				}
			}
			scheduleNextRequest();
		}

		@Override
		public void OnJSONRequestError(JSONHttpRequestStub stub,
				int statuscode) {
			Vector<PayInfo> requestlist = (Vector<PayInfo>) stub.mUserData;
			if (null != requestlist) {
				int n = requestlist.size();
				synchronized (mRequestStatusList) {
					for (int i = 0; i < n; ++i) {
						mRequestStatusList
								.remove(requestlist.elementAt(i).mOrderId);
					}
				}
			}
			scheduleNextRequest();
		}

	};

	/**
	 * Cancels any pending timer, then collects the payments that have poll budget left,
	 * mServerStatus 0 and no query in flight. The ids are sent comma-joined, for example "A1,B2".
	 * The budget is used up on every pass, even when the payment is skipped for its status or an
	 * open query.
	 */
	private void getOrderInfo() {
		if (null != mRequestScheduleTimer) {
			mRequestScheduleTimer.cancel();
			mRequestScheduleTimer = null;
		}

		Vector<PayInfo> requestlist = new Vector<PayInfo>();
		synchronized (mPayments) {
			Enumeration<PayInfo> enu = mPayments.elements();
			if (null != enu) {
				while (enu.hasMoreElements()) {
					PayInfo payinfo = enu.nextElement();
					// A payment with count 10 is examined ten times and then skipped until
					// startPurchase resets it.
					if ((-1 != payinfo.mRequestCount)
							&& (payinfo.mRequestCount <= 0))
						continue;
					if (-1 != payinfo.mRequestCount) {
						payinfo.mRequestCount--;
					}
					if (payinfo.mServerStatus == 0) {
						synchronized (mRequestStatusList) {
							if (null == mRequestStatusList.get(payinfo.mOrderId)) {
								mRequestStatusList.put(payinfo.mOrderId,
										payinfo);
								requestlist.add(payinfo);
							}
						}
					}
				}
			}
		}

		// With nothing to query, no request is sent and no timer is set, so polling stops until
		// startPurchase or the pay callback starts it again.
		if (!requestlist.isEmpty()) {
			String orders = "";
			for (int i = 0; i < requestlist.size(); ++i) {
				String orderid = requestlist.elementAt(i).mOrderId;
				orders = orders + orderid;
				if (i != requestlist.size() - 1) {
					orders = orders + ",";
				}
			}

			List<NameValuePair> paramPairs = new ArrayList<NameValuePair>();
			paramPairs.add(new BasicNameValuePair("model", "2"));
			paramPairs.add(new BasicNameValuePair("payIds", orders));
			mJSONHttpRequest.request(strings.PayURL, paramPairs,
					mGetOrdersStatusListener, requestlist);
		}
	}

	/**
	 * Sets a one-shot timer, replacing any earlier one. TimerTask runs on the Timer's own thread,
	 * so it posts kGetOrderInfo to mHandler and does not call getOrderInfo directly.
	 */
	private void scheduleNextRequest() {
		if (null != mRequestScheduleTimer) {
			mRequestScheduleTimer.cancel();
		}
		mRequestScheduleTimer = new Timer();
		mRequestScheduleTimer.schedule(new TimerTask() {
			public void run() {
				mHandler.sendEmptyMessage(kGetOrderInfo);
			}
		}, mRequestInterval);
	}

	/**
	 * Reads a count, then for each record two ints and fourteen UTF strings, in exactly the order
	 * save() writes them. A missing or short file is ignored, and the records read before the
	 * error are kept.
	 */
	private void load() {
		try {
			DataInputStream dis = new DataInputStream(new FileInputStream(
					new File(mMainActivity.getFilesDir(), kHistory_File_Name)));
			int n = dis.readInt();
			for (int i = 0; i < n; ++i) {
				PayInfo payinfo = new PayInfo();
				payinfo.mStatus = dis.readInt();
				payinfo.mServerStatus = dis.readInt();
				// Orders saved before their pay result arrived are set to 0, so the next poll
				// queries them.
				if (PayInfo.STATUS_PENDING == payinfo.mServerStatus) {
					payinfo.mServerStatus = 0;
				}
				payinfo.mInfo = new ItemInfo();
				payinfo.mInfo.id = dis.readUTF();
				payinfo.mInfo.productId = dis.readUTF();
				payinfo.mInfo.name = dis.readUTF();
				payinfo.mInfo.price = dis.readUTF();
				payinfo.mInfo.desc = dis.readUTF();
				payinfo.mInfo.local = dis.readUTF();
				payinfo.mInfo.currency = dis.readUTF();
				payinfo.mInfo.baseproductid = dis.readUTF();
				payinfo.mUID = dis.readUTF();
				payinfo.mChannel = dis.readUTF();
				payinfo.mCBURL = dis.readUTF();

				payinfo.mUserData = dis.readUTF();
				payinfo.mSubId = dis.readUTF();

				payinfo.mOrderId = dis.readUTF();
				mPayments.put(payinfo.mOrderId, payinfo);
			}
			dis.close();
		} catch (Exception e) {

		}
	}

	/**
	 * Writes mPayments in the layout that load() reads back; mUserName and mRequestCount are not
	 * stored. Any exception is ignored, and the file keeps whatever was written before it.
	 */
	private void save() {
		try {
			DataOutputStream dos = new DataOutputStream(new FileOutputStream(
					new File(mMainActivity.getFilesDir(), kHistory_File_Name)));
			dos.writeInt(mPayments.size());
			Enumeration<PayInfo> enumeration = mPayments.elements();
			if (null != enumeration) {
				while (enumeration.hasMoreElements()) {
					PayInfo payinfo = enumeration.nextElement();
					dos.writeInt(payinfo.mStatus);
					dos.writeInt(payinfo.mServerStatus);
					dos.writeUTF(payinfo.mInfo.id);
					dos.writeUTF(payinfo.mInfo.productId);
					dos.writeUTF(payinfo.mInfo.name);
					dos.writeUTF(payinfo.mInfo.price);
					dos.writeUTF(payinfo.mInfo.desc);
					dos.writeUTF(payinfo.mInfo.local);
					dos.writeUTF(payinfo.mInfo.currency);
					dos.writeUTF(payinfo.mInfo.baseproductid);
					dos.writeUTF(payinfo.mUID);
					dos.writeUTF(payinfo.mChannel);
					dos.writeUTF(payinfo.mCBURL);
					dos.writeUTF(payinfo.mUserData);
					dos.writeUTF(payinfo.mSubId);
					dos.writeUTF(payinfo.mOrderId);
				}
			}
			dos.flush();
			dos.close();
		} catch (Exception e) {

		}
	}

	/**
	 * Used by both login and account switching. An empty or unreadable token counts as a failed
	 * login; otherwise the token is stored and the server is asked for the user id.
	 */
	private IDispatcherCallback mLoginCallback = new IDispatcherCallback() {

		@Override
		public void onFinished(String data) {
			Log.d(TAG, "mLoginCallback");
			String access_token = parseAccessTokenFromLoginResult(data);
			if (TextUtils.isEmpty(access_token)) {
				qhloginFailed();
			} else {
				mQiHooToken = access_token;
				getLoginInfo(access_token);
			}
		}
	};

	private void qhlogin() {
		Intent intent = getLoginIntent(mIsLandscape);
		Matrix.invokeActivity(mMainActivity, intent, mLoginCallback);
	}

	private Intent getLoginIntent(boolean isLandScape) {
		Intent intent = new Intent(mMainActivity, ContainerActivity.class);
		intent.putExtra("screen_orientation", isLandScape);
		intent.putExtra("function_code", 257);
		intent.putExtra("login_show_close_icon", false);// 是否显示关闭
		intent.putExtra("support_offline", false); // 是否允许离线登录
		intent.putExtra("show_autologin_switch", true); // 是否显示自动登录开关,true：显示，false：不显示
		intent.putExtra("hide_wellcom", false); // 是否隐藏欢迎页面,true:隐藏,false:不隐藏
		return intent;
	}

	/**
	 * Returns null when the result is not JSON or has no data.access_token.
	 */
	private String parseAccessTokenFromLoginResult(String loginRes) {
		String accessToken = null;
		JSONObject json;
		try {
			json = new JSONObject(loginRes);
			JSONObject data = json.getJSONObject("data");
			accessToken = data.getString("access_token");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return accessToken;
	}

	/**
	 * Stores the user id and session; update() passes on the raised flag as nativeOnLoginDone(1).
	 */
	private void qhloginSuccess(String userid, String token) {
		Log.v(TAG, "登陆成功");
		mQiHooId = userid;
		loginStatus = 1;
		Session = getJSONStr("qh", token);
		mLogined = true;
		mLoginStatusChanged = true;
	}

	/**
	 * For example ("qh", "abc") gives {"type":"qh","token":"abc"}.
	 */
	public String getJSONStr(String type, String token) {
		JSONObject jo = new JSONObject();

		try {
			jo.put("type", type);
			jo.put("token", token);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jo.toString();
	}

	private void qhloginFailed() {
		Log.v(TAG, "登陆失败");
		loginStatus = 0;
		mLogined = false;
		mLoginStatusChanged = true;
	}

	/**
	 * Sends a model "token" request; mRequestInfoListener uses the id in the reply as the user id.
	 */
	private void getLoginInfo(String access_token) {
		if (null != mRequestInfoStub) {
			mJSONHttpRequest.cancel(mRequestInfoStub);
		}
		showLoading(strings.Connecting);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("model", "token"));
		params.add(new BasicNameValuePair("token", access_token));
		mRequestInfoStub = mJSONHttpRequest.request(strings.PayURL, params,
				mRequestInfoListener, null);
	}

	/**
	 * Every outcome clears mRequestInfoStub, so getLoginInfo never cancels a request that has
	 * already ended.
	 */
	private JSONHttpRequestListener mRequestInfoListener = new JSONHttpRequestListener() {

		@Override
		public void OnJSONRequestCancel(JSONHttpRequestStub stub) {
			mRequestInfoStub = null;
		}

		@Override
		public void OnJSONRequestDone(JSONHttpRequestStub stub) {
			mRequestInfoStub = null;
			hideLoading();
			// Any JSONObject reply with an "id" counts as success; a missing id fails the login
			// with the network toast.
			if (null != stub.mJSONObject) {
				try {
					String userid = stub.mJSONObject.getString("id");
					qhloginSuccess(userid, mQiHooToken);
					return;
				} catch (Exception e) {
					Log.i(TAG, "mRequestInfoListener.Exception:" + e);
				}
			}
			Toast.makeText(mMainActivity, strings.NetworkError,
					Toast.LENGTH_LONG).show();
			qhloginFailed();
		}

		@Override
		public void OnJSONRequestError(JSONHttpRequestStub stub, int statuscode) {
			mRequestInfoStub = null;
			Log.i(TAG, "OnJSONRequestError:" + statuscode);
			hideLoading();
			Toast.makeText(mMainActivity, strings.NetworkError,
					Toast.LENGTH_LONG).show();
			qhloginFailed();
		}
	};
	
	/**
	 * which is 0 when the result is missing or not JSON. A value of 2 closes the app first; in
	 * every case the value is recorded for update().
	 */
	private IDispatcherCallback mQuitCallback = new IDispatcherCallback() {
		@Override
		public void onFinished(String data) {
			Log.d(TAG, "mQuitCallback, data is " + data);
			int which = 0;
			try {
				JSONObject json = new JSONObject(data);
				which = json.optInt("which", 0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			if(2==which) {
				mMainActivity.mMainApp.exitApp();
			}
			
			mExitStatusChanged = true;
			mExitStatus = which;
		}
	};

	/**
	 * Reports 1 for any non-null result and 0 for null; the content is not parsed.
	 */
	private IDispatcherCallback mRealNameRegisterCallback = new IDispatcherCallback() {
		@Override
		public void onFinished(String data) {
			Log.d(TAG, "mRealNameRegisterCallback, data is " + data);

			mRealNameRegisterStatusChanged = true;
			mRealNameRegisterStatus = ((data == null) ? 0 : 1);
		}
	};

	/**
	 * Reuses mLoginCallback, so a switch is reported through nativeOnLoginDone like a login.
	 */
	private void qhSwitchAccount() {
		Intent intent = new Intent(mMainActivity, ContainerActivity.class);
		intent.putExtra("screen_orientation", mIsLandscape);
		intent.putExtra("function_code", 258);
		intent.putExtra("login_show_close_icon", false);
		Matrix.invokeActivity(mMainActivity, intent, mLoginCallback);
	}

	private void qhExit() {
		Bundle bundle = new Bundle();
		bundle.putBoolean("screen_orientation", mIsLandscape);
		bundle.putInt("function_code", 2050);
		Intent intent = new Intent(mMainActivity, ContainerActivity.class);
		intent.putExtras(bundle);

		Matrix.invokeActivity(mMainActivity, intent, mQuitCallback);
	}

	/**
	 * Runs the query through Matrix.execute rather than opening a screen, and reads the status
	 * from content.ret[0].status. The status stays -1 when data is empty, when error_code is not 0
	 * (its error_msg is shown as a toast), or when parsing fails.
	 */
	private void qhAntiAddiction() {
		Bundle bundle = new Bundle();
		bundle.putString("access_token", mQiHooToken);
		bundle.putString("qihoo_user_id", mQiHooId);
		bundle.putInt("function_code", 2052);

		Intent intent = new Intent(mMainActivity, ContainerActivity.class);
		intent.putExtras(bundle);
		Matrix.execute(mMainActivity, intent, new IDispatcherCallback() {

			@Override
			public void onFinished(String data) {
				Log.d(TAG, "anti-addiction query result = " + data);
				int status = -1;
				if (!TextUtils.isEmpty(data)) {
					try {
						JSONObject resultJson = new JSONObject(data);
						int errorCode = resultJson.getInt("error_code");

						if (errorCode == 0) {
							status = resultJson.getJSONObject("content")
									.getJSONArray("ret").getJSONObject(0)
									.getInt("status");
						} else {
							Toast.makeText(mMainActivity,
									resultJson.getString("error_msg"),
									Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
					}
				}
				mAntiAddictionStatusChanged = true;
				mAntiAddictionStatus = status;
			}

		});
	}

	/**
	 * Opens the real-name screen for the current user id; mRealNameRegisterCallback records the
	 * result.
	 */
	private void qhRealNameRegister() {
		Bundle bundle = new Bundle();
		bundle.putBoolean("screen_orientation",
				mIsLandscape);
		bundle.putBoolean("login_bg_transparent", false);
		bundle.putString("qihoo_user_id", mQiHooId);

		bundle.putInt("function_code", 260);

		Intent intent = new Intent(mMainActivity, ContainerActivity.class);
		intent.putExtras(bundle);

		Matrix.invokeActivity(mMainActivity, intent,
				mRealNameRegisterCallback);
	}

	/**
	 * Creates a new dialog on each call and ignores any exception, so the request goes ahead even
	 * if the dialog cannot be shown.
	 */
	private void showLoading(String msg) {
		try {
			mProgressDialog = new ProgressDialog(mMainActivity);
			mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setMessage(msg);
			mProgressDialog.show();
		} catch (Exception e) {

		}

	}

	/**
	 * Safe to call when no dialog is showing; the field is cleared so a second call does nothing.
	 */
	private void hideLoading() {
		if (mProgressDialog != null) {
			try {
				mProgressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mProgressDialog = null;
		}
	}

	/**
	 * Native receivers for the results that update() delivers; they live in the library loaded
	 * below.
	 */
	private native void nativeOnPurchaseDone(int status, String itemId,
			String price, String orderId, String userData, String extra);

	private native void nativeOnLoginDone(int status);

	private native void nativeOnExitDone(int status);

	private native void setJavaObject();

	private native void nativeOnAntiAddictionDone(int status);

	private native void nativeOnRealNameRegisterDone(int status);
	
    static {
    	// Loaded when the class is first used, before the constructor can call setJavaObject.
    	System.loadLibrary("qhplatform");
    }
}
