/*
 * Connects Google Play billing to the channel plugin interface as a singleton for channel 156.
 * init sets up BillingHelper and reports through InitCallback, and channelPay hands supported
 * purchases to GooglePayManager on a new thread. callFunction maps numeric function ids to method
 * names for callMethod, and changeUrl looks up the region and has RegionCallback save it. The host
 * must forward activity results through onActivityResult and call exit to dispose the billing
 * helper.
 */
package com.ixlavik.android.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.ixlavik.android.google.util.BillingHelper;
import com.ixlavik.android.google.util.KeyGenerator;
import com.ixlavik.single.pack.entity.LoginInfo;
import com.ixlavik.single.pack.entity.PayResult;
import com.ixlavik.single.pack.notifier.ExitListener;
import com.ixlavik.single.pack.notifier.InitListener;
import com.ixlavik.single.pack.notifier.LoginListener;
import com.ixlavik.single.pack.notifier.LogoutListener;
import com.ixlavik.single.pack.notifier.Notifier;
import com.ixlavik.single.pack.notifier.PayResultListener;
import com.pubsky.jo.api.ChannelApiPlugin;
import com.s1.lib.config.BaseConfig;
import com.s1.lib.config.RegionConfig;
import com.s1.lib.internal.PluginHandler;
import com.s1.lib.internal.RequestHelper;
import com.s1.lib.internal.SdkEnvironment;

public class GooglePlugin extends ChannelApiPlugin implements PluginHandler {
    private static final String TAG = "GooglePlugin";
    private static GooglePlugin instance = null;
    public static final int CHANNEL_ID = 156;
    private static byte[] LOCK = new byte[0];
    /**
     * Region lookup endpoint. changeUrl appends the package name, the channel id and a generated
     * key as the com, channel and key query parameters.
     */
    private static final String REGION_URL_BASE = "http://region-asia.payments.example/region/luaip";

    /**
     * Same lazy double-checked singleton as GooglePayManager, with a debug timing log.
     */
    public static GooglePlugin getInstance() {
        long startTime = System.currentTimeMillis();
        if (GooglePlugin.instance == null)
            synchronized (GooglePlugin.LOCK) {
                if (GooglePlugin.instance == null) {
                    GooglePlugin.instance = new GooglePlugin();
                }
            }
        long endTime = System.currentTimeMillis();
        if (BaseConfig.DEBUG)
            Log.d("leaderboard", "init UserPlugin take time:" + (endTime - startTime));
        return GooglePlugin.instance;
    }

    @Override
    public void onApplicationCreate(Context app) {
    }

    @Override
    public void attachBaseContext(Context context) {
    }

    @Override
    public void init(Activity activity, InitListener listener) {
        if (BaseConfig.DEBUG)
            Log.i(TAG, "onAppInit");
        // The listener learns the setup outcome only through InitCallback.
        BillingHelper billingHelper = BillingHelper.getInstance(activity);
        billingHelper.setup(new InitCallback(this, listener, activity));
    }

    @Override
    public void setLoginInfo(Activity activity, LoginInfo info) {
    }

    /**
     * Login, logout and login info do nothing for this channel, and neither do the application,
     * context and add-payment hooks.
     */
    @Override
    public void login(Activity activity, LoginListener listener) {
    }

    @Override
    public void logout(Activity activity, LogoutListener listener) {
    }

    @Override
    public void channelPay(Activity activity, String productId, PayResultListener listener) {
        // When in-app billing is unsupported, the listener is notified at once on the calling
        // thread. Otherwise the billing calls move to a worker thread through PayRunnable.
        if (!BillingHelper.getInstance(activity).isSupported()) {
            PayResult payResult = new PayResult(-1, "not support GoogleplayInAppBilling", productId, CHANNEL_ID, 1);
            listener.onPayNotify(payResult);
        } else {
            new Thread(new PayRunnable(this, activity, productId, listener)).start();
        }
    }

    @Override
    public void onNotifyAddPayment(Activity activity) {
    }

    @Override
    public boolean isShowExitDialog() {
        return false;
    }

    @Override
    public boolean isFunctionSupported(int id) {
        // Reports 110 (product details) and 120 (region) as supported. Id 111 is routed only by
        // the callFunction overload without an argument.
        switch (id) {
            case 110:
            case 120:
                return true;
        }
        return false;
    }

    @Override
    public void callFunction(Activity activity, int id, Object obj, Notifier notifier) {
        // Maps the id to a method name passed to callMethod with the argument. An unknown id
        // leaves the name null, so nothing is called.
        String methodName = null;
        switch (id) {
            case 110:
                methodName = "getProductDetails";
                break;
            case 120:
                methodName = "changeUrl";
                break;
        }
        if (!TextUtils.isEmpty(methodName)) {
            callMethod(activity, methodName, obj, notifier);
        }
    }

    @Override
    public void callFunction(Activity activity, int id, Notifier notifier) {
        // Same mapping without an argument, plus 111 for queryPayment.
        String methodName = null;
        switch (id) {
            case 110:
                methodName = "getProductDetails";
                break;
            case 111:
                methodName = "queryPayment";
                break;
            case 120:
                methodName = "changeUrl";
                break;
        }
        if (!TextUtils.isEmpty(methodName)) {
            callMethod(activity, methodName, notifier);
        }
    }

    /**
     * obj must be an ArrayList of product ids. The query runs on a new thread and the notifier is
     * called on the UI thread.
     */
    public void getProductDetails(Activity activity, Object obj, Notifier notifier) {
        new Thread(new ProductDetailsRunnable(this, obj, activity, notifier)).start();
    }

    @Override
    public void exit(Activity activity, ExitListener listener) {
        //解绑
        BillingHelper.getInstance(activity).dispose();
    }

    /**
     * Must be called from the host activity's onActivityResult so that the Play purchase result
     * reaches GooglePayManager.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        GooglePayManager.getInstance().onPayActivityResult(requestCode, resultCode, data);
    }

    public void changeUrl(Activity activity, Notifier notifier) {
        // A region already saved is returned at once without a request. In that case the notifier
        // gets the bare region, while RegionCallback passes the whole response text.
        String region = RegionConfig.getRegion(activity);
        if (!TextUtils.isEmpty(region)) {
            if (notifier != null) {
                notifier.onNotify(region);
            }
            return;
        }
        // KeyGenerator derives the key from the package name, the channel id and a fixed salt,
        // joined in that order. The same package and channel values are sent alongside it.
        String key = KeyGenerator.generate(new StringBuilder(activity.getPackageName()).append(SdkEnvironment.getInstance(activity).getChannelId()).append("YOUR_KEY_SALT").toString());
        RequestHelper.request("GET", GooglePlugin.REGION_URL_BASE + "?com=" + activity.getPackageName() + "&channel=" + SdkEnvironment.getInstance(activity).getChannelId() + "&key=" + key, null, 4353, null, new RegionCallback(this, activity, notifier));
    }

    /**
     * Same lookup as changeUrl, working from any Context rather than an Activity.
     */
    private void resolveRegionUrl(final Context context, final Notifier notifier) {
        final String url = RegionConfig.getRegion(context);
        if (!TextUtils.isEmpty(url)) {
            if (notifier != null) {
                notifier.onNotify(url);
            }
            return;
        }
        String key = KeyGenerator.generate(new StringBuilder(context.getPackageName()).append(SdkEnvironment.getInstance(context).getChannelId()).append("YOUR_KEY_SALT").toString());
        RequestHelper.request("GET", GooglePlugin.REGION_URL_BASE + "?com=" + context.getPackageName() + "&channel=" + SdkEnvironment.getInstance(context).getChannelId() + "&key=" + key, null, 4353, null, new RegionCallback(this, context, notifier));
    }

}
