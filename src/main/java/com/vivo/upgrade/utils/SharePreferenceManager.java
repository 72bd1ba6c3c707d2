/*
 * Lazily created process-wide singleton over BaseSharePreference, bound to one fixed preferences
 * file name.
 */
package com.vivo.upgrade.utils;

import android.content.Context;

public class SharePreferenceManager extends BaseSharePreference {

	private static SharePreferenceManager mManger;
	private static final String SHARED_PREFS_FILE_NAME = "com.vivo.upgrade_preferences";
	private Context mContext;

	public static SharePreferenceManager getInstance() {
		if (mManger == null) {
			mManger = new SharePreferenceManager();
		}
		return mManger;
	}

	public void init(Context context) {
		// Only the first Context is kept; later init calls do nothing.
		if(mContext == null){
			mContext = context;
			init(context, SHARED_PREFS_FILE_NAME);
		}
	}

}
