/*
 * Declares the callback told whether sending one report succeeded or failed.
 */
package com.android.report.impl;

import com.android.report.model.ReportRequest;

/** 上报结果的回调 */
interface ReportCallback {
	void onSuccess(ReportRequest report);

	void onFailure(ReportRequest report);
}
