/*
 * Receives each report drained from ReportSender, records it in pendingReports and resends it.
 * When draining ends it clears sending under the handler lock, so a later broadcast can drain
 * again.
 */
package com.android.report.impl;

import com.android.report.model.ReportRequest;
import com.android.report.sender.ReportSenderListener;

final class ReportQueueListener implements ReportSenderListener {
	ReportQueueListener(IReportHandler reportHandler) {
		super();
		this.handler = reportHandler;
	}

	@Override
	public final void onDrained() {
		synchronized (handler.lock) {
			handler.sending = false;
		}
	}

	@Override
	public final void onReport(ReportRequest report) {
		handler.pendingReports.offer(report);
		ReportRequestExecutor.execute(report, new ReportQueueCallback(this));
	}

	final IReportHandler handler;
}
