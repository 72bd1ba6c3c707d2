/*
 * Sets up the simulated phone each test runs on. External storage sits at target/sdcard with an
 * empty Download folder and ample free space, Wi-Fi is connected, and a local UpdateServer serves
 * a releases folder. Singletons are reset through reflection, and a fresh finish callback counts
 * the ended checks in checks. start and tap trigger a check and wait for checks to rise, and await
 * idles the main looper until a condition holds. dialog, text, toast and installer read back what
 * the app showed or started.
 */
package com.vivo.upgrade;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.vivo.upgrade.utils.SharePreferenceManager;
import com.vivo.upgrade.utils.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import updateserver.UpdateServer;

/**
 * The phone's part for the tests and the start: external storage with its Download folder and free
 * space, the network, the stand-in update server on a releases folder, and the app's singletons
 * cleared between runs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTestBase {
    static final File SDCARD = new File("target/sdcard").getAbsoluteFile();

    protected File releases;
    protected UpdateServer server;
    private HttpServer replacement;
    /**
     * The number of checks that have ended. The finish callback raises it, and start, tap and the
     * tests' awaits compare against it.
     */
    protected int checks;

    @Before
    public void setUpPhone() throws Exception {
        ShadowEnvironment.setExternalStorageDirectory(SDCARD.toPath());
        // Nulling the static instances makes getInstance build fresh ones, so no state leaks
        // between tests. The manager must be reset before the callback below is set on it.
        setStatic(CheckUpdateManager.class, "mManger", null);
        setStatic(SharePreferenceManager.class, "mManger", null);
        // Resets the static downloading flag, which an earlier test's download could leave true.
        setStatic(CheckAppUpdate.class, "mIsDownloading", false);
        Util.delete(new File(SDCARD, "Download"));
        new File(SDCARD, "Download").mkdirs();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 100,000 free blocks give downloads room, unless a test registers smaller stats for
        // SDCARD.
        ShadowStatFs.registerStats(SDCARD, 100000, 100000, 100000);
        network("wifi");
        String given = System.getProperty("releases");
        // The releases system property can name an existing folder; otherwise each test gets an
        // empty temporary one.
        releases = given != null ? new File(given) : Files.createTempDirectory("releases").toFile();
        server = new UpdateServer(releases);
        server.start();
        checks = 0;
        // Set on the freshly built manager, so every check a test runs is counted from zero.
        CheckUpdateManager.getInstance().setCheckFinishCallBack(() -> checks++);
    }

    @After
    public void tearDownPhone() {
        // If replaceServer ran, the UpdateServer was already stopped there, so only the
        // replacement needs stopping.
        if (replacement != null) {
            replacement.stop(0);
        } else {
            server.stop();
        }
    }

    /** Puts a server of the test's own, answering path, in the stand-in's place. */
    protected void replaceServer(String path, HttpHandler handler) throws Exception {
        server.stop();
        replacement = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        replacement.createContext(path, handler);
        replacement.start();
    }

    static void setStatic(Class<?> clz, String name, Object value) throws Exception {
        Field field = clz.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** wifi, mobile or none. */
    static void network(String type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Any type other than "mobile" means Wi-Fi, and "none" clears the active network so the
        // app sees no connection.
        int netType = "mobile".equals(type) ? ConnectivityManager.TYPE_MOBILE : ConnectivityManager.TYPE_WIFI;
        shadowOf(cm).setActiveNetworkInfo("none".equals(type) ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, netType, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Writes a release of this app: vercode.apk and its properties. */
    protected File release(int vercode, byte[] apk, String properties) throws Exception {
        File dir = new File(releases, "com.vivo.upgrade");
        dir.mkdirs();
        // Files are named by version code, e.g. 2.apk and 2.properties in the app's package
        // folder. The properties text holds key=value lines such as version, level and
        // description.
        Files.write(new File(dir, vercode + ".properties").toPath(), properties.getBytes("UTF-8"));
        return Files.write(new File(dir, vercode + ".apk").toPath(), apk).toFile();
    }

    /** The installed build's bytes, which the app's sourceDir names. */
    protected static byte[] installedApk() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        return Files.readAllBytes(new File(context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), 0).sourceDir).toPath());
    }

    /** Starts UpgradeActivity and waits for its automatic check. */
    protected UpgradeActivity start() {
        // setup takes the activity through to resumed. Its automatic check is the first to end,
        // hence checks == 1.
        UpgradeActivity activity = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
        await(() -> checks == 1);
        return activity;
    }

    /** Taps the activity's view and waits for that check. */
    protected void tap(UpgradeActivity activity) {
        // Captured before the click, so the wait ends at this check's finish and not at an earlier
        // one.
        int before = checks;
        ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).performClick();
        await(() -> checks > before);
    }

    /** Runs the main looper until the condition holds, for 20 seconds at most. */
    protected static void await(BooleanSupplier condition) {
        // Polls every 10 ms, idling the main looper each time so posted results get delivered. It
        // throws once 20,000 ms have passed.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more idle after success runs anything posted along with the change the condition
        // saw.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog still showing counts, so a dismissed latest dialog reads as null.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    protected static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits for the installer to be started and gives its intent. */
    protected static Intent installer() {
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // getNextStartedActivity takes the intent that peek only looked at, so a later call waits
        // for a new start.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
