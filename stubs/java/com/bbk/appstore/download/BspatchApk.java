/*
 * Stand-in for the app store's native bsdiff patcher, which MdFiveCheckTask loads with
 * System.loadLibrary("BspatchApk"). It hands the work on to jbsdiff, which reads bsdiff patches.
 */
package com.bbk.appstore.download;

import io.sigpipe.jbsdiff.Patch;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

public class BspatchApk {

    /** Writes newApk, rebuilt from oldApk and the bsdiff patch. */
    public void applyPatchToOldApk(String oldApk, String newApk, String patch) throws Exception {
        try (OutputStream out = new FileOutputStream(newApk)) {
            Patch.patch(Files.readAllBytes(Paths.get(oldApk)), Files.readAllBytes(Paths.get(patch)), out);
        }
    }
}
