/*
 * Runs a NetConnectClient request either as an AsyncTask or through a synchronous connect call,
 * and passes the result to listeners. Each run builds a new client with an inner Response
 * callback. That callback stores the status, HTTP code and body in this task's fields and, on
 * status 300 with a nonempty body, parses the body with the ParserFactory. doInBackground fills
 * these fields on the worker thread, and onPostExecute then passes them to the NetResponseListener
 * and the NetDataParseListener.
 */
package com.vivo.upgrade.net;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.vivo.upgrade.utils.DebugLog;

import java.util.HashMap;

public class NetConnectTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = "Upgrade.NetConnectTask";
    private String           mUrl;
    private String           mData;
    private int              mConnectStatus;
    private int              mHttpCode;
    private NetConnectClient mConnect;
    public Context           mContext;
    private NetResponseListener    mListener;
    private HashMap<String, String> mParams;
    private int                     mConnectType;
    private ParserFactory    mParser;
    private int mTryNum;
    private Object mParsedObj = null;
    private NetDataParseListener mParseListener;
    private NetConnectClient.AppendInfo mAppendInfo;
    private boolean mIsFinish = false;
    /**
     * Zero means the client's default timeout is used; a positive value in milliseconds overrides
     * it.
     */
    private int mTimeOut = 0;

    public NetConnectTask(Context context, String url) {
        this(context, url, new HashMap<String, String>(), NetConnectClient.CONNECT_TYPE_HTTPCLIENT_GET);
    }

    public NetConnectTask(Context context, String url, HashMap<String, String> params, int connectType) {
        this.mContext = context;
        mUrl = url;
        mParams = params;
        mConnectType = connectType;
    }

    /**
     * Both the parse listener and the parser are required. This constructor always selects GET,
     * but setConnectType can change that before the task runs.
     */
    public NetConnectTask(Context context,
            NetDataParseListener parseListener, ParserFactory parser,
            String url, HashMap<String, String> params) {
        if (parseListener == null) {
            throw new IllegalArgumentException("NetDataParseListener can't be null");
        }
        if (parser == null) {
            throw new IllegalArgumentException("mParser can't be null");
        }
        mParser = parser;
        mParseListener = parseListener;
        this.mContext = context;
        mUrl = url;
        mParams = params;
        mConnectType = NetConnectClient.CONNECT_TYPE_HTTPCLIENT_GET;
    }

    public void setNetResponseListener(NetResponseListener listener) {
        mListener = listener;
    }

    public void setNetDataParseListener(NetDataParseListener listener) {
        mParseListener = listener;
    }

    public void setConnectType(int type) {
        mConnectType = type;
    }

    public void setJsonParser(ParserFactory parser) {
        mParser = parser;
    }

    public void setAppendInfo(NetConnectClient.AppendInfo info) {
        mAppendInfo = info;
    }

    /**
     * Zero, the default, keeps the client's own retry count; only a positive value is passed on.
     */
    public void setConnectTimes(int times) {
        mTryNum = times;
    }

    public void setTimeout(int timeout) {
        mTimeOut = timeout;
    }

    /**
     * Disconnects any running client and then calls onPostExecute(true) itself, because the
     * framework calls onCancelled instead of onPostExecute for a cancelled task. Listeners receive
     * whatever data has been stored so far.
     */
    public void onCancelled() {
        if (mConnect != null) {
            mConnect.disconnect();
        }
        onPostExecute(true);
    }

    public interface NetResponseListener {
        public void onResponse(boolean isCancel, String data, int connectStatus);
    }

    public interface NetDataParseListener {
        public void onParse(boolean isCancel, String data, int connectStatus, Object post);
    }

    @Override
    protected void onPostExecute(Boolean isCancel) {
        if (mListener != null) {
            mListener.onResponse(isCancel, mData, mConnectStatus);
        }
        if (mParseListener != null) {
            mParseListener.onParse(isCancel, mData, mConnectStatus, mParsedObj);
        }
        mIsFinish = true;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        if (isCancelled()) {
            return true;
        }
        if (mTimeOut > 0) {
            mConnect = new NetConnectClient(this.mContext, new Response(), mTimeOut);
        } else {
            mConnect = new NetConnectClient(this.mContext, new Response());
        }
        if (mTryNum > 0) {
            mConnect.setTryNum(mTryNum);
        }
        mConnect.setAppendInfo(mAppendInfo);
        mConnect.connect(mUrl, mParams, mConnectType);
        if (isCancelled()) {
            return true;
        }
        return false;
    }

    private class Response implements NetConnectResponse {
        @Override
        public void response(NetConnectClient connect, int connStatus, int httpCode, String data) {
            // Shuts the client down once the result arrives, so each client serves only one
            // request.
            connect.disconnect();
            mData = data;
            mConnectStatus = connStatus;
            mHttpCode = httpCode;
            DebugLog.d(TAG, "data " + data + " connStatus " + connStatus + " httpCode " + httpCode);
            // Parses only successful, nonempty bodies, so mParsedObj stays null after any failure.
            if (mParser != null && connStatus == 300
                    && !TextUtils.isEmpty(data)) {
                mParsedObj = mParser.parseData(data);
            }
        }
    }

    /**
     * Uses the same setup as doInBackground but runs on the calling thread, blocking during the
     * request, and then notifies listeners with isCancel set to false.
     */
    public void connect() {
        if (mTimeOut > 0) {
            mConnect = new NetConnectClient(this.mContext, new Response(), mTimeOut);
        } else {
            mConnect = new NetConnectClient(this.mContext, new Response());
        }
        if (mTryNum > 0) {
            mConnect.setTryNum(mTryNum);
        }
        mConnect.setAppendInfo(mAppendInfo);
        mConnect.connect(mUrl, mParams, mConnectType);
        if (mListener != null) {
            mListener.onResponse(false, mData, mConnectStatus);
        }
        if (mParseListener != null) {
            mParseListener.onParse(false, mData, mConnectStatus, mParsedObj);
        }
        mIsFinish = true;
    }

    public boolean isTaskFinish() {
        return mIsFinish;
    }

    public int getConnectStatus() {
        return mConnectStatus;
    }

    public int getHttpCode() {
        return mHttpCode;
    }

    public String getData() {
        return mData;
    }

    public Object getParsedObj() {
        return mParsedObj;
    }
}
