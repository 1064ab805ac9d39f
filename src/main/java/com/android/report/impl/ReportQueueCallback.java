/*
 * Routes a sent report's result into the handler that the queue listener holds; both outcomes
 * first drop the report from the pending collection, so it is not left counted as pending.
 */
package com.android.report.impl;

import com.android.report.model.ReportRequest;

/** 取出的上报的回调：成功则移出等待列表，失败则移出并交回sender重试 */
final class ReportQueueCallback implements ReportCallback {
	ReportQueueCallback(ReportQueueListener queueListener) {
		this.queueListener = queueListener;
	}

	@Override
	public final void onSuccess(ReportRequest report) {
		queueListener.handler.pendingReports.remove(report);
	}

	@Override
	public final void onFailure(ReportRequest report) {
		queueListener.handler.pendingReports.remove(report);
		// send raises retryCount by one and stores the report again on the sender's worker thread,
		// where it gets a new id.
		queueListener.handler.sender.send(report);
	}

	private final ReportQueueListener queueListener;
}
