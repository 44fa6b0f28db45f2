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
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.fail;

/**
 * A loopback server for the tests, reached through the proxy properties: answers the full URLs put
 * into it (404 otherwise), records every request (its url, and as "METHOD url body"), and while
 * down drops connections.
 */
public class HotTestServer {
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    public volatile boolean down;
    private final Map<String, String[]> answers = Collections.synchronizedMap(new HashMap<String, String[]>());
    private final HttpServer server;

    public HotTestServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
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
                String[] answer = answers.get(url);
                if (answer == null) {
                    answer = new String[]{"404", "text/plain", ""};
                }
                byte[] body = answer[2].getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", answer[1]);
                exchange.sendResponseHeaders(Integer.parseInt(answer[0]), body.length == 0 ? -1 : body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void put(String url, int code, String contentType, String body) {
        answers.put(url, new String[]{String.valueOf(code), contentType, body});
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
