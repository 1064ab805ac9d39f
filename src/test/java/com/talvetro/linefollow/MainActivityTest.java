/*
 * Each test builds a fresh Game, which sets the SDK's origin property to the local SdkServer, can
 * bind the PlayStore stub as the billing service, and runs MainActivity through Robolectric's
 * setup. The test then makes the game's calls on the activity and checks three things: the
 * messages the UnityPlayer stub logs, the activity's own log lines under the tag "Unity", and
 * Robolectric's shadow records of services, dialogs, intents and toasts. Asynchronous answers from
 * the SDK's HTTP calls or the billing service are awaited with Game.waitFor or
 * Game.waitForMessage. Each of these runs the main looper for up to ten seconds.
 */
package com.talvetro.linefollow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import com.s1.lib.internal.SdkEnvironment;
import com.s1.lib.plugin.dynload.service.F1Service;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/** The game's calls on MainActivity, as its Unity scripts make them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Every test must assign this before it ends, because tearDown closes it without checking for
     * null.
     */
    private Game game;

    /**
     * Stops the test's HTTP server and clears the origin property, so the next test's Game points
     * the SDK at its own server.
     */
    @After
    public void tearDown() {
        game.close();
    }

    /**
     * Returns in logging order the messages under the given tag that start with the given text, so
     * a test can count how often a callback was logged.
     */
    private static List<String> logs(String tag, String start) {
        List<String> found = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.startsWith(start)) {
                found.add(item.msg);
            }
        }
        return found;
    }

    @Test
    public void appStartHandsTheAppToWhaleAndLifecycleRunsF1Service() throws Exception {
        game = new Game(true);
        // Setup handed the SDK the Application rather than the activity.
        assertEquals(game.app, SdkEnvironment.getInstance().getContext());
        // Going to the background starts F1Service. getNextStartedService takes that record off
        // the shadow's list, so the check after start() sees only the stop.
        game.controller.pause().stop();
        assertEquals(F1Service.class.getName(), shadowOf(game.app).getNextStartedService().getComponent().getClassName());
        game.controller.start();
        assertEquals(F1Service.class.getName(), shadowOf(game.app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void initGrantedSetsUpBillingAndLogsTheGuestIn() throws Exception {
        game = new Game(true);
        // init(true) grants the permission, so init completes, the guest is logged in once, and
        // the store is bound as the one service connection.
        game.init(true);
        assertNotNull(Game.message("InitSuccessful"));
        assertEquals(1, logs("Unity", "guestLogin onSuccess user_id:").size());
        assertTrue(shadowOf(game.app).getBoundServiceConnections().size() == 1);
        // One pause and one resume must give exactly one log line each.
        game.controller.pause().resume();
        assertEquals(1, logs("Unity", "onPause").size());
        assertEquals(1, logs("Unity", "onResume").size());
    }

    @Test
    public void initDeniedAsksForThePermissionAndTellsNeverAskAgainOnce() throws Exception {
        game = new Game(true);
        // Denying the permission fails init with code -4. The player is also asked for the
        // permission again.
        game.init(false);
        assertEquals(1, logs("Unity", "*********Init onFailed :code : -4").size());
        assertNotNull(Game.message("NeedPermissionCallback"));
        // Collections.frequency counts exact matches, so the callback must carry an empty argument
        // and be sent only once.
        assertEquals(1, Collections.frequency(Game.unityMessages(), "TalveTroSDKCallback.ClickNeverAskAgain()"));
        assertNull(Game.message("InitSuccessful"));
    }

    @Test
    public void initWithoutBillingFails() throws Exception {
        // Without the bind registration the billing service cannot be bound, so init fails with
        // code -1.
        game = new Game(false);
        game.init(true);
        assertEquals(1, logs("Unity", "*********Init onFailed :code : -1").size());
        assertNull(Game.message("InitSuccessful"));
    }

    @Test
    public void guestLoginGivesTheSameAccountEachTimeAndLogoutEndsIt() throws Exception {
        game = new Game(true);
        game.init(true);
        // Init has already logged one guest login. A second guestLogin must log the same line,
        // proving the user_id is unchanged.
        game.activity.guestLogin();
        List<String> logins = logs("Unity", "guestLogin onSuccess user_id:");
        assertEquals(2, logins.size());
        assertEquals(logins.get(0), logins.get(1));
        // login() adds no login line here: the count under the broader prefix stays at the two
        // from guestLogin.
        game.activity.login();
        assertEquals(2, logs("Unity", "guestLogin onSuccess").size());
        game.activity.logout();
        assertEquals(1, logs("Unity", "onLoginOut").size());
    }

    @Test
    public void quitGameConfirmedTellsUnityAndCancelledDoesNot() throws Exception {
        game = new Game(true);
        game.activity.quitGame();
        // The dialog is shown only after the main looper runs. With no init, no Unity message
        // exists yet, so cancelling must leave the list empty.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Game.unityMessages().isEmpty());
        game.activity.quitGame();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("TalveTroSDKCallback.ConfirmQuitGameCallback()", Game.message("ConfirmQuitGameCallback"));
    }

    @Test
    public void exitLetsTheBillingServiceGo() throws Exception {
        game = new Game(true);
        game.init(true);
        // Exit must unbind the single connection that init bound.
        game.activity.exit();
        assertEquals(1, shadowOf(game.app).getUnboundServiceConnections().size());
    }

    @Test
    public void getProductInfoSendsTheStoreDetails() throws Exception {
        game = new Game(true);
        game.init(true);
        // The details come from the store's catalogue. A price of 990000 micros appears as
        // price_amount_micros 990000, not as a decimal.
        game.activity.GetProductInfo();
        String message = Game.waitForMessage("OnGetProductInfo");
        assertTrue(message.contains("\"productId\":\"com.talvetro.linefollower.product\""));
        assertTrue(message.contains("\"price_amount_micros\":990000"));
    }

    @Test
    public void getProductInfoWithoutDetailsIsRetriedThreeTimes() throws Exception {
        // getProductListCount is static, so it is zeroed by reflection before the activity starts
        // to make the retry count begin from nothing.
        Field count = MainActivity.class.getDeclaredField("getProductListCount");
        count.setAccessible(true);
        count.setInt(null, 0);
        // An unstocked store answers getSkuDetails with ITEM_UNAVAILABLE, which the activity logs
        // as "getProductList code:-1".
        game = new Game(true, false);
        game.init(true);
        game.activity.GetProductInfo();
        Game.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Four failures are the first request plus three retries.
                return logs("Unity", "getProductList code:-1").size() == 4;
            }
        });
        // Waiting a little longer and running the looper again checks that no fifth request
        // follows and that Unity gets no product details.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, logs("Unity", "getProductList code:-1").size());
        assertNull(Game.message("OnGetProductInfo"));
    }

    @Test
    public void queryPaymentSendsNothing() throws Exception {
        game = new Game(true);
        game.init(true);
        game.activity.queryPayment();
        // The single message is the one init sent, so queryPayment adds none.
        assertEquals(1, Game.unityMessages().size());
    }

    @Test
    public void paidAndConfirmedPurchaseSucceeds() throws Exception {
        game = new Game(true);
        game.init(true);
        // Success needs both steps: the store answers the screen as paid, and the server confirms
        // the order's payment.
        game.server.confirmPayments(true);
        game.store.payNextPurchase();
        game.activity.PayProduct("Recharge_1");
        game.answerPurchaseScreen();
        assertEquals("TalveTroSDKCallback.onPurchaseSuccess(Recharge_1)", Game.waitForMessage("onPurchase"));
        assertEquals("Purchase Baby Bundle success", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unpaidOrUnconfirmedPurchaseFails() throws Exception {
        game = new Game(true);
        game.init(true);
        // The purchase screen is unpaid by default, so this first attempt fails at the screen.
        game.activity.PayProduct("Recharge_1");
        game.answerPurchaseScreen();
        assertEquals("TalveTroSDKCallback.onPurchaseFail(Recharge_1)", Game.waitForMessage("onPurchase"));
        // Clearing the log is needed because Game.message returns the first match, which would
        // otherwise be the first attempt's failure.
        ShadowLog.clear();
        // The second attempt is paid, but the server was never told to confirm payments, so
        // verification fails and "pay failed" is logged once.
        game.store.payNextPurchase();
        game.activity.PayProduct("Recharge_1");
        game.answerPurchaseScreen();
        assertEquals("TalveTroSDKCallback.onPurchaseFail(Recharge_1)", Game.waitForMessage("onPurchase"));
        assertEquals(1, logs("Unity", "onPayNotify code:-1 message:pay failed").size());
    }

    @Test
    public void purchaseWithoutBillingFails() throws Exception {
        game = new Game(false);
        game.init(true);
        // With no billing service, the purchase fails at once, without a purchase screen, so the
        // failure can be checked without waiting.
        game.activity.PayProduct("Recharge_1");
        assertEquals(1, logs("Unity", "onPayNotify code:-1 message:not support GoogleplayInAppBilling").size());
        assertNotNull(Game.message("onPurchaseFail(Recharge_1)"));
    }

    @Test
    public void purchaseWithoutAnOrderFails() throws Exception {
        game = new Game(true);
        game.init(true);
        // With the server stopped, the order request cannot reach it, so the purchase fails before
        // any buy intent.
        game.server.stop();
        game.activity.PayProduct("Recharge_1");
        assertEquals("TalveTroSDKCallback.onPurchaseFail(Recharge_1)", Game.waitForMessage("onPurchase"));
        assertEquals(1, logs("Unity", "onPayNotify code:-1 message:create order failed").size());
    }

    @Test
    public void openLocalPageShowTipsAndSysVersion() throws Exception {
        game = new Game(true);
        // OpenLocalPage starts this app's details page in Settings for a result. showTips posts
        // its toast, so the looper must run before the toast text is read.
        game.activity.OpenLocalPage();
        Intent settings = shadowOf(game.activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:com.talvetro.linefollow", settings.getDataString());
        game.activity.showTips("hello");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        assertEquals(Build.VERSION.SDK_INT, game.activity.GetSysVersion());
    }
}
