/*
 * Runs an MdFiveCheckTask on a thread pool with path, md5 and lowMd5.
 */
package com.vivo.upgrade.utils;

public class TaskExcute {

    public static void excuteMdFiveCheck(MdFiveCheckTask task, String path, String md5, String lowMd5) {
        task.executeOnExecutor(AsyncTaskSetting.THREAD_POOL_EXECUTOR, path, md5, lowMd5);
    }
}
