/*
 * Tells Apache HttpClient whether a failed request may run again. Exceptions are classified
 * through two static sets of classes. retryRequest stops once executionCount exceeds maxRetries or
 * the exception matches only the non-retry set. Before allowing a retry it sleeps retryDelayMs;
 * when it refuses, it prints the stack trace.
 */
package com.android.report.http;

import android.os.SystemClock;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Iterator;

import javax.net.ssl.SSLException;

import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.protocol.HttpContext;

/** 处理异常的重试 */
final class RetryHandler implements HttpRequestRetryHandler {
	private final int maxRetries;
	private final int retryDelayMs;
	private static final HashSet retryableExceptions;
	private static final HashSet nonRetryExceptions;

	static {
		retryableExceptions = new HashSet();
		nonRetryExceptions = new HashSet();
		retryableExceptions.add(NoHttpResponseException.class);
		retryableExceptions.add(UnknownHostException.class);
		retryableExceptions.add(SocketException.class);
		nonRetryExceptions.add(InterruptedIOException.class);
		nonRetryExceptions.add(SSLException.class);
	}

	public RetryHandler(int maxRetries, int retryDelayMs) {
		this.maxRetries = maxRetries;
		this.retryDelayMs = retryDelayMs;
	}

	/**
	 * isInstance makes subclasses match too, so any subclass of SSLException counts as
	 * non-retryable.
	 */
	private static boolean matchesAny(HashSet set, Throwable error) {
		boolean match = false;
		Iterator iter = set.iterator();
		do {
			if (!iter.hasNext())
				break;
			if (((Class) iter.next()).isInstance(error)) {
				match = true;
				break;
			}
		} while (true);

		return match;
	}

	@Override
	public final boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
		boolean isSent;
		boolean shouldRetry;
		boolean result = false;
		Boolean b = (Boolean) context.getAttribute("http.request_sent");
		isSent = b != null && b.booleanValue();
		shouldRetry = true;
		// With maxRetries 3, execution counts 1 to 3 may retry and count 4 stops.
		if (executionCount > maxRetries)
			shouldRetry = false;
		else if (!matchesAny(retryableExceptions, exception) && matchesAny(nonRetryExceptions, exception))
			shouldRetry = false;

		// A retry is granted only when the context holds an "http.request" attribute. Without it
		// the method returns false without sleeping or printing.
		if (!shouldRetry || context.getAttribute("http.request") != null) {
			if (shouldRetry)
				SystemClock.sleep(retryDelayMs);
			else
				exception.printStackTrace();
			result = shouldRetry;
		}

		return result;
	}

}
