/*
 * Picks, from a comma-separated list of patch entries sent for a package, the one that applies to
 * the version currently installed and returns its version pair, size and third field as a
 * PatchInfo. The Context overload finds the package's APK path and versionCode through
 * PackageManager and passes them to the string overload, which does all the parsing. Both
 * overloads return null when nothing matches or the input is missing.
 */
package com.vivo.upgrade.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;

public class PatchSplitUtil {

	private static final String VERSION_SPLIT = "_";

	private static final String MD5_SPLIT = ":";

	private static final String WHOLE_SPLIT = ",";

	private static final String TAG = "Upgrade.PatchSplitUtil";

	public static class PatchInfo {
		public String patchVersion;

		public long patchSize;

		public String patchMd5;
	}

	/**
	 * Returns null without parsing when packageName is empty or the package lookup throws, for
	 * example when the package is not installed.
	 */
	public PatchInfo onPatchSplit(Context context, String packageName,
			String patchs) {
		PackageInfo packageInfo = null;
		PatchInfo patchInfo = null;
		if (!TextUtils.isEmpty(packageName)) {
			try {
				PackageManager pm = context.getPackageManager();
				packageInfo = pm.getPackageInfo(packageName,
						PackageManager.GET_ACTIVITIES);
			} catch (Exception e) {
				DebugLog.e(TAG, "exception on " + packageName + " " + e);
			}
			if (null != packageInfo) {
				patchInfo = onPatchSplit(patchs,
						packageInfo.applicationInfo.sourceDir,
						packageInfo.versionCode);
			}
		}
		return patchInfo;
	}

	public PatchInfo onPatchSplit(String patch, String sourceDir, int installedVerCode) {
		PatchInfo patchInfo = null;
		// @formatter:off
		// 第一个符号是多个patch间的分割符,第二个符号是新版本和老版本的分隔符和文件md5值的分隔符，第三个符号是补丁文件和新文件的md5值的分隔符，第四个符号是source_dir的md5值和新文件的md5值的分割符
		// patch 格式:新版本号_老版本号:补丁文件size
		// Md5:新文件md5值:source_dir原文件md5值,第二个补丁的内容,...
		// 例子:
		// 888_777:1024:todododoMD5value_donottodoMD5value:sddirDO,2_1:2048:todo2MD5value_dotodoValue:sddirDO2
		// @formatter:on
		ArrayList<Long> packageNewVersion = new ArrayList<Long>();
		ArrayList<Long> packageNativeVersion = new ArrayList<Long>();
		ArrayList<String> packagePatchVersion = new ArrayList<String>();
		ArrayList<Long> packagePatchSize = new ArrayList<Long>();
		ArrayList<String> packagePatchMd5 = new ArrayList<String>();
		// Index of the entry finally chosen; it stays -1 until an entry matches, and a later match
		// overwrites an earlier one.
		int flag = -1;
		if (!TextUtils.isEmpty(patch) && !TextUtils.isEmpty(sourceDir)) {
			File nativeApkfile = new File(sourceDir);
			packagePatchVersion.clear();
			packagePatchSize.clear();
			packageNewVersion.clear();
			packageNativeVersion.clear();
			packagePatchMd5.clear();
			try {
				String[] multiPatchArray = patch.split(WHOLE_SPLIT);
				for (int j = 0; j < multiPatchArray.length; j++) {
					// Each entry splits into fields on ":", so "888_777:1024:x:y" gives the
					// version pair "888_777", the size field "1024", the third field "x" and the
					// fourth field "y".
					String[] md5Array = multiPatchArray[j].split(MD5_SPLIT);
					packagePatchVersion.add(j, md5Array[0]);
					// The size field is multiplied by 1024, so 1024 becomes 1048576.
					packagePatchSize.add(j,
							Long.parseLong(md5Array[1]) * 1024L);
					String[] verArray = md5Array[0].split(VERSION_SPLIT);
					packageNewVersion.add(j, Long.parseLong(verArray[0]));
					packageNativeVersion.add(j, Long.parseLong(verArray[1]));
					if (md5Array.length > 2) {
						packagePatchMd5.add(j, md5Array[2]);
						// 传入了老的安装包md5值
						if (md5Array.length > 3) {
							// An entry is checked with MdFive.checkMdFive against the installed
							// APK only when its second version number (777 in the example) equals
							// the installed versionCode. Entries with fewer than four fields are
							// never chosen.
							if (packageNativeVersion.get(j) != installedVerCode) {
								continue;
							}
							if (MdFive.checkMdFive(md5Array[3],
									nativeApkfile, true)) {
								flag = j;
								continue;
							}
						}
					}

				}
			} catch (Exception e) {
				// A malformed entry throws and ends the loop, but a match already recorded in flag
				// is still used.
				e.printStackTrace();
			}
			if (flag != -1 && packagePatchMd5.size() > flag) {
				patchInfo = new PatchInfo();
				patchInfo.patchVersion = packagePatchVersion.get(flag);
				patchInfo.patchSize = packagePatchSize.get(flag);
				if (packagePatchMd5.size() > 0) {
					patchInfo.patchMd5 = packagePatchMd5.get(flag);
				}
			}
			packagePatchVersion.clear();
			packagePatchSize.clear();
			packageNewVersion.clear();
			packageNativeVersion.clear();
			packagePatchMd5.clear();
			packagePatchVersion = null;
			packagePatchSize = null;
			packageNewVersion = null;
			packageNativeVersion = null;
			packagePatchMd5 = null;
		}
		return patchInfo;
	}

}
