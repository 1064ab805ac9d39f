/*
 * Runs HTTP GET and POST requests on a cached thread pool through one shared Apache HttpClient,
 * and gives each answer to a ResponseHandler on the worker thread that ran it. get and post build
 * the request and pass it to send. send adds the headers and the current timeout, wraps the call
 * in a FutureTask, and keeps that task in a concurrent set until it ends, so cancel can reach
 * every request still under way. https connections go through PlatformSslSocketFactory, which
 * layers the platform's default SSL socket over a connected plain socket and then checks the host
 * name.
 */
package com.android.report.http;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/** 异步的HTTP客户端 */
public class AsyncHttpClient {
	/**
	 * One client serves every request; its retry handler is built with the arguments 5 and 1500,
	 * and its https sockets come from the nested factory below.
	 */
	private final CloseableHttpClient client = HttpClients.custom().setRetryHandler(new RetryHandler(5, 1500))
			.setSSLSocketFactory(new PlatformSslSocketFactory()).build();
	private final ExecutorService executor = Executors.newCachedThreadPool();
	/**
	 * Holds tasks that were sent but are not yet done; each task removes itself in done(), so
	 * cancel only reaches requests still queued or running.
	 */
	private final Set<FutureTask<Void>> requests = ConcurrentHashMap.newKeySet();
	/**
	 * In milliseconds, used for both the connect and socket timeouts; send reads it, so a change
	 * only applies to requests sent afterwards.
	 */
	private int timeout = 10000;

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/** Cancels the requests under way. */
	public void cancel(boolean mayInterruptIfRunning) {
		// Cancelling a task runs its done(), which removes it from the set and aborts its request;
		// removing while iterating works because this key set's iterator is weakly consistent.
		for (FutureTask<Void> request : requests) {
			request.cancel(mayInterruptIfRunning);
		}
	}

	public void getNoHeaders(String url, String params, ResponseHandler handler) {
		get(url, null, params, handler);
	}

	/** GET with the params as the query. */
	public void get(String url, Header[] headers, String params, ResponseHandler handler) {
		// For example, url "/a" with params "x=1" gives "/a?x=1", and url "/a?b=2" gives
		// "/a?b=2&x=1"; null or empty params add nothing.
		String query = TextUtils.isEmpty(params) ? "" : (url.indexOf('?') < 0 ? "?" : "&") + params;
		send(new HttpGet(url + query), headers, handler);
	}

	public void postNoHeaders(String url, String params, ResponseHandler handler) {
		// post never reads its context, so null is passed; a null contentType makes the body a
		// form.
		post(null, url, null, params, null, handler);
	}

	/** POST with the params as the body, a form unless contentType says otherwise. */
	public void post(Context context, String url, Header[] headers, String params, String contentType, ResponseHandler handler) {
		HttpPost post = new HttpPost(url);
		// With null params the POST has no body at all, while an empty string still makes an empty
		// UTF-8 body.
		if (params != null) {
			StringEntity body = new StringEntity(params, "UTF-8");
			body.setContentType(contentType != null ? contentType : "application/x-www-form-urlencoded");
			post.setEntity(body);
		}
		send(post, headers, handler);
	}

	private void send(final HttpRequestBase request, Header[] headers, final ResponseHandler handler) {
		if (headers != null) {
			for (Header header : headers) {
				// The array has nulls at its end where a header was empty.
				if (header != null)
					request.addHeader(header);
			}
		}
		// The timeout is read here on the caller's thread, not when the task runs.
		request.setConfig(RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout).build());
		FutureTask<Void> task = new FutureTask<Void>(new Runnable() {
			@Override
			public void run() {
				try {
					HttpResponse response = client.execute(request);
					int status = response.getStatusLine().getStatusCode();
					// A response with no entity reaches the handler as an empty array, never as
					// null.
					byte[] body = response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
					// Only 200 to 299 count as success: 204 gives 2 and goes to onSuccess, while
					// 304 gives 3 and goes to onFailure.
					if (status / 100 == 2)
						handler.onSuccess(status, body);
					else
						handler.onFailure(status, body);
				} catch (IOException e) {
					// Any IOException from execute or from reading the body reaches onFailure with
					// status 0 and the exception's text as bytes.
					handler.onFailure(0, String.valueOf(e).getBytes());
				}
			}
		}, null) {
			@Override
			protected void done() {
				// done() runs however the task ends, cancel included, so the set never keeps
				// finished tasks; a cancelled task also aborts its request to break off a
				// connection that is still open.
				requests.remove(this);
				if (isCancelled())
					request.abort();
			}
		};
		// The task is added before execute, so it is already in the set when it finishes and
		// removes itself.
		requests.add(task);
		executor.execute(task);
	}

	/**
	 * https through the platform's SSL sockets and host name check. HttpClient's own
	 * SSLConnectionSocketFactory needs its org.apache.http.conn.ssl verifiers, and Android's older
	 * classes of those names come first.
	 */
	private static final class PlatformSslSocketFactory implements LayeredConnectionSocketFactory {
		@Override
		public Socket createSocket(HttpContext context) throws IOException {
			// Returns an unconnected plain socket; the TLS layer is only added once connectSocket
			// has connected it.
			return PlainConnectionSocketFactory.INSTANCE.createSocket(context);
		}

		@Override
		public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
				InetSocketAddress localAddress, HttpContext context) throws IOException {
			Socket plain = PlainConnectionSocketFactory.INSTANCE.connectSocket(connectTimeout, socket, host, remoteAddress, localAddress, context);
			// Connects over plain TCP first, then wraps that socket in TLS for the host's name and
			// the remote port.
			return createLayeredSocket(plain, host.getHostName(), remoteAddress.getPort(), context);
		}

		@Override
		public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
			// autoClose is true, so closing the SSL socket also closes the plain socket under it.
			SSLSocket ssl = (SSLSocket) HttpsURLConnection.getDefaultSSLSocketFactory().createSocket(socket, target, port, true);
			// The handshake comes first because the host name check needs the session that carries
			// the peer's certificates.
			ssl.startHandshake();
			// On a mismatch the socket is closed before the throw, so the connection is not left
			// open with no caller to close it.
			if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(target, ssl.getSession())) {
				ssl.close();
				throw new SSLPeerUnverifiedException("host name does not match: " + target);
			}
			return ssl;
		}
	}
}
