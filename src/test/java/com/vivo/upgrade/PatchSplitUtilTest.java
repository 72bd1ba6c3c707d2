/*
 * Checks how PatchSplitUtil picks an entry from a comma-separated patch list of
 * "a_b:size:md5:apkMd5" entries. An entry is chosen only when b equals the given version code and
 * apkMd5 is the upper-case MD5 of the APK at the given path. For example, 3_2 is skipped for code
 * 1 despite its matching MD5, and 2_1 is taken. The overload taking a context and a package name
 * looks up that package's APK itself.
 */
package com.vivo.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.vivo.upgrade.utils.PatchSplitUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

/** The patch entry for the installed version and APK. */
@RunWith(RobolectricTestRunner.class)
public class PatchSplitUtilTest {

    @Test
    public void picksTheEntryForTheInstalledVersionAndApk() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String sourceDir = context.getApplicationInfo().sourceDir;
        // Upper-case hex of the installed APK's MD5, the form the entries carry.
        String md5 = String.format("%032X", new BigInteger(1,
                MessageDigest.getInstance("MD5").digest(Files.readAllBytes(new File(sourceDir).toPath()))));
        String patches = "3_2:10:aaa:" + md5 + ",2_1:1024:bbb:" + md5 + ",4_1:5:ccc:0123";
        PatchSplitUtil util = new PatchSplitUtil();

        PatchSplitUtil.PatchInfo info = util.onPatchSplit(patches, sourceDir, 1);
        assertEquals("2_1", info.patchVersion);
        // The size field 1024 comes back as 1,048,576, so sizes are scaled by 1024.
        assertEquals(1024 * 1024L, info.patchSize);
        assertEquals("bbb", info.patchMd5);
        // No entry ends in _5, so code 5 finds nothing. 4_1 ends in _1, but its last field does
        // not match the APK's MD5.
        assertNull(util.onPatchSplit(patches, sourceDir, 5));
        assertNull(util.onPatchSplit("4_1:5:ccc:0123", sourceDir, 1));

        assertEquals("2_1", util.onPatchSplit(context, "com.vivo.upgrade", patches).patchVersion);
        // A package that is not installed gives null.
        assertNull(util.onPatchSplit(context, "no.such.app", patches));
    }
}
