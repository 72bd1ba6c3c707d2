/*
 * Covers what follows a tap on Update: the download into Util.APK_PATH with its progress text, the
 * MD5 check, and patch rebuilding against the installed APK. It also covers silent downloads on
 * Wi-Fi and the start of the installer. Each test first writes releases into the server's folder,
 * then starts the activity, whose automatic check finds them. installer waits for the started
 * intent, and assertInstalls checks it.
 */
package com.vivo.upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.vivo.upgrade.utils.MdFiveCheckTask;
import com.vivo.upgrade.utils.SharePreferenceManager;
import com.vivo.upgrade.utils.TaskExcute;
import com.vivo.upgrade.utils.Util;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/** Download, verify, patch and install. */
public class DownloadTest extends PhoneTestBase {
    private static final String ARCHIVE = "application/vnd.android.package-archive";

    /**
     * The intent must view the file under Util.APK_PATH with the APK MIME type, just as
     * PackageUtils.installApk builds it.
     */
    private static void assertInstalls(Intent intent, String name) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(ARCHIVE, intent.getType());
        assertEquals(new File(Util.APK_PATH, name).getPath(), intent.getData().getPath());
    }

    private static int visibility(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility();
    }

    @Test
    public void fullDownloadShowsProgressChecksTheMd5AndStartsTheInstaller() throws Exception {
        // A 50,000-byte body of 7s, compared byte for byte with the saved 2.apk below.
        byte[] apk = new byte[50000];
        Arrays.fill(apk, (byte) 7);
        release(2, apk, "version=1.1\n");
        start();
        Dialog dialog = dialog();
        dialog.findViewById(R.id.vivo_upgrade_ok).performClick();
        // Once Update is tapped, the single-button layout is visible for the running download.
        assertEquals(View.VISIBLE, visibility(dialog, R.id.vivo_upgrade_singleBtnLayout));
        assertInstalls(installer(), "2.apk");
        // Progress is shown as a percentage with two decimals, e.g. "Downloaded 37.50%".
        assertTrue(text(dialog, R.id.vivo_upgrade_update_dialog_download_progress).matches("Downloaded \\d+\\.\\d\\d%"));
        assertArrayEquals(apk, Files.readAllBytes(new File(Util.APK_PATH, "2.apk").toPath()));
        // The dialog is closed once the installer has been started.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void singleButtonStopsTheDownloadAndDeletesTheFolder() throws Exception {
        release(2, new byte[2048], "version=1.1\n");
        start();
        CountDownLatch halfway = new CountDownLatch(1);
        // Declares 2,048 bytes but sends only 1,024, then blocks on the latch. The download is
        // therefore still running when the single button is tapped.
        replaceServer("/download", exchange -> {
            exchange.sendResponseHeaders(200, 2048);
            exchange.getResponseBody().write(new byte[1024]);
            exchange.getResponseBody().flush();
            try {
                halfway.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            exchange.getResponseBody().write(new byte[1024]);
            exchange.close();
        });
        Dialog dialog = dialog();
        dialog.findViewById(R.id.vivo_upgrade_ok).performClick();
        await(() -> text(dialog, R.id.vivo_upgrade_update_dialog_download_progress).startsWith("Downloaded"));
        // The single button stops the download. The latch is opened only afterwards, so the server
        // thread can end its reply.
        dialog.findViewById(R.id.vivo_upgrade_singlebtn).performClick();
        halfway.countDown();
        assertFalse(dialog.isShowing());
        // A short sleep and a final idle of the looper give the background task time to see the
        // stop before the folder is checked.
        Thread.sleep(200);
        await(() -> true);
        assertFalse(new File(Util.APK_PATH).exists());
        // No started activity means no installer was launched for the partial file.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    @Test
    public void patchIsVerifiedAndRebuildsTheNewApk() throws Exception {
        // The newer build is the installed APK with 100 zero bytes appended and one bit of byte 10
        // flipped, so the rebuilt 1_2.apk can be compared with it exactly.
        byte[] installed = installedApk();
        byte[] newer = Arrays.copyOf(installed, installed.length + 100);
        newer[10] ^= 1;
        // Release 1 is the installed APK itself, and release 2 is the altered copy. After
        // installing, the 1_2.zip patch is gone and 1_2.apk remains.
        release(1, installed, "version=1.0\n");
        release(2, newer, "version=1.1\n");
        start();
        dialog().findViewById(R.id.vivo_upgrade_ok).performClick();
        assertInstalls(installer(), "1_2.apk");
        assertArrayEquals(newer, Files.readAllBytes(new File(Util.APK_PATH, "1_2.apk").toPath()));
        assertFalse(new File(Util.APK_PATH, "1_2.zip").exists());
    }

    @Test
    public void silentDownloadOnWifiOffersTheInstallOrInstalls() throws Exception {
        // With level=2 on Wi-Fi, the check downloads in the background instead of showing a
        // dialog. The test waits for KEY_DOWNLOAD_PATH to be stored as the sign that the download
        // is done.
        release(2, new byte[] {1, 2, 3}, "version=1.1\nlevel=2\ndescription=Ready\n");
        UpgradeActivity activity = start();
        assertNull(dialog());
        await(() -> SharePreferenceManager.getInstance().getString("com.vivo.upgrade.ikey.KEY_DOWNLOAD_PATH", null) != null);
        // The next check finds the downloaded file and offers an "Install update" dialog with its
        // install message showing.
        CheckUpdateManager.getInstance().checkUpdate(activity, false);
        await(() -> checks == 2);
        Dialog install = dialog();
        assertEquals("Install update", text(install, R.id.vivo_upgrade_title));
        assertEquals(View.VISIBLE, visibility(install, R.id.vivo_upgrade_install_message));
        install.findViewById(R.id.vivo_upgrade_ok).performClick();
        assertInstalls(installer(), "2.apk");

        // With this device model, the level-4 release is installed straight away with no dialog to
        // tap.
        ShadowBuild.setModel("vivo X20");
        release(3, new byte[] {4, 5, 6}, "version=1.2\nlevel=4\n");
        CheckUpdateManager.getInstance().checkUpdate(activity, false);
        assertInstalls(installer(), "3.apk");

        // On mobile data, the level-2 release is not fetched silently; the check shows the usual
        // dialog for version 1.3.
        network("mobile");
        release(4, new byte[] {7}, "version=1.3\nlevel=2\n");
        CheckUpdateManager.getInstance().checkUpdate(activity, false);
        await(() -> checks == 4);
        assertEquals("Version: 1.3", text(dialog(), R.id.vivo_upgrade_version));
    }

    @Test
    public void installAfterASilentPatchDownloadRebuildsTheApk() throws Exception {
        byte[] installed = installedApk();
        byte[] newer = Arrays.copyOf(installed, installed.length + 100);
        release(1, installed, "version=1.0\n");
        // A silently downloaded patch release. Tapping install rebuilds 1_2.apk from the installed
        // APK and the patch before starting the installer.
        release(2, newer, "version=1.1\nlevel=2\n");
        UpgradeActivity activity = start();
        await(() -> SharePreferenceManager.getInstance().getString("com.vivo.upgrade.ikey.KEY_DOWNLOAD_PATH", null) != null);
        CheckUpdateManager.getInstance().checkUpdate(activity, false);
        await(() -> checks == 2);
        dialog().findViewById(R.id.vivo_upgrade_ok).performClick();
        assertInstalls(installer(), "1_2.apk");
        assertArrayEquals(newer, Files.readAllBytes(new File(Util.APK_PATH, "1_2.apk").toPath()));
    }

    @Test
    public void aVerifiedPatchThatDoesNotApplyIsRejectedAndNotInstalled() throws Exception {
        UpgradeActivity activity = start();
        byte[] patch = {1, 2, 3};
        File zip = new File(Util.APK_PATH, "1_2.zip");
        zip.getParentFile().mkdirs();
        Files.write(zip.toPath(), patch);
        // Runs the check directly with the patch's true MD5 and the installed APK's MD5 as lowMd5.
        // Both hashes match, so only applying the three-byte patch can fail.
        TaskExcute.excuteMdFiveCheck(new MdFiveCheckTask(activity, 1, 0), zip.getPath(), md5(patch), md5(installedApk()));
        await(() -> "The downloaded package is not valid".equals(toast()));
        assertFalse(zip.exists());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    private static String md5(byte[] data) throws Exception {
        // Lower-case 32-digit hex, padded with leading zeros that BigInteger would drop. This is
        // the form MdFive.checkMdFive compares against when ignoreCase is false.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    @Test
    public void md5MismatchToastsDeletesTheFileAndKeepsTheFlag() throws Exception {
        File apk = release(2, new byte[] {1, 2, 3}, "version=1.1\n");
        start();
        // Overwrites the release after the check has already received its answer. The served file
        // then no longer matches that MD5, and verification fails.
        Files.write(apk.toPath(), new byte[] {9, 9});
        dialog().findViewById(R.id.vivo_upgrade_ok).performClick();
        await(() -> "The downloaded package is not valid".equals(toast()));
        assertFalse(new File(Util.APK_PATH, "2.apk").exists());
        // The failure flag stays set. AppUpdateJsonParserTest shows that this flag turns a later
        // patch answer into a full download.
        assertTrue(SharePreferenceManager.getInstance().getBoolean("com.vivo.upgrade.ikey.KEY_CHECK_MD5_FAIL", false));
    }

    @Test
    public void tooLittleSpaceBringsBackTheTwoButtons() throws Exception {
        // Registers a StatFs of one block, too small for the 10,000-byte download. The dialog then
        // goes back to its two buttons and stays open.
        ShadowStatFs.registerStats(SDCARD, 1, 1, 1);
        release(2, new byte[10000], "version=1.1\n");
        start();
        Dialog dialog = dialog();
        dialog.findViewById(R.id.vivo_upgrade_ok).performClick();
        await(() -> visibility(dialog, R.id.vivo_upgrade_okBtnLayout) == View.VISIBLE);
        assertEquals(View.GONE, visibility(dialog, R.id.vivo_upgrade_singleBtnLayout));
        assertEquals(View.GONE, visibility(dialog, R.id.vivo_upgrade_update_dialog_download_progress_bar));
        assertTrue(dialog.isShowing());
    }
}
