/*
 * Lazily creates one shared holder for a single OkHttpClient with 30-second connect and read
 * timeouts. Every request sent through HttpRequestHandler uses this client, so connections and
 * threads are pooled across calls.
 */
package led.http;

import okhttp3.OkHttpClient;

import java.util.concurrent.TimeUnit;

import led.logging.AppLogger;

public class OkHttpClientManager {

    private static OkHttpClientManager instance = null;
    private static final Object lock = new Object();

    /**
     * If the builder call throws, this default client without the timeouts stays in use.
     */
    private OkHttpClient client = new OkHttpClient();

    private OkHttpClientManager() {
        try {
            client = client.newBuilder()
                    .connectTimeout(30L, TimeUnit.SECONDS)
                    .readTimeout(30L, TimeUnit.SECONDS)
                    .build();
        } catch (Exception e) {
            AppLogger.getInstance().logError("OkHttpClientManager", "failed to set timeout to ok http client", e);
        }
    }

    /**
     * The second null check inside the lock stops two threads that both passed the first check
     * from each creating an instance.
     */
    public static OkHttpClientManager getInstance() {
        if ( instance == null ) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new OkHttpClientManager();
                }
            }
        }
        return instance;
    }

    public OkHttpClient getClient() {
        return client;
    }
}
