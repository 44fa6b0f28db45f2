package unnamed;

import android.content.Context;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

public class HttpClientFactory {

    /**
     * A new client that, as Android's did, honours the system proxy properties (http.proxyHost,
     * http.proxyPort).
     */
    public static HttpClient createClient(Context context) {
        return HttpClientBuilder.create().useSystemProperties().build();
    }
}
