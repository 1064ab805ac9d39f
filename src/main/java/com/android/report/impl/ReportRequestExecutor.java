/*
 * Sends a ReportRequest as GET or POST through ReportHttp, with headers rebuilt from its JSON
 * headers string. As the callback for immediate sends, it hands failed reports back to the
 * handler's sender for queued delivery; success needs no action.
 */
package com.android.report.impl;

import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.android.report.model.ReportRequest;

/**Executor*/
public class ReportRequestExecutor implements ReportCallback {
	private IReportHandler reportHandler;

	ReportRequestExecutor(IReportHandler reportHandler) {
		this.reportHandler = reportHandler;
	}

	public static void execute(ReportRequest reportObj,ReportCallback listener){
		if(reportObj == null){
			Log.e("ODR_ReportRequestExcutor", "asynReport reportObj is null");
			return;
		}
		String method = reportObj.method;
		String url = reportObj.url;
		if(TextUtils.isEmpty(method) || TextUtils.isEmpty(url)){
			Log.e("ODR_ReportRequestExcutor", "asynReport url:"+url+" or method:"+method+" is null");
			return;
		}
		// The method is matched ignoring case; any method other than GET or POST is dropped
		// without a log.
		if(method.equalsIgnoreCase("GET")){
			ReportHttp.getRequest(parseHeaders(reportObj),  url, reportObj.params, new GetReportCallback(listener,reportObj));
		}else if(method.equalsIgnoreCase("POST")){
			ReportHttp.postRequest(parseHeaders(reportObj),  url, reportObj.params,new PostReportCallback(listener,reportObj));
		}
	}
	
	/**
	 * 解析报告中包含的HTTP头信息  
	 */
	private static Map parseHeaders(ReportRequest reportObj)
	{
		Map reportHeaders = null;
		String headerStr = reportObj.headers;
		// Returns null for an absent or empty string or for malformed JSON, which ReportHttp
		// treats as no headers. Values are read with getString, so {"X-Count":3} yields the value
		// "3".
		if(headerStr != null && !"".equals(headerStr)){
			try {
				JSONObject headerObject = new JSONObject(headerStr);
				reportHeaders = new HashMap();
				
				if (headerObject != null) { 
					JSONArray array = headerObject.names(); 
					if (array != null) { 
						for (int i = 0; i < array.length(); i++)
						{ 
							reportHeaders.put(array.get(i).toString(), headerObject.getString(array.get(i).toString()));
						} 
					} 
				}
			} catch (Exception e) {
				e.printStackTrace();
				reportHeaders = null;
			}
		}
		return reportHeaders;
	}
	@Override
	public final void onFailure(ReportRequest report) {
		// Requires that IReportHandler.start has already created the sender.
		reportHandler.sender.send(report);
	}

	@Override
	public final void onSuccess(ReportRequest report) {
		
	}
	
}
