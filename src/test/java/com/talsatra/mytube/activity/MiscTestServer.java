package com.talsatra.mytube.activity;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * A loopback server reached through the proxy properties: answers the full URLs put into it (404
 * otherwise) and records each request as "METHOD url body".
 */
public class MiscTestServer {
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, Object[]> answers = Collections.synchronizedMap(new HashMap<String, Object[]>());
    private final HttpServer server;

    public MiscTestServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String url = exchange.getRequestURI().toString();
                InputStream in = exchange.getRequestBody();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                requests.add(exchange.getRequestMethod() + " " + url + " " + body.toString("UTF-8"));
                Object[] answer = answers.get(url);
                byte[] out = answer == null ? new byte[0] : ((String) answer[1]).getBytes("UTF-8");
                exchange.sendResponseHeaders(answer == null ? 404 : (Integer) answer[0], out.length == 0 ? -1 : out.length);
                OutputStream stream = exchange.getResponseBody();
                stream.write(out);
                stream.close();
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void put(String url, int code, String body) {
        answers.put(url, new Object[]{code, body});
    }

    public void stop() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Runs the main looper until condition holds (background work answers through it), 10 s at most. */
    public static void await(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
        }
        fail("timed out");
    }
}
