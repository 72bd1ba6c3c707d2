/*
 * Checks a file at params[0] in the background, then installs it. doInBackground returns 0 or -1,
 * and in mode 0 it also checks the installed APK and rebuilds a full APK from the file through the
 * native BspatchApk library. onPostExecute records the outcome under Util.KEY_CHECK_MD5_FAIL, then
 * either starts an install or shows an error toast and deletes the file. mFilePath carries the
 * path from one step to the other and may be repointed to the rebuilt APK.
 */
package com.vivo.upgrade.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.bbk.appstore.download.BspatchApk;
import com.vivo.upgrade.CheckUpdateManager;

import java.io.File;

public class MdFiveCheckTask extends AsyncTask<String, Void, Integer>{
    public static final String TAG = "Upgrade.MdFiveCheckTask";
    
    private Context mContext = null;
    
    private String mFilePath = null;
    
    private File mFile = null;
    private File mOlderFile = null;
    private int mLevel = -1;
    
    private int mReturnCode = -1;
    
    private  String mSourcePath = null;
    
    private int mMode = -1;
    
    public MdFiveCheckTask(Context context, int level, int mode) {
        mContext = context;    
        mLevel = level;
        mMode = mode;
    }
    
    static {        
        // The library loads when the class initializes, so a missing native library fails there
        // with UnsatisfiedLinkError before any task can be created.
        System.loadLibrary("BspatchApk");
    }
    
    @Override
    protected void onPreExecute() {
        super.onPreExecute();    
    }
    
    @Override  
    protected Integer doInBackground(String... params) {
        // params needs at least three entries; fewer throws ArrayIndexOutOfBoundsException on the
        // background thread.
        mFilePath = params[0];
        String md5 = params[1];
        String lowerMd5 = params[2];
        DebugLog.d(TAG, "mFilePath " + mFilePath + " md5 " + md5 + " lowerMd5 " + lowerMd5);
       
        int retMd = -1 ;
        int lowRetMd = -1;
        
        //md5check
        mSourcePath = CheckUpdateManager.getInstance().getPackageInfo().applicationInfo.sourceDir;
        // If sourceDir is null, even mode 0 falls to the else branch, and only the file at
        // params[0] is checked.
        Log.i(TAG, "sourcePath = " + mSourcePath + ", mFilePath = " + mFilePath);
        
        // mode 0: verify the installed apk and the patch, then rebuild the new apk from the patch
        if(mSourcePath != null && mMode == 0) {
            mOlderFile = new File(mSourcePath);
            lowRetMd = MdFive.checkMdFive(lowerMd5, mOlderFile, false) ? 0 : -1; 
            // When the installed APK fails its check, retMd keeps its initial -1, so the task
            // reports -1 and onPostExecute deletes the untouched params[0] file.
            if(lowRetMd != -1) {
                mFile = new File(mFilePath);
                retMd = MdFive.checkMdFive(md5, mFile, false) ? 0 : -1; 
                Log.i(TAG, "retMd   111   = " + retMd);
                if(retMd != -1) {
                    try{
                        BspatchApk bsdiff = new BspatchApk() ;
                        // String.replace swaps every ".zip" in the path, so "/d/up.zip" becomes
                        // "/d/up.apk".
                        String savePath = mFilePath.replace(".zip", ".apk"); 
                        bsdiff.applyPatchToOldApk (mSourcePath, savePath, mFilePath);
                        // mFilePath moves to the rebuilt APK only after applyPatchToOldApk
                        // returns. If it throws, onPostExecute deletes the original path instead.
                        mFilePath = savePath;
                        mFile.delete();
                    }catch(Exception e) {
                        e.printStackTrace();
                        Log.e(TAG, "BspatchApk is failed\uff01");
                        retMd = -1;
                    }
                }
            }
        } else {
            // Outside mode 0 there is no installed-APK check, so lowRetMd is forced to 0 and retMd
            // alone decides the result.
            lowRetMd = 0;
            mFile = new File(mFilePath);
            retMd = MdFive.checkMdFive(md5, mFile, false) ? 0 : -1;
        }
        
        if(lowRetMd == -1 || retMd == -1) {
            mReturnCode = -1;  
        }else {
            mReturnCode = 0;
        }
        
        Log.d(TAG, "downapk: MdFiveCheckTask,retMd="+retMd+ ", lowRetMd = " + lowRetMd);
        return mReturnCode;
    }
    
    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        
        if(result.intValue() != - 1) {
            SharePreferenceManager.getInstance().putBoolean(
                    Util.KEY_CHECK_MD5_FAIL, false);
            
            if (mLevel == Util.DSIS_UPDATE_TYPE && Util.isVivoPhone()) {
                // onPostExecute runs on the UI thread, so the silent install runs on its own
                // thread, while the other path calls installApk directly.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        PackageUtils.installSilent(mContext, mFilePath);    
                    }
                    
                }).start();
            } else {
                PackageUtils.installApk(mContext, mFilePath);   
                
                if (mLevel == Util.FORCE_UPDATE_TYPE) {
                    CheckUpdateManager.getInstance().exitApp(mContext);
                }
            }
            
        }else {
            SharePreferenceManager.getInstance().putBoolean(
                    Util.KEY_CHECK_MD5_FAIL, true);

        	Toast.makeText(mContext, 
                    Reflact.getIdByName(mContext, "string", "vivo_upgrade_error_appnotavailable"),
                    Toast.LENGTH_SHORT).show();
        	try{
        	    // Delete failures are swallowed. On this path mFilePath is always params[0],
        	    // because the rebuilt APK path is only set when the task succeeds.
        	    Util.delete(new File(mFilePath));
        	}catch(Exception e) {
        	    
        	}
        }
    }
}
