/*
 * Static front end over one shared AsyncHttpClient with a timeout of 5000. Empty URLs are dropped
 * without a callback. Requests with no headers use the no-header client calls, and the rest
 * convert the map into a Header array. Every response is wrapped in a ReportResponseHandler.
 */
package com.android.report.impl;

import android.text.TextUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;

import com.android.report.http.AsyncHttpClient;
import com.android.report.http.ResponseCallback;

public final class ReportHttp {

	private static AsyncHttpClient httpClient = new AsyncHttpClient();
	
	static
	{
		httpClient.setTimeout(5000);
	}
	
	public static void cancelAll()
	{
		httpClient.cancel(true);
	}
	
	/**
	 * post request
	 */
	public static void postRequest(Map headers,String url,String params,ResponseCallback callback)
	{
		if(TextUtils.isEmpty(url)){
			return;
		}
		if(headers == null || headers.isEmpty()){
			httpClient.postNoHeaders(url, params, new ReportResponseHandler(callback));
		}else{
			httpClient.post(null, url, toHeaders(headers), params, null, new ReportResponseHandler(callback));
		}
		
	}
	
	/**
	 * get request
	 */
	public static void getRequest(Map headers,String url,String params,ResponseCallback callback)
	{
		if(TextUtils.isEmpty(url)){
			return;
		}

		if(headers == null || headers.isEmpty()){
			httpClient.getNoHeaders(url, params, new ReportResponseHandler(callback));
		}else{
			httpClient.get(url,toHeaders(headers), params, new ReportResponseHandler(callback));
		}
	}
	
	/**
	 * 生成请求头
	 */
	private static Header[] toHeaders(Map headers)
	{
		HeaderEntry[] headerList = null;
		// The array is sized to the key count, but pairs with an empty name or value are skipped.
		// For example, three keys with one empty value give [h1, h2, null].
		if (!headers.isEmpty())
		{
			Set set = headers.keySet();
			int i = 0;
			headerList = new HeaderEntry[set.size()];
			String name;
			for (Iterator iterator = set.iterator(); iterator.hasNext();)
			{
				// Keys and values are cast to String; the maps built by
				// ReportRequestExecutor.parseHeaders hold only strings.
				name = (String) iterator.next();
				String value = (String) headers.get(name);
				if (TextUtils.isEmpty(name) || TextUtils.isEmpty(value))
					continue;
				headerList[i] = new HeaderEntry();
				headerList[i].name = name;
				headerList[i++].value = value;
			}
			
		}
		return headerList;
	}
}
