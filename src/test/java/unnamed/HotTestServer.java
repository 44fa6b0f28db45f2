package unnamed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import static org.junit.Assert.fail;

/**
 * A loopback server for the tests, reached through the proxy properties: answers the full URLs put
 * into it, hands a url starting with a given prefix to that prefix's handler (404 otherwise), records
 * every request (its url, and as "METHOD url body"), and while down drops connections. Requests are
 * answered on threads of their own, so a handler may hold one back while others come in.
 */
public class HotTestServer {
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    public volatile boolean down;
    private final Map<String, Object[]> answers = Collections.synchronizedMap(new HashMap<String, Object[]>());
    private final Map<String, HttpHandler> handlers = Collections.synchronizedMap(new LinkedHashMap<String, HttpHandler>());
    private final HttpServer server;

    public HotTestServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String url = exchange.getRequestURI().toString();
                InputStream in = exchange.getRequestBody();
                ByteArrayOutputStream sent = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    sent.write(buffer, 0, n);
                }
                requests.add(url);
                received.add(exchange.getRequestMethod() + " " + url + " " + sent.toString("UTF-8"));
                if (down) {
                    exchange.close();
                    return;
                }
                Object[] answer = answers.get(url);
                HttpHandler handler = null;
                synchronized (handlers) {
                    for (Map.Entry<String, HttpHandler> entry : handlers.entrySet()) {
                        handler = handler == null && url.startsWith(entry.getKey()) ? entry.getValue() : handler;
                    }
                }
                if (answer == null && handler != null) {
                    handler.handle(exchange);
                    return;
                }
                if (answer == null) {
                    answer = new Object[]{404, "text/plain", new byte[0]};
                }
                send(exchange, (Integer) answer[0], (String) answer[1], (byte[]) answer[2]);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void put(String url, int code, String contentType, String body) {
        put(url, code, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    public void put(String url, int code, String contentType, byte[] body) {
        answers.put(url, new Object[]{code, contentType, body});
    }

    /** Hands every request whose url starts with urlPrefix (and has no answer put in) to the handler. */
    public void handle(String urlPrefix, HttpHandler handler) {
        handlers.put(urlPrefix, handler);
    }

    public static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public int count(String url) {
        synchronized (requests) {
            return Collections.frequency(requests, url);
        }
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    /** Runs the main looper until the condition holds (background work posts back to it), at most 10 s. */
    public static void idleUntil(Condition condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.holds(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
        if (!condition.holds()) {
            fail("timed out");
        }
    }

    public interface Condition {
        boolean holds();
    }
}
