/*
 * Each request call starts its own thread. That thread form-encodes the params with encode and
 * opens the connection with open, which applies the origin override and places the form in the
 * query or the body. It then reads the body with read and sorts the outcome by status. A 2xx
 * status goes to onSuccess with the body, any other status goes to onError with a ServerError, and
 * a timeout or I/O failure goes to onSuccess with a ResponseWrapper constant. The result is posted
 * to the main looper, so callbacks always run on the main thread. The static timeoutMillis is read
 * at every open.
 */
package com.s1.lib.internal;

import android.os.Handler;
import android.os.Looper;

import com.ixlavik.lib.internal.ResponseWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * The SDK's HTTP requests: GET with the params as the query, POST with them as the form body, on a
 * worker thread, answering on the main thread.
 */
public final class RequestHelper {
    /**
     * A system property naming one origin (such as http://127.0.0.1:8080) that every request is
     * sent to, its path and query kept. Unset, requests go where their URLs say.
     */
    public static final String ORIGIN_PROPERTY = "s1.request.origin";
    /**
     * Used as both the connect and the read timeout. It is package-private so tests can shorten
     * it, and since open reads it each time, a change affects every later request.
     */
    static int timeoutMillis = 15000;

    /** flags and tag are the callers' own; the request does not read them. */
    public static void request(final String method, final String url, final Map<String, Object> params,
                               int flags, Object tag, final RequestCallback callback) {
        // Each call gets a fresh thread because Android forbids network I/O on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Object response = null;
                ServerError error = null;
                try {
                    HttpURLConnection connection = open(method, url, encode(params));
                    int status = connection.getResponseCode();
                    // getInputStream throws for a status of 400 or above, so the error stream is
                    // read instead. getErrorStream can be null when there is no body, which gives
                    // an empty string.
                    InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                    String body = in == null ? "" : read(in);
                    // Only 200 to 299 count as success. A status such as 304 is read from the
                    // input stream but still becomes ServerError(304, body).
                    if (status / 100 == 2) {
                        response = body;
                    } else {
                        error = new ServerError(status, body);
                    }
                } catch (SocketTimeoutException e) {
                    response = ResponseWrapper.TIMEOUT_ERROR;
                } catch (IOException e) {
                    // Refused connections land here, and so does a malformed URL, because
                    // MalformedURLException is an IOException.
                    response = ResponseWrapper.IO_ERROR;
                }
                // Exactly one of these is non-null on reaching this point. The final copies let
                // the anonymous Runnable capture them.
                final Object answer = response;
                final ServerError failure = error;
                // Callers get their callback on the main thread. Under Robolectric, the main
                // looper must be idled for the callback to run.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (failure != null) {
                            callback.onError(failure);
                        } else {
                            callback.onSuccess(answer);
                        }
                    }
                });
            }
        }, "RequestHelper").start();
    }

    private static HttpURLConnection open(String method, String url, String form) throws IOException {
        String target = url;
        String origin = System.getProperty(ORIGIN_PROPERTY);
        if (origin != null && origin.length() > 0) {
            URI uri = URI.create(url);
            target = origin + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
        }
        // Any method other than GET, in any case, is sent as POST; for example, "put" becomes
        // POST.
        boolean get = "GET".equalsIgnoreCase(method);
        if (get && form.length() > 0) {
            target += (target.indexOf('?') < 0 ? "?" : "&") + form;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
        connection.setConnectTimeout(timeoutMillis);
        connection.setReadTimeout(timeoutMillis);
        connection.setRequestMethod(get ? "GET" : "POST");
        if (!get) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Writing the body opens the connection. A POST with no params still sends an empty
            // body with the form content type.
            connection.getOutputStream().write(form.getBytes("UTF-8"));
        }
        return connection;
    }

    /** The params as a form, leaving out those without a value. */
    private static String encode(Map<String, Object> params) throws IOException {
        // URLEncoder uses form encoding, so spaces become +. For example, {a:1, b:null, c:"x y"}
        // gives "a=1&c=x+y". Pair order follows the map's iteration order, and a null or empty map
        // gives "".
        StringBuilder form = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, Object> param : params.entrySet()) {
                if (param.getValue() != null) {
                    // The & is added only once the builder already holds a pair.
                    form.append(form.length() > 0 ? "&" : "").append(URLEncoder.encode(param.getKey(), "UTF-8"))
                            .append('=').append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                }
            }
        }
        return form.toString();
    }

    /**
     * Collects the whole stream before decoding, so multi-byte UTF-8 characters split across
     * 4096-byte chunks still decode correctly. The loop ends when read returns -1.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
