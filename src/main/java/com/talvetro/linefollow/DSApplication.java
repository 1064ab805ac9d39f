/*
 * Forwards the application's base-context attach and creation to the Whale class, each after the
 * framework's own handling.
 */
package com.talvetro.linefollow;

import android.app.Application;
import android.content.Context;

import com.ixlavik.single.pack.Whale;

public class DSApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		Whale.onAppCreate(this);
	}

	@Override
	public void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		Whale.onAppAttachBaseContext(this);
	}
}
