/*
 * Tests the update dialog's rules. A level-3 release forces the update, automatic reminders follow
 * a stored last-shown time, and a host that takes control of the dialog shows and dismisses it
 * itself. check runs one automatic check and waits for the finish counter to rise before reading
 * the dialog. shownDaysAgo moves the stored last-shown time back by whole days.
 */
package com.vivo.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;

import com.vivo.upgrade.utils.SharePreferenceManager;

import org.junit.Test;

import java.lang.reflect.Field;

/** Force update, reminder rules and the host-controlled dialog. */
public class DialogRulesTest extends PhoneTestBase {
    /**
     * Preference key holding the time, in milliseconds, at which the update dialog was last shown.
     */
    private static final String SHOWN = "com.vivo.upgrade.ikey.KEY_DOWNLOAD_DLG_SHOW";
    private static final long DAY = 24 * 3600 * 1000L;

    private Dialog check(UpgradeActivity activity) {
        int before = checks;
        CheckUpdateManager.getInstance().checkUpdate(activity, false);
        await(() -> checks > before);
        return dialog();
    }

    private static void shownDaysAgo(int days) {
        // For example, days 8 stores now minus 691,200,000 ms.
        SharePreferenceManager.getInstance().putLong(SHOWN, System.currentTimeMillis() - days * DAY);
    }

    @Test
    public void forceUpdateCannotBeCancelledAndExitLeavesTheApp() throws Exception {
        // level=3 in the release's properties is what makes this update forced.
        release(2, new byte[] {1}, "version=1.1\nlevel=3\n");
        UpgradeActivity activity = start();
        Dialog dialog = dialog();
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("Update now", text(dialog, R.id.vivo_upgrade_ok));
        assertEquals("Exit", text(dialog, R.id.vivo_upgrade_cancel));
        // Exit on a forced update force-stops the package through ActivityManager and leaves the
        // activity unfinished.
        dialog.findViewById(R.id.vivo_upgrade_cancel).performClick();
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        await(() -> shadowOf(am).isPackageForceStopped("com.vivo.upgrade"));
        assertFalse(activity.isFinishing());

        // Swaps the manager's private context for one whose ActivityManager lookup gives null. The
        // next Exit then finishes the activity, as the await below expects.
        Field context = CheckUpdateManager.class.getDeclaredField("mContext");
        context.setAccessible(true);
        context.set(CheckUpdateManager.getInstance(), new ContextWrapper(activity) {
            @Override
            public Object getSystemService(String name) {
                return Context.ACTIVITY_SERVICE.equals(name) ? null : super.getSystemService(name);
            }
        });
        check(activity).findViewById(R.id.vivo_upgrade_cancel).performClick();
        await(activity::isFinishing);
    }

    @Test
    public void automaticChecksRemindOnceADayOrAfterSevenDaysWithNoMoreWarning() throws Exception {
        release(2, new byte[] {1}, "version=1.1\n");
        UpgradeActivity activity = start();
        // Cancelling records the dialog as shown today, so the next automatic check shows nothing.
        // With the time moved back one day, it shows again.
        dialog().findViewById(R.id.vivo_upgrade_cancel).performClick();
        assertNull(check(activity));
        shownDaysAgo(1);
        Dialog dialog = check(activity);
        assertNotNull(dialog);

        // Ticking no-more-warning before cancelling stretches the wait: there is still no dialog
        // six days later, but there is one eight days later.
        dialog.findViewById(R.id.vivo_upgrade_no_more_warning).performClick();
        dialog.findViewById(R.id.vivo_upgrade_cancel).performClick();
        shownDaysAgo(6);
        assertNull(check(activity));
        shownDaysAgo(8);
        assertNotNull(check(activity));
    }

    @Test
    public void hostControlsTheDialogAndEveryCheckReportsItsEnd() throws Exception {
        release(2, new byte[] {1}, "version=1.1\n");
        int[] dismissed = {0};
        CheckUpdateManager manager = CheckUpdateManager.getInstance();
        // With control handed to the host, the check finds the update but keeps the dialog hidden
        // until showDialog. The callback counts dismissals.
        manager.setControlDialogShow(true, () -> dismissed[0]++);
        UpgradeActivity activity = start();
        assertNull(dialog());
        assertTrue(manager.showDialog());
        assertNotNull(dialog());
        manager.dismissDialog();
        await(() -> dismissed[0] == 1);
        assertNull(dialog());

        manager.checkUpdate(activity, false);
        // A cancelled check still ends through the finish callback, taking checks to 2, and
        // afterwards showDialog returns false.
        manager.cancelCheck();
        await(() -> checks == 2);
        assertFalse(manager.showDialog());
    }
}
