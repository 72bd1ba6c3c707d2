/*
 * Network task that appends general request information by registering itself as its own
 * AppendInfo. onAppendRequestInfo then delegates to Util.appendGreneralInfomation. It registers
 * both before the doInBackground path and before the direct connect path, so either route carries
 * the same extra fields. After a direct connect, it passes the data, connection status and HTTP
 * code to an optional NetCheckResponseListener.
 */
package com.vivo.upgrade.net;

import android.content.Context;

import com.vivo.upgrade.utils.Util;

import java.util.HashMap;

public class ConnectTask extends NetConnectTask implements NetConnectClient.AppendInfo {

	private NetCheckResponseListener mNetCheckListener;

	public ConnectTask(Context context, NetConnectTask.NetDataParseListener listener,
			ParserFactory parserFactory, String url,
			HashMap<String, String> hashMap) {
		super(context, listener, parserFactory, url, hashMap);
	}

	public ConnectTask(Context context, String url,
			HashMap<String, String> hashMap, int connectType) {
		super(context, url, hashMap, connectType);
	}

	public ConnectTask(Context context, String url) {
		super(context, url);
	}

	public void setNetCheckResponse(NetCheckResponseListener listener)
	{
		this.mNetCheckListener = listener;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
	}

	@Override
	protected Boolean doInBackground(Void... voids) {

		// Registering here covers runs that go through doInBackground rather than connect.
		setAppendInfo(this);

		return super.doInBackground(voids);
	}

	@Override
	public void connect() {
		setAppendInfo(this);

		super.connect();

		// Called on the thread that called connect, once the request returns; it is skipped when
		// no listener is set.
		if (mNetCheckListener != null) {
			mNetCheckListener.onResponse(getData(), getConnectStatus(),
					getHttpCode());
		}
	}

	@Override
	public void onAppendRequestInfo(Context mContext,
			HashMap<String, String> map) {

		Util.appendGreneralInfomation(mContext, map);

	}

	/**
	 * 类描述：用于获取网络返回数据
	 */
	public static interface NetCheckResponseListener {
		/**
		 * Receives the values of getData, getConnectStatus and getHttpCode as they stand after
		 * connect.
		 */
		void onResponse(String response, int connectStatus, int httpCode);
	}
}
