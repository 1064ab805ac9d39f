/*
 * Declares a callback for success, or for failure with a status code and message.
 */
package com.android.report.http;

public interface ResponseCallback {
	void onSuccess();

	void onFailure(int statusCode, String msg);
}
