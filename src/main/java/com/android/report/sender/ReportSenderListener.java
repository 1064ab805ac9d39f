package com.android.report.sender;

import com.android.report.model.ReportRequest;

public interface ReportSenderListener {
	/** A kept report, taken out of the store. */
	void onReport(ReportRequest report);

	/** Every kept report has been handed on. */
	void onDrained();
}
