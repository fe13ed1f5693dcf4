/*
 * Drives the SDK singleton under Robolectric against a MockWebServer on the loopback port the
 * build names, so its real HTTP calls reach canned answers. Because the singleton keeps state
 * between tests, each test calls init itself first. Answers arriving on OkHttp threads come back
 * through CompletableFutures, each awaited for at most 10 seconds; MainService's polling is
 * counted through its log lines.
 */
package com.calrero.iotandroidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.calrero.iotandroidsdk.utils.FileUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The SDK's public calls as the app makes them, against a server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class CalreroIotSDKTest {
    /**
     * Port 1 on loopback normally has no listener, so connections are refused at once and the
     * failure path runs without waiting for a timeout.
     */
    private static final String NO_SERVER = "http://127.0.0.1:1/";
    private final MockWebServer server = new MockWebServer();
    /**
     * The same instance serves every test, which is why each test re-initialises it.
     */
    private final CalreroIotSDK sdk = CalreroIotSDK.instance();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // The SDK's base URL (calrero.base.url, set by the build) points at this port.
        server.start(InetAddress.getLoopbackAddress(), Integer.getInteger("test.server.port"));
    }

    @After
    public void tearDown() throws Exception {
        // Each test gets a fresh server, so answers queued by one test never reach another.
        server.shutdown();
    }

    @Test
    public void qrContentAddsDeviceAndProductFieldsOnlyWithConfig() {
        // A Config with every product field set, so getQrContent has all of them to add.
        sdk.init(app, new Config.ConfigBuilder().setProductInfoId(7).setProductInfoName("秤")
                .setProductTypeCode("T1").setProductTypeName("类型").setDeviceModel("M9").build());
        // Reading back through HttpUrl decodes the parameters, so the non-ASCII values compare
        // equal however they were percent-encoded.
        HttpUrl url = HttpUrl.get(sdk.getQrContent("http://qr.test/p?a=1"));
        assertEquals("1", url.queryParameter("a"));
        assertEquals(sdk.getSSID(), url.queryParameter(Constants.SSID));
        assertEquals("7", url.queryParameter(Constants.PRODUCT_INFO_ID));
        assertEquals("秤", url.queryParameter(Constants.PRODUCT_INFO_NAME));
        assertEquals("T1", url.queryParameter(Constants.PRODUCT_TYPE_CODE));
        assertEquals("类型", url.queryParameter(Constants.PRODUCT_TYPE_NAME));
        // The device model goes under the literal key devicesModel, which has no constant.
        assertEquals("M9", url.queryParameter("devicesModel"));

        // Without a Config the URL comes back exactly as given, with not even the SSID added.
        sdk.init(app, null);
        assertEquals("http://qr.test/p?a=1", sdk.getQrContent("http://qr.test/p?a=1"));
    }

    @Test
    public void idsComeFromTheContextAndAreNullWithout() throws Exception {
        // With no context there is nothing to derive ids from, so all three are null.
        sdk.init(null);
        assertNull(sdk.getSSID());
        assertNull(sdk.getSSID2());
        assertNull(sdk.getPackageName());

        sdk.init(app);
        assertEquals("com.ixbenix.pda", sdk.getPackageName());
        // The SSID is the MD5 of SSID2 plus "-" plus the package name, written as 32 lower-case
        // hex digits.
        byte[] md5 = MessageDigest.getInstance("MD5")
                .digest((sdk.getSSID2() + "-com.ixbenix.pda").getBytes(StandardCharsets.UTF_8));
        assertEquals(String.format("%032x", new BigInteger(1, md5)), sdk.getSSID());
    }

    private String checkVersion(String url) throws Exception {
        CompletableFuture<String> path = new CompletableFuture<>();
        // The CheckCallBack completes the future with the path, or with null when there is nothing
        // to download.
        sdk.checkVersion(url, path::complete);
        // A callback that never comes fails the test with a TimeoutException after 10 seconds.
        return path.get(10, TimeUnit.SECONDS);
    }

    private void answer(String body) {
        // MockWebServer answers requests in the order queued, one answer per request.
        server.enqueue(new MockResponse().setBody(body));
    }

    @Test
    public void checkVersionGivesThePathOfANewerVersion() throws Exception {
        sdk.init(app);
        // versionCode arrives as a string; 2 counts as newer than the installed app here, while 1
        // does not, as the next test shows.
        answer("{\"status\":1,\"result\":{\"versionCode\":\"2\",\"path\":\"http://dl.test/new.apk\"}}");
        assertEquals("http://dl.test/new.apk", checkVersion(server.url("/app/version").toString()));
    }

    @Test
    public void checkVersionGivesNullOtherwise() throws Exception {
        sdk.init(app);
        String url = server.url("/app/version").toString();
        answer("{\"status\":1,\"result\":{\"versionCode\":\"1\",\"path\":\"http://dl.test/new.apk\"}}");
        assertNull("not newer", checkVersion(url));
        // A status other than 1 gives null even though the version is newer.
        answer("{\"status\":0,\"result\":{\"versionCode\":\"2\",\"path\":\"http://dl.test/new.apk\"}}");
        assertNull("status not 1", checkVersion(url));
        answer("<html>");
        // A body that is not JSON also ends in null rather than an exception.
        assertNull("bad JSON", checkVersion(url));
        // A refused connection ends the same way, with null.
        assertNull("no server", checkVersion(NO_SERVER));
    }

    /**
     * Completes end with an Object[] of message and file on success, or just the message String on
     * error, so a test tells the outcomes apart by casting.
     */
    private static class Download implements DownloadListener {
        final List<Integer> progress = new CopyOnWriteArrayList<>();
        final CompletableFuture<Object> end = new CompletableFuture<>();

        @Override
        public void onProgress(int percent) {
            progress.add(percent);
        }

        @Override
        public void onSuccess(String msg, File file) {
            end.complete(new Object[]{msg, file});
        }

        @Override
        public void onError(String msg) {
            end.complete(msg);
        }
    }

    @Test
    public void downloadSavesNewApkWithProgress() throws Exception {
        sdk.init(app);
        // 3000 bytes with a non-zero last byte, so a cut-short or zero-filled file fails the byte
        // comparison.
        byte[] apk = new byte[3000];
        apk[2999] = 9;
        server.enqueue(new MockResponse().setBody(new okio.Buffer().write(apk)));
        Download download = new Download();
        sdk.downloadFile(server.url("/app/new.apk").toString(), download);

        Object[] success = (Object[]) download.end.get(10, TimeUnit.SECONDS);
        assertEquals("下载完成", success[0]);
        File file = (File) success[1];
        // The file is named after the URL's last segment and lands in the download folder.
        assertEquals(new File(FileUtil.getBaseFilePath(app), "new.apk"), file);
        assertTrue(java.util.Arrays.equals(apk, Files.readAllBytes(file.toPath())));
        // Progress must end at 100 once all bytes are written.
        assertEquals(Integer.valueOf(100), download.progress.get(download.progress.size() - 1));
    }

    @Test
    public void downloadWithoutServerOrWithErrorStatusFails() throws Exception {
        sdk.init(app);
        Download download = new Download();
        sdk.downloadFile(NO_SERVER + "new.apk", download);
        assertEquals("下载失败", download.end.get(10, TimeUnit.SECONDS));

        // A 404 answer counts as a failed download, just like no server at all.
        server.enqueue(new MockResponse().setResponseCode(404).setBody("not found"));
        Download notFound = new Download();
        sdk.downloadFile(server.url("/app/new.apk").toString(), notFound);
        assertEquals("下载失败", notFound.end.get(10, TimeUnit.SECONDS));
    }

    private RecordedRequest nextRequest() throws InterruptedException {
        // takeRequest gives null after 10 seconds, so a request that never arrives fails here.
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("POST", request.getMethod());
        return request;
    }

    @Test
    public void reportsPostToTheirPaths() throws Exception {
        sdk.init(app);
        String sn = sdk.getSSID();
        // The answer names the SDK's own SSID as deviceSn.
        String info = "{\"status\":1,\"result\":{\"deviceSn\":\"" + sn + "\"}}";
        answer(info);
        CompletableFuture<String> answer = new CompletableFuture<>();
        sdk.getInfo((status, msg, data) -> answer.complete(data));
        // Each report path ends with the SSID; getInfo also hands back the raw answer body as
        // data.
        assertEquals("/devices/ordering/stationInfo/" + sn, nextRequest().getPath());
        assertEquals(info, answer.get(10, TimeUnit.SECONDS));

        answer("{\"status\":1}");
        sdk.online((status, msg, data) -> { });
        // online ends in /0 and offline in /1 after the SSID.
        assertEquals("/devices/ordering/online/" + sn + "/0", nextRequest().getPath());
        answer("{\"status\":1}");
        sdk.offline();
        assertEquals("/devices/ordering/online/" + sn + "/1", nextRequest().getPath());
        answer("{\"status\":1}");
        sdk.heartBeat(Config.MODE_LOW);
        // MODE_LOW becomes the trailing /1 of the heartbeat path.
        assertEquals("/devices/ordering/heartbeat/" + sn + "/1", nextRequest().getPath());

        answer("{\"status\":1}");
        // commitData wraps the array under data and adds distributionTime, sent as a string
        // holding a positive number.
        sdk.commitData(new JSONArray().put(new JSONObject().put("weight", 5)));
        RecordedRequest commit = nextRequest();
        assertEquals("/devices/ordering/receive/", commit.getPath());
        JSONObject body = new JSONObject(commit.getBody().readUtf8());
        assertEquals(5, body.getJSONArray("data").getJSONObject(0).getInt("weight"));
        assertTrue(Long.parseLong(body.getString("distributionTime")) > 0);
    }

    private static long polls() {
        // Counts the CalreroIotSDK log lines that carry the polling marker text, one per poll.
        return ShadowLog.getLogsForTag("CalreroIotSDK").stream().filter(log -> log.msg.contains("轮询")).count();
    }

    @Test
    public void serviceIsDeclaredAndPollsFromItsFirstStartUntilDestroyed() throws Exception {
        // resolveService returns an entry only if the service is declared for the app.
        assertEquals(MainService.class.getName(), app.getPackageManager()
                .resolveService(new Intent(app, MainService.class), 0).serviceInfo.name);
        ServiceController<MainService> controller =
                Robolectric.buildService(MainService.class, new Intent()).create().startCommand(0, 1);
        // The service does its start-up work on its own thread, which must end before the looper
        // is run.
        controller.get().thread.join(10_000);
        shadowOf(Looper.getMainLooper()).idle();
        // Running the looper once gives exactly one poll straight after start.
        assertEquals(1, polls());
        // Fifteen minutes of looper time give exactly one more poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        assertEquals(2, polls());

        // A second start begins no second polling loop, and destroy stops the running one, so
        // thirty more minutes add no poll.
        controller.startCommand(0, 2);
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        assertEquals(2, polls());
    }
}
