/*
 * Adapts the HTTP outcome of a POST report to a ReportCallback, handing its ReportRequest to the
 * listener. A failure is logged with status and message first.
 */
package com.android.report.impl;

import android.util.Log;

import com.android.report.model.ReportRequest;
import com.android.report.http.ResponseCallback;

/***POST请求的回调*/
final class PostReportCallback implements ResponseCallback {
	PostReportCallback(ReportCallback listener, ReportRequest reportRequest) {
		this.listener = listener;
		this.report = reportRequest;
	}

	@Override
	public final void onSuccess() {
		if(listener != null)
			listener.onSuccess(report);
	}

	@Override
	public final void onFailure(int statusCode, String msg) {
		// report must be non-null because its id is read even without a listener.
		Log.e("ODR_ReportRequestExcutor", "Report FAILED reportId:"+report.id+" statusCode:"+statusCode+" error:"+msg);
		if(listener != null)
			listener.onFailure(report);
	}

	private ReportRequest report;
	private ReportCallback listener;
	
}
