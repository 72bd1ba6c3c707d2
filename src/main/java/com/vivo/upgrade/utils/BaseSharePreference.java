/*
 * Wraps one SharedPreferences file opened in private mode. init must run before any getter or
 * setter, since each of them uses the field it sets. Each put commits at once, so a written value
 * is stored when the call returns. Each get gives its default when the key is absent.
 */
package com.vivo.upgrade.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class BaseSharePreference {

	private SharedPreferences mPreferences;

	public void init(Context context, String fileName) {
		mPreferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
	}

	public String getString(String key, String defValue) {
		return mPreferences.getString(key, defValue);
	}

	public void putString(String key, String value) {
		mPreferences.edit().putString(key, value).commit();
	}

	public int getInt(String key, int defValue) {
		return mPreferences.getInt(key, defValue);
	}

	public void putInt(String key, int value) {
		mPreferences.edit().putInt(key, value).commit();
	}

	public long getLong(String key, long defValue) {
		return mPreferences.getLong(key, defValue);
	}

	public void putLong(String key, long value) {
		mPreferences.edit().putLong(key, value).commit();
	}

	public boolean getBoolean(String key, boolean defValue) {
		return mPreferences.getBoolean(key, defValue);
	}

	public void putBoolean(String key, boolean value) {
		mPreferences.edit().putBoolean(key, value).commit();
	}
}
