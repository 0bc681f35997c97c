/*
 * Builds one DefaultHttpClient on first call and returns that same instance afterwards; the method
 * is synchronized, so concurrent first calls build only one client.
 */
package fr.dornerix.jembe.android.js.action.http;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Create a singleton instance of a threadsafe HTTP Client with a custom socket buffer size
 */
public class HttpClientFactory {
    private static DefaultHttpClient client;

    public static synchronized DefaultHttpClient getThreadSafeClient() {
        if (client != null)
            return client;
        // This first client is only used to obtain default params and its scheme registry.
        client = new DefaultHttpClient();
        ClientConnectionManager mgr = client.getConnectionManager();

        HttpParams params = client.getParams();
        HttpConnectionParams.setSocketBufferSize(params, 8192);

        // The replacement uses ThreadSafeClientConnManager so that threads can share it, with the
        // 8192-byte socket buffer set above.
        client = new DefaultHttpClient(new ThreadSafeClientConnManager(params, mgr.getSchemeRegistry()), params);
        return client;
    }
}
