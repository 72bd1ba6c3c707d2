/*
 * Static helpers for the upgrade client: intent and preference key constants, device
 * identification from system properties and Build, free-space and text-file reading, recursive
 * deletion, and assembly of the common request parameters. getEmmcId caches its value both in a
 * static field and through SharePreferenceManager. appendGreneralInfomation combines it with
 * CheckUpdateManager and NetUtils data to fill each request map.
 */
package com.vivo.upgrade.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.text.TextUtils;

import com.vivo.upgrade.CheckUpdateManager;
import com.vivo.upgrade.net.NetUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class Util {
	public static final boolean IS_ROM_2 = Reflact.isRom20();
	/**
	 * True on API 21 and later.
	 */
	public static final boolean IS_ROM_3 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	// App路径
	public static final String APK_PATH = Environment
			.getExternalStorageDirectory().getPath() + "/Download/upgrade/";

	/** 升级Jar包版本号 */
	public static final int JAR_VERSION = 1;
	private static final String PRE_BROADCAST_ACTION = "com.vivo.upgrade.action.";
	private static final String PRE_INTENT_KEY = "com.vivo.upgrade.ikey.";
	private static final String PRE_HANDLER_ACTION = "com.vivo.upgrade.handler.";
	private static final String PRE_SP_KEY = "com.vivo.upgrade.spkey.";

	public static final String EMMC_ID_CACHE = PRE_SP_KEY + "EMMC_ID_CACHE";
	public static final String PHONE_IMEI = PRE_SP_KEY + "PHONE_IMEI";

	// 请求更新的最小间隔时间
	public static final String UPDATE_REQUEST_INTERVAL = PRE_INTENT_KEY
			+ "UPDATE_REQUEST_INTERVAL";
	public static final String KEY_DOWNLOAD_DLG_SHOW = PRE_INTENT_KEY
			+ "KEY_DOWNLOAD_DLG_SHOW";
	public static final String KEY_INSTALL_DLG_SHOW = PRE_INTENT_KEY
			+ "KEY_INSTALL_DLG_SHOW";
	public static final String KEY_NO_NOTICE_IN_SEVEN = PRE_INTENT_KEY
			+ "KEY_NO_NOTICE_IN_SEVEN";
	public static final String KEY_DOWNLOAD_APK_SKIP_VERCODE = PRE_INTENT_KEY
			+ "KEY_DOWNLOAD_APK_SKIP_VERCODE";
	public static final String KEY_APPSTORE_UPDATE_SKIP_TIME = PRE_INTENT_KEY
			+ "KEY_APPSTORE_UPDATE_SKIP_TIME";
	public static final String KEY_CHECK_BY_USER = PRE_INTENT_KEY
			+ "KEY_CHECK_BY_USER";
	public static final String KEY_UPDATE_NOTIFY = PRE_INTENT_KEY
			+ "KEY_UPDATE_NOTIFY";

	public static final String KEY_DOWNLOAD_PATH = PRE_INTENT_KEY
			+ "KEY_DOWNLOAD_PATH";
	public static final String KEY_DOWNLOAD_MODE = PRE_INTENT_KEY
			+ "KEY_DOWNLOAD_MODE";

	// 界面交互标签
	public static final String ACTION_DOWNLOAD_PACKAGE = PRE_INTENT_KEY
			+ "ACTION_DOWNLOAD_PACKAGE";
	public static final String ACTION_INSTALL_PACKAGE = PRE_INTENT_KEY
			+ "ACTION_INSTALL_PACKAGE";
	public static final String KEY_CHECK_MD5_FAIL = PRE_INTENT_KEY
			+ "KEY_CHECK_MD5_FAIL";
	public static final String DOWNLOAD_COMPLETE_MD5 = "md5String";
	public static final String DOWNLOAD_COMPLETE_PATH = "path";
	public static final String DOWNLOAD_COMPLETE_LEVEL = "level";
	public static final String DOWNLOAD_COMPLETE_LOW_MD5 = "lowerMd5String";
	public static final String DOWNLOAD_COMPLETE_MODE = "mode";

	// APK保留两位小数点
	public static final String MATH_TWO_DOT = "%.2f";

	/**
	 * Returns available blocks times block size, e.g. 1000 blocks of 4096 bytes give 4096000. A
	 * missing path or a StatFs failure gives 0.
	 */
	public static long getAvailableMemorySize(String path) {
		File file = new File(path);
		if (!file.exists()) {
			return 0;
		}
		StatFs stat = null;
		try {
			stat = new StatFs(path);
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return availableBlocks * blockSize;
	}

	public static boolean isVivoPhone() {
		String phoneModel = Build.MODEL;
		// Case-sensitive substring test on Build.MODEL.
		if (phoneModel.contains("vivo")) {
			return true;
		} else {
			return false;
		}
	}

	private static final String PROP_MODEL = "ro.product.model.bbk";
	private static final String PROP_BRANCH_VERSION = "ro.hardware.bbk";
	private static final String PROP_VERSION = "ro.build.version.bbk";
	private static final String PROP_CUSTOMIZE = "ro.product.customize.bbk";

	public static String getSystemModel() {
		String systemModel = Reflact.getSystemProperties(PROP_MODEL, "");
		// For the listed property values the result is Build.MODEL with its spaces removed
		// instead. Any other value, including the empty default, is returned as read.
		if (systemModel.equals("PD1124")
				|| systemModel.equals("PD1121")
				|| systemModel.equals("PD1007C")
				|| systemModel.equals("PD1007")
				|| systemModel.equals("PD1115")
				|| systemModel.equals("PD1110")
				|| systemModel.equals("PD1203")
				|| systemModel.equals("PD1206")
				|| systemModel.equals("PD1207W")
				|| systemModel.equals("PD1007B")
				|| systemModel.equals("PD1208")
				|| systemModel.equals("PD1209")
				|| systemModel.equals("PD1203T")
				|| systemModel.equals("PD1124T")) {
			systemModel = Build.MODEL.replace(" ", "");
		}
		return systemModel;
	}

	public static String getHardwareVersion() {
		return Reflact.getSystemProperties(PROP_BRANCH_VERSION, "");
	}

	public static String getSoftVersion() {
		String proVersion = Reflact.getSystemProperties(PROP_VERSION, "");
		if (TextUtils.isEmpty(proVersion)) {
			return "";
		}
		// Takes the last "_" part when there are at most three parts, otherwise the third:
		// "a_b_c_d" yields "c", and "a_v3.1" yields "v3.1", which format reduces to "3.1".
		String list[] = proVersion.split("_");
		if (list == null) {
			return "";
		}
		if (list.length <= 3) {
			return format(list[list.length - 1]);
		} else {
			return format(list[2]);
		}
	}

	/**
	 * Trims the string and drops everything before its first ASCII digit; a string with no digit
	 * becomes empty.
	 */
	private static String format(String version) {
		char[] array = version.trim().toCharArray();
		int len = array.length;
		int index;
		for (index = 0; index < len; index++) {
			if (isDigit(array[index])) {
				break;
			}
		}
		return version.trim().substring(index);
	}

	private static boolean isDigit(char c) {
		if (c >= '0' && c <= '9') {
			return true;
		} else {
			return false;
		}
	}

	public static String getCustomize() {
		return Reflact.getSystemProperties(PROP_CUSTOMIZE, "N");
	}

	private static int mApi = -1;

	/**
	 * Computed once and cached in mApi: 4 on API 15, 0 on every other level.
	 */
	public static int currentAPI() {
		if (mApi < 0) {
			int sdkAPI = Build.VERSION.SDK_INT;
			if (sdkAPI == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
				mApi = 4;
			else
				mApi = 0;
		}
		return mApi;
	}

	// 获取存储的Emmc码,用于判断两台机器是同一台机器的判断依据
	private static String mEmmcId;

	/**
	 * Looks first in the static field, then in preferences under EMMC_ID_CACHE, and only then
	 * reads the CID file from sysfs. A non-empty value read from the file is saved to preferences
	 * so later runs skip the file. If the read throws, the preference result is returned.
	 */
	public static String getEmmcId() {
		if (TextUtils.isEmpty(mEmmcId)) {
			mEmmcId = SharePreferenceManager.getInstance().getString(
					EMMC_ID_CACHE, "");
			if (TextUtils.isEmpty(mEmmcId)) {
				try {
					mEmmcId = readTextFile(new File(
							"/sys/block/mmcblk0/device/cid"), 0, null).trim();
				} catch (IOException e) {
					e.printStackTrace();
				}

				if (!TextUtils.isEmpty(mEmmcId)) {
					SharePreferenceManager.getInstance().putString(
							EMMC_ID_CACHE, mEmmcId);
				}
			}
		}
		return mEmmcId;
	}

	/**
	 * Three modes are chosen by max: a positive value reads at most max bytes from the start, zero
	 * reads the whole file, and a negative value keeps the last -max bytes. A non-null ellipsis
	 * marks text that was cut. Once opened, both streams are closed in finally.
	 */
	public static String readTextFile(File file, int max, String ellipsis)
			throws IOException {
		InputStream input = new FileInputStream(file);
		BufferedInputStream bis = new BufferedInputStream(input);
		try {
			long size = file.length();
			if (max > 0 || (size > 0 && max == 0)) { // read from the head
				// A max of 0 means the file's reported length, and a shorter file also shrinks
				// max. The buffer has one extra byte so that a read returning more than max bytes
				// shows the file is longer: with length 10 and max 4, five bytes are read, four
				// kept and the ellipsis appended.
				if (size > 0 && (max == 0 || size < max))
					max = (int) size;
				byte[] data = new byte[max + 1];
				int length = bis.read(data);
				if (length <= 0)
					return "";
				if (length <= max)
					return new String(data, 0, length);
				if (ellipsis == null)
					return new String(data, 0, max);
				return new String(data, 0, max) + ellipsis;
			} else if (max < 0) { // keep the last -max bytes
				int len;
				boolean rolled = false;
				byte[] last = null;
				byte[] data = null;
				// Two buffers alternate, with last holding the previous full block and data the
				// one being filled, until a read returns less than a full block.
				do {
					if (last != null)
						rolled = true;
					byte[] tmp = last;
					last = data;
					data = tmp;
					if (data == null)
						data = new byte[-max];
					len = bis.read(data);
				} while (len == data.length);

				if (last == null && len <= 0)
					return "";
				if (last == null)
					return new String(data, 0, len);
				// Merges the partial final block onto the previous one. With max -4 and a 10-byte
				// file, bytes 0-3 and 4-7 are read and then 2 bytes. last is shifted left by 2 and
				// bytes 8-9 are appended, giving bytes 6-9, and since rolled is set a non-null
				// ellipsis is prepended.
				if (len > 0) {
					rolled = true;
					System.arraycopy(last, len, last, 0, last.length - len);
					System.arraycopy(data, 0, last, last.length - len, len);
				}
				if (ellipsis == null || !rolled)
					return new String(last);
				return ellipsis + new String(last);
			} else {
				// Reached with max 0 and a reported length of 0; reads 1024-byte chunks until a
				// read returns fewer.
				ByteArrayOutputStream contents = new ByteArrayOutputStream();
				byte[] data = new byte[1024];
				int len;
				do {
					len = bis.read(data);
					if (len > 0)
						contents.write(data, 0, len);
				} while (len == data.length);
				return contents.toString();
			}
		} finally {
			bis.close();
			input.close();
		}
	}

	// 建立网络请求字段
	/**
	 * 生成上报搜索参数
	 * 
	 * @param context
	 * @param hashMap
	 * @return
	 */
	public static HashMap<String, String> appendGreneralInfomation(
			Context context, HashMap<String, String> hashMap) {
		// Fills the given map, or a new one when it is null, with the common request fields and
		// returns that same map, so a caller's map is changed in place.
		if (hashMap == null) {
			hashMap = new HashMap<String, String>();
		}
		// 获取IMEI
		String mieiCode = ImeiUtis.getImei(context);

		// 获取手机机型
		String modelNumber = Build.MODEL;

		// 获取开机时间
		long elapsedTime = SystemClock.elapsedRealtime();

		// 放置IMEI
		if (mieiCode == null || mieiCode.equals("0")) {
			// A null or "0" IMEI is sent as this fixed value.
			hashMap.put(DataLoader.MIEI_CODE_TAG, "012345678987654");
		} else {
			hashMap.put(DataLoader.MIEI_CODE_TAG, mieiCode);
		}

		// 放置手机型号
		hashMap.put(DataLoader.MODEL_NUMBER_TAG, modelNumber);

		// 放置开机时间
		hashMap.put(DataLoader.ELAPSED_TIME_TAG, String.valueOf(elapsedTime));

		// 获取当前需要升级app的包信息
		PackageInfo info = CheckUpdateManager.getInstance().getPackageInfo();
		// The app version code is sent only when CheckUpdateManager has package info.
		if (info != null) {
			hashMap.put(DataLoader.APP_VERSION_CODE,
					String.valueOf(info.versionCode));
		}

		hashMap.put(DataLoader.REQUEST_SOURCE_TAG, String.valueOf(0));
		hashMap.put(DataLoader.E_ID_TAG, getEmmcId());
		hashMap.put(DataLoader.ANDROID_VER, String.valueOf(Build.VERSION.SDK_INT));
		hashMap.put(DataLoader.ANDROID_NAME, String.valueOf(Build.VERSION.RELEASE));
		hashMap.put(DataLoader.JAR_VER, String.valueOf(JAR_VERSION));

		String nt = NetUtils.getConnectionTypeName(context);
		// A missing connection type name is sent as the text "null".
		hashMap.put(DataLoader.PARAM_NETWORK_TYPE, nt == null ? "null" : nt);
		return hashMap;
	}

	/**
	 * 更新类型
	 */
	public static final int NORMAL_UPDATE_TYPE = 1;
	public static final int DSIN_UPDATE_TYPE = 2;
	public static final int FORCE_UPDATE_TYPE = 3;
	public static final int DSIS_UPDATE_TYPE = 4;
	public static final int USER_UPDATE_TYPE = 5;

    /**
     * 删除
     * @param file
     */
	public static void delete(File file){
		// Deletes depth-first, removing children before their directory because File.delete does
		// not remove a non-empty directory. A path that is neither a file nor a directory is left
		// alone.
		if(file.isFile()){
			file.delete();
			return;
		}
		if(file.isDirectory()){
			File[] childFiles = file.listFiles();
			if(childFiles == null || childFiles.length == 0){
				file.delete();
				return;
			}
			for (int i=0; i<childFiles.length; i++){
				delete(childFiles[i]);
			}
			file.delete();
		}
	}
}
