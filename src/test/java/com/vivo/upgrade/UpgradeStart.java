/*
 * Contains no assertions; it sets the network type from a system property, starts the activity,
 * prints what is on screen and, when the tap property is true, taps and prints again.
 */
package com.vivo.upgrade;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start, not a test: mvn -q test -Dtest=UpgradeStart -Dreleases=DIR [-Dnetwork=wifi|mobile|none] [-Dtap=true].
 * It serves DIR with the stand-in server, starts UpgradeActivity, waits for its check and prints the screen.
 */
public class UpgradeStart extends PhoneTestBase {

    @Test
    public void run() {
        network(System.getProperty("network", "wifi"));
        UpgradeActivity activity = start();
        print();
        if (Boolean.getBoolean("tap")) {
            // Shown toasts are cleared before the tap, so a toast printed afterwards comes from
            // the tap.
            ShadowToast.reset();
            tap(activity);
            print();
        }
    }

    private static void print() {
        Dialog dialog = dialog();
        // A platform AlertDialog is read through its shadow for title and message. Any other
        // dialog, such as the app's own update dialog, is read view by view through its ids. With
        // no dialog, the toast or "nothing shown" is printed.
        if (dialog instanceof AlertDialog) {
            ShadowAlertDialog shadow = shadowOf((AlertDialog) dialog);
            System.out.println("dialog: " + shadow.getTitle() + "\n  " + shadow.getMessage() + "\n  ["
                    + ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).getText() + "] ["
                    + ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "]");
        } else if (dialog != null) {
            System.out.println("dialog: " + text(dialog, R.id.vivo_upgrade_title) + "\n  "
                    + text(dialog, R.id.vivo_upgrade_version) + "\n  " + text(dialog, R.id.vivo_upgrade_message)
                    + "\n  [" + text(dialog, R.id.vivo_upgrade_ok) + "] [" + text(dialog, R.id.vivo_upgrade_cancel) + "]");
        } else {
            System.out.println(toast() != null ? "toast: " + toast() : "nothing shown");
        }
    }
}
