/*
 * One activity is driven through four update checks in a row. Between checks the system release
 * file is rewritten to cover a suggested update, a forced update, an update with a download link,
 * and one that is no newer than the device. After each repeated checkUpdate call the test waits on
 * the inherited checks counter, so the dialog it reads next belongs to that round. An app release
 * is set up at the start, and the last round expects the app's own update dialog once the system
 * check finds nothing.
 */
package com.vivo.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** The system update check runs before the app check. */
public class SystemUpdateTest extends PhoneTestBase {

    /**
     * Writes the text as the system release for the model set in the test, in a system folder of
     * the inherited releases directory. Files.write truncates by default, so each call replaces
     * the previous contents.
     */
    private void systemRelease(String properties) throws Exception {
        File dir = new File(releases, "system");
        dir.mkdirs();
        Files.write(new File(dir, "PD2000.properties").toPath(), properties.getBytes("UTF-8"));
    }

    @Test
    public void systemReleaseShowsItsDialogAndNoRecordLetsTheAppCheckRun() throws Exception {
        // The model value matches the name of the release file written by systemRelease.
        ShadowSystemProperties.override("ro.product.model.bbk", "PD2000");
        // The part after the last underscore, 1.0.0, is the device version: release 1.1.0 is newer
        // than it, while 1.0.0 in the last round is not.
        ShadowSystemProperties.override("ro.build.version.bbk", "PD2000_A_1.0.0");
        release(2, new byte[] {1}, "version=1.1\n");
        systemRelease("version=1.1.0\nstat=202\ninstruction=Better battery\n");
        UpgradeActivity activity = start();
        AlertDialog suggest = (AlertDialog) dialog();
        assertEquals("New system version found", shadowOf(suggest).getTitle());
        assertEquals("Better battery", shadowOf(suggest).getMessage());
        assertTrue(shadowOf(suggest).isCancelable());
        suggest.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The main looper is idled so that work queued by the click has run before its results are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals("com.bbk.action.SYSTEM_UPDATE", broadcasts.get(broadcasts.size() - 1).getAction());

        // Status 201 in place of 202 is expected to give a dialog that cannot be cancelled, whose
        // negative button force-stops this package.
        systemRelease("version=1.1.0\nstat=201\ninstruction=Required\n");
        CheckUpdateManager.getInstance().checkUpdate(activity, false);
        await(() -> checks == 2);
        AlertDialog force = (AlertDialog) dialog();
        assertFalse(shadowOf(force).isCancelable());
        assertEquals("Exit", force.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        force.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        assertTrue(shadowOf(am).isPackageForceStopped("com.vivo.upgrade"));

        // With a url in the release, the positive button is expected to open that address through
        // an ACTION_VIEW activity, not to send the broadcast seen in the first round.
        systemRelease("version=1.1.0\nstat=202\nurl=http://sysupgrade.example/rom\n");
        CheckUpdateManager.getInstance().checkUpdate(activity, false);
        await(() -> checks == 3);
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://sysupgrade.example/rom", view.getDataString());

        // Version 1.0.0 equals the device's own, so no system record comes back and the app
        // check's dialog is expected instead.
        systemRelease("version=1.0.0\nstat=202\n");
        CheckUpdateManager.getInstance().checkUpdate(activity, false);
        await(() -> checks == 4);
        assertTrue(dialog() instanceof SelfUpdateDialog);
    }
}
