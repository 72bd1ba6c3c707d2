/*
 * Turns the server's update JSON into an AppUpdateInfo by reading each field through
 * JsonParserUtils. A null or empty string returns null. Otherwise an object is always returned: if
 * parsing throws, fields read before the failure keep their values and the rest keep AppUpdateInfo
 * defaults. Two steps use shared preferences. A recorded MD5 failure turns patch mode into full
 * mode, and a positive gap value is stored as the request interval.
 */
package com.vivo.upgrade;

import android.text.TextUtils;

import com.vivo.upgrade.utils.DebugLog;
import com.vivo.upgrade.utils.JsonParserUtils;
import com.vivo.upgrade.utils.SharePreferenceManager;
import com.vivo.upgrade.utils.Util;

import org.json.JSONObject;

class AppUpdateJsonParser extends BaseJsonParser {

    private final String TAG = "Upgrade.AppUpdateJsonParser";

    @Override
    public Object parseData(String appUpdateInfo) {
        AppUpdateInfo result = null;
        if (!TextUtils.isEmpty(appUpdateInfo)) {
            DebugLog.d(TAG, appUpdateInfo);
            // Created before parsing starts, so malformed JSON still yields a non-null object
            // rather than null.
            result = new AppUpdateInfo();
            try {
                JSONObject fatherJson = new JSONObject(appUpdateInfo);
                result.stat = JsonParserUtils.getInt("stat", fatherJson);
                result.size = JsonParserUtils.getInt("size", fatherJson);
                result.msg = JsonParserUtils.getRawString("msg", fatherJson);
                result.md5 = JsonParserUtils.getRawString("md5", fatherJson);
                result.version = JsonParserUtils.getRawString("version", fatherJson);
                result.vercode = JsonParserUtils.getInt("vercode", fatherJson);
                result.filename = JsonParserUtils.getRawString("filename", fatherJson);
                result.addTime = JsonParserUtils.getRawString("addTime", fatherJson);
                result.description = JsonParserUtils.getRawString("description", fatherJson);
                result.durl = JsonParserUtils.getRawString("durl", fatherJson);
                result.level = JsonParserUtils.getInt("level", fatherJson);
                result.lowMd5 = JsonParserUtils.getRawString("lowMd5", fatherJson);
                // Mode is read before the patch fields. When an earlier MD5 check failed, a
                // patch-mode reply is switched to full mode, but the patch fields below are still
                // filled in.
                result.mode = JsonParserUtils.getInt("mode", fatherJson);
                // 之前MD5校验失败过时，将mode 0 改为 1
                if (SharePreferenceManager.getInstance().getBoolean(Util.KEY_CHECK_MD5_FAIL,
                        false)
                        && result.mode == CheckAppUpdate.PATCH_MODE) {
                    result.mode = CheckAppUpdate.ALL_MODE;
                }
                result.patchMd5 = JsonParserUtils.getRawString("patchMd5", fatherJson);
                result.patchSize = JsonParserUtils.getInt("patchSize", fatherJson);
                result.patchUrl = JsonParserUtils.getRawString("patchUrl", fatherJson);
                result.patchFilename = JsonParserUtils.getRawString("patchFilename", fatherJson);
                result.logswitch = JsonParserUtils.getInt("logswitch", fatherJson);
                result.sendTitle = JsonParserUtils.getRawString("sendTitle", fatherJson);
                result.sendContent = JsonParserUtils.getRawString("sendContent", fatherJson);

                // Only a positive gap overwrites the stored interval; 0 or a negative value keeps
                // whatever was stored before.
                int requestInterval = JsonParserUtils.getInt("gap", fatherJson);
                if (requestInterval > 0) {
                    SharePreferenceManager.getInstance().putInt(Util.UPDATE_REQUEST_INTERVAL,
                            requestInterval);
                }
            } catch (Exception e) {
                // The error is only printed; the caller still receives the partly filled result.
                e.printStackTrace();
            }
        }
        return result;
    }

}
