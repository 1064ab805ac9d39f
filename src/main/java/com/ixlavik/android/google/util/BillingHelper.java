/*
 * Talks to Google Play's in-app billing service through a bound AIDL interface, with one instance
 * per application context. setup must run first: it binds the service and, once connected, checks
 * in-app support and tells the listener; the other calls use the service field it sets, and
 * dispose unbinds and clears it. queryPurchases fills an in-memory map of owned purchases by
 * product id, which getPurchase reads and a successful consumePurchase trims. launchPurchaseFlow
 * opens Play's purchase screen under a fixed request code, and handleActivityResult turns that
 * screen's result into a map.
 */
package com.ixlavik.android.google.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.ixlavik.android.google.model.Purchase;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** The SDK's client of Google Play's in-app billing service, version 3. */
public final class BillingHelper {
    private static final String TAG = "BillingHelper";
    private static final int API_VERSION = 3;
    /**
     * The purchase screen is started with this request code; handleActivityResult ignores results
     * that carry any other code.
     */
    private static final int REQUEST_CODE = 10001;
    /**
     * OK is the service's success response code; ERROR is what consumePurchase returns when the
     * remote call itself throws.
     */
    private static final int OK = 0, ERROR = 6;
    private static BillingHelper instance;
    private final Context context;
    private IInAppBillingService service;
    private ServiceConnection connection;
    private boolean supported;
    /** Owned, unconsumed purchases by product id. */
    private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    public interface SetupListener {
        void onSetupSuccess();

        void onSetupFailed();
    }

    private BillingHelper(Context context) {
        this.context = context;
    }

    /** One helper for the application. */
    public static synchronized BillingHelper getInstance(Context context) {
        Context app = context.getApplicationContext();
        // A new helper is made when the application context differs, and the old one is dropped
        // along with its purchases and binding.
        if (instance == null || instance.context != app) {
            instance = new BillingHelper(app);
        }
        return instance;
    }

    /** Binds Google Play's billing service and checks that it supports in-app billing. */
    public void setup(final SetupListener listener) {
        // Each call makes a fresh connection and keeps it in the field, which dispose later
        // unbinds.
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // This runs on the main thread once the bind completes, and the support check here
                // is a blocking remote call.
                service = IInAppBillingService.Stub.asInterface(binder);
                try {
                    supported = service != null && service.isBillingSupported(API_VERSION, context.getPackageName(), "inapp") == OK;
                } catch (RemoteException e) {
                    supported = false;
                }
                if (supported) {
                    listener.onSetupSuccess();
                } else {
                    listener.onSetupFailed();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // On disconnect the listener is not called again, and isSupported stays false
                // until a new setup connects.
                service = null;
                supported = false;
            }
        };
        // The intent names an explicit package because Android refuses implicit intents for
        // bindService.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // false means Play's service could not be bound, so the listener fails at once and
        // onServiceConnected will not follow.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            connection = null;
            listener.onSetupFailed();
        }
    }

    public boolean isSupported() {
        return supported;
    }

    /** Lets the billing service go. */
    public void dispose() {
        if (connection != null) {
            context.unbindService(connection);
            connection = null;
        }
        service = null;
        supported = false;
    }

    /** Reads the owned purchases of that type. */
    public void queryPurchases(String itemType) throws RemoteException, JSONException {
        // setup must have connected first; the null continuation token asks for the first set of
        // results.
        Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), itemType, null);
        // On an error code the map keeps its earlier contents, because the clear below is skipped.
        if (owned.getInt("RESPONSE_CODE") != OK) {
            Log.w(TAG, "getPurchases: " + owned.getInt("RESPONSE_CODE"));
            return;
        }
        ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        // The map is only cleared after a successful answer; if two entries share a product id,
        // the later one stays.
        purchases.clear();
        // The data and signature lists are read in step, matched by index.
        for (int i = 0; i < data.size(); i++) {
            Purchase purchase = new Purchase(itemType, data.get(i), signatures.get(i));
            purchases.put(purchase.getProductId(), purchase);
        }
    }

    /** The owned, unconsumed purchase of the product, or null. */
    public Purchase getPurchase(String productId) {
        return purchases.get(productId);
    }

    /** The service's response code: 0 consumed, 8 not owned. */
    public int consumePurchase(String token, String productId) {
        try {
            int response = service.consumePurchase(API_VERSION, context.getPackageName(), token);
            // Only a successful consume drops the product from the map, after which getPurchase
            // returns null for it.
            if (response == OK) {
                purchases.remove(productId);
            }
            return response;
        } catch (RemoteException e) {
            return ERROR;
        }
    }

    /** The detail JSON of each product, or null when the service answers an error. */
    public ArrayList<String> querySkuDetails(ArrayList<String> productIds) {
        // Returns null before setup has connected, and also on an error code or a remote failure.
        if (service == null) {
            return null;
        }
        Bundle query = new Bundle();
        // ITEM_ID_LIST is the bundle key the service reads the product ids from.
        query.putStringArrayList("ITEM_ID_LIST", productIds);
        try {
            Bundle details = service.getSkuDetails(API_VERSION, context.getPackageName(), "inapp", query);
            return details.getInt("RESPONSE_CODE") == OK ? details.getStringArrayList("DETAILS_LIST") : null;
        } catch (RemoteException e) {
            return null;
        }
    }

    /** Starts Play's purchase screen for the product, the order id as its payload; false when it can't. */
    public boolean launchPurchaseFlow(Activity activity, String productId, String orderId) {
        try {
            // The order id is sent as the developer payload, so it comes back inside the purchase
            // data.
            Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), productId, "inapp", orderId);
            if (buy.getInt("RESPONSE_CODE") != OK) {
                Log.w(TAG, "getBuyIntent: " + buy.getInt("RESPONSE_CODE"));
                return false;
            }
            PendingIntent intent = buy.getParcelable("BUY_INTENT");
            // The result reaches the activity's onActivityResult under REQUEST_CODE and should be
            // passed on to handleActivityResult.
            activity.startIntentSenderForResult(intent.getIntentSender(), REQUEST_CODE, new Intent(), 0, 0, 0);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "launchPurchaseFlow", e);
            return false;
        }
    }

    /** The purchase screen's result: pay_result, purchasedata, datasignature and purchasetoken. */
    public HashMap<String, Object> handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning null rather than a map tells the caller the result did not come from the
        // purchase screen.
        if (requestCode != REQUEST_CODE) {
            return null;
        }
        HashMap<String, Object> result = new HashMap<String, Object>();
        // A missing RESPONSE_CODE extra counts as OK; RESULT_OK with any nonzero response gives
        // pay_result false and no other keys.
        boolean paid = resultCode == Activity.RESULT_OK && data != null && data.getIntExtra("RESPONSE_CODE", OK) == OK;
        result.put("pay_result", paid);
        if (paid) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            result.put("purchasedata", purchaseData);
            result.put("datasignature", signature);
            try {
                // The token comes from parsing the purchase JSON; if that fails, pay_result goes
                // back to false while purchasedata and datasignature stay in the map.
                result.put("purchasetoken", new Purchase("inapp", purchaseData, signature).getToken());
            } catch (JSONException e) {
                result.put("pay_result", false);
            }
        }
        return result;
    }
}
