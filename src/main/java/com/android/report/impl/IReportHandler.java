/*
 * Accepts report requests as JSON, parses them and sends each at once while the network is known
 * to be connected; otherwise it queues them in ReportSender. start must run before submitReport,
 * because it creates the sender and registers the connectivity receiver. networkState begins
 * DISCONNECTED, so reports are queued until a broadcast reports a connection. On reconnect the
 * receiver starts one drain of the sender through a ReportQueueListener.
 */
package com.android.report.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.util.Log;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

import com.android.report.model.ReportRequest;
import com.android.report.sender.ReportSender;

public final class IReportHandler {
	ReportSender sender;
	/**
	 * 网络状态
	 */
	NetworkInfo.State networkState;
	/**
	 * 等待发送的上报列表
	 */
	ConcurrentLinkedQueue pendingReports;
	
	/**
	 * 是否正在取出待发送的上报
	 */
	boolean sending;
	/**
	 * One-element array used only as the monitor guarding networkState and sending;
	 * ReportQueueListener locks it too.
	 */
	byte lock[];
	public class NetworkStateListener extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
			{
				ConnectivityManager connectivityManager = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				NetworkInfo mobNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				// Counts as disconnected only when both Wi-Fi and mobile are absent, unavailable
				// or not connected; either link being connected sets CONNECTED.
				if ((networkInfo == null || !networkInfo.isAvailable() || !networkInfo.isConnected())
						&& (mobNetInfo == null || !mobNetInfo.isAvailable() || !mobNetInfo.isConnected()))
				{
					synchronized (lock)
					{
						networkState = State.DISCONNECTED;
					}
				}
				else
				{
					synchronized (lock)
					{
						networkState = State.CONNECTED;
					}
					boolean trigger = false;
					synchronized (lock)
					{
						// Starts a drain only when none is running and pendingReports is empty.
						// sending stays true until ReportQueueListener.onDrained clears it, which
						// keeps two drains from overlapping.
						if ( !sending
								&& pendingReports.isEmpty())
						{
							sending = true;
							trigger = true;
						}
					}
					if (trigger)
						sender.drain(new ReportQueueListener(IReportHandler.this));
				}
			}
		}
	}
	private Context context;
	private NetworkStateListener networkListener;
	public IReportHandler()
	{
		networkState = State.DISCONNECTED;
		pendingReports = new ConcurrentLinkedQueue();
		sending = false;
		lock = new byte[1];
	}
	public final void stop()
	{
		// Before start, context and sender are null, so only the queue clearing and HTTP
		// cancellation run.
		if (context != null)
			context.unregisterReceiver(networkListener);
		if (pendingReports != null)
			pendingReports.clear();
		ReportHttp.cancelAll();
		if(sender != null)
			sender.shutdown();
	}
	public final void start(Context context)
	{
		this.sender = new ReportSender();
		sender.initialize(context);
		this.context = context;
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		networkListener = new NetworkStateListener();
		context.registerReceiver(networkListener, intentFilter);
	}
	public final void submitReport(String reportJson)
	{
		ReportRequest report = parseReport(reportJson);
		if (report == null)
		{
			Log.e("ODR_IReportHandler", "fun:submitReportTask error:submited a invalid report request");
			return;
		}
		synchronized (lock)
		{
			if (networkState == State.CONNECTED)
			{
				// A failed immediate send comes back through ReportRequestExecutor.onFailure,
				// which hands it to the sender.
				ReportRequestExecutor.execute(report, new ReportRequestExecutor(this));
			}
			else
				sender.enqueue(report);
		}
	}

	/**
	 * parse a report json to ReportRequest
	 */
	private static ReportRequest parseReport(String reportJson)
	{
		JSONObject reportObj;
		ReportRequest report;
		
		try
		{
			reportObj = new JSONObject(reportJson);
			report = new ReportRequest();
			// getString throws when the key is missing; the catch below turns that into a null
			// result as well.
			String method = reportObj.getString("method");
			if(method == null || "".equals(method))
			{
				Log.e("ODR_IReportHandler", "fun:generateReportObj error:method is null");
				return null;
			}
			report.method = method;
			String postUrl = reportObj.getString("url");
			if(postUrl == null || "".equals(postUrl))
			{
				Log.e("ODR_IReportHandler", "fun:generateReportObj error:url is null");
				return null;
			}
			report.url = postUrl;
			if (!reportObj.isNull("http_request_head"))
			{
				JSONObject obj = reportObj.getJSONObject("http_request_head");
				// Headers are kept as JSON text and parsed again by ReportRequestExecutor before
				// sending.
				report.headers = obj.toString();
			}
			if (!reportObj.isNull("http_request_params"))
			{
				report.params = reportObj.getString("http_request_params");
			}
			report.retryCount = 0;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			report = null;
		}
		return report;
	}
	
	static int maxPending = 20;
}
