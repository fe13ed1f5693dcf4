/*
 * Builds a JavaScript-enabled WebView that exposes JSBridge and CommonJS, shows TipDialog, and
 * turns each message code into one action: logging, clearing the token, a version check, opening
 * the agreement or privacy page, loading the page, finishing, or fixing the orientation. A version
 * check that yields a download path opens DownloadDialog on the UI thread; a scanner result is
 * handed back into the page as a JavaScript call.
 */
package com.ixbenix.pda.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.calrero.iotandroidsdk.CalreroIotSDK;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.ixbenix.pda.CommonJS;
import com.ixbenix.pda.DownloadDialog;
import com.ixbenix.pda.JSBridge;
import com.ixbenix.pda.bean.MsgBean;
import com.ixbenix.pda.utils.Constant;
import com.ixbenix.pda.utils.HttpUtil;
import com.ixbenix.pda.widget.TipDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * The app's one screen: the page in a WebView, with JSBridge and CommonJS for its script. The
 * bridges and dialogs post MsgBean codes, handled here on the main thread.
 */
public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        // The two interface objects are reachable from the page only with JavaScript on; their
        // names become the globals the page's script calls.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new JSBridge(this), "JSBridge");
        webView.addJavascriptInterface(new CommonJS(), "CommonJS");
        setContentView(webView);
        // Registering after webView is set means no message can reach onMessage while webView is
        // still null; onDestroy unregisters so a finished activity gets no more messages.
        EventBus.getDefault().register(this);
        // The dialog appears on every create, and the page itself loads only when the message that
        // loads PAGE_URL arrives.
        new TipDialog(this).show();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * The page calls its interface objects off the UI thread, so MAIN delivery is what lets these
     * branches touch the WebView, start activities and finish.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(MsgBean msgBean) {
        switch (msgBean.getCode()) {
            case 8193:
                Log.d(TAG, "login: " + msgBean.getMsg());
                break;
            case 8194:
                // A null token is how HttpUtil marks the user as logged out.
                HttpUtil.setToken(null);
                break;
            case 8195:
                checkVersion();
                break;
            case 8196:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Constant.USER_AGREEMENT_URL)));
                break;
            case 8197:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Constant.PRIVACY_POLICY_URL)));
                break;
            case 8198:
                webView.loadUrl(Constant.PAGE_URL);
                break;
            case 8199:
            // Both codes end the activity the same way.
            case 8200:
                finish();
                break;
            case 12288:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case 12289:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            // Unknown codes are ignored.
            default:
                break;
        }
    }

    private void checkVersion() {
        // The callback may arrive on a network thread, so the dialog is shown through
        // runOnUiThread; a null url, which the SDK gives when there is no newer version or the
        // check failed, opens nothing.
        CalreroIotSDK.instance().checkVersion(Constant.VERSION_URL, new CalreroIotSDK.CheckCallBack() {
            @Override
            public void downloadPath(final String url) {
                if (url != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new DownloadDialog(MainActivity.this, url).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Hands the scanned text to the page's scanResult function; a cancelled scan hands nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult gives null for a request code that is not the scanner's, and those
        // results go on to super.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result == null) {
            super.onActivityResult(requestCode, resultCode, data);
        } else if (result.getContents() != null) {
            // JSONObject.quote escapes quotes and backslashes, so the text stays one string
            // argument: a"b becomes scanResult("a\"b").
            webView.evaluateJavascript("scanResult(" + JSONObject.quote(result.getContents()) + ")", null);
        }
    }
}
