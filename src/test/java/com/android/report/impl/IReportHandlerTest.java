/*
 * Runs IReportHandler against a local HTTP server that records each request as "METHOD URI X-Game
 * body" in received. The server answers with the next queued status, or 200 when none is queued.
 * Reports are JSON objects carrying method, url, headers and params. The tests check that a report
 * is sent at once while connected, and that a report lacking a method is not sent. They also check
 * that a report is held while Wi-Fi is down and sent after a connectivity broadcast, and that a
 * report answered 500 is sent again on the next broadcast.
 */
package com.android.report.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class IReportHandlerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
    private final BlockingQueue<Integer> statuses = new LinkedBlockingQueue<Integer>();
    private final IReportHandler handler = new IReportHandler();
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which report() reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/report", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
                // For example, a POST report records "POST /report linefollow level=3". A GET
                // report records "GET /report?level=3 linefollow " with a trailing space, because
                // its body is empty.
                received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                        + exchange.getRequestHeaders().getFirst("X-Game") + " " + body);
                // poll returns null when nothing is queued, which gives 200. Tests queue 500 to
                // fail one request.
                Integer status = statuses.poll();
                // A length of -1 means the response has no body.
                exchange.sendResponseHeaders(status == null ? 200 : status, -1);
                exchange.close();
            }
        });
        server.start();
        // The handler starts after the server is listening, and each test then sets the network
        // state itself.
        handler.start(app);
    }

    @After
    public void tearDown() {
        handler.stop();
        server.stop(0);
    }

    /**
     * Builds a report aimed at this server's /report path, with the X-Game header and params
     * level=3.
     */
    private String report(String method) {
        return "{\"method\":\"" + method + "\",\"url\":\"http://127.0.0.1:" + server.getAddress().getPort()
                + "/report\",\"http_request_head\":{\"X-Game\":\"linefollow\"},\"http_request_params\":\"level=3\"}";
    }

    /** Android's connectivity broadcast, with the Wi-Fi network up or down. */
    private void network(boolean up) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the mobile network leaves Wi-Fi alone to decide whether the device counts as
        // connected.
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Broadcast receivers run on the main looper, so idling delivers the broadcast before
        // network() returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reportIsSentAtOnceWhileConnectedAndAnInvalidOneIsNot() throws Exception {
        network(true);
        // This report has only a url and no method. The final assertion shows it never reaches the
        // server.
        handler.submitReport("{\"url\":\"http://127.0.0.1/report\"}");
        handler.submitReport(report("POST"));
        // Waits up to 5 s, because sending happens off the test thread.
        assertEquals("POST /report linefollow level=3", received.poll(5, TimeUnit.SECONDS));
        handler.submitReport(report("GET"));
        assertEquals("GET /report?level=3 linefollow ", received.poll(5, TimeUnit.SECONDS));
        // A 300 ms quiet window confirms that nothing else, including the method-less report, was
        // sent.
        assertNull(received.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void reportIsKeptWhileDisconnectedAndSentWhenTheNetworkIsBack() throws Exception {
        network(false);
        handler.submitReport(report("POST"));
        // Silence while down shows the report is held rather than sent or dropped.
        assertNull(received.poll(300, TimeUnit.MILLISECONDS));
        network(true);
        assertEquals("POST /report linefollow level=3", received.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void failedReportIsKeptForAnotherTry() throws Exception {
        network(true);
        statuses.add(500);
        handler.submitReport(report("POST"));
        assertEquals("POST /report linefollow level=3", received.poll(5, TimeUnit.SECONDS));
        // Gives the handler time to process the 500 before the broadcast that triggers the retry.
        Thread.sleep(300);
        network(true);
        // The retry gets 200, because the statuses queue is now empty.
        assertEquals("POST /report linefollow level=3", received.poll(5, TimeUnit.SECONDS));
    }
}
