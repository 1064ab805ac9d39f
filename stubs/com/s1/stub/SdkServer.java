/*
 * Runs an HTTP server on a free loopback port, started in the constructor and ended by stop(),
 * whose three routes answer from in-memory maps filled by setRegion and by earlier order requests.
 */
package com.s1.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the SDK's servers (region, order and payment verification): one HTTP server on
 * loopback, on a free port. The SDK reaches it when the system property
 * RequestHelper.ORIGIN_PROPERTY is set to origin(). The region route answers the region given for
 * the app's package (404 for an unknown one); the order route makes a new order each time; the
 * verification route answers "not paid" unless its caller has called confirmPayments(true).
 */
public final class SdkServer {
    private final HttpServer server;
    private final Map<String, String> regions = new ConcurrentHashMap<String, String>();
    private final Map<String, String> orders = new ConcurrentHashMap<String, String>();
    private final AtomicInteger orderCount = new AtomicInteger();
    private volatile boolean confirmPayments;

    public SdkServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/region/luaip", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String region = regions.get(String.valueOf(params(exchange).get("com")));
                answer(exchange, region == null ? 404 : 200, region == null ? "unknown app"
                        : "{\"region\":" + JSONObject.quote(region) + "}");
            }
        });
        server.createContext("/order/create", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> params = params(exchange);
                String productId = params.get("product_id");
                if (productId == null) {
                    answer(exchange, 400, "no product_id");
                    return;
                }
                String orderId = "order-" + orderCount.incrementAndGet();
                orders.put(orderId, productId);
                try {
                    answer(exchange, 200, new JSONObject().put("order.id", orderId).put("product_id", productId).toString());
                } catch (JSONException e) {
                    answer(exchange, 500, e.toString());
                }
            }
        });
        server.createContext("/glepay", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> params = params(exchange);
                String productId = orders.get(String.valueOf(params.get("orderId")));
                boolean paid = confirmPayments && productId != null && productId.equals(params.get("productId"));
                answer(exchange, 200, paid ? "success" : "{\"code\":\"1\",\"msg\":\"not paid\"}");
            }
        });
        server.start();
    }

    public String origin() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void setRegion(String packageName, String region) {
        regions.put(packageName, region);
    }

    public void confirmPayments(boolean confirm) {
        confirmPayments = confirm;
    }

    public void stop() {
        server.stop(0);
    }

    /** The query's parameters and, for a form body, the body's. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        String form = exchange.getRequestURI().getRawQuery();
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        if (body.size() > 0) {
            form = (form == null ? "" : form + "&") + body.toString("UTF-8");
        }
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : form == null ? new String[0] : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
