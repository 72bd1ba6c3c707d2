/*
 * Runs one update check off the main thread and shows its outcome on it. doInBackground asks
 * CheckSystemUpdate first and runs the app update check only when no system update was found.
 * onPostExecute then lets one of the two show its result and reports completion to
 * CheckUpdateManager. Through TaskCallBack, the CheckAppUpdate created here can post codes that
 * appear as toasts and can ask whether the task was cancelled.
 */
package com.vivo.upgrade;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.vivo.upgrade.utils.DebugLog;
import com.vivo.upgrade.utils.Reflact;

/**
 * Task for checking update.
 */
class CheckUpdateTask extends AsyncTask<Void, Integer, Void> implements TaskCallBack {

    private static final String TAG = "Upgrade.CheckUpdateTask";

    private Context mContext = null;

    private CheckAppUpdate mCheckAppUpdate = null;

    private CheckSystemUpdate mCheckSystemUpdate = null;

    /**
     * 临时参数 不检测系统升级
     */
    private static final boolean TEMP_NON_CHECK_SYSTEM_UPDATE = false;

    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask makes the background write
     * visible on the main thread.
     */
    private boolean mHasSystemUpdate = false;

    public CheckUpdateTask(Context context, boolean isCheckByUser) {
        // check if context has set value.
        if (context == null) {
            throw new IllegalArgumentException("context can't be null");
        }

        mContext = context;
        mCheckAppUpdate = new CheckAppUpdate(mContext, this, isCheckByUser);
        // With the flag false a CheckSystemUpdate is always built; setting it true leaves the
        // field null, so doInBackground skips the system check.
        if (!TEMP_NON_CHECK_SYSTEM_UPDATE) {
            mCheckSystemUpdate = new CheckSystemUpdate(mContext);
        }
    }

    protected void setControlDialog(boolean isControlShow,
            CheckUpdateManager.OnUpdateDialogDismissListener listener) {
        if (mCheckAppUpdate != null) {
            mCheckAppUpdate.setControlShowDialog(isControlShow, listener);
        } else {
            DebugLog.e(TAG, "setControlDialog: mCheckAppUpdate is null");
        }
    }

    protected boolean showDialog() {
        boolean ret = false;
        if (mCheckAppUpdate != null) {
            ret = mCheckAppUpdate.showDialog();
        } else {
            DebugLog.e(TAG, "showDialog: mCheckAppUpdate is null");
        }
        return ret;
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (mCheckSystemUpdate != null) {
            mHasSystemUpdate = mCheckSystemUpdate.checkSystemUpdate();
        }

        if (!mHasSystemUpdate) {
            mCheckAppUpdate.checkAppUpdate();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // 查询被cancel
        if (isCancelled()) {
            // A cancelled task still reports completion, so the CheckFinished callback fires, but
            // it shows nothing.
            CheckUpdateManager.getInstance().checkFinish();
            DebugLog.i(TAG, "this task is canceled");
            return;
        }

        // At most one result is shown: the system dialog when a system update was found, otherwise
        // the app update result.
        if (mHasSystemUpdate) {
            mCheckSystemUpdate.onPostExecute();
        }
        if (!mHasSystemUpdate && mCheckAppUpdate != null) {
            mCheckAppUpdate.onPostExecute();
        }
        CheckUpdateManager.getInstance().checkFinish();
    }

    /**
     * AsyncTask calls this instead of onPostExecute for a cancelled check.
     */
    @Override
    protected void onCancelled(Void result) {
        // Here isCancelled() is true, so onPostExecute only calls checkFinish, and completion is
        // reported once whichever path AsyncTask takes.
        onPostExecute(result);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // A null or missing progress value is ignored.
        if (values == null || values[0] == null) {
            return;
        }

        int resId = getResIdByCode(values[0]);
        // A string resource that was not found, with an id of 0 or less, falls back to a fixed
        // English message.
        if (resId <= 0) {
            Toast.makeText(mContext, "something is error", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(mContext, resId, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onPublishProgress(int code) {
        // Lets a holder of this TaskCallBack post a code from the worker thread; AsyncTask
        // delivers it to onProgressUpdate on the main thread.
        publishProgress(code);
    }

    /**
     * @param code
     * @return Refer to the return string resource identification int id of the
     *         code
     */
    private int getResIdByCode(int code) {
        int resId = 0;

        // 200 and any unknown code map to the latest-version text, 400 and 500 to the server-error
        // text, and 1001 to the network-error text.
        switch (code) {
            case ExceptionCode.MSG_LATEAST_VERSION:
                resId = Reflact.getIdByName(mContext, "string",
                        "vivo_upgrade_msg_latest_version");
                break;
            case ExceptionCode.PARAM_ERROR:
            case ExceptionCode.INTERNAL_SERVER_ERROR:
                resId = Reflact.getIdByName(mContext, "string",
                        "vivo_upgrade_msg_server_error");
                break;
            case ExceptionCode.NET_UNCONNECTED:
                resId = Reflact.getIdByName(mContext, "string",
                        "vivo_upgrade_msg_network_error");
                break;
            default:
                resId = Reflact.getIdByName(mContext, "string",
                        "vivo_upgrade_msg_latest_version");
                break;
        }

        return resId;
    }

    @Override
    public boolean isTaskCanceled() {
        // Lets the TaskCallBack holder see whether this task was cancelled.
        return isCancelled();
    }

    public void dismissDialog() {
        if (mCheckAppUpdate != null) {
            mCheckAppUpdate.dismissDialog();
        }
    }

}
