/*
 * Forwards the game's lifecycle, login, payment and exit calls to a single channel plugin, the
 * Google one, and turns the plugin's results into calls on the game's own listeners. The listeners
 * are static fields, so setInitListener and setWhaleLoginListener must run before initialize and
 * the login calls whose results they receive. initialize asks for the phone-state permission
 * before it initializes the channel, and both login and guestLogin end in loggedIn, which copies
 * the channel's LoginInfo into a UserInfo. Stopping the activity starts F1Service and starting it
 * stops the service; the app-level hooks get SdkEnvironment from the Application before the plugin
 * sees it.
 */
package com.ixlavik.single.pack;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.ixlavik.android.google.GooglePlugin;
import com.ixlavik.single.pack.entity.LoginInfo;
import com.ixlavik.single.pack.notifier.ExitListener;
import com.ixlavik.single.pack.notifier.InitListener;
import com.ixlavik.single.pack.notifier.LoginListener;
import com.ixlavik.single.pack.notifier.PayResultListener;
import com.pubsky.jo.api.ChannelApiPlugin;
import com.s1.lib.Permissions.PermissionsHelper;
import com.s1.lib.Permissions.onPermissionsResultLister;
import com.s1.lib.internal.PluginHandler;
import com.s1.lib.internal.SdkEnvironment;
import com.s1.lib.plugin.dynload.service.F1Service;

import java.util.UUID;

/** The SDK's facade for the game: it hands each call to the channel's plugin. */
public final class Whale {
    /**
     * Names the SharedPreferences file that keeps the guest id across launches.
     */
    private static final String GUEST_PREFS = "whale_guest";
    /**
     * Fixed when the class loads; Extend uses this same plugin.
     */
    static final ChannelApiPlugin channel = GooglePlugin.getInstance();
    private static WhaleCallBack initListener;
    private static WhaleLoginListener loginListener;

    public interface WhaleCallBack {
        void onSucceeded(String data);

        void onFailed(int code, String error);
    }

    public interface WhaleLoginListener {
        void onLoginFailed(int errorCode, String reason);

        void onLoginSuccess(UserInfo user);

        void onLoginOut();

        void onCancel();
    }

    public interface ExitCallback {
        void onExitConfirmed();

        void onExitCanceled();
    }

    public static class UserInfo {
        public String channelUserId;
        public String openId;
        public String username;
        public String nickname;
        public String head;
    }

    public static void onAppAttachBaseContext(Application app) {
        SdkEnvironment.getInstance(app);
        channel.attachBaseContext(app);
    }

    public static void onAppCreate(Application app) {
        SdkEnvironment.getInstance(app);
        channel.onApplicationCreate(app);
    }

    public static void setInitListener(WhaleCallBack listener) {
        initListener = listener;
    }

    public static void setWhaleLoginListener(WhaleLoginListener listener) {
        loginListener = listener;
    }

    /** Asks for the permissions the SDK needs, then initializes the channel. */
    public static void initialize(final Activity activity) {
        PermissionsHelper.getInstance().requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE},
                new onPermissionsResultLister() {
                    @Override
                    public void onPermissionsResult(Bundle result) {
                        // Any permission whose result is not 0 fails init with -4 and returns
                        // without initializing the channel; an empty result bundle lets init go
                        // ahead.
                        for (String permission : result.keySet()) {
                            if (result.getInt(permission) != 0) {
                                initListener.onFailed(-4, "permission not granted: " + permission);
                                return;
                            }
                        }
                        channel.init(activity, new InitListener() {
                            @Override
                            public void onSuccess() {
                                // Success carries an empty string as its data.
                                initListener.onSucceeded("");
                            }

                            @Override
                            public void onFailed(int code, String msg) {
                                initListener.onFailed(code, msg);
                            }
                        });
                    }
                });
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The activity passes its permission answers here so that PermissionsHelper receives them.
        PermissionsHelper.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /** Logs in with the device's guest account, made on the first call and kept. */
    public static void guestLogin(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(GUEST_PREFS, Context.MODE_PRIVATE);
        String guestId = prefs.getString("guest_id", null);
        // On the first call, a random UUID with its dashes removed, 32 hex characters, becomes the
        // guest id and is saved with apply, which writes in the background.
        if (guestId == null) {
            guestId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("guest_id", guestId).apply();
        }
        LoginInfo info = new LoginInfo();
        info.userId = guestId;
        // openId joins the channel id and the guest id with an underscore; a guest id beginning
        // 1a2b3c4d gives the username guest_1a2b3c4d.
        info.openId = SdkEnvironment.getInstance(activity).getChannelId() + "_" + guestId;
        info.username = "guest_" + guestId.substring(0, 8);
        info.nickname = "Guest";
        info.head = "";
        // The channel is told of the guest login before the listener hears of it, and
        // channel.login is never called.
        channel.setLoginInfo(activity, info);
        loggedIn(info);
    }

    public static void login(Activity activity) {
        channel.login(activity, new LoginListener() {
            @Override
            public void onLoginSuccess(LoginInfo info) {
                loggedIn(info);
            }

            @Override
            public void onLoginFailed(int code, String msg) {
                loginListener.onLoginFailed(code, msg);
            }

            @Override
            public void onLoginCancel() {
                loginListener.onCancel();
            }
        });
    }

    /**
     * Copies field by field; LoginInfo.userId becomes channelUserId.
     */
    private static void loggedIn(LoginInfo info) {
        UserInfo user = new UserInfo();
        user.channelUserId = info.userId;
        user.openId = info.openId;
        user.username = info.username;
        user.nickname = info.nickname;
        user.head = info.head;
        loginListener.onLoginSuccess(user);
    }

    public static void logout(Activity activity) {
        // The channel's logout gets no listener, and the game's onLoginOut is called at once
        // without waiting for the channel.
        channel.logout(activity, null);
        loginListener.onLoginOut();
    }

    public static void channelPay(Activity activity, String productId, PayResultListener listener) {
        channel.channelPay(activity, productId, listener);
    }

    /** The channel's exit dialog where it has one, else Whale's own. */
    public static void showExit(final Activity activity, final ExitCallback callback) {
        if (channel.isShowExitDialog()) {
            channel.exit(activity, new ExitListener() {
                @Override
                public void onExitConfirmed() {
                    callback.onExitConfirmed();
                }

                @Override
                public void onExitCanceled() {
                    callback.onExitCanceled();
                }
            });
            // This return stops Whale's own dialog from also showing after the channel's.
            return;
        }
        // The dialog is built on the UI thread, so showExit may be called from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity).setMessage("Exit the game?")
                        .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.onExitConfirmed();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.onExitCanceled();
                            }
                        })
                        .show();
            }
        });
    }

    public static void onEixt(Activity activity) {
        // Asks the channel to exit with no listener, so its outcome is not reported.
        channel.exit(activity, null);
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Only a plugin that is also a PluginHandler receives activity results.
        if (channel instanceof PluginHandler) {
            ((PluginHandler) channel).onActivityResult(requestCode, resultCode, data);
        }
    }

    /** Leaving the game: F1Service's notification leads back to it. */
    public static void onStop(Activity activity) {
        // The service is started when the activity stops and stopped on start or destroy, so it
        // runs while the game is in the background.
        activity.startService(new Intent(activity, F1Service.class));
    }

    public static void onStart(Activity activity) {
        activity.stopService(new Intent(activity, F1Service.class));
    }

    public static void onDestroy(Activity activity) {
        activity.stopService(new Intent(activity, F1Service.class));
    }

    /**
     * Creating, resuming, pausing and a new intent do no work here.
     */
    public static void onCreate(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onNewIntent(Activity activity, Intent intent) {
    }
}
