/*
 * Asks a server whether a system update exists for this device and, if one does, shows a dialog
 * that leads to it. checkSystemUpdate runs on a worker thread and builds request parameters from
 * the app's package info, device model and versions, locale and SIM settings. It sends one GET and
 * keeps the parsed reply in mSystemUpdateInfo. onPostExecute must then run on the main thread,
 * where processSystemUpdate shows a dialog only for the self, force and suggest update codes. A
 * forced update's dialog cannot be cancelled, and its second button exits the app.
 */
package com.vivo.upgrade;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;

import com.vivo.upgrade.net.ConnectTask;
import com.vivo.upgrade.net.NetConnectClient;
import com.vivo.upgrade.net.NetConnectTask;
import com.vivo.upgrade.net.NetUtils;
import com.vivo.upgrade.utils.DataLoader;
import com.vivo.upgrade.utils.DebugLog;
import com.vivo.upgrade.utils.Reflact;
import com.vivo.upgrade.utils.Util;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Locale;

/**
 * 系统检测模块.
 */
class CheckSystemUpdate {

    private final String TAG = "Upgrade.CheckSystemUpdate";

    private final String ACTION_SYSTEM_UPDATE = "com.bbk.action.SYSTEM_UPDATE";

    private final String PROTOCAL_VERSION = "1";

    private Context mContext = null;

    private int mVerCode = 0;

    private String mVerName = null;

    private String mAppName = null;

    /**
     * Result of the last checkSystemUpdate call; null means no update info was received, and
     * onPostExecute then shows nothing.
     */
    private SystemUpdateInfo mSystemUpdateInfo;

    /**
     * Reads the package name and versions from CheckUpdateManager, so init must have run first;
     * otherwise getPackageInfo returns null and this constructor throws a NullPointerException.
     */
    public CheckSystemUpdate(Context context) {
        mContext = context;
        PackageInfo packageInfo = CheckUpdateManager.getInstance().getPackageInfo();
        mAppName = packageInfo.packageName;
        mVerCode = packageInfo.versionCode;
        mVerName = packageInfo.versionName;
    }

    /**
     * Shows what checkSystemUpdate found; call it on the main thread.
     */
    void onPostExecute() {
        processSystemUpdate(mSystemUpdateInfo);
    }

    /**
     * Queries the server for a system update.
     * 
     * @return true if system update info was received.
     */
    public boolean checkSystemUpdate() {
        // Reset first so a result from an earlier call is never reported again.
        mSystemUpdateInfo = null;

        ConnectTask connectTask = new ConnectTask(mContext,
                DataLoader.CHECK_SYSTEM_UPDATE_URL, getParams(), NetConnectClient.CONNECT_TYPE_HTTPCLIENT_GET);
        connectTask.setNetResponseListener(new NetConnectTask.NetResponseListener() {
            @Override
            public void onResponse(boolean isCancel, String responseString, int connStatus) {
                // Only status 300 goes on to parsing; 206 and every other status leave the result
                // null.
                if (connStatus != 300
                        && connStatus != 206) {
                    return;
                }

                if (connStatus == 206) {
                    return;
                }

                DebugLog.d(TAG, "checkSystemUpdate: connStatus = " + connStatus + " in = "
                        + responseString);
                // A body of no_record, in any letter case, builds no info object, so the method
                // returns false.
                if (responseString != null && responseString.equalsIgnoreCase("no_record")) {
                    return;
                }
                mSystemUpdateInfo = new SystemUpdateInfo(responseString);
            }
        });
        connectTask.setConnectTimes(1);
        connectTask.connect();

        // The listener's result is read right after connect() returns, so true comes back only
        // when the response was handled before that point.
        if (mSystemUpdateInfo != null) {
            return true;
        }
        return false;
    }

    /**
     * Device model with every space removed, e.g. "Model A 1" becomes "ModelA1"; it is sent as
     * proName and as the first part of sysVersion.
     */
    private String getProName() {
        String proName = Util.getSystemModel();
        proName = proName.replace(" ", "");
        return proName;
    }

    private String getHardwareVersion() {
        return Util.getHardwareVersion();
    }

    private String getSoftVersion() {
        return Util.getSoftVersion();
    }

    /**
     * Joins model, customization, hardware version and software version with underscores, e.g.
     * ModelA1_CU_HW1_SW2.
     */
    private String getSysVersion() {
        String sysversion = getProName() + "_";
        sysversion += Util.getCustomize() + "_";
        sysversion += getHardwareVersion() + "_";
        sysversion += getSoftVersion();
        DebugLog.d(TAG, "sysVersion:" + sysversion);
        return sysversion;
    }

    /**
     * Only the language code of the default locale, such as en, with no country part.
     */
    private String getLanguage() {
        Locale curLocale = Locale.getDefault();
        String language = curLocale.getLanguage();
        return language;
    }

    /**
     * Returns without a dialog when there is no context or the object is not a SystemUpdateInfo.
     * Any state code outside the three update codes, including the latest-version code, also shows
     * nothing.
     */
    private void processSystemUpdate(Object objIn) {

        if (mContext == null) {
            return;
        }

        if (objIn == null || !(objIn instanceof SystemUpdateInfo)) {
            return;
        }

        SystemUpdateInfo systemUpdateInfo = (SystemUpdateInfo) objIn;
        int stateCode = systemUpdateInfo.getStateCode();
        switch (stateCode) {
            case ExceptionCode.SELF_UPDATE:
            case ExceptionCode.FORCE_UPDATE:
            case ExceptionCode.SUGGEST_UPDATE:
                showSystemUpdateDialog(systemUpdateInfo);
                break;
            default:
                break;
        }
    }

    /**
     * Sets the field mShowing on the dialog's superclass through reflection; any failure is only
     * printed, and the button then closes the dialog as usual.
     */
    private void keepDialog(DialogInterface dialog, boolean show) {
        try {
            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
            field.setAccessible(true);
            // 将mShowing设为!show，为false时点击按钮不会关闭对话框
            field.set(dialog, !show);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param systemUpdateInfo system update info to show.
     */
    private void showSystemUpdateDialog(final SystemUpdateInfo systemUpdateInfo) {

        // Final so the button listeners below can capture these values.
        final int stateCode = systemUpdateInfo.getStateCode();
        final String url = systemUpdateInfo.getUrl();
        String systemInstruction = systemUpdateInfo.getInstruction();
        int laterBtnId = Reflact.getIdByName(mContext, "string",
                "vivo_upgrade_system_update_later");
        // For a forced update the second button is relabeled to exit the app instead of
        // postponing.
        if (stateCode == ExceptionCode.FORCE_UPDATE) {
            laterBtnId = Reflact.getIdByName(mContext, "string",
                    "vivo_upgrade_exit_app");
        }
        AlertDialog systemUpdateDialog = new AlertDialog.Builder(mContext)
                .setTitle(
                        Reflact.getIdByName(mContext, "string",
                                "vivo_upgrade_system_app_new_version"))
                .setMessage(systemInstruction)
                .setPositiveButton(
                        Reflact.getIdByName(mContext, "string",
                                "vivo_upgrade_system_update_now"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Under a forced update the dialog is kept open after this tap, so
                                // the user cannot leave it except by exiting.
                                if (stateCode == ExceptionCode.FORCE_UPDATE) {
                                    keepDialog(dialog, true);
                                }
                                // With no URL a system-update broadcast is sent; otherwise the URL
                                // is opened with ACTION_VIEW.
                                if (TextUtils.isEmpty(url)) {
                                    Intent intent = new Intent(ACTION_SYSTEM_UPDATE);
                                    mContext.sendBroadcast(intent);
                                    DebugLog.d(TAG, "sendBroadcast:SNSConstant.ACTION_SYSTEM_UPDATE");
                                } else {
                                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                                }
                            }
                        })
                .setNegativeButton(laterBtnId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The second button exits the app only for a forced update; for the other
                        // codes it just closes the dialog.
                        if (stateCode == ExceptionCode.FORCE_UPDATE) {
                            CheckUpdateManager.getInstance().exitApp(mContext);
                        }
                    }
                })
                .create();

        // A forced-update dialog cannot be dismissed with the back key or by touching outside it.
        if (stateCode == ExceptionCode.FORCE_UPDATE) {
            systemUpdateDialog.setCancelable(false);
        } else {
            systemUpdateDialog.setCancelable(true);
        }

        systemUpdateDialog.show();
    }

    /**
     * Builds the GET parameters. Each Settings read falls back on failure, with times and count
     * set to 0 and names to null, so a missing setting never aborts the request.
     */
    private HashMap<String, String> getParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        long st1 = -1;
        long st2 = -1;
        String sn1 = null;
        String sn2 = null;
        int sf = -1;

        try {
            st1 = Settings.System.getLong(mContext.getContentResolver(), DataLoader.PARAM_SIM_TIME1);
        } catch (Exception e) {
            e.printStackTrace();
            st1 = 0;
        }

        // A nonzero stored time becomes the time elapsed since it on the elapsedRealtime clock,
        // e.g. stored 5000 with elapsedRealtime 12000 sends 7000; 0 is sent unchanged.
        if (st1 != 0) {
            st1 = SystemClock.elapsedRealtime() - st1;
        }

        try {
            sn1 = Settings.System.getString(mContext.getContentResolver(), DataLoader.PARAM_SIM_NAME1);
        } catch (Exception e) {
            e.printStackTrace();
            sn1 = null;
        }

        try {
            st2 = Settings.System.getLong(mContext.getContentResolver(), DataLoader.PARAM_SIM_TIME2);
        } catch (Exception e) {
            e.printStackTrace();
            st2 = 0;
        }

        if (st2 != 0) {
            st2 = SystemClock.elapsedRealtime() - st2;
        }

        try {
            sn2 = Settings.System.getString(mContext.getContentResolver(), DataLoader.PARAM_SIM_NAME2);
        } catch (Exception e) {
            e.printStackTrace();
            sn2 = null;
        }

        try {
            sf = Settings.System.getInt(mContext.getContentResolver(), DataLoader.PARAM_SIM_COUNT);
        } catch (Exception e) {
            e.printStackTrace();
            sf = 0;
        }

        // The SIM names may be put as null values in the map.
        params.put(DataLoader.PARAM_SIM_TIME1, String.valueOf(st1));
        params.put(DataLoader.PARAM_SIM_NAME1, sn1);
        params.put(DataLoader.PARAM_SIM_TIME2, String.valueOf(st2));
        params.put(DataLoader.PARAM_SIM_NAME2, sn2);
        params.put(DataLoader.PARAM_SIM_COUNT, String.valueOf(sf));
        params.put(DataLoader.PARAM_NETWORK_TYPE, NetUtils.getConnectionTypeName(mContext));
        params.put("appName", mAppName);
        params.put("verCode", String.valueOf(mVerCode));
        params.put("verName", mVerName);
        params.put("proName", getProName());
        params.put("sysVersion", getSysVersion());
        params.put("language", getLanguage());
        params.put("pflag", PROTOCAL_VERSION);

        String deviceType = Build.MODEL;
        params.put("public_model", deviceType);
        params.put("emmcid", Util.getEmmcId());

        return params;
    }
}
