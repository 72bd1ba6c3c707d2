package com.vivo.upgrade.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class PackageUtils {

    private static final String TAG = "Upgrade.PackageUtils";

    /** Starts the system installer for the APK at path. */
    public static void installApk(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Installs with "pm install", which only the system's own apps may do; else starts the installer. */
    public static void installSilent(Context context, String path) {
        try {
            Process process = new ProcessBuilder("pm", "install", "-r", path).redirectErrorStream(true).start();
            if (process.waitFor() == 0) {
                return;
            }
        } catch (Exception e) {
            DebugLog.e(TAG, "installSilent failed: " + e);
        }
        installApk(context, path);
    }
}
