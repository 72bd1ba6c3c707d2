/*
 * Drives UpgradeActivity against the local update server and reads the dialogs and toasts it
 * leaves. Each check ends by raising checks through the finish callback that PhoneTestBase
 * installs. start, tap and await use that counter to know a check is over.
 */
package com.vivo.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Dialog;

import org.junit.Test;

/** The automatic check at start and the check by user, against the stand-in server. */
public class CheckUpdateTest extends PhoneTestBase {

    @Test
    public void automaticCheckShowsTheUpdateDialogForANewerRelease() throws Exception {
        // Version code 2 is newer than the installed build, so the check at start offers it. The
        // description's HTML tags are dropped from the shown message, e.g. "<b>Faster</b> start"
        // shows as "Faster start".
        release(2, new byte[] {1, 2, 3}, "version=1.1\ndescription=<b>Faster</b> start\n");
        start();
        Dialog dialog = dialog();
        assertEquals("New version found", text(dialog, R.id.vivo_upgrade_title));
        assertEquals("Version: 1.1", text(dialog, R.id.vivo_upgrade_version));
        assertEquals("Faster start", text(dialog, R.id.vivo_upgrade_message));
        assertEquals("Update", text(dialog, R.id.vivo_upgrade_ok));
        assertEquals("Later", text(dialog, R.id.vivo_upgrade_cancel));
    }

    @Test
    public void automaticCheckShowsNothingWhenTheAppIsTheLatest() throws Exception {
        // Version code 1 offers nothing newer, so the automatic check shows neither a dialog nor a
        // toast.
        release(1, new byte[] {1}, "version=1.0\n");
        start();
        assertNull(dialog());
        assertNull(toast());
    }

    @Test
    public void checkByUserToastsLatestServerErrorAndNetworkError() throws Exception {
        UpgradeActivity activity = start();
        tap(activity);
        assertEquals("This is the latest version", toast());

        // A 200 HTTP reply whose JSON stat is 400 makes the user's check toast a server error
        // instead of the latest-version message.
        replaceServer("/upapk/apk/query", exchange -> {
            byte[] body = "{\"stat\":400}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        tap(activity);
        assertEquals("Server error, please try again later", toast());

        // With no active network, the user's check toasts the network error.
        network("none");
        tap(activity);
        assertEquals("Network error, please check your connection", toast());
    }

    @Test
    public void checkByUserShowsTheDialogOnADayOneWasAlreadyShown() throws Exception {
        release(2, new byte[] {1, 2, 3}, "version=1.1\n");
        UpgradeActivity activity = start();
        dialog().findViewById(R.id.vivo_upgrade_cancel).performClick();
        // Cancelling marked the dialog as shown today, so this automatic check (false) ends
        // without one. A tap, which is a check by the user, shows it again anyway.
        CheckUpdateManager.getInstance().checkUpdate(activity, false);
        await(() -> checks == 2);
        assertNull(dialog());
        tap(activity);
        assertNotNull(dialog());
    }
}
