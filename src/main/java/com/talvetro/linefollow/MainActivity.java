/*
 * Connects a Unity player activity to the Whale SDK. Its public methods start SDK init, login,
 * product lookup, payment and exit. The SDK callbacks report back by sending string messages to
 * the Unity GameObject named in UNITY_GO_NAME. init must run first: initSDK registers the init and
 * login listeners before calling Whale.initialize, and a successful init immediately starts a
 * guest login. The initSuccess flag is set only by that init callback and gates resume and pause
 * forwarding, while the other lifecycle, intent, activity-result and permission events are always
 * passed on to Whale. Purchase outcomes become toasts through showTips and a product-name lookup.
 */
package com.talvetro.linefollow;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.ixlavik.single.pack.Extend;
import com.ixlavik.single.pack.Whale;
import com.ixlavik.single.pack.entity.PayResult;
import com.ixlavik.single.pack.notifier.PayResultListener;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;

public class MainActivity extends UnityPlayerActivity {
    private static int initCount = 0;
    /**
     * Counts login failures; being static and never reset here, the count persists across activity
     * instances for the life of the process.
     */
    private static int loginCount = 0;
    /**
     * Counts product-list failures the same way, bounding how often GetProductInfo retries itself.
     */
    private static int getProductListCount = 0;
    /**
     * Name of the Unity GameObject that receives every message sent through SendUnityMessage.
     */
    String UNITY_GO_NAME = "TalveTroSDKCallback";

	private final static String TAG = "Unity";

	private boolean initSuccess = false;
	private boolean needPermision = true;
	/**
	 * Set once a never-ask-again denial has been reported to Unity, so that message goes out at
	 * most once until init clears it.
	 */
	private boolean openLocalPage = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/* init Whale sdk */
	public void init() {
		Log.i(TAG, "*********call Init system version " + Build.VERSION.SDK_INT);

		// Clearing the flag lets a new init round report a never-ask-again denial again.
		this.openLocalPage = false;

		// Registers the init and login listeners and only then starts initialization;
		// Whale.onCreate follows after that.
		initSDK();

		Whale.onCreate(this);

	}

	public int GetSysVersion() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * login via Guest account.
	 */
	public void guestLogin() {
		Log.i(TAG, "*********call guestLogin");
		Whale.guestLogin(this);
	}

	public void login() {
		Whale.login(this);
	}

	public void logout() {
		Whale.logout(this);
	}

	/**
	 * show exit Tip windows.
	 */
	public void quitGame() {

		Log.i(TAG, "you call the android QuitGame");

		Whale.showExit(this, new Whale.ExitCallback() {

			@Override
			public void onExitConfirmed() {
				SendUnityMessage("ConfirmQuitGameCallback", "");
			}

			@Override
			public void onExitCanceled() {
			}
		});

	}

	/* exit Whale sdk */
	public void exit() {
		Whale.onEixt(this);
	}

	/* initialize Whale sdk */
	public void initSDK() {
		Whale.setInitListener(new Whale.WhaleCallBack() {

			@Override
			public void onSucceeded(String data) {
				Log.i(TAG, "*********init Succeeded");
				// From here on, onResume and onPause are forwarded to Whale.
				initSuccess = true;

				// update game here.
				SendUnityMessage("InitSuccessful", "");
				// Login starts automatically after a successful init, and its outcome arrives at
				// the login listener registered below.
				guestLogin();

			}

			@Override
			public void onFailed(int code, String error) {
				/*
				 * Init Failed. MUST CODE : -4: user deny some permission
				 * nesseccary. other: init failed, please try again.
				 */
				Log.i(TAG, "*********Init onFailed :code : " + code
						+ " ,error : " + error);
				// Only code -4, a denied required permission per the note above, is reported to
				// Unity; any other failure code is only logged.
				if (code == -4) {
					SendUnityMessage("NeedPermissionCallback", "");
				}
			}
		});

		Whale.setWhaleLoginListener(new Whale.WhaleLoginListener() {

			@Override
			public void onLoginFailed(int errorCode, String reason) {
				Log.i(TAG, "LoginFailed: code: " + errorCode + " ,error:" + reason);
				loginCount++;
				// loginCount is incremented before the check, so failures 1, 2 and 3 each trigger
				// a retry and the fourth stops: after three failed retries the count is 4 and no
				// further login is attempted.
				if(loginCount <= 3){ //login failed login again.
				    guestLogin();
				}

			}

			@Override
			public void onLoginSuccess(Whale.UserInfo user) {
				Log.i(TAG, "guestLogin onSuccess user_id:"
						+ user.channelUserId + " open_id:" + user.openId + " user_name:"
						+ user.username + " nick_name:" + user.nickname + " head:" + user.head);
			}

			@Override
			public void onLoginOut() {
				Log.i(TAG, "onLoginOut");

			}

			@Override
			public void onCancel() {
				Log.i(TAG, "onCancel");
			}
		});

		// 初始化SDK
		WhaleInit();
	}

	void WhaleInit() {
		Whale.initialize(this);
	}


	/**
	 * get the goodlist of iap
	 */
	public void GetProductInfo() {

		ArrayList<String> list = new ArrayList<String>();
		list.add("com.talvetro.linefollower.product");
		// Function code 110 with a one-element id list requests product info; on success the raw
		// data string is passed to Unity unchanged.
		Extend.callFunction(this, 110, list,
				new Whale.WhaleCallBack() {
					@Override
					public void onSucceeded(String data) {
						Log.i(TAG, "getProductList data:" + data);

						SendUnityMessage("OnGetProductInfo", data);

					}

					@Override
					public void onFailed(int code, String error) {
						Log.e(TAG, "getProductList code:" + code + " error:" + error);
						getProductListCount++;
						// Same bounded retry as login: at most three extra requests over the
						// process lifetime, since the counter is static.
						if(getProductListCount <= 3){ //get product failed and try again.
							GetProductInfo();
						}

					}

				});

	}

	/* query pre-payment,pre-payment */
	public void queryPayment() {
		Log.i(TAG, "****************YOU CALL THE queryPayment");

		// Function 111 is called only when the SDK reports it supported; otherwise the method does
		// nothing beyond logging.
		if (Extend.isFunctionSupported(111)) {
			Extend.callFunction(this, 111,
					new Whale.WhaleCallBack() {

						@Override
						public void onSucceeded(String data) {

							// The success payload is used directly as the product id.
							String product_id = data;

							Log.i(TAG, "queryPayment success productId:"
									+ product_id);

							// An unknown id yields an empty name, so the toast shows a blank name
							// while Unity still receives the id.
							String pname = GetProductNameBySdkId(product_id);

							ShowPurchaseSuccessTips(pname);

							SendUnityMessage("onPurchaseSuccess", product_id);

						}

						@Override
						public void onFailed(int code, String error) {

							Log.e(TAG, "queryPayment code:" + code + " error:"
									+ error);

						}
					});
		}
	}

	/**
	 * make a pre-payment,and Pay for the item
	 */
	public void PayProduct(String productId) {

		Log.i(TAG, "sdk productid: " + productId);

		Whale.channelPay(this, productId, new PayResultListener() {

			@Override
			public void onPayNotify(PayResult result) {

				Log.i(TAG, "onPayNotify code:"
						+ result.code + " message:" + result.msg + " productId:" + result.productId + " paymentType:"
						+ result.paymentType);

				String pname = GetProductNameBySdkId(result.productId);
				String gid = result.productId;
				// Code 0 means success and -2 cancellation; any other code is a failure toast
				// carrying the SDK message, and both failure branches send onPurchaseFail with the
				// product id.
				if (result.code == 0) {
					ShowPurchaseSuccessTips(pname);
					SendUnityMessage("onPurchaseSuccess", gid);
				} else if (result.code == -2){
					showTips("Cancellation of payment");
					SendUnityMessage("onPurchaseFail", gid);
				} else {
					showTips("Buy " + pname + " failure,reason: "
							+ result.msg);
					SendUnityMessage("onPurchaseFail", gid);
				}

			}

		});
	}

	//匹配SDK商品ID
	String GetProductNameBySdkId(String productId) {
		// Maps an SDK product id to its display name, for example "Recharge_3" gives "Sugar Rush
		// Kit"; ids outside Recharge_1 to Recharge_8 keep the empty default, and a null id throws
		// NullPointerException from equals.
		String name = "";
		if (productId.equals("Recharge_1"))
			name = "Baby Bundle";
		else if (productId.equals("Recharge_2"))
			name = "Sweetness Pack";
		else if (productId.equals("Recharge_3"))
			name = "Sugar Rush Kit";
		else if (productId.equals("Recharge_4"))
			name = "Gummy Redemption Case";
		else if (productId.equals("Recharge_5"))
			name = "Suit Collection";
		else if (productId.equals("Recharge_6"))
			name =  "Cloverfield";
		else if (productId.equals("Recharge_7"))
			name = "Evolution Bag";
		else if (productId.equals("Recharge_8"))
			name = "Evil Heroes";

		return name;
	}

	private void ShowPurchaseSuccessTips(String msg) {
		showTips("Purchase " + msg + " success");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Forwarded only after the init success callback, unlike onStart and onStop, which reach
		// Whale unconditionally.
		if (initSuccess) {
			Log.d(TAG, "onResume");
			Whale.onResume(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (initSuccess) {
			Log.d(TAG, "onPause");
			Whale.onPause(this);
		}
	}

	@Override
	protected void onStart() {
		Log.d(TAG, "onStart");
		super.onStart();

		Whale.onStart(this);
	}

	@Override
	protected void onStop() {
		Log.d(TAG, "onStop");
		super.onStop();

		Whale.onStop(this);
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();

		Whale.onDestroy(this);

	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		Whale.onNewIntent(this, intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Whale.onActivityResult(this, requestCode, resultCode, data);
	}

	public void showTips(final String msg) {

		// Runs the Toast on the UI thread, so SDK callbacks can call showTips without being on it.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT)
						.show();
				Log.i(TAG, msg);
			}
		});

	}

	@SuppressLint("NewApi")
	@Override
	public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		int length = permissions.length;
		// Indexes grantResults in step with permissions, so it must be at least as long.
		for (int i = 0; i < length; i++) {
			String permission = permissions[i];
			if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
				boolean showRationale = this
						.shouldShowRequestPermissionRationale(permission);
				// A denial with no rationale to show is treated as never ask again; only the first
				// such denial since init notifies Unity.
				if (!showRationale) {
					Log.i(TAG, "***********showRationale is false");

					if (!openLocalPage) {
						openLocalPage = true;
						SendUnityMessage("ClickNeverAskAgain", "");
					}

				} else if (Manifest.permission.READ_PHONE_STATE
						.equals(permission)) {
					Log.i(TAG,
							"***********Manifest.permission.READ_PHONE_STATE.equals(permission)");

				}
			}
		}

		// Whale receives the unmodified results after the local handling, whatever they contain.
		Whale.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	public void OpenLocalPage()
	{
		// Opens this app's system details settings page; the result for request code 1 comes back
		// through onActivityResult, which also forwards it to Whale.
		Intent intent = new Intent(
				"android.settings.APPLICATION_DETAILS_SETTINGS");
		intent.setData(Uri.fromParts("package", getPackageName(), null));
		startActivityForResult(intent, 1);
	}

	private void SendUnityMessage(String func,String value) {
		// UnitySendMessage invokes the method named func on that GameObject with value as its
		// single string argument.
		UnityPlayer.UnitySendMessage(UNITY_GO_NAME,func,value);
	}
}
