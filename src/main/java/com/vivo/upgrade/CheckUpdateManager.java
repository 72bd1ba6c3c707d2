/*
 * Public entry point that keeps one current update-check task and the settings it needs. init must
 * run first: it validates its arguments, loads the package's PackageInfo and initializes shared
 * preferences. checkUpdate cancels any running task and starts a new CheckUpdateTask on the thread
 * pool, passing the current dialog-control flag and dismiss listener; showDialog and dismissDialog
 * forward to that latest task. Tasks report back through checkFinish, which calls the registered
 * CheckFinished callback, and a forced update ends in exitApp.
 */
package com.vivo.upgrade;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.vivo.upgrade.utils.SharePreferenceManager;

import java.lang.reflect.Method;

/**
 * Check Update main controller.
 * 
 */
public class CheckUpdateManager {

    /**
     * Created lazily by the first getInstance call and never replaced afterwards.
     */
    private static CheckUpdateManager mManger = null;

    private Context mContext = null;

    private String mPackageName = null;

    private PackageInfo mPackageInfo = null;

    private CheckUpdateTask mCheckUpdateTask = null;

    private ExitApp mExitApp;

    private boolean mIsControlDialogShow = false;

    private OnUpdateDialogDismissListener mListener;

    private CheckFinished mCheckFinished;

    /**
     * @return single object.
     */
    public static CheckUpdateManager getInstance() {
        if (mManger == null) {
            mManger = new CheckUpdateManager();
        }

        return mManger;
    }

    /**
     * Initialization function.
     * 
     * @param context application context.
     * @param packageName application package name.
     */
    public void init(Context context, String packageName, ExitApp exitApp) {

        // Arguments are checked in order, and the first bad one throws IllegalArgumentException. A
        // package unknown to PackageManager also throws before any field is set, so a failed init
        // leaves the earlier state in place.
        if (context == null) {
            throw new IllegalArgumentException("context can't be null");
        } else if (TextUtils.isEmpty(packageName)) {
            throw new IllegalArgumentException("packageName can't be empty");
        } else if (exitApp == null) {
            throw new IllegalArgumentException("exitApp can't be null");
        }

        try {
            mPackageInfo = context.getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalArgumentException("this package not found " + packageName);
        }

        mContext = context;
        mPackageName = packageName;
        mExitApp = exitApp;

        SharePreferenceManager.getInstance().init(context);
    }

    public PackageInfo getPackageInfo() {
        return mPackageInfo;
    }

    /**
     * 取消正在进行的检测任务，并启动一次新的更新检测
     * 
     * @param context
     */
    public void checkUpdate(Context context, boolean isCheckByUser) {
        // cancel(true) allows the running check to be interrupted. Its onCancelled path still
        // calls checkFinish but shows no result.
        if (mCheckUpdateTask != null && !mCheckUpdateTask.isCancelled()) {
            mCheckUpdateTask.cancel(true);
        }
        mCheckUpdateTask = new CheckUpdateTask(context, isCheckByUser);
        mCheckUpdateTask.setControlDialog(mIsControlDialogShow, mListener);
        // THREAD_POOL_EXECUTOR lets the check run in parallel instead of queuing behind other
        // AsyncTasks on the default serial executor.
        mCheckUpdateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }

    public void setCheckFinishCallBack(CheckFinished checkFinished) {
        mCheckFinished = checkFinished;
    }

    /**
     * 取消更新检测的任务
     */
    public void cancelCheck() {
        if (mCheckUpdateTask != null && !mCheckUpdateTask.isCancelled()) {
            mCheckUpdateTask.cancel(true);
        }
    }

    public void dismissDialog() {
        if (mCheckUpdateTask != null) {
            mCheckUpdateTask.dismissDialog();
        }
    }

    public void exitApp(Context context) {
        try {
            // Uses the context from init, not the argument, and calls the hidden forceStopPackage
            // through reflection. If that throws for any reason, the caller's ExitApp.onExit runs
            // instead.
            ActivityManager activityManager = (ActivityManager)mContext
                    .getSystemService(Context.ACTIVITY_SERVICE);
            Class<?> clz = Class.forName("android.app.ActivityManager");
            Method method = clz.getMethod("forceStopPackage", String.class);
            method.invoke(activityManager, mPackageName);
        } catch (Exception e) {
            e.printStackTrace();
            mExitApp.onExit();
        }
    }

    public interface ExitApp {
        public void onExit();
    }

    /**
     * 每次check完成点调用这个函数
     */
    public void checkFinish() {
        // With no callback registered, finishing a check has no effect here.
        if (mCheckFinished != null) {
            mCheckFinished.onCheckFinished();
        }
    }

    /**
     * Sets whether the update dialog is controlled by the caller and the
     * listener for its dismissal; a running check task is cancelled.
     * 
     * @param isControl if the dialog are controlled by other modual.
     */
    public void setControlDialogShow(boolean isControl, OnUpdateDialogDismissListener listener) {
        // The new flag and listener reach only tasks created by later checkUpdate calls, which is
        // why a task still running with the old settings is stopped.
        mIsControlDialogShow = isControl;
        mListener = listener;
        if (mCheckUpdateTask != null && !mCheckUpdateTask.isCancelled()) {
            mCheckUpdateTask.cancel(true);
        }
    }

    public boolean showDialog() {
        boolean ret = false;
        // Returns false when no check has been started yet.
        if (mCheckUpdateTask != null) {
            ret = mCheckUpdateTask.showDialog();
        }
        return ret;
    }

    /**
     * 一次检测更新完成的回调
     * 
     */
    public interface CheckFinished {
        void onCheckFinished();
    }

    public interface OnUpdateDialogDismissListener {
        public void onDialogDismiss();
    }
}
