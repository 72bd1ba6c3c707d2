/*
 * Sends one HTTP GET or POST per connect call through a single Apache HttpClient and reports the
 * outcome only through a NetConnectResponse callback, never by return value. connect lets an
 * AppendInfo hook add request parameters. doHttpClient then builds the request, checks the client
 * and the active network, applies a mobile proxy, executes the request and reads a 200 body,
 * unzipping it when it is gzip. Failures map to numeric status codes, and several kinds of failure
 * retry by calling doHttpClient again while the shared mTryNum counter lasts. disconnect shuts the
 * client down, so any later request reports 207.
 */
package com.vivo.upgrade.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.http.AndroidHttpClient;
import android.text.TextUtils;

import com.vivo.upgrade.utils.DebugLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class NetConnectClient {
    private static final String TAG = "Upgrade.NetConnectClient";
    public static final int CONNECT_TYPE_HTTPCLIENT_GET = 0;
    public static final int CONNECT_TYPE_HTTPCLIENT_POST = 1;
    /**
     * Used as both the connect timeout and the socket read timeout in milliseconds, so 20000 means
     * 20 seconds for each phase.
     */
    private final static int SOCKET_OPERATION_TIMEOUT = 20 * 1000;
    private Context mContext = null;
    /**
     * Gets at most one response call per connect, carrying a status code, the HTTP code (nonzero
     * only with 205) and the body (passed only with 300).
     */
    private NetConnectResponse mResponedCallback = null;
    private HttpClient mHttpClient = null;
    /**
     * Set by disconnect and never cleared, so once it is true every later request on this object
     * ends with status 207.
     */
    private boolean mDisconnected = false;
    /**
     * Counts remaining retries, not attempts: the default of 3 allows the first try plus three
     * more. It is decremented on each retry and never reset, so retries used by one connect are
     * gone for the next connect on the same object.
     */
    private int mTryNum = DEFAULT_TRY_NUM;
    private static final int DEFAULT_TRY_NUM = 3;
    /**
     * Read only when getHttpClient builds the client inside the constructor, so the value must be
     * fixed at construction.
     */
    private int mTimeOut = SOCKET_OPERATION_TIMEOUT;

    private static final String DEFAULT_USER_AGENT = "Mozilla/5.0 (Windows; U; Windows NT 5.1; zh-CN; rv:1.9.2) Gecko/20100115 Firefox/3.6";

    /**
     * Optional hook that connect calls before each request so the caller can add or change entries
     * in the parameter map.
     */
    private AppendInfo mAppendInfo;

    public NetConnectClient(Context context, NetConnectResponse httpResponed) {
        this(context, httpResponed, SOCKET_OPERATION_TIMEOUT);
    }

    /**
     * Builds the single HttpClient here; the timeout is in milliseconds and stays fixed for the
     * client's life.
     */
    public NetConnectClient(Context context, NetConnectResponse httpResponed, int timeout) {
        this.mContext = context;
        mDisconnected = false;
        mResponedCallback = httpResponed;
        mTimeOut = timeout;
        mHttpClient = getHttpClient();
    }

    /**
     * Receives the same map that was passed to connect, so whatever it puts there is sent; it is
     * also called when that map is null.
     */
    public interface AppendInfo{
        public void onAppendRequestInfo(Context context, HashMap<String, String> params);
    }

    /**
     * Sets the number of retries after the first attempt; zero or a negative value means no retry,
     * since every retry check requires mTryNum >= 1.
     */
    public void setTryNum(int num) {
        mTryNum = num;
    }

    public void setAppendInfo(AppendInfo info) {
        mAppendInfo = info;
    }

    /**
     * Configures both timeouts, an 8 KB socket buffer, redirect following and a fixed
     * desktop-style User-Agent, then builds a DefaultHttpClient.
     */
    private HttpClient getHttpClient() {
        DefaultHttpClient httpClient = null;
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, mTimeOut);
        HttpConnectionParams.setSoTimeout(httpParams, mTimeOut);
        HttpConnectionParams.setSocketBufferSize(httpParams, 8 * 1024);
        HttpClientParams.setRedirecting(httpParams, true);

        String userAgent = DEFAULT_USER_AGENT;
        /**set user agent*/
        HttpProtocolParams.setUserAgent(httpParams, userAgent);
        httpClient = new DefaultHttpClient(httpParams);


        if (httpClient != null) {
            // when HttpRequest failed, not retry
            DefaultHttpRequestRetryHandler retryhandler = new DefaultHttpRequestRetryHandler(0, false);
            // Retries instead happen in doHttpClient through mTryNum, where each one rebuilds the
            // request and checks the network again.
            httpClient.setHttpRequestRetryHandler(retryhandler);
        }

        return httpClient;
    }

    /**
     * Shutting down the connection manager frees its connections; the client reference is then
     * dropped and the flag set, so this object cannot send again.
     */
    public void disconnect() {
        if (mHttpClient != null) {
            if (mHttpClient instanceof DefaultHttpClient) {
                mHttpClient.getConnectionManager().shutdown();
            } else if (mHttpClient instanceof AndroidHttpClient) {
                ((AndroidHttpClient)mHttpClient).close();
            }
        }
        mDisconnected = true;
        mHttpClient = null;
    }

    /**
     * Throws for a null or empty URL. The AppendInfo hook runs on the caller's own map before the
     * request is built, so any entries it adds are sent and also remain in that map afterwards.
     */
    public void connect(String url, HashMap<String, String> params, int connectType) {
        if (TextUtils.isEmpty(url)) {
            throw new RuntimeException("connect url can't be url");
        }
        if (mAppendInfo != null) {
            mAppendInfo.onAppendRequestInfo(mContext, params);
        }
        doHttpClient(url, params, connectType);
    }

    /**
     * Returns nothing: each path either calls the callback once or, for an unknown connect type,
     * only logs. A retry calls this method again with requestUrl and the same params, so the query
     * string and form body are rebuilt from scratch each time.
     */
    private void doHttpClient(String url, HashMap<String, String> params, int connectType) {
        // Keeps the URL as it was passed, because url gets the query string appended below and a
        // retry must not append it a second time.
        String requestUrl = url;
        HttpRequestBase httpRequest = null;
        HttpClient httpClient = null;
        HttpResponse httpResponse = null;
        if (connectType == CONNECT_TYPE_HTTPCLIENT_GET) {
            /**
             * encode key and value of each item only, then join them into url with "?", "=" and "&"
             * */
            if (params != null && !params.isEmpty()) {
                String paramStr = "";
                try {
                    Iterator<Map.Entry<String, String>> iter = params.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry<String, String> entry = iter.next();
                        String key = entry.getKey();
                        if (key != null) {
                            key = URLEncoder.encode(key, "UTF-8");
                        }
                        String val = entry.getValue();
                        if (val != null) {
                            val = URLEncoder.encode(val, "UTF-8");
                        } else {
                            val = "";
                        }
                        // Appends "&key=value" for each entry. The left operand is read before the
                        // inner assignment runs, so the net effect is a plain append. The order
                        // follows HashMap iteration, not insertion order.
                        paramStr += paramStr = "&" + key + "=" + val;
                    }
                } catch (Exception e) {
                    // An encoding failure reports 201 and does not retry.
                    e.printStackTrace();
                    if (mResponedCallback != null) {
                        mResponedCallback.response(this, 201, 0, null);
                    }
                    return;
                }
                if (!TextUtils.isEmpty(paramStr)) {
                    if (!url.contains("?")) {
                        paramStr = paramStr.replaceFirst("&", "?");
                    }

                    DebugLog.d(TAG, "url " + url + " paramStr " + paramStr);
                    url = url + paramStr;
                }
            }
            try {
                httpRequest = new HttpGet(url);
                DebugLog.i(TAG, "doGet the url after encode is " + url);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                if (mResponedCallback != null) {
                    mResponedCallback.response(this, 201, 0, null);
                }
                return;
            }
        } else if (connectType == CONNECT_TYPE_HTTPCLIENT_POST) {
            // add post param
            List<NameValuePair> httpParams = null;
            // A null map sends no body at all, while an empty map sends an empty form entity; null
            // values are sent as empty strings.
            if (params != null) {
                httpParams = new ArrayList<NameValuePair>();
                Iterator<Map.Entry<String, String>> iter = params.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, String> entry = iter.next();
                    String key = entry.getKey();
                    String val = entry.getValue();
                    if (val == null) {
                        val = "";
                    }
                    httpParams.add(new BasicNameValuePair(key, val));
                }
            }
            try {
                httpRequest = new HttpPost(url);
                DebugLog.i(TAG, "url = " + url + ", httpParams = " + httpParams);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                if (mResponedCallback != null) {
                    mResponedCallback.response(this, 201, 0, null);
                }
                return;
            }

            // The form body is encoded as UTF-8; a failure here reports 201 with no retry.
            try {
                if (httpParams != null) {
                    /** add encode */
                    ((HttpPost)httpRequest).setEntity(new UrlEncodedFormEntity(httpParams, HTTP.UTF_8));
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (mResponedCallback != null) {
                    mResponedCallback.response(this, 201, 0, null);
                }
                return;
            }
        } else {
            // An unknown connect type logs and returns without calling the callback, so the caller
            // gets no result.
            DebugLog.e(TAG, "doHttpClient, unspport connect type: " + connectType);
            return;
        }
        // A client shut down by disconnect reports 207 before any network work is done.
        if (!mDisconnected && mHttpClient != null) {
            httpClient = mHttpClient;
        } else {
            if (mResponedCallback != null) {
                mResponedCallback.response(this, 207, 0, null);
            }
            return;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkinfo = connectivityManager.getActiveNetworkInfo();

        // When there is no active network, the method reports 202 without retrying.
        if (networkinfo == null) {
            if (mResponedCallback != null) {
                mResponedCallback.response(this, 202, 0, null);
                DebugLog.i(TAG, "connect failed");
            }
            return;
        }

        // On mobile data the system default proxy is applied only when both host and port are set.
        // The parameter is stored on the shared client, so it is cleared first for each request.
        httpClient.getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
        if (networkinfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            String proxyHost = Proxy.getDefaultHost();
            int port = Proxy.getDefaultPort();
            if ( !(proxyHost == null || port == -1)) {
                DebugLog.d(TAG, "Proxy host: is " + proxyHost + " port is: " + port);
                HttpHost proxy = new HttpHost(proxyHost, port, HttpHost.DEFAULT_SCHEME_NAME);
                httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
                HttpClientParams.setRedirecting(httpClient.getParams(), true);
            }
        }

        InputStream inputStream = null;
        BufferedReader buffer = null;
        InputStreamReader reader = null;
        String runString = "";
        String result = null;
        // Asks for a gzip response; the reading code below unzips only when the response declares
        // Content-Encoding gzip.
        httpRequest.addHeader("accept-encoding", "gzip");
        try {
            // execute blocks the calling thread until the response headers arrive or a timeout
            // expires.
            httpResponse = httpClient.execute(httpRequest);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            httpRequest.abort();
            DebugLog.e(TAG, "doHttpClientConnect, can't connect because ClientProtocolException");
            if (mResponedCallback != null) {
                mResponedCallback.response(this, 201, 0, null);
            }
            return;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            httpRequest.abort();
            DebugLog.e(TAG, "doHttpClientConnect, can't connect because IllegalArgumentException");
            if (mResponedCallback != null) {
                mResponedCallback.response(this, 202, 0, null);
            }
            return;
        } catch (IOException e) {
            DebugLog.e(TAG, "doHttpClientConnect, get a IOException when connect to server");
            e.printStackTrace();
            httpRequest.abort();
            if (mTryNum >= 1) {
                mTryNum--;
                doHttpClient(requestUrl, params, connectType);
                return;
            } else {
                DebugLog.e(TAG, "doHttpClientConnect, can't connect because IOException");
                if (mResponedCallback != null) {
                    mResponedCallback.response(this, 202, 0, null);
                }
                return;
            }
        } catch (IllegalStateException e) {
            DebugLog.e(TAG, "doHttpClientConnect, get a IllegalStateException when connect to server");
            e.printStackTrace();
            httpRequest.abort();
            if (mTryNum >= 1) {
                mTryNum--;
                doHttpClient(requestUrl, params, connectType);
                return;
            } else {
                DebugLog.e(TAG, "doHttpClientConnect, can't connect because IllegalStateException");
                if (mResponedCallback != null) {
                    mResponedCallback.response(this, 202, 0, null);
                }
                return;
            }
        } catch (NullPointerException e) {
            DebugLog.e(TAG, "doHttpClientConnect, get a NullPointerException when connect to server");
            e.printStackTrace();
            httpRequest.abort();
            if (mTryNum >= 1) {
                mTryNum--;
                doHttpClient(requestUrl, params, connectType);
                return;
            } else {
                DebugLog.e(TAG, "doHttpClientConnect, can't connect because NullPointerException");
                if (mResponedCallback != null) {
                    mResponedCallback.response(this, 202, 0, null);
                }
                return;
            }
        }

        // A null response retries while the count lasts and then reports 203.
        if (httpResponse == null) {
            httpRequest.abort();
            DebugLog.e(TAG, "doHttpClientConnect, got httpRespones is null");
            if (mTryNum >= 1) {
                mTryNum--;
                doHttpClient(requestUrl, params, connectType);
                return;
            } else {
                DebugLog.e(TAG, "can not connect to server because get HttpRespones always null");
                if (mResponedCallback != null) {
                    mResponedCallback.response(this, 203, 0, null);
                }
                return;
            }
        } else {
            StatusLine statusLine = null;
            int ret;
            // A missing status line retries while the count lasts and then reports 204.
            if ((statusLine = httpResponse.getStatusLine()) == null) {
                httpRequest.abort();
                DebugLog.e(TAG, "doHttpClientConnect, get status line is null");
                if (mTryNum >= 1) {
                    mTryNum--;
                    doHttpClient(requestUrl, params, connectType);
                    return;
                } else {
                    DebugLog.e(TAG, "can not get the status code");
                    if (mResponedCallback != null) {
                        mResponedCallback.response(this, 204, 0, null);
                    }
                    return;
                }
            } else if ((ret = statusLine.getStatusCode()) == HttpStatus.SC_OK) {
                HttpEntity httpEntity = httpResponse.getEntity();
                // A 200 response with no entity still reports 300, with null data.
                if (httpEntity != null) {
                    try {
                        boolean isGzip = false;
                        Header header = httpResponse.getFirstHeader("Content-Encoding");
                        // The header value is compared without regard to case.
                        if (header != null && header.getValue().toLowerCase().equals("gzip")) {
                            isGzip = true;
                        }
                        DebugLog.d(TAG, "isGzip " + isGzip);
                        inputStream = httpEntity.getContent();
                        if (isGzip) {
                            reader = new InputStreamReader(new GZIPInputStream(inputStream));
                        } else {
                            reader = new InputStreamReader(inputStream);
                        }
                        buffer = new BufferedReader(reader);
                        StringBuilder builder = new StringBuilder();
                        // readLine strips line breaks, so a body of "a\nb" is delivered as "ab".
                        // The reader decodes with the platform default charset.
                        while ((runString = buffer.readLine()) != null) {
                            builder.append(runString);
                        }
                        result = builder.toString();
                    } catch (IllegalStateException e) {
                        httpRequest.abort();
                        DebugLog.e(TAG, "doHttpClientConnect, get an IllegalStateException when get content from HttpResonse");
                        if (mTryNum >= 1) {
                            mTryNum--;
                            doHttpClient(requestUrl, params, connectType);
                            return;
                        } else {
                            DebugLog.e(TAG, "doHttpClientConnect, can not get content from HttpResponse because IllegalStateException");
                            if (mResponedCallback != null) {
                                mResponedCallback.response(this, 206, 0, null);
                            }
                            return;
                        }
                    } catch (IOException e) {
                        httpRequest.abort();
                        e.printStackTrace();
                        DebugLog.e(TAG, "doHttpClientConnect, get an IOException when get content from HttpResponse");
                        if (mTryNum >= 1) {
                            mTryNum--;
                            doHttpClient(requestUrl, params, connectType);
                            return;
                        } else {
                            DebugLog.e(TAG, "doHttpClientConnect, can not get content from HttpResponse because IOException");
                            if (mResponedCallback != null) {
                                mResponedCallback.response(this, 206, 0, null);
                            }
                            return;
                        }
                    } finally {
                        // This finally block runs after a catch returns, including after a nested
                        // retry has already finished and reported.
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (buffer != null) {
                            try {
                                buffer.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (reader != null) {
                            try {
                                reader.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // Success reports 300 with the joined body, which may be null; abort then releases
                // the connection.
                if (mResponedCallback != null) {
                    mResponedCallback.response(this, 300, 0, result);
                }
                httpRequest.abort();
                return;
            } else {
                // The connection is released before any retry so the shared client can be used
                // again.
                httpRequest.abort();
                DebugLog.e(TAG, "doHttpClientConnect, get wrong status code : " + ret);
                if (mTryNum >= 1) {
                    mTryNum--;
                    doHttpClient(requestUrl, params, connectType);
                    return;
                } else {
                    DebugLog.e(TAG, "doHttpClientConnect, status code error, status code is " + ret);
                    if (mResponedCallback != null) {
                        mResponedCallback.response(this, 205, ret, null);
                    }
                    return;
                }
            }
        }
    }
}
