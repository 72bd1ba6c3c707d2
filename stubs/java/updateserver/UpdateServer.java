/*
 * Stand-in for the two update servers that the library asks: the app update server
 * (DataLoader.CHECK_APP_UPDATE_URL) and the system update server (CheckSystemUpdate). It serves a
 * releases folder on 127.0.0.1 port 80; stubs/hosts points both hosts at this machine.
 *
 *   RELEASES/<appName>/<vercode>.apk, with <vercode>.properties beside it (version, level, description)
 *   RELEASES/system/<proName>.properties (version, stat, instruction, url)
 *
 * Use by hand: java -cp ... updateserver.UpdateServer RELEASES
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.sigpipe.jbsdiff.Diff;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

public class UpdateServer {
    private static final String DOWNLOAD_URL = "http://comm.inner.example/download?file=";

    private final File mReleases;
    private HttpServer mServer;

    public UpdateServer(File releases) {
        mReleases = releases;
    }

    public static void main(String[] args) throws IOException {
        new UpdateServer(new File(args[0])).start();
    }

    public void start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        mServer.createContext("/", this::handle);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        byte[] body = null;
        try {
            switch (exchange.getRequestURI().getPath()) {
                case "/upapk/apk/query":
                    body = appQuery(params).getBytes(StandardCharsets.UTF_8);
                    break;
                case "/checkapp/query":
                    body = systemQuery(params).getBytes(StandardCharsets.UTF_8);
                    break;
                case "/download":
                    File file = new File(mReleases, String.valueOf(params.get("file")));
                    if (file.isFile() && file.getCanonicalPath().startsWith(mReleases.getCanonicalPath())) {
                        body = Files.readAllBytes(file.toPath());
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (body == null) {
            send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, body);
        }
    }

    /** The newest release above the caller's verCode, with a patch from the caller's own build where it is here. */
    private String appQuery(Map<String, String> params) throws Exception {
        String app = params.get("appName");
        int verCode;
        try {
            verCode = Integer.parseInt(params.get("verCode"));
        } catch (NumberFormatException e) {
            return "{\"stat\":400}";
        }
        if (app == null) {
            return "{\"stat\":400}";
        }
        File dir = new File(mReleases, app);
        int newest = -1;
        String[] names = dir.list();
        for (String name : names == null ? new String[0] : names) {
            if (name.matches("\\d+\\.apk")) {
                int code = Integer.parseInt(name.substring(0, name.length() - 4));
                newest = code > verCode ? Math.max(newest, code) : newest;
            }
        }
        if (newest < 0) {
            return "{\"stat\":200}";
        }
        Properties props = load(new File(dir, newest + ".properties"));
        byte[] apk = Files.readAllBytes(new File(dir, newest + ".apk").toPath());
        StringBuilder json = new StringBuilder("{\"stat\":210");
        field(json, "version", props.getProperty("version", String.valueOf(newest)));
        json.append(",\"vercode\":").append(newest).append(",\"size\":").append(apk.length);
        field(json, "md5", md5(apk));
        field(json, "filename", newest + ".apk");
        field(json, "durl", DOWNLOAD_URL + URLEncoder.encode(app + "/" + newest + ".apk", "UTF-8"));
        field(json, "description", props.getProperty("description", ""));
        json.append(",\"level\":").append(props.getProperty("level", "1"));
        File own = new File(dir, verCode + ".apk");
        if (!own.isFile()) {
            return json.append(",\"mode\":1}").toString();
        }
        byte[] old = Files.readAllBytes(own.toPath());
        String patchName = verCode + "_" + newest + ".zip";
        ByteArrayOutputStream patch = new ByteArrayOutputStream();
        Diff.diff(old, apk, patch);
        try (OutputStream out = new FileOutputStream(new File(dir, patchName))) {
            patch.writeTo(out);
        }
        json.append(",\"mode\":0");
        field(json, "lowMd5", md5(old));
        field(json, "patchUrl", DOWNLOAD_URL + URLEncoder.encode(app + "/" + patchName, "UTF-8"));
        field(json, "patchMd5", md5(patch.toByteArray()));
        json.append(",\"patchSize\":").append(patch.size());
        field(json, "patchFilename", patchName);
        return json.append("}").toString();
    }

    /** The system release for proName when it is newer than the soft version that ends sysVersion. */
    private String systemQuery(Map<String, String> params) throws IOException {
        File file = new File(mReleases, "system/" + params.get("proName") + ".properties");
        String sysVersion = String.valueOf(params.get("sysVersion"));
        String current = sysVersion.substring(sysVersion.lastIndexOf('_') + 1);
        if (!file.isFile()) {
            return "no_record";
        }
        Properties props = load(file);
        if (compareVersions(props.getProperty("version", ""), current) <= 0) {
            return "no_record";
        }
        StringBuilder json = new StringBuilder("{\"stat\":").append(props.getProperty("stat", "202"));
        field(json, "url", props.getProperty("url", ""));
        field(json, "instruction", props.getProperty("instruction", ""));
        return json.append("}").toString();
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\D+");
        String[] y = b.split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
            long q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    private static void field(StringBuilder json, String key, String value) {
        json.append(",\"").append(key).append("\":\"")
                .append(value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")).append('"');
    }

    private static Properties load(File file) throws IOException {
        Properties props = new Properties();
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        }
        return props;
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static Map<String, String> parse(String query) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : query == null || query.isEmpty() ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    /** Gzips the answer where the request accepts gzip, as NetConnectClient's requests do. */
    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write(body);
            }
            body = zipped.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
