/*
 * Exercises the network classes against the local update server. NetConnectTask is run both
 * asynchronously and with connect on the caller's thread, ConnectTask adds its own parameters, and
 * NetConnectClient reports status codes. answer collects what each callback hands over, for
 * assertions after await or after a synchronous connect returns. Each test begins with release 2,
 * newer than the verCode 1 the queries send, so a query answers stat 210.
 */
package com.vivo.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;

import com.vivo.upgrade.net.ConnectTask;
import com.vivo.upgrade.net.NetConnectClient;
import com.vivo.upgrade.net.NetConnectTask;
import com.vivo.upgrade.net.ParserFactory;
import com.vivo.upgrade.utils.DataLoader;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.HashMap;

/** The public network helper against the stand-in server. */
public class NetConnectTest extends PhoneTestBase {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Slots filled by the callbacks; what each slot holds differs per test.
     */
    private final Object[] answer = new Object[4];

    /**
     * Query parameters for the app update URL. verCode 1 makes any release above 1 count as newer.
     */
    private static HashMap<String, String> query(String appName) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("appName", appName);
        params.put("verCode", "1");
        return params;
    }

    /**
     * The stat of a JSON answer, or -1 when the body is not JSON or has no stat.
     */
    private static int stat(String json) {
        try {
            return new JSONObject(json).getInt("stat");
        } catch (Exception e) {
            return -1;
        }
    }

    @Before
    public void aNewerRelease() throws Exception {
        CheckUpdateManager.getInstance().init(context, "com.vivo.upgrade", () -> { });
        release(2, new byte[] {1}, "version=1.1\n");
    }

    @Test
    public void executeHandsTheParsedAnswerToTheListenerOnTheMainThread() {
        ParserFactory parser = new ParserFactory() {
            public Object parseData(String data) {
                return stat(data);
            }
        };
        // execute runs the request off the main thread, then hands data, status and the parser's
        // result to the listener on the main looper, which the test records.
        new NetConnectTask(context, (isCancel, data, status, parsed) -> {
            answer[0] = parsed;
            answer[1] = Looper.myLooper();
        }, parser, DataLoader.CHECK_APP_UPDATE_URL, query("com.vivo.upgrade")).execute();
        await(() -> answer[1] != null);
        // 210 is the stat this query returns with release 2 present, passed through the ad hoc
        // parser.
        assertEquals(210, answer[0]);
        assertSame(Looper.getMainLooper(), answer[1]);
    }

    @Test
    public void aCancelledTaskStillTellsItsListenerAndFinishes() {
        NetConnectTask task = new NetConnectTask(context, DataLoader.CHECK_APP_UPDATE_URL);
        task.setNetResponseListener((isCancel, data, status) -> answer[0] = isCancel);
        task.execute();
        // Cancelled right after execute, the task still calls the listener with isCancel true, and
        // isTaskFinish then reports it done.
        task.cancel(true);
        await(() -> answer[0] != null);
        assertEquals(true, answer[0]);
        assertTrue(task.isTaskFinish());
    }

    @Test
    public void connectPostsAUtf8FormAndAnswersOnTheCallersThread() throws Exception {
        // A release folder for a non-ASCII app name. A 210 answer shows that the name sent in the
        // POST form arrived intact.
        File dir = new File(releases, "应用");
        dir.mkdirs();
        java.nio.file.Files.write(new File(dir, "2.apk").toPath(), new byte[] {1});
        NetConnectTask task = new NetConnectTask(context, DataLoader.CHECK_APP_UPDATE_URL, query("应用"),
                NetConnectClient.CONNECT_TYPE_HTTPCLIENT_POST);
        task.setNetResponseListener((isCancel, data, status) -> {
            answer[0] = stat(data);
            answer[1] = Thread.currentThread();
        });
        // connect runs the request synchronously, so the listener has already run on this thread
        // when it returns.
        task.connect();
        assertEquals(210, answer[0]);
        assertSame(Thread.currentThread(), answer[1]);
    }

    @Test
    public void connectTaskAddsTheGeneralInformationAndReportsTheResponse() {
        HashMap<String, String> params = query("com.vivo.upgrade");
        // ConnectTask writes upJarVer, imei, model and elapsedtime into the map it is given, as
        // the asserts on params below show.
        ConnectTask task = new ConnectTask(context, DataLoader.CHECK_APP_UPDATE_URL, params, 0);
        task.setNetCheckResponse((data, status, httpCode) -> {
            answer[0] = stat(data);
            answer[1] = status;
            answer[2] = httpCode;
        });
        task.connect();
        assertEquals(210, answer[0]);
        // 300 is the success status, and the HTTP code comes as 0. NetConnectResponse only gives
        // the HTTP code meaning for status 205.
        assertEquals(300, answer[1]);
        assertEquals(0, answer[2]);
        assertEquals("1", params.get("upJarVer"));
        assertTrue(params.containsKey("imei") && params.containsKey("model") && params.containsKey("elapsedtime"));
    }

    private NetConnectClient client() {
        // Each client reports its status, HTTP code and body into the first three answer slots.
        return new NetConnectClient(context, (client, status, httpCode, data) -> {
            answer[0] = status;
            answer[1] = httpCode;
            answer[2] = data;
        });
    }

    @Test
    public void clientReportsItsStatusCodes() throws Exception {
        // A URL answered with HTTP 404 gives status 205 carrying that code.
        client().connect("http://comm.inner.example/nothing", null, 0);
        assertEquals(205, answer[0]);
        assertEquals(404, answer[1]);

        client().connect(DataLoader.CHECK_APP_UPDATE_URL, query("com.vivo.upgrade"), 0);
        assertEquals(300, answer[0]);
        assertEquals(210, stat((String) answer[2]));

        NetConnectClient closed = client();
        // A client disconnected before connecting reports 207.
        closed.disconnect();
        closed.connect(DataLoader.CHECK_APP_UPDATE_URL, null, 0);
        assertEquals(207, answer[0]);

        answer[0] = null;
        // With 5 as the third argument, the callback is not called at all.
        client().connect(DataLoader.CHECK_APP_UPDATE_URL, null, 5);
        assertNull(answer[0]);

        // With the server stopped, the connection fails with 202. No active network also gives
        // 202.
        server.stop();
        client().connect(DataLoader.CHECK_APP_UPDATE_URL, null, 0);
        assertEquals(202, answer[0]);
        server.start();

        network("none");
        client().connect(DataLoader.CHECK_APP_UPDATE_URL, null, 0);
        assertEquals(202, answer[0]);
    }

    @Test
    public void aCarrierProxyTakenOnMobileIsDroppedOnWifi() {
        // The proxy points at port 1 on the loopback address. On mobile data the client takes it
        // and fails with 202. The same client on Wi-Fi connects directly and gets 300, so the
        // proxy is dropped there.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "1");
        try {
            NetConnectClient client = client();
            client.setTryNum(0);
            network("mobile");
            client.connect(DataLoader.CHECK_APP_UPDATE_URL, query("com.vivo.upgrade"), 0);
            assertEquals(202, answer[0]);
            network("wifi");
            client.connect(DataLoader.CHECK_APP_UPDATE_URL, query("com.vivo.upgrade"), 0);
            assertEquals(300, answer[0]);
        } finally {
            // Cleared in finally, so later tests never see the proxy.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }
}
