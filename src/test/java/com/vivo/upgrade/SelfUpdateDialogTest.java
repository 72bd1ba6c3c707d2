/*
 * Robolectric checks that build a SelfUpdateDialog of each of three types on one Activity and
 * compare which views show and what text they hold. The show helper asserts what the three types
 * share, and each step of the test then adds the checks that differ by type.
 */
package com.vivo.upgrade;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelfUpdateDialogTest {
    /**
     * A plain Activity, taken through its lifecycle by setup(), gives the dialog its window; JUnit
     * makes a new test instance for each test method, so each test gets its own Activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private SelfUpdateDialog show(int type) {
        // The message goes in with italic tags, and the check below expects only "M", so the tags
        // must not reach the displayed text.
        SelfUpdateDialog dialog = new SelfUpdateDialog(activity, "T", "V", "<i>M</i>", "OK", "NO", type);
        dialog.show();
        assertEquals("T", PhoneTestBase.text(dialog, R.id.vivo_upgrade_title));
        assertEquals("M", PhoneTestBase.text(dialog, R.id.vivo_upgrade_message));
        assertEquals("OK", PhoneTestBase.text(dialog, R.id.vivo_upgrade_ok));
        assertEquals("NO", PhoneTestBase.text(dialog, R.id.vivo_upgrade_cancel));
        // The single-button layout and the download progress bar are expected to be hidden for
        // each type tested here, before any check that depends on the type.
        assertEquals(View.GONE, dialog.findViewById(R.id.vivo_upgrade_singleBtnLayout).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.vivo_upgrade_update_dialog_download_progress_bar).getVisibility());
        return dialog;
    }

    private static int visibility(SelfUpdateDialog dialog, int id) {
        return dialog.findViewById(id).getVisibility();
    }

    @Test
    public void eachTypeShowsItsViews() {
        SelfUpdateDialog common = show(SelfUpdateDialog.COMMON_DIALOG);
        // Only the common type checks the version text itself. The force type checks just that the
        // version view is visible, and the install type expects it hidden.
        assertEquals("V", PhoneTestBase.text(common, R.id.vivo_upgrade_version));
        assertEquals(View.VISIBLE, visibility(common, R.id.vivo_upgrade_no_more_warning));
        assertEquals(View.GONE, visibility(common, R.id.vivo_upgrade_install_message));

        SelfUpdateDialog force = show(SelfUpdateDialog.FORCE_DIALOG);
        assertEquals(View.VISIBLE, visibility(force, R.id.vivo_upgrade_version));
        assertEquals(View.GONE, visibility(force, R.id.vivo_upgrade_no_more_warning));

        // The install type shows the install message in place of the version line and, like the
        // force type, hides the no-more-warning option.
        SelfUpdateDialog install = show(SelfUpdateDialog.INSTALL_DIALOG);
        assertEquals(View.GONE, visibility(install, R.id.vivo_upgrade_version));
        assertEquals(View.VISIBLE, visibility(install, R.id.vivo_upgrade_install_message));
        assertEquals(View.GONE, visibility(install, R.id.vivo_upgrade_no_more_warning));
    }
}
