package com.talvetro.linefollow;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayStore;
import com.s1.lib.internal.RequestHelper;
import com.s1.stub.SdkServer;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Does the Unity engine's part: launches the app under Robolectric with the stand-ins of stubs/
 * (the SDK's servers and, when bound, the Play store), and answers Android's screens.
 */
final class Game {
    final Application app = RuntimeEnvironment.getApplication();
    final SdkServer server = new SdkServer();
    final PlayStore store = new PlayStore(app);
    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    Game(boolean storeBound) throws Exception {
        this(storeBound, true);
    }

    /** A store that is not stocked has no products to give details of. */
    Game(boolean storeBound, boolean stocked) throws Exception {
        System.setProperty(RequestHelper.ORIGIN_PROPERTY, server.origin());
        if (stocked) {
            store.addProduct("com.talvetro.linefollower.product", 990000, "USD");
            store.addProduct("Recharge_1", 1990000, "USD");
        }
        if (storeBound) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                    new ComponentName("com.android.vending", "InAppBillingService"), store);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Unity's init, with Android's permission dialog answered as the player chooses. */
    void init(boolean grant) throws Exception {
        activity.init();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (grant) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{grant ? 0 : -1});
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for Play's purchase screen, then answers it as the store says (unpaid unless paid). */
    void answerPurchaseScreen() throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(activity).getLastIntentSenderRequest() != null;
            }
        });
        Intent data = store.answerPurchaseScreen();
        shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode,
                data.getIntExtra("RESPONSE_CODE", 1) == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
    }

    /** Waits for a message to Unity that starts with the given text. */
    static String waitForMessage(final String start) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return message(start) != null;
            }
        });
        return message(start);
    }

    static String message(String start) {
        for (String message : unityMessages()) {
            if (message.startsWith("TalveTroSDKCallback." + start)) {
                return message;
            }
        }
        return null;
    }

    static List<String> unityMessages() {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Runs the main looper until the condition holds, for 10 seconds at most. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
        }
        throw new AssertionError("timed out");
    }

    void close() {
        server.stop();
        System.clearProperty(RequestHelper.ORIGIN_PROPERTY);
    }
}
