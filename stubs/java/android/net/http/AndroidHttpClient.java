/*
 * Stand-in for the platform's android.net.http.AndroidHttpClient, which SDK 35 no longer has.
 * NetConnectClient only tests for this type and calls close(); nothing here creates one.
 */
package android.net.http;

import org.apache.http.client.HttpClient;

public abstract class AndroidHttpClient implements HttpClient {
    public abstract void close();
}
