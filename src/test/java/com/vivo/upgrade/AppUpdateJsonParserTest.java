/*
 * Checks AppUpdateJsonParser against JSON answers. A full answer fills each AppUpdateInfo field,
 * and missing keys give 0 or null. An empty string gives no object at all, and a stored
 * MD5-failure flag turns mode 0 into mode 1. The parser also stores the answer's gap in
 * preferences, so the singleton preference manager is opened before each test.
 */
package com.vivo.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.vivo.upgrade.utils.SharePreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AppUpdateJsonParserTest extends PhoneTestBase {
    /**
     * Carries every key the parser reads. Its mode 0 lets the MD5-failure test see the switch to
     * 1, and its gap 7 is the value expected under the request-interval key.
     */
    private static final String FULL = "{\"stat\":210,\"size\":10,\"msg\":\"m\",\"md5\":\"a\",\"version\":\"1.1\","
            + "\"vercode\":2,\"filename\":\"2.apk\",\"addTime\":\"t\",\"description\":\"d\",\"durl\":\"u\","
            + "\"level\":3,\"lowMd5\":\"l\",\"mode\":0,\"patchMd5\":\"p\",\"patchSize\":5,\"patchUrl\":\"pu\","
            + "\"patchFilename\":\"1_2.zip\",\"logswitch\":1,\"sendTitle\":\"st\",\"sendContent\":\"sc\",\"gap\":7}";

    @Before
    public void initPreferences() {
        // The parser and the assertions both use this manager's preference file, so it is opened
        // on the test application first.
        SharePreferenceManager.getInstance().init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void parsesEveryFieldOfAFullAnswer() {
        AppUpdateInfo info = (AppUpdateInfo) new AppUpdateJsonParser().parseData(FULL);
        assertEquals(210, info.stat);
        assertEquals(10, info.size);
        assertEquals("1.1", info.version);
        assertEquals(2, info.vercode);
        assertEquals("a", info.md5);
        assertEquals("2.apk", info.filename);
        assertEquals("d", info.description);
        assertEquals("u", info.durl);
        assertEquals(3, info.level);
        assertEquals("l", info.lowMd5);
        assertEquals(0, info.mode);
        assertEquals("p", info.patchMd5);
        assertEquals(5, info.patchSize);
        assertEquals("pu", info.patchUrl);
        assertEquals("1_2.zip", info.patchFilename);
        assertEquals(1, info.logswitch);
        assertEquals("sc", info.sendContent);
        // gap is not kept on the info object; it ends up as the stored request interval.
        assertEquals(7, SharePreferenceManager.getInstance().getInt(
                "com.vivo.upgrade.ikey.UPDATE_REQUEST_INTERVAL", 0));
    }

    @Test
    public void missingKeysGiveZeroAndNull() {
        AppUpdateInfo info = (AppUpdateInfo) new AppUpdateJsonParser().parseData("{\"stat\":200}");
        assertEquals(200, info.stat);
        assertEquals(0, info.vercode);
        assertEquals(0, info.mode);
        assertNull(info.md5);
        assertNull(info.durl);
        // An empty string is not JSON, so parseData gives null rather than an info filled with
        // defaults.
        assertNull(new AppUpdateJsonParser().parseData(""));
    }

    @Test
    public void anEarlierMd5FailureTurnsPatchModeIntoFullMode() {
        // Set before parsing so the parser sees it. The same FULL answer, which says mode 0, then
        // comes back with mode 1.
        SharePreferenceManager.getInstance().putBoolean("com.vivo.upgrade.ikey.KEY_CHECK_MD5_FAIL", true);
        assertEquals(1, ((AppUpdateInfo) new AppUpdateJsonParser().parseData(FULL)).mode);
    }
}
