/*
 * Calls RequestHelper.request against loopback sockets and checks, by identity, that a server that
 * never answers yields TIMEOUT_ERROR and a closed port yields IO_ERROR.
 */
package com.s1.lib.internal;

import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixlavik.lib.internal.ResponseWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class RequestHelperTest {
    private Object answer;

    private Object request(String url) throws Exception {
        // request does not read the flags or tag, and null params add nothing to the URL.
        RequestHelper.request("GET", url, null, 4353, null, new RequestCallback() {
            @Override
            public void onSuccess(Object response) {
                answer = response;
            }

            @Override
            public void onError(ServerError error) {
                answer = error;
            }
        });
        // Waits up to 5 s, idling the main looper so the posted callback runs.
        for (int i = 0; i < 500 && answer == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return answer;
    }

    @Test
    public void aServerThatDoesNotAnswerTimesOut() throws Exception {
        // The socket never accepts, but the connection completes into its backlog, so the connect
        // succeeds and the read times out.
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // The timeout is restored in finally because it is static and shared with later tests.
        RequestHelper.timeoutMillis = 300;
        try {
            assertSame(ResponseWrapper.TIMEOUT_ERROR, request("http://127.0.0.1:" + silent.getLocalPort() + "/region/luaip"));
        } finally {
            RequestHelper.timeoutMillis = 15000;
            silent.close();
        }
    }

    @Test
    public void noServerIsAnIoError() throws Exception {
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // Closing the socket frees the port, so connecting to it is refused.
        closed.close();
        assertSame(ResponseWrapper.IO_ERROR, request("http://127.0.0.1:" + closed.getLocalPort() + "/glepay"));
    }
}
