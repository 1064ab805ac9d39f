/*
 * Defines the operations a channel integration must implement, from application creation through
 * login, payment and exit, and adds a reflective dispatcher. A subclass can route callFunction to
 * its own public methods by name through callMethod. Each callMethod overload fixes the parameter
 * types and passes them to invoke. invoke looks the method up on the runtime class, so it also
 * finds methods that only a subclass declares.
 */
package com.pubsky.jo.api;

import android.app.Activity;
import android.content.Context;

import com.ixlavik.single.pack.entity.LoginInfo;
import com.ixlavik.single.pack.notifier.ExitListener;
import com.ixlavik.single.pack.notifier.InitListener;
import com.ixlavik.single.pack.notifier.LoginListener;
import com.ixlavik.single.pack.notifier.LogoutListener;
import com.ixlavik.single.pack.notifier.Notifier;
import com.ixlavik.single.pack.notifier.PayResultListener;

/** A channel's plugin: what Whale asks of the channel the game is published on. */
public abstract class ChannelApiPlugin {

    public abstract void onApplicationCreate(Context app);

    public abstract void attachBaseContext(Context context);

    public abstract void init(Activity activity, InitListener listener);

    public abstract void setLoginInfo(Activity activity, LoginInfo info);

    public abstract void login(Activity activity, LoginListener listener);

    public abstract void logout(Activity activity, LogoutListener listener);

    public abstract void channelPay(Activity activity, String productId, PayResultListener listener);

    public abstract void onNotifyAddPayment(Activity activity);

    public abstract boolean isShowExitDialog();

    public abstract boolean isFunctionSupported(int id);

    public abstract void callFunction(Activity activity, int id, Object obj, Notifier notifier);

    public abstract void callFunction(Activity activity, int id, Notifier notifier);

    public abstract void exit(Activity activity, ExitListener listener);

    /** Calls the plugin's public method name(Activity, Object, Notifier). */
    protected void callMethod(Activity activity, String name, Object obj, Notifier notifier) {
        // getMethod matches declared parameter types exactly, so the target must take Object as
        // its second parameter. For example, a method declared as name(Activity, String, Notifier)
        // is not found, and the notifier gets an error instead.
        invoke(name, new Class<?>[]{Activity.class, Object.class, Notifier.class}, notifier, activity, obj, notifier);
    }

    /** Calls the plugin's public method name(Activity, Notifier). */
    protected void callMethod(Activity activity, String name, Notifier notifier) {
        invoke(name, new Class<?>[]{Activity.class, Notifier.class}, notifier, activity, notifier);
    }

    private void invoke(String name, Class<?>[] types, Notifier notifier, Object... args) {
        try {
            // getMethod sees only public methods, inherited ones included. When the target method
            // itself throws, the exception caught here is the InvocationTargetException wrapper,
            // so the error message names that wrapper rather than the original exception.
            getClass().getMethod(name, types).invoke(this, args);
        } catch (Exception e) {
            // No such method, or it failed.
            if (notifier != null) {
                // With a null notifier, a lookup or call failure goes unreported.
                notifier.onError(-1, name + ": " + e);
            }
        }
    }
}
