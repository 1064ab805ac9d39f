/*
 * Turns raw HTTP results into ResponseCallback calls, forwarding only the first outcome each
 * instance sees.
 */
package com.android.report.impl;

import com.android.report.http.ResponseCallback;
import com.android.report.http.ResponseHandler;

final class ReportResponseHandler extends ResponseHandler {

	public ReportResponseHandler(ResponseCallback listener) {
		super();
		this.listener = listener;
	}

	@Override
	public final void onSuccess(int statusCode, final byte[] responseBody) {
		if (!responded) {
			responded = true;
			try {
				// The body is decoded only as a check. If decoding throws, as for a null body,
				// success is reported as a failure with a null message.
				new String(responseBody,"UTF-8");
				listener.onSuccess();
			} catch (Exception e) {
				listener.onFailure(statusCode,null);
			}
		}
	}

	@Override
	public final void onFailure(int statusCode, byte[] responseBody) {
		if (!responded) {
			responded = true;
			try {
				// The failure body becomes the message; a null body gives a null message instead.
				String msg = new String(responseBody,"UTF-8");
				listener.onFailure(statusCode,msg);
			} catch (Exception e) {
				listener.onFailure(statusCode,null);
			}
		}
	}
	
	private boolean responded = false;

	private ResponseCallback listener;
}
