/*
 * Login outcome callbacks: success carries the account, failure a code and message, or cancel.
 */
package com.ixlavik.single.pack.notifier;

import com.ixlavik.single.pack.entity.LoginInfo;
import com.s1.lib.internal.Listener;

public interface LoginListener extends Listener {
    void onLoginSuccess(LoginInfo info);

    void onLoginFailed(int code, String msg);

    void onLoginCancel();
}
