package com.android.report.http;

/** AsyncHttpClient's answer to one request, on its worker thread. */
public abstract class ResponseHandler {

	/** A 2xx answer. */
	public abstract void onSuccess(int statusCode, byte[] responseBody);

	/** Any other answer, or statusCode 0 and the error's text for a request that failed. */
	public abstract void onFailure(int statusCode, byte[] responseBody);
}
