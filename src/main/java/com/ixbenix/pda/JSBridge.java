/*
 * Bridge object that MainActivity exposes to page JavaScript. Most of its methods post a MsgBean
 * with a numeric code on the default EventBus, where subscribers act on it. startScan instead
 * opens the ZXing scanner against the held activity. WebView calls these methods on its own
 * background thread, not on the UI thread.
 */
package com.ixbenix.pda;

import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.ixbenix.pda.bean.LoginBean;
import com.ixbenix.pda.bean.MsgBean;
import com.ixbenix.pda.ui.MainActivity;
import com.ixbenix.pda.ui.ScanActivity;
import com.ixbenix.pda.utils.GsonUtil;
import com.ixbenix.pda.utils.HttpUtil;

import org.greenrobot.eventbus.EventBus;

public class JSBridge {
    private final MainActivity activity;

    private static final String TAG = "JSBridge";

    public JSBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void login(String loginInfo) {
        Log.d(TAG, "login");
        // Parses the JSON string from the page. The token is stored in HttpUtil before the 8193
        // event is posted, so a subscriber handling the login event already finds the token set.
        LoginBean loginBean = GsonUtil.gsonToBean(loginInfo, LoginBean.class);
        HttpUtil.setToken(loginBean.getToken());
        EventBus.getDefault().post(new MsgBean(8193, loginBean.getLoginName()));
    }

    @JavascriptInterface
    public void logout() {
        Log.d(TAG, "logout: =");
        EventBus.getDefault().post(new MsgBean(8194));
    }

    @JavascriptInterface
    public void startScan(String json) {
        Toast.makeText(activity, "扫描二维码", Toast.LENGTH_SHORT).show();
        // IntentIntegrator starts ScanActivity for a result under IntentIntegrator.REQUEST_CODE,
        // so the decoded text comes back to the held activity's onActivityResult with that code.
        IntentIntegrator integrator = new IntentIntegrator(activity);
        // Unlocks orientation so the capture screen turns with the device.
        integrator.setOrientationLocked(false);
        integrator.setCaptureActivity(ScanActivity.class);
        integrator.setRequestCode(IntentIntegrator.REQUEST_CODE);
        integrator.initiateScan();
    }

    @JavascriptInterface
    public void sendNotification(String jsonString) {
        Log.d(TAG, "sendNotification: jsonString=" + jsonString);
    }

    @JavascriptInterface
    public void sendNotification(String title, String content, String url) {
        Log.d(TAG, "sendNotification: title=" + title);
        Log.d(TAG, "sendNotification: content=" + content);
        Log.d(TAG, "sendNotification: url=" + url);
    }

    @JavascriptInterface
    public void getVersion() {
        Log.d(TAG, "getVersion");
        EventBus.getDefault().post(new MsgBean(8195));
    }

    @JavascriptInterface
    public void setScreenOrientationPortrait() {
        Log.d(TAG, "setScreenOrientationPortrait");
        // 12288 asks for portrait and 12289 for landscape; the activity itself is not touched
        // here, only the event is posted.
        EventBus.getDefault().post(new MsgBean(12288));
    }

    @JavascriptInterface
    public void setScreenOrientationLandscape() {
        Log.d(TAG, "setScreenOrientationLandscape");
        EventBus.getDefault().post(new MsgBean(12289));
    }
}
