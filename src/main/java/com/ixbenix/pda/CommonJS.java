/*
 * Exposes one method to WebView page JavaScript; calling it posts a MsgBean with code 8200 on the
 * default EventBus.
 */
package com.ixbenix.pda;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.ixbenix.pda.bean.MsgBean;

import org.greenrobot.eventbus.EventBus;

public class CommonJS {
    private static final String TAG = "CommonJS";

    @JavascriptInterface
    public void closeActivity() {
        Log.d(TAG, "closeActivity: ");
        EventBus.getDefault().post(new MsgBean(8200));
    }
}
