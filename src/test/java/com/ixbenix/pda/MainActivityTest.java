/*
 * Builds MainActivity through Robolectric with the real BaseApplication and a MockWebServer on the
 * build's port, then reaches into what the activity made: the WebView, its interface objects and
 * the TipDialog. Tests call the page's objects directly, click dialog views and feed activity
 * results, then check toasts, started intents and the WebView. Network answers arrive on OkHttp
 * threads, so waitFor keeps running the main looper until the UI shows their effect; one test
 * swaps NetworkUtil's static client through reflection, and tearDown restores it.
 */
package com.ixbenix.pda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.calrero.iotandroidsdk.CalreroIotSDK;
import com.calrero.iotandroidsdk.MainService;
import com.calrero.iotandroidsdk.utils.FileUtil;
import com.calrero.iotandroidsdk.utils.NetworkUtil;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.zxing.client.android.Intents;
import com.ixbenix.pda.ui.MainActivity;
import com.ixbenix.pda.ui.ScanActivity;
import com.ixbenix.pda.utils.Constant;
import com.ixbenix.pda.utils.HttpUtil;
import com.ixbenix.pda.utils.ToastUtil;
import com.ixbenix.pda.widget.TipDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;

/**
 * The app's jobs, driven as the host and the page would: the page's calls through the objects
 * that the WebView holds, clicks on the dialogs' views, the scan through the activity's result.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final MockWebServer server = new MockWebServer();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private TipDialog tipDialog;
    /**
     * The SDK's own client, non-null only after runCallsAtOnce swapped it out.
     */
    private OkHttpClient sdkClient;

    @Before
    public void setUp() throws Exception {
        // The SDK's base URL (calrero.base.url, set by the build) points at this port.
        server.start(InetAddress.getLoopbackAddress(), Integer.getInteger("test.server.port"));
        // setup runs create, start and resume, so BaseApplication.onCreate has run and TipDialog
        // is already showing.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The WebView is the content view's only child, since it was passed straight to
        // setContentView.
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The latest dialog at this point is the TipDialog shown in onCreate.
        tipDialog = (TipDialog) ShadowDialog.getLatestDialog();
    }

    @After
    public void tearDown() throws Exception {
        // The finally block restores the client and stops the server even if destroy throws, so a
        // swapped client never leaks into later tests that share the static field.
        try {
            controller.destroy();
        } finally {
            if (sdkClient != null) {
                Field client = NetworkUtil.class.getDeclaredField("client");
                client.setAccessible(true);
                client.set(null, sdkClient);
            }
            server.shutdown();
        }
    }

    private JSBridge bridge() {
        return (JSBridge) shadowOf(webView).getJavascriptInterface("JSBridge");
    }

    @Test
    public void startShowsConsentAndBridges() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof BaseApplication);
        assertEquals("com.ixbenix.pda", CalreroIotSDK.instance().getPackageName());
        // The one service started during start-up is MainService, started by
        // BaseApplication.onCreate.
        assertEquals(MainService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        assertTrue(tipDialog.isShowing());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(webView).getJavascriptInterface("CommonJS") instanceof CommonJS);
        assertTrue(bridge() != null);
    }

    @Test
    public void consentLinksOpenPagesAndAgreeLoadsThePage() {
        // The consent text holds two clickable spans within its first 100 characters, agreement
        // first and privacy second.
        ClickableSpan[] links = ((Spanned) ((TextView) tipDialog.findViewById(R.id.tv_tip)).getText())
                .getSpans(0, 100, ClickableSpan.class);
        ShadowActivity shadow = shadowOf(activity);
        links[0].onClick(null);
        assertView(Constant.USER_AGREEMENT_URL, shadow.getNextStartedActivity());
        links[1].onClick(null);
        assertView(Constant.PRIVACY_POLICY_URL, shadow.getNextStartedActivity());

        // A full back press leaves the dialog open, so consent cannot be skipped with the back
        // key.
        tipDialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        tipDialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(tipDialog.isShowing());

        // Agreeing closes the dialog and loads PAGE_URL while the activity stays open.
        tipDialog.findViewById(R.id.tv_yes).performClick();
        assertFalse(tipDialog.isShowing());
        assertEquals(Constant.PAGE_URL, shadowOf(webView).getLastLoadedUrl());
        assertFalse(activity.isFinishing());
    }

    private static void assertView(String url, Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    @Test
    public void disagreeFinishes() {
        // Declining finishes the activity.
        tipDialog.findViewById(R.id.tv_no).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loginKeepsTokenAndLogoutDropsIt() {
        // The page's JSON goes into LoginBean; the token is kept in HttpUtil, and the first
        // MainActivity log line carries the login name.
        bridge().login("{\"token\":\"t-1\",\"loginName\":\"alice\"}");
        assertEquals("t-1", HttpUtil.getToken());
        assertEquals("login: alice", ShadowLog.getLogsForTag("MainActivity").get(0).msg);
        bridge().logout();
        assertNull(HttpUtil.getToken());
    }

    @Test
    public void scanHandsQuotedTextToPageAndCancelHandsNothing() {
        // A scan request shows a toast and starts ScanActivity for a result.
        bridge().startScan("{}");
        assertEquals("扫描二维码", ShadowToast.getTextOfLatestToast());
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());

        // A cancelled result, with no data, evaluates no JavaScript.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());

        // Text with a quote, an apostrophe, parentheses and a backslash comes out with only the
        // quote and the backslash escaped, so it stays one string argument.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, "a\"b').x(\\"));
        assertEquals("scanResult(\"a\\\"b').x(\\\\\")", shadowOf(webView).getLastEvaluatedJavascript());
    }

    private void enqueueVersion(int versionCode, String path) {
        // versionCode is sent as a JSON string, as the real server's answer is read.
        server.enqueue(new MockResponse().setBody(
                "{\"status\":1,\"result\":{\"versionCode\":\"" + versionCode + "\",\"path\":\"" + path + "\"}}"));
    }

    private MockResponse apk() {
        return new MockResponse().setBody("APK-BYTES");
    }

    private DownloadDialog updateDialog() {
        // getVersion starts the check; the dialog opens only once the answer is back and handled
        // on the main thread.
        bridge().getVersion();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof DownloadDialog);
        return (DownloadDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Has the SDK's OkHttp client run each call inside enqueue, as an answer that comes at once
     * may: the download reports before DownloadDialog.onCreate goes on. tearDown puts it back.
     */
    private void runCallsAtOnce() throws Exception {
        // The field is private and static, so reflection is the only way to swap the client.
        Field client = NetworkUtil.class.getDeclaredField("client");
        client.setAccessible(true);
        sdkClient = (OkHttpClient) client.get(null);
        // newBuilder keeps the client's other settings; a direct-executor dispatcher runs each
        // call on the thread that enqueues it.
        client.set(null, sdkClient.newBuilder()
                .dispatcher(new Dispatcher(MoreExecutors.newDirectExecutorService())).build());
    }

    @Test
    public void updateDownloadsAndStartsInstaller() throws Exception {
        runCallsAtOnce();
        // The path points back at the same server, so the second queued answer is the APK.
        enqueueVersion(2, server.url("/app/new.apk").toString());
        server.enqueue(apk());
        DownloadDialog dialog = updateDialog();
        // The version check is the first request the server sees.
        assertEquals("/app/version", server.takeRequest().getPath());
        // The dialog closes itself after a finished download, having started the installer.
        waitFor(() -> !dialog.isShowing());

        assertEquals("100%", ((TextView) dialog.findViewById(R.id.tv_percent)).getText().toString());
        assertEquals("下载完成", ShadowToast.getTextOfLatestToast());
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The content URI's authority is the package name plus .fileprovider, and its path maps
        // the download folder under files.
        String apkUri = "content://com.ixbenix.pda.fileprovider/download/new.apk";
        assertEquals(apkUri, install.getDataString());

        // The other update dialog, and installApk of both, hand the same file to the installer.
        server.enqueue(apk());
        // The widget package's DownloadDialog, built straight from the URL, must reach the same
        // installer intent.
        Dialog other = new com.ixbenix.pda.widget.DownloadDialog(activity, server.url("/app/new.apk").toString());
        other.show();
        waitFor(() -> !other.isShowing());
        assertEquals(apkUri, shadowOf(activity).getNextStartedActivity().getDataString());
        // Install permission is granted before installApk is called directly.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        DownloadDialog.installApk(activity, new File(FileUtil.getBaseFilePath(activity), "new.apk").getPath());
        assertEquals(apkUri, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void noNewerVersionOpensNothing() throws Exception {
        enqueueVersion(1, server.url("/app/new.apk").toString());
        bridge().getVersion();
        // After the request lands, a short sleep gives the answer time to reach the callback, and
        // the looper run shows that no new dialog opened.
        server.takeRequest(5, TimeUnit.SECONDS);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(tipDialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void failedDownloadShowsItsMessage() {
        enqueueVersion(2, server.url("/app/new.apk").toString());
        // The body is cut during transfer, so the failure comes partway through the download.
        server.enqueue(apk().setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        DownloadDialog dialog = updateDialog();
        TextView percent = dialog.findViewById(R.id.tv_percent);
        // The failure text replaces the percentage and the dialog stays open.
        waitFor(() -> "下载失败".contentEquals(percent.getText()));
        assertTrue(dialog.isShowing());
    }

    @Test
    public void closeButtonCancelsTheDownload() {
        enqueueVersion(2, server.url("/app/new.apk").toString());
        // NO_RESPONSE leaves the download hanging, so the close button cancels a live call.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        Dialog dialog = updateDialog();
        dialog.findViewById(R.id.img_close).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("取消下载", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void orientationFollowsThePage() {
        // Each bridge call sets the activity's requested orientation.
        bridge().setScreenOrientationLandscape();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        bridge().setScreenOrientationPortrait();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void closeActivityFinishes() {
        ((CommonJS) shadowOf(webView).getJavascriptInterface("CommonJS")).closeActivity();
        // closeActivity on CommonJS finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void toastUtilShowsAndHides() {
        // Short and long toasts both show their text, and showLong also takes a string resource
        // id.
        ToastUtil.showShort("短");
        assertEquals("短", ShadowToast.getTextOfLatestToast());
        ToastUtil.showLong("长");
        assertEquals("长", ShadowToast.getTextOfLatestToast());
        ToastUtil.showLong(android.R.string.ok);
        assertEquals(activity.getString(android.R.string.ok), ShadowToast.getTextOfLatestToast());
        ToastUtil.hideToast();
        // hideToast cancels the latest toast.
        assertTrue(shadowOf(ShadowToast.getLatestToast()).isCancelled());
    }

    /** Runs the main looper until the condition holds, as the UI thread would; 10 s at most. */
    static void waitFor(BooleanSupplier condition) {
        // A 10-second wall-clock deadline; the looper runs before each check so work already
        // posted from OkHttp threads is handled, and the 10 ms sleep gives those threads time to
        // post more.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
