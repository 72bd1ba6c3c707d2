/*
 * Asks an update server whether a newer build of the host app exists, then chooses between a
 * download dialog, an install dialog, a silent download or a silent install, and runs the APK
 * download on a background thread. checkAppUpdate sends package and device details, parses the
 * reply into mUpdateInfo and checks whether a matching file is already on disk; onPostExecute then
 * passes that result to processAppUpdate, which picks the branch. The download thread reports
 * progress, completion and failure as messages to mHandler, which updates the dialog and hands
 * finished files to an MD5 check task. Shared preferences hold the downloaded file path and mode,
 * the last offered version code and the times each dialog was shown, and a static flag marks a
 * running download across instances. When setControlShowDialog turns on caller control, dialogs
 * are only built, and the caller shows them later through showDialog().
 */
package com.vivo.upgrade;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.vivo.upgrade.net.ConnectTask;
import com.vivo.upgrade.net.NetConnectClient;
import com.vivo.upgrade.net.NetConnectTask;
import com.vivo.upgrade.net.NetUtils;
import com.vivo.upgrade.utils.DataLoader;
import com.vivo.upgrade.utils.DebugLog;
import com.vivo.upgrade.utils.MdFive;
import com.vivo.upgrade.utils.MdFiveCheckTask;
import com.vivo.upgrade.utils.PackageUtils;
import com.vivo.upgrade.utils.Reflact;
import com.vivo.upgrade.utils.SharePreferenceManager;
import com.vivo.upgrade.utils.TaskExcute;
import com.vivo.upgrade.utils.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * It is the mainly class in the auto update that process data information, checkout match app and notify the
 * dialog display or silent download and notify app installed.
 */
class CheckAppUpdate {
    private static final String TAG = "Upgrade.CheckAppUpdate";
    /**
     * Sentinel for "no version code stored" under the skip-vercode preference key; isShowDialog
     * only throttles when the stored value differs from it.
     */
    private static final int INVALID_VERSION = -100;
    /**
     * Default timestamp for the dialog-shown keys; a stored 0 falls on a 1970 calendar day, so the
     * same-day check in isShowDialog never suppresses a dialog for it.
     */
    private static final int INVALID_DATE = 0;
    /**
     * Seven days in milliseconds: 7 * 24 * 3600 * 1000 = 604,800,000, which still fits in an int.
     */
    private static final int ONE_WEEKDAY = 7 * 24 * 3600 * 1000;
    
    /**
     * Values of the server's mode field: ALL_MODE downloads the full APK from durl, PATCH_MODE
     * downloads the patch file from patchUrl when the patch fields and the installed source path
     * are present.
     */
    public static final int ALL_MODE = 1;
    public static final int PATCH_MODE = 0;
    private static final int PATCH_UPGRADE = 1;
    /**
     * Value sent under the check-by-user request parameter when the user started the check.
     */
    private static final String CHECK_BY_USER = "1";
    /**
     * Folder for downloaded files; downloadApk deletes and recreates it before each download, so
     * it only holds the file currently being fetched.
     */
    private static String APP_PATH = Util.APK_PATH + "/";
    /**
     * Message codes the download thread posts to mHandler: progress, finished, not enough storage,
     * and any other failure.
     */
    private static final int DOWN_UPDATE = 1;
    private static final int DOWN_OVER = 2;
    private static final int DOWN_FAILED_SPACE = 3;
    private static final int DOWN_FAILED_BECAUSE_OF_NET = 4;

    /**
     * Path of the installed APK, read from the package's applicationInfo before patch downloads
     * and in checkAppExist.
     */
    private String mSourcePath = null;
   
    private Context mContext;
    /**
     * Set by checkAppUpdate when a file at the stored download path already matches the server's
     * hash; processAppUpdate then offers installing instead of downloading.
     */
    private boolean mCheckAppExist = false;
    /**
     * Patch download details, copied from the server reply in processAppUpdate only when the mode
     * is PATCH_MODE; they stay null or -1 otherwise.
     */
    private String mPatchUrl = null;
    private int mPatchSize = -1;
    private String mPatchMd5 = null;
    private String mPatchName = null;
    /**
     * Attempt budget for one download shared by all retries of this instance: with 3, a failure
     * retries at 3 and 2 and reports failure at 1, so three attempts in total; nothing here resets
     * it.
     */
    private int mTryNum = 3;
    private boolean mIsCheckByUser = false;
    /**
     * Set by the cancel button; the download loop stops after its current chunk and mHandler then
     * ignores progress messages.
     */
    private boolean mIsCancelDownload = false;
    private AppUpdateInfo mUpdateInfo;
    private SelfUpdateDialog mUpdateDialog = null;
    /**
     * Level the download dialog and download actually use; showDialog derives it from the server
     * level and may lower it for user-started checks.
     */
    private int mChangeLevel;
    private Thread mDownLoadThread;
    private SharePreferenceManager mSharePreferenceManager;
    private TaskCallBack mTaskCallBack;
    /**
     * Static, so a download started by one instance also blocks downloadSilent and showDialog in
     * any other instance until mHandler clears it.
     */
    private static boolean mIsDownloading = false;
    /**
     * When true, dialogs are built but not shown, and any dialog already held is discarded first;
     * the caller shows the newest one with showDialog().
     */
    private boolean mIsControlShowDialog = false;
    private CheckUpdateManager.OnUpdateDialogDismissListener mDialogDismissListener;
    private PackageInfo mPackageInfo;
    
    /**
     * the constructor
     * @param context - context
     * @param taskCallBack - the callback
     * @param isCheckByUser - is the check is by user
     */
    public CheckAppUpdate(Context context, TaskCallBack taskCallBack, boolean isCheckByUser) {
        // The package info comes from the CheckUpdateManager singleton and is dereferenced later
        // without a null check, so it must be available before any check or download runs.
        mContext = context;
        mIsCheckByUser = isCheckByUser;
        mTaskCallBack = taskCallBack;
        mSharePreferenceManager = SharePreferenceManager.getInstance();
        mPackageInfo = CheckUpdateManager.getInstance().getPackageInfo();
    }
    
    /**
     * The request parameters carry the app's package name, version code and device network
     * details; the listener below fills mUpdateInfo, which the last step reads right after
     * connect() returns.
     */
    public void checkAppUpdate() {
        HashMap<String, String> params = getAppUpdateParams();

        if (mIsCheckByUser) {
            params.put(DataLoader.PARAM_CHECK_BY_USER, CHECK_BY_USER);
        }

        ConnectTask netTask = new ConnectTask(mContext, DataLoader.CHECK_APP_UPDATE_URL, params, NetConnectClient.CONNECT_TYPE_HTTPCLIENT_GET);
        netTask.setNetResponseListener(new NetConnectTask.NetResponseListener() {
            // Only status 300 goes on to parsing; 206 is reported as an internal server error and
            // any other status as a network error, and both reports reach only user-started checks
            // that have a callback.
            public void onResponse(boolean isCancel, String in, int connStatus) {
                if (connStatus != 300 && connStatus != HttpURLConnection.HTTP_PARTIAL) {
                    if (mIsCheckByUser && mTaskCallBack != null) {
                        mTaskCallBack.onPublishProgress(ExceptionCode.NET_UNCONNECTED);
                    }
                    return;
                } else {
                    if (connStatus == HttpURLConnection.HTTP_PARTIAL) {
                        if (mIsCheckByUser && mTaskCallBack != null) {
                            mTaskCallBack.onPublishProgress(ExceptionCode.INTERNAL_SERVER_ERROR);
                        }
                        return;
                    }
                }
                DebugLog.i(TAG, "checkAppUpdate: connStatus = " + connStatus + " in = " + in);
                // An empty body leaves mUpdateInfo unchanged, so onPostExecute treats it as no
                // reply.
                if(!TextUtils.isEmpty(in)) {
                    AppUpdateJsonParser parser = new AppUpdateJsonParser();
                    mUpdateInfo = (AppUpdateInfo) parser.parseData(in);
                }else {
                    DebugLog.i(TAG, "the in is null");
                }
            }
        });
        // Ten-second timeout and one connection attempt, so an automatic check gives up quickly.
        netTask.setTimeout(10 * 1000);
        netTask.setConnectTimes(1);
        netTask.connect();

        // Checking the disk here, before onPostExecute, lets processAppUpdate choose between the
        // download and the install paths without more file work.
        if (mUpdateInfo != null) {
            mCheckAppExist = checkAppExist(mUpdateInfo.md5, mUpdateInfo.patchMd5, mUpdateInfo.lowMd5, mUpdateInfo.mode);
        }
    }
    
    /**
     * Runs after checkAppUpdate, and it shows toasts and dialogs, so it is expected on the thread
     * that owns mContext's UI.
     */
    void onPostExecute() {
        if (mUpdateInfo != null && mContext != null) {
            // Forwards the server's log switch to a fixed broadcast action whenever a reply was
            // parsed, whatever its status.
            DebugLog.d(TAG, "logswitch " + mUpdateInfo.logswitch);
            Intent intent = new Intent("com.bbk.iqoo.StartupIntentService.NotifyToCollectLog");
            intent.putExtra("logswitch", mUpdateInfo.logswitch);
            mContext.sendBroadcast(intent);
        }
        // A missing reply only produces a toast for user-started checks; automatic checks stay
        // silent.
        if (mUpdateInfo == null && mIsCheckByUser) {
            Toast.makeText(mContext, Reflact.getIdByName(mContext, "string", "vivo_upgrade_msg_network_error"), Toast.LENGTH_SHORT).show();
        }
        if (mUpdateInfo != null) {
            processAppUpdate(mUpdateInfo);
        } 
    }
    
    /**
     * if matching app exsit on the phone, only need installing new app, or need doing down load job
     * @param updateInfo - data infomation what get from net
     */
    private void processAppUpdate(AppUpdateInfo updateInfo) {
        DebugLog.i(TAG, "-------11111111111111111---------");
        int stat = updateInfo.stat;
        if (stat == ExceptionCode.SELF_UPDATE) {
            int level = updateInfo.level;
            DebugLog.i(TAG, "level = " + level);
            int type = NetUtils.getConnectionType(mContext);
            // && binds tighter than ||, so the level drops to the normal level when it is a
            // silent-download level on mobile data, or when it lies outside the normal-to-user
            // range; for example a silent-download level on a mobile connection becomes a normal
            // dialog.
            if (((level == Util.DSIN_UPDATE_TYPE) || (level == Util.DSIS_UPDATE_TYPE)) && (type == NetUtils.CONNECTION_TYPE_MOBILE) || level > Util.USER_UPDATE_TYPE || level < Util.NORMAL_UPDATE_TYPE) {
                level = Util.NORMAL_UPDATE_TYPE;
            }
            // Written back so showDialog and the download messages see the adjusted level rather
            // than the server's.
            updateInfo.level = level;
            String description = updateInfo.description;
            int verCode = updateInfo.vercode;
            int mode = updateInfo.mode;
            DebugLog.i(TAG, "mode is " + mode);
            // Patch fields are copied only for patch mode; the download listener and install
            // dialog read them from these fields later.
            if (mode == PATCH_MODE) {
                mPatchUrl = updateInfo.patchUrl;
                mPatchMd5 = updateInfo.patchMd5;
                mPatchSize = updateInfo.patchSize;
                mPatchName = updateInfo.patchFilename;
            }
            DebugLog.i(TAG, "checkAppExist = " + mCheckAppExist);
            if (!mCheckAppExist) {
                boolean isShow = false;

                // Forced and silent-download levels skip the throttling below and always continue,
                // either to a dialog or to a silent download.
                if (isForceUpdate(level) || isDownloadSilentUpdate(level)) {
                    isShow = true;
                }
                
                // Other levels pass only if today's throttling allows a download dialog and, for
                // automatic checks, the level is not the user-only level.
                if (!isShow && isShowDialog(Util.KEY_DOWNLOAD_DLG_SHOW, level) && isNotUserUpdateMode(level)) {
                    isShow = true;
                    // Only automatic checks record the show time, so checks the user starts never
                    // count against the once-a-day or seven-day limits.
                    if (!mIsCheckByUser) {
                        updateVerCodeTimes(verCode, Util.KEY_DOWNLOAD_DLG_SHOW);
                    }
                }
                DebugLog.i(TAG, "isShow = " + isShow);
                if (isShow) {
                    showDialog(updateInfo);
                }
            } else {
                boolean isShow = false;

                // The file is already downloaded and verified, so the install offer is throttled
                // by its own key rather than the download key.
                if (isForceUpdate(level)) {
                    isShow = true;
                    DebugLog.i(TAG, "is force update, exist");
                }
                
                if (!isShow && isShowDialog(Util.KEY_INSTALL_DLG_SHOW, level)) {
                    isShow = true;
                    if (!mIsCheckByUser) {
                        updateVerCodeTimes(verCode, Util.KEY_INSTALL_DLG_SHOW);
                    }
                }
                if (isShow) {
                    // A silent-install level on an automatic check skips the dialog and sends the
                    // stored file straight to the MD5 check, using the patch hash in patch mode
                    // and the full hash otherwise; an empty stored path does nothing.
                    if (!mIsCheckByUser && isInstallSilentUpdate(level)) {
                        String filePath = mSharePreferenceManager.getString(Util.KEY_DOWNLOAD_PATH, null);
                        if (!TextUtils.isEmpty(filePath)) {
                            if (mode == PATCH_MODE) {
                                MdFiveCheckTask task = new MdFiveCheckTask(mContext, level, mode);
                                TaskExcute.excuteMdFiveCheck(task, filePath, mPatchMd5, updateInfo.lowMd5);
                            } else {
                                MdFiveCheckTask task = new MdFiveCheckTask(mContext, level, mode);
                                TaskExcute.excuteMdFiveCheck(task, filePath, updateInfo.md5, updateInfo.lowMd5);
                            }
                        }
                    } else {
                        showInstallDialog(verCode, level, description);
                    }
                }
            }
        } else if (mIsCheckByUser && mTaskCallBack != null) {
            mTaskCallBack.onPublishProgress(stat);
        }
    }
    
    /**
     * level 5 is only shown when the check is started by the user
     * @param level - app update level
     * @return - the result
     */
    private boolean isNotUserUpdateMode(int level) {
        if (!mIsCheckByUser && level == Util.USER_UPDATE_TYPE) {
            return false;
        }

        return true;
    }
    
    /**
     * according to the level to do different kind job
     * @param updateInfo - data infomation
     */
    private void showDialog(AppUpdateInfo updateInfo) {
        DebugLog.i(TAG, "-------22222222222222222--------");
        mChangeLevel = updateInfo.level;
        DebugLog.d(TAG, "mChangeLevel " +mChangeLevel);
        // A user-started check that is not forced uses the normal level instead of the server's
        // level.
        if (!isForceUpdate(mChangeLevel) && mIsCheckByUser) {
            mChangeLevel = Util.NORMAL_UPDATE_TYPE;
        }

        if (isDownloadSilentUpdate(mChangeLevel)) {
            downloadSilent(updateInfo);
        } else {
            // The static flag also covers downloads started by other instances, so a second dialog
            // is not opened while one is running.
            if (!mIsDownloading) {
                showUpdateDialog(updateInfo);
            } else {
                Toast.makeText(mContext, Reflact.getIdByName(mContext, "string", "vivo_upgrade_update_is_downloading"), Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    /**
     * Builds the new-version dialog with the plain or forced button set and shows it unless the
     * caller controls display.
     */
    private void showUpdateDialog(AppUpdateInfo updateInfo) {
        DebugLog.i(TAG, "-------showUpdateDialog() enter-------");
        DebugLog.i(TAG, "--mIsControlShowDialog: " + mIsControlShowDialog);
        // Under caller control a held dialog, shown or not, is dropped so the new update info gets
        // a fresh dialog.
        if (mIsControlShowDialog) {
            if (mUpdateDialog != null && mUpdateDialog.isShowing()) {
                mUpdateDialog.dismiss();
            }
            mUpdateDialog = null;
        }

        if (mUpdateDialog == null || !mUpdateDialog.isShowing()) {
            final boolean isForceUpdate = isForceUpdate(mChangeLevel);
            String title = mContext.getString(Reflact.getIdByName(mContext, "string", "vivo_upgrade_app_new_version"));

            String version = (mContext.getString(Reflact.getIdByName(mContext, "string", "vivo_upgrade_update_dialog_version_text"))) + updateInfo.version;
            String positiveBtnText = mContext.getString(Reflact.getIdByName(mContext, "string", "vivo_upgrade_package_update"));
            String negativeBtnText = mContext.getString(Reflact.getIdByName(mContext, "string", "vivo_upgrade_update_later"));
            int dialogType = SelfUpdateDialog.COMMON_DIALOG;

            // A forced update swaps the buttons to update now and exit app, and uses the forced
            // dialog type; isCancelable also makes it non-cancelable.
            if (isForceUpdate) {
                positiveBtnText = mContext.getString(Reflact.getIdByName(mContext, "string", "vivo_upgrade_update_now"));
                negativeBtnText = mContext.getString(Reflact.getIdByName(mContext, "string", "vivo_upgrade_exit_app"));
                dialogType = SelfUpdateDialog.FORCE_DIALOG;
            }
            mUpdateDialog = new SelfUpdateDialog(mContext, title, version, updateInfo.description, positiveBtnText, negativeBtnText, dialogType);
            mUpdateDialog.setmDownClickListener(mDownClickListener);
            mUpdateDialog.setCancelable(isCancelable(mChangeLevel));
            mUpdateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                // The second button stores the dialog's checkbox under the seven-day no-notice key
                // that isShowDialog reads; on a forced update it also exits the app. The field is
                // cleared so the next check builds a new dialog.
                public void onDismiss(DialogInterface dialog) {
                    if (mUpdateDialog.mWhichBtn == SelfUpdateDialog.SECOND_BTN) {
                        mSharePreferenceManager.putBoolean(Util.KEY_NO_NOTICE_IN_SEVEN, mUpdateDialog.mIsChecked);
                        if (isForceUpdate) {
                            CheckUpdateManager.getInstance().exitApp(mContext);
                        }
                    }
                    if (mDialogDismissListener != null) {
                        mDialogDismissListener.onDialogDismiss();
                    }
                    mUpdateDialog = null;
                }
            });

            DebugLog.i(TAG, "---55555555555555555---mIsControlShowDialog-" + mIsControlShowDialog);
            // Under caller control the dialog waits for showDialog().
            if (!mIsControlShowDialog) {
                mUpdateDialog.show(); 
            }
        }
    }
    
    /**
     * Handles the dialog's download buttons: the first starts a download, the third cancels it.
     */
    private SelfUpdateDialog.UpdateDownListener mDownClickListener = new SelfUpdateDialog.UpdateDownListener() {
        public void onControlDown() {
            String url = mUpdateInfo.durl;

            if (mUpdateDialog.mWhichBtn == SelfUpdateDialog.FIRST_BTN) {
                // Downloads need mounted external storage; without it only a toast is shown and
                // the dialog stays in its current state.
                if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    Toast.makeText(mContext, Reflact.getIdByName(mContext, "string", "vivo_upgrade_download_file_impossible"), Toast.LENGTH_SHORT).show();
                    return;
                } 

                String md5 = mUpdateInfo.md5;
                String fileName = mUpdateInfo.filename;
                String lowMd5 = mUpdateInfo.lowMd5;
                int size = mUpdateInfo.size;
                int mode = mUpdateInfo.mode;
                boolean isStartDownload = false;
                // The dialog switches to its download view and cannot be dismissed by back until
                // mHandler reports a failure.
                mUpdateDialog.startDown();
                mUpdateDialog.setCancelable(false);
                // Patch mode is tried first and needs both the installed APK path and a patch URL;
                // if either is empty the full APK URL is used instead.
                if (mode == PATCH_MODE) {
                    mSourcePath = mPackageInfo.applicationInfo.sourceDir;
                    if (!TextUtils.isEmpty(mSourcePath) && !TextUtils.isEmpty(mPatchUrl)) {
                        mUpdateDialog.setDownBtnEnabled(false);
                        mUpdateDialog.progressBarUpdate(true, 0, "0%");
                        downloadApk(mPatchUrl, mPatchSize, mPatchName, mChangeLevel, mPatchMd5, lowMd5, mode);
                        DebugLog.i(TAG, "DialogClickListener: update patch mode");
                        isStartDownload = true;
                    }
                }
                if (!isStartDownload) {
                    if (!TextUtils.isEmpty(url)) {
                        mUpdateDialog.setDownBtnEnabled(false);
                        mUpdateDialog.progressBarUpdate(true, 0, "0%");
                        downloadApk(url, size, fileName, mChangeLevel, md5, lowMd5, mode);
                        DebugLog.i(TAG, "DialogClickListener: update all mode");
                    } else {
                        DebugLog.e(TAG, "DialogClickListener: download url is null");
                    }
                }
            } else if (mUpdateDialog.mWhichBtn == SelfUpdateDialog.THIRD_BTN) {
                // Stops the loop in downloadApk and deletes the download folder with any partial
                // file; a forced update then exits the app, since the old version may not be kept.
                mIsCancelDownload = true;
                File file = new File(APP_PATH);
                Util.delete(file);
                if (isForceUpdate(mChangeLevel)) {
                    CheckUpdateManager.getInstance().exitApp(mContext);
                }
            }
        }
    };
    
    /**
     * download silent when the level is OTA notice download notice
     * @param updateInfo - data information
     */
    private void downloadSilent(AppUpdateInfo updateInfo) {
        // Returns at once when any instance is already downloading or storage is not mounted; the
        // flag is set only when a download actually starts, and mHandler clears it on completion
        // or failure.
        if (mIsDownloading) {
            DebugLog.i(TAG, "downloadSilent is downloading");
            return;
        }
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            DebugLog.i(TAG, "sdcard is not avaiable");
            return;
        }
        String url = updateInfo.durl;
        String md5 = updateInfo.md5;
        String fileName = updateInfo.filename;
        String lowMd5 = updateInfo.lowMd5;
        int size = updateInfo.size;
        int mode = updateInfo.mode;
        boolean isStartDownload = false;
        // Same choice as the dialog path: patch when the source path and patch URL are present,
        // otherwise the full URL, otherwise nothing starts.
        if (mode == PATCH_MODE) {
            mSourcePath = mPackageInfo.applicationInfo.sourceDir;
            if (!TextUtils.isEmpty(mSourcePath) && !TextUtils.isEmpty(mPatchUrl)) {
                setIsDownloading(true);
                isStartDownload = true;
                downloadApk(mPatchUrl, mPatchSize, mPatchName, mChangeLevel, mPatchMd5, lowMd5, mode);
                DebugLog.i(TAG, "patch update download");
            }
        }
        if (!isStartDownload) {
            if (!TextUtils.isEmpty(url)) {
                DebugLog.i(TAG, "all update download");
                setIsDownloading(true);
                downloadApk(url, size, fileName, mChangeLevel, md5, lowMd5, mode);
            } else {
                DebugLog.i(TAG, "url is null");
            }
        }
    }
    
    /**
     * show dialog only for INSTALL levele
     * @param verCode - vercode
     * @param level - app update level
     * @param description - description
     */
    private void showInstallDialog(int verCode, final int level, String description) {
        DebugLog.i(TAG, "-------showInstallDialog() enter-------：" + mIsControlShowDialog);
        // Under caller control a held dialog is discarded so the install dialog replaces it.
        if (mIsControlShowDialog) {
            if (mUpdateDialog != null && mUpdateDialog.isShowing()) {
                mUpdateDialog.dismiss();
            }
            mUpdateDialog = null;
        }
        if (mUpdateDialog == null || !mUpdateDialog.isShowing()) {
            String title = mContext.getString(Reflact.getIdByName(mContext, "string", "vivo_upgrade_install_tips"));
            String positiveBtnText = mContext.getString(Reflact.getIdByName(mContext, "string", "vivo_upgrade_install_app"));
            String negativeBtnText = getNegativeText(level);
            mUpdateDialog = new SelfUpdateDialog(mContext, title, "", description, positiveBtnText, negativeBtnText, SelfUpdateDialog.INSTALL_DIALOG);
            mUpdateDialog.setCancelable(isCancelable(level));
            mUpdateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                public void onDismiss(DialogInterface dialog) {
                    // Install button: a stored patch-mode download goes through the MD5 check task
                    // with the patch hash, a full download is installed directly, and a missing
                    // path shows an error toast.
                    if (mUpdateDialog.mWhichBtn == SelfUpdateDialog.FIRST_BTN) {
                        String installApkPath = mSharePreferenceManager.getString(Util.KEY_DOWNLOAD_PATH, null);
                        if (!TextUtils.isEmpty(installApkPath) && mSharePreferenceManager.getInt(Util.KEY_DOWNLOAD_MODE, ALL_MODE) == PATCH_MODE) {
                            MdFiveCheckTask task = new MdFiveCheckTask(mContext, level, PATCH_MODE);
                            TaskExcute.excuteMdFiveCheck(task, installApkPath, mPatchMd5, mUpdateInfo.lowMd5);
                        } else if (!TextUtils.isEmpty(installApkPath)) {
                            PackageUtils.installApk(mContext, installApkPath);
                            
                            // A forced level exits the app right after handing the APK to the
                            // installer.
                            if (isForceUpdate(level)) {
                                CheckUpdateManager.getInstance().exitApp(mContext);
                            }
                        } else {
                            DebugLog.i(TAG, "installApkPath is null");
                            Toast.makeText(mContext, "Unknow error", Toast.LENGTH_SHORT).show();
                        }
                    } else if (mUpdateDialog.mWhichBtn == SelfUpdateDialog.SECOND_BTN && isForceUpdate(level)) {
                        CheckUpdateManager.getInstance().exitApp(mContext);
                    }
                    if (mDialogDismissListener != null) {
                        mDialogDismissListener.onDialogDismiss();
                    } 
                    mUpdateDialog = null;
                }
            });
        }
        // Outside caller control this also runs when a dialog was already showing, in which case
        // show() is called on that same dialog.
        if (!mIsControlShowDialog) {
            mUpdateDialog.show();
        }
    }
    
    /**
     * judge show used update times and date when updateInfo is away from used version
     * @param key - the kind of key
     * @param level - the level of download
     * @return - the result
     */
    private boolean isShowDialog(String key, int level) {
        boolean isShowDialog = true;
        int skipVerCode = mSharePreferenceManager.getInt(Util.KEY_DOWNLOAD_APK_SKIP_VERCODE, INVALID_VERSION);
        Log.e(TAG, "111111111111:skipVerCode: " + skipVerCode);
        if (skipVerCode != INVALID_VERSION && skipVerCode == mUpdateInfo.vercode && !mIsCheckByUser) {
            Log.e(TAG, "222222222222222222222222: ");
            long date = mSharePreferenceManager.getLong(key, INVALID_DATE);
            boolean isNONoticeInSeven = mSharePreferenceManager.getBoolean(Util.KEY_NO_NOTICE_IN_SEVEN, false);
            Log.e(TAG, "3333333333:date " + date + " isNONoticeInSeven: " + isNONoticeInSeven);
            // The seven-day flag is shared by the download and install keys, so ticking it on one
            // dialog also quiets the other.
            if (isNONoticeInSeven) {
                long innerDay = System.currentTimeMillis() - date;

                // Example: shown three days ago gives 259,200,000 ms, below 604,800,000, so the
                // dialog stays hidden. A gap of seven days or more, or a negative gap after a
                // clock change, clears the flag and shows the dialog.
                if (innerDay < ONE_WEEKDAY && innerDay > 0) {
                    DebugLog.d(TAG, "Inner 7 days");
                    Log.e(TAG, "4444444444444444444");
                    return false;
                } else {
                    DebugLog.d(TAG, "out of 7 days");
                    Log.e(TAG, "555555555555555555");
                    mSharePreferenceManager.putBoolean(Util.KEY_NO_NOTICE_IN_SEVEN, false);
                    return true;
                }

            } else {
                // Without the seven-day flag a dialog is offered at most once per calendar day;
                // day-of-year and year are compared in the default time zone, so a dialog shown on
                // the same date last year does not count.
                Calendar calendar = Calendar.getInstance();
                int currentDay = calendar.get(Calendar.DAY_OF_YEAR);
                int currentYear = calendar.get(Calendar.YEAR);
                calendar.setTimeInMillis(date);
                int day = calendar.get(Calendar.DAY_OF_YEAR);
                if (day == currentDay && calendar.get(Calendar.YEAR) == currentYear) {
                    isShowDialog = false;
                } 
            }
        }
        Log.e(TAG, "66666666666: isShowDialog: " + isShowDialog);
        DebugLog.i(TAG, "isShowDialog " + isShowDialog);
        return isShowDialog;
    }
    
    /**
     * to update useed
     * @param verCode - the vercode current used
     * @param key - the kind of notice
     */
    private void updateVerCodeTimes(int verCode, String key) {
        // An unknown key is logged with a stack trace, both dates are reset and the invalid
        // version code is stored, so the next check is not throttled.
        if (!Util.KEY_DOWNLOAD_DLG_SHOW.equals(key) && !Util.KEY_INSTALL_DLG_SHOW.equals(key)) {
            DebugLog.e(TAG, "the key is error: " + key, new Throwable());
            verCode = INVALID_VERSION;
            mSharePreferenceManager.putLong(Util.KEY_DOWNLOAD_DLG_SHOW, INVALID_DATE);
            mSharePreferenceManager.putLong(Util.KEY_INSTALL_DLG_SHOW, INVALID_DATE);
            
        } else {
            // A new version code clears both dates so history from the older version does not
            // suppress it. Example: stored 10, new 11 makes both dates 0, then sets this key to
            // now and stores 11.
            if (mSharePreferenceManager.getInt(Util.KEY_DOWNLOAD_APK_SKIP_VERCODE, INVALID_VERSION) != verCode) {
                mSharePreferenceManager.putLong(Util.KEY_DOWNLOAD_DLG_SHOW, INVALID_DATE);
                mSharePreferenceManager.putLong(Util.KEY_INSTALL_DLG_SHOW, INVALID_DATE);
            }
            mSharePreferenceManager.putLong(key, System.currentTimeMillis());
        }
        mSharePreferenceManager.putInt(Util.KEY_DOWNLOAD_APK_SKIP_VERCODE, verCode);
    }
    
    private boolean isForceUpdate(int level) {
        if (level == Util.FORCE_UPDATE_TYPE) {
            return true;
        }
        return false;
    }
    
    /**
     * Both silent levels download without a dialog; only the second of them also installs without
     * one, see isInstallSilentUpdate.
     */
    private boolean isDownloadSilentUpdate(int level) {
        if (level == Util.DSIN_UPDATE_TYPE || level == Util.DSIS_UPDATE_TYPE) {
            return true;
        }
        return false;
    }

    private boolean isInstallSilentUpdate(int level) {
        if (level == Util.DSIS_UPDATE_TYPE) {
            return true;
        }
        return false;
    }

    private String getNegativeText(int level) {
        String text = "";
        if (level == Util.FORCE_UPDATE_TYPE) {
            text = mContext.getResources().getString(Reflact.getIdByName(mContext, "string", "vivo_upgrade_exit_app"));
        } else {
            text = mContext.getResources().getString(Reflact.getIdByName(mContext, "string", "vivo_upgrade_next_time"));
        }
        return text;
    }
    
    /**
     * Only forced dialogs ignore back and outside touches.
     */
    private boolean isCancelable(int level) {
        return level != Util.FORCE_UPDATE_TYPE;
    }

    /**
     * Downloads one file on a new thread; each failure starts another call with the same arguments
     * on a new thread until mTryNum runs out, and all outcomes reach mHandler tagged with level in
     * arg1.
     */
    private void downloadApk(final String downloadUrl, final int size, final String name, final int level, final String downloadMd5, final String lowMd5, final int mode) {
        DebugLog.d(TAG, "mTrynum = " + mTryNum + ", mode = " + mode + ", url = " + downloadUrl);
        mDownLoadThread = new Thread(new Runnable() {

            public void run() {
                // Free space must exceed the expected size before connecting; otherwise a storage
                // failure is posted and nothing is fetched.
                if (!preDownload(size)) {
                    Message failMsg = mHandler.obtainMessage(DOWN_FAILED_SPACE);
                    failMsg.arg1 = level;
                    mHandler.sendMessage(failMsg);
                    return;
                }
                HttpURLConnection conn = null;
                InputStream is = null;
                FileOutputStream fos = null;
                try {
                    File ApkFile = new File(APP_PATH + name);
                    // The server-supplied name must resolve inside the download folder; names such
                    // as one containing ../ are rejected and reported like a network failure.
                    if (!isInsideApkFolder(ApkFile)) {
                        DebugLog.e(TAG, "download file name is invalid: " + name);
                        Message failMsg = mHandler.obtainMessage(DOWN_FAILED_BECAUSE_OF_NET);
                        failMsg.arg1 = level;
                        mHandler.sendMessage(failMsg);
                        return;
                    }
                    URL url = new URL(getDownloadUrl(mContext, downloadUrl));
                    conn = (HttpURLConnection) url.openConnection();
                    conn.connect();
                    int length = conn.getContentLength();
                    is = conn.getInputStream();
                    // The folder is emptied and recreated only after the connection succeeds, so a
                    // failed connect leaves any earlier file in place.
                    File file = new File(APP_PATH);
                    Util.delete(file);
                    file.mkdir();
                    if (!ApkFile.exists()) {
                        ApkFile.createNewFile();
                    }

                    fos = new FileOutputStream(ApkFile);
                    int count = 0;
                    byte buf[] = new byte[1024];
                    int i = 0;
                    do {
                        // Free space is checked again before every 1024-byte read, so filling
                        // storage ends the loop with a storage failure instead of a write error.
                        if (!preDownload(size)) {
                            Message failMsg = mHandler.obtainMessage(DOWN_FAILED_SPACE);
                            failMsg.arg1 = level;
                            mHandler.sendMessage(failMsg);
                            break;
                        }
                        int numread = is.read(buf);
                        count += numread;
                        // Percentage of the server's content length, for example 512,000 of
                        // 1,024,000 bytes gives 50.0, formatted with the shared two-decimal
                        // pattern for the label and truncated to 50 for the bar.
                        float temp = ((float) count / length * 100);
                        String showProgress = String.format(Util.MATH_TWO_DOT, temp);
                        int progress = (int) temp;
                        if (i != progress) {
                            i = progress;
                        }
                        Message updateMsg = mHandler.obtainMessage(DOWN_UPDATE);
                        updateMsg.arg1 = level;
                        updateMsg.arg2 = progress;
                        updateMsg.obj = showProgress;
                        mHandler.sendMessage(updateMsg);
                        // A non-positive read marks the end of the stream; the bundle carries what
                        // the MD5 check needs, since mHandler runs later and on another thread.
                        if (numread <= 0) {
                            Message msg = mHandler.obtainMessage(DOWN_OVER);
                            Bundle data = new Bundle();
                            data.putString("name", name);
                            data.putString("downloadMd5", downloadMd5);
                            data.putString("lowMd5", lowMd5);
                            data.putInt("mode", mode);
                            data.putInt("contentLength", length);
                            msg.obj = data;
                            msg.arg1 = level;
                            mHandler.sendMessage(msg);
                            break;
                        }
                        fos.write(buf, 0, numread);
                    } while (!mIsCancelDownload);
                    fos.close();
                    is.close();

                } catch (MalformedURLException e) {
                    DebugLog.i(TAG, "MalformedURLException");
                    e.printStackTrace();
                    // MalformedURLException is handled like any other failure: retry while the
                    // budget is above one, otherwise post a network failure.
                    if (mTryNum > 1) {// try to continue download on new thread
                        mTryNum--;
                        downloadApk(downloadUrl, size, name, level, downloadMd5, lowMd5, mode);
                    } else {
                        Message msg = mHandler.obtainMessage(DOWN_FAILED_BECAUSE_OF_NET);
                        msg.arg1 = level;
                        mHandler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    DebugLog.i(TAG, "IOException");
                    if (mTryNum > 1) {// try to continue download on new thread
                        mTryNum--;
                        downloadApk(downloadUrl, size, name, level, downloadMd5, lowMd5, mode);
                    } else {
                        Message msg = mHandler.obtainMessage(DOWN_FAILED_BECAUSE_OF_NET);
                        msg.arg1 = level;
                        mHandler.sendMessage(msg);
                    }
                } finally {
                    try {
                        if (fos != null) {
                            fos.close();
                        }
                        if (is != null) {
                            is.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Runs after every attempt, including ones that scheduled a retry, so each
                    // attempt releases its own streams and connection.
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }

        });
        mDownLoadThread.start();
    }

    /**
     * Compares canonical paths so . and .. segments and links are resolved first. The separator is
     * appended so a sibling folder sharing the prefix does not match: with base "/d/apk",
     * "/d/apk2/x.apk" fails "/d/apk/".
     */
    private static boolean isInsideApkFolder(File file) throws IOException {
        String base = new File(APP_PATH).getCanonicalPath();
        String target = file.getCanonicalPath();
        return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that creates this object, which
     * lets the download thread's messages touch the dialog; construction must therefore happen on
     * a thread with a Looper.
     */
    private Handler mHandler = new Handler(){
        public void handleMessage(android.os.Message msg) {
            // Once the owning task reports cancellation every message is dropped, including
            // completions, so the downloading flag stays as it was.
            if(mTaskCallBack != null && mTaskCallBack.isTaskCanceled()) {
                DebugLog.i(TAG, "the AppVerDetecting task is canceled");
                return ;
            }
            int level = msg.arg1;
            switch(msg.what) {
            case DOWN_UPDATE:
                if (mIsCancelDownload) {
                    return;
                }
                int progress = msg.arg2;
                // Silent-download levels have no dialog to update.
                if (!isDownloadSilentUpdate(level)) {
                    mUpdateDialog.progressBarUpdate(false, progress,
                            mContext.getString(Reflact.getIdByName(mContext, "string", "vivo_upgrade_download_percent"), (String) msg.obj));
                }
                break;
            case DOWN_OVER:
                Bundle data = (Bundle) msg.obj;
                String name = data.getString("name");
                String path = APP_PATH + name;
                int mode = data.getInt("mode");
                int contentLength = data.getInt("contentLength");
                String md5String = data.getString("downloadMd5");
                String lowerMd5String = data.getString("lowMd5");

                // Storing the path and mode lets a later check find the file through checkAppExist
                // and lets the install dialog pick the patch or full route.
                mSharePreferenceManager.putString(Util.KEY_DOWNLOAD_PATH, path);
                mSharePreferenceManager.putInt(Util.KEY_DOWNLOAD_MODE, mode);
                
                // A download-only silent level just stores the file; every other level dismisses
                // the dialog and sends the file to the MD5 check with the stored hashes, and an
                // empty hash skips the check.
                if (!isDownloadSilentUpdate(level) || isInstallSilentUpdate(level)) {
                    if (mUpdateDialog != null && mUpdateDialog.isShowing()) {
                        mUpdateDialog.dismiss();
                    }

                    if (!TextUtils.isEmpty(md5String)) {
                        MdFiveCheckTask task = new MdFiveCheckTask(mContext, level, mode);
                        TaskExcute.excuteMdFiveCheck(task, path, md5String, lowerMd5String);
                    } else {
                        DebugLog.i(TAG, "md5String is null");
                    }
                }
                setIsDownloading(false);
                break;
            case DOWN_FAILED_SPACE:
                // Silent levels only clear the flag; dialog levels make the dialog cancelable
                // again unless forced, show the space failure, and add a toast when storage is
                // unmounted.
                if (!isDownloadSilentUpdate(level)) {
                    if (mUpdateDialog != null) {
                        if (mUpdateDialog.isShowing()) {
                            mUpdateDialog.setCancelable(isCancelable(level));
                        }
                        mUpdateDialog.downFailBySpace();
                    }
                    
                    if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        Toast.makeText(mContext, Reflact.getIdByName(mContext, "string", "vivo_upgrade_download_file_impossible"), Toast.LENGTH_SHORT).show();
                    }
                }
                setIsDownloading(false);
                break;
            case DOWN_FAILED_BECAUSE_OF_NET:
                // Same handling as the space failure but with the network failure view and no
                // toast.
                if (!isDownloadSilentUpdate(level)) {
                    if (mUpdateDialog != null) {
                        if (mUpdateDialog.isShowing()) {
                            mUpdateDialog.setCancelable(isCancelable(level));
                        }
                        mUpdateDialog.downFailByNet();
                    }
                }
                setIsDownloading(false);
                break;
            }

        };
    };
    
    /**
     * before downing need judge that phone have enough memory space of external storage
     * @param memory - need minimal space for downing
     * @return - is have enough memory for installing
     */
    private boolean preDownload(long memory) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File path = Environment.getExternalStorageDirectory();
            try {
                if (Util.getAvailableMemorySize(path.getPath()) > memory) {
                    return true;
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return false;
    }
    

    /**
     * check local whether exit the download app
     * @param md5 - md5
     * @param patchMd5 - patchMd5
     * @param lowMd5 - lowMd5
     * @param mode - mode
     * @return - exist or not
     */
    private boolean checkAppExist(String md5, String patchMd5, String lowMd5, int mode) {
        boolean exsit = false;
        int defaultMode = -1;
        int retOlder = -1;
        int ret = -1;
        String filePath = null;
        String md5Str = null;

        if (!TextUtils.isEmpty(patchMd5)) {
            md5Str = patchMd5;
        } else {
            md5Str = md5;
        }
        filePath = mSharePreferenceManager.getString(Util.KEY_DOWNLOAD_PATH, null);
        mSourcePath = mPackageInfo.applicationInfo.sourceDir;
        DebugLog.i(TAG, "checkAppExist sourcePath = " + mSourcePath + ", filePath = " + filePath);

        if (mSourcePath != null && filePath != null) {
            File newFile = new File(filePath);
            if (newFile.exists()) {
                ret = MdFive.checkMdFive(md5Str, newFile, false) ? 0 : -1;
                if(ret != -1) {
                    exsit = true;
                }
            }
            
        } else {
            // The stored mode is read only for logging; the decision uses the server's mode
            // argument.
            defaultMode = mSharePreferenceManager.getInt(Util.KEY_DOWNLOAD_MODE, 0);
            DebugLog.i(TAG, "checkAppExist defaultMode = " + defaultMode + ", mode = " + mode);
            if (mode == PATCH_MODE) {
                if (mSourcePath != null) {
                    File sourceFile = new File(mSourcePath);
                    if(sourceFile.exists()) {
                        retOlder = MdFive.checkMdFive(lowMd5, sourceFile, false) ? 0 : -1;
                        DebugLog.i(TAG, "checkAppExist mode == 0 retOlder = " + retOlder);
                        if (retOlder != -1 && filePath != null) {
                            File newFile = new File(filePath);
                            if (newFile.exists()) {
                                ret = MdFive.checkMdFive(md5Str, newFile, false) ? 0 : -1;
                                DebugLog.i(TAG, "checkAppExist mode==0 ret = " + ret);
                                if (ret != -1) {
                                    exsit = true;
                                }
                            }
                        }
                    }
                }
            } else if (mode == ALL_MODE) {
                if (filePath != null) {
                    File newFile = new File(filePath);
                    if (newFile.exists()) {
                        ret = MdFive.checkMdFive(md5Str, newFile, false) ? 0 : -1;
                        DebugLog.i(TAG, "checkAppExist mode==1 ret = " + ret);
                        if (ret != -1) {
                            exsit = true;
                        }
                    }
                }
            }
        }
        return exsit;
    }
    
    /**
     * get net request params
     * @return - params
     */
    private HashMap<String, String> getAppUpdateParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        long time1 = -1;
        long time2 = -1;
        String simId1 = null;
        String simId2 = null;
        int netClass1 = 0;
        int netClass2 = 0;
        String simType1 = "UNKNOWN";
        String simType2 = "UNKNOWN";
        int count = -1;

        params.put("appName", mPackageInfo.packageName);
        params.put("verCode", String.valueOf(mPackageInfo.versionCode));
        params.put("flag", String.valueOf(Util.currentAPI()));
        params.put("pver", String.valueOf(1));

        try {
            // A stored stamp is turned into time elapsed since then: a value of 50,000 with
            // elapsedRealtime at 170,000 sends 120000. A stored 0 stays 0, and a missing or
            // unreadable setting also sends 0.
            time1 = Settings.System.getLong(mContext.getContentResolver(), DataLoader.PARAM_SIM_TIME1);
            if (time1 != 0) {
                time1 = SystemClock.elapsedRealtime() - time1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            time1 = 0;
        }

        try {
            // Each setting is read independently; a failed read falls back to null, 0 or "UNKNOWN"
            // without affecting the others.
            simId1 = Settings.System.getString(mContext.getContentResolver(), DataLoader.PARAM_SIM_NAME1);
        } catch (Exception e) {
            e.printStackTrace();
            simId1 = null;
        }

        try {
            time2 = Settings.System.getLong(mContext.getContentResolver(), DataLoader.PARAM_SIM_TIME2);
            if (time2 != 0) {
                time2 = SystemClock.elapsedRealtime() - time2;
            }
        } catch (Exception e) {
            e.printStackTrace();
            time2 = 0;
        }

        try {
            simId2 = Settings.System.getString(mContext.getContentResolver(), DataLoader.PARAM_SIM_NAME2);
        } catch (Exception e) {
            e.printStackTrace();
            simId2 = null;
        }

        try {
            count =  Settings.System.getInt(mContext.getContentResolver(), DataLoader.PARAM_SIM_COUNT);
        } catch (Exception e) {
            e.printStackTrace();
            count = 0;
        }

        try {
            netClass1 =  Settings.System.getInt(mContext.getContentResolver(), DataLoader.PARAM_NET_STATE_CLASS_1);
        } catch (Exception e) {
            e.printStackTrace();
            netClass1 = 0;
        }
        
        try {
            netClass2 =  Settings.System.getInt(mContext.getContentResolver(), DataLoader.PARAM_NET_STATE_CLASS_2);
        } catch (Exception e) {
            e.printStackTrace();
            netClass2 = 0;
        }

        try {
            simType1 =  Settings.System.getString(mContext.getContentResolver(), DataLoader.PARAM_SIM_TYPE_1);
        } catch (Exception e) {
            e.printStackTrace();
            simType1 = "UNKNOWN";
        }

        try {
            simType2 =  Settings.System.getString(mContext.getContentResolver(), DataLoader.PARAM_SIM_TYPE_2);
        } catch (Exception e) {
            e.printStackTrace();
            simType2 = "UNKNOWN";
        }


        params.put(DataLoader.PARAM_SIM_TIME1, String.valueOf(time1));
        // HashMap accepts null values, so an absent SIM id is put as null and left to the request
        // code.
        params.put(DataLoader.PARAM_SIM_NAME1, simId1);
        params.put(DataLoader.PARAM_SIM_TIME2, String.valueOf(time2));
        params.put(DataLoader.PARAM_SIM_NAME2, simId2);
        params.put(DataLoader.PARAM_SIM_COUNT, String.valueOf(count));
        params.put(DataLoader.PARAM_NETWORK_TYPE, NetUtils.getConnectionTypeName(mContext));
        // String.valueOf on a null String returns the text "null", so a missing SIM type is sent
        // that way.
        params.put(DataLoader.PARAM_SIM_MODE1, String.valueOf(simType1));
        params.put(DataLoader.PARAM_SIM_MODE2, String.valueOf(simType2));
        params.put(DataLoader.PARAM_SIM_NETCLASS_1, String.valueOf(netClass1));
        params.put(DataLoader.PARAM_SIM_NETCLASS_2, String.valueOf(netClass2));

        return params;
    }
   
    
    /**
     * api method download url need add more params not only url
     * @param context - context
     * @param baseUrl - base url
     * @return - the real url
     */
    String getDownloadUrl(Context context, String baseUrl) {
        String url = baseUrl;
        String paramStr = "";
        HashMap<String, String> params = Util.appendGreneralInfomation(mContext, null);
        try {
            Set<Entry<String, String> > entrys = params.entrySet();
            Iterator<Entry<String, String>> iter = entrys.iterator();
            while (iter.hasNext()) {
                Map.Entry<String, String> entry = iter.next();
                String key = entry.getKey();
                if (key != null) {
                    key = URLEncoder.encode(key, "UTF-8");
                }
                String val = entry.getValue();
                if (val != null) {
                    val = URLEncoder.encode(val, "UTF-8");
                }
                paramStr += "&" + key + "=" + val;
            }
        } catch (Exception e) {
        }
        if (!TextUtils.isEmpty(paramStr)) {
            url += paramStr;
        }
        DebugLog.d(TAG,"final download url " + url);
        return url;
    }
    
    /**
     * Drops the held dialog without dismissing it, so the next show builds a new one.
     */
    public void restoreBoolean() {
        mUpdateDialog = null;
    }

    public interface TaskEnd {
        void onTaskEnd();
    }
    
    private void setIsDownloading(boolean isDownloading) {
        mIsDownloading = isDownloading;
    }
    
    /**
     * Reads the static flag, so it reports downloads started by any instance.
     */
    public boolean isDownloading() {
        return mIsDownloading; 
    }
    
    /**
     * Dismissing runs the dismiss listener set when the dialog was built, which reacts to
     * whichever button was last recorded.
     */
    public void dismissDialog() {
        if (mUpdateDialog != null && mUpdateDialog.isShowing()) {
            mUpdateDialog.dismiss();
        }
    }

    /**
     * sets whether the caller decides when the dialog is shown, and the dismiss listener
     */
    public void setControlShowDialog(boolean isControlShowDialog, CheckUpdateManager.OnUpdateDialogDismissListener listener) {
        mIsControlShowDialog = isControlShowDialog;
        mDialogDismissListener = listener;
    }

    /**
     * Shows the held dialog only under caller control, when the context Activity is not finishing
     * and the dialog is built but hidden; mContext must be an Activity here because of the cast.
     * Returns whether it was shown.
     */
    public boolean showDialog() {
        DebugLog.e(TAG, "----66666666666-----showDialog()----------");
        DebugLog.e(TAG, "--mIsControlShowDialog: " + mIsControlShowDialog);
        boolean isShow = false;
        if (mIsControlShowDialog && !((Activity)mContext).isFinishing()) {
            if (mUpdateDialog != null && !mUpdateDialog.isShowing()) {
                mUpdateDialog.show();
                isShow = true;
            }
        }
        DebugLog.e(TAG, "--isShow: " + isShow);
        return isShow;
    }
}
