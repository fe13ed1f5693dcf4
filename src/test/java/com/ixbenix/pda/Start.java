/*
 * Runs the nested Robolectric test from a plain main method and reports through standard output.
 * main runs Screen with JUnitCore, prints each failure's trace to standard error and exits with 0
 * or 1. show builds MainActivity through setup, takes the first child of the content view as the
 * WebView, and prints its JavaScript interfaces, the latest dialog's four texts, and the loaded
 * URL before and after the yes click.
 */
package com.ixbenix.pda;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.calrero.iotandroidsdk.Constants;
import com.ixbenix.pda.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start, no test: launches ui.MainActivity in Robolectric, the host here, through
 * the manifest (BaseApplication first), and prints what the screen shows.
 */
public class Start {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Screen.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // A nonzero status tells a calling script that a test failed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Screen {
        @Test
        public void show() {
            System.out.println("server: " + Constants.BASE_URL);
            System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The cast assumes the first content child is a WebView; any other view throws
            // ClassCastException and fails the run.
            WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            for (String bridge : new String[]{"JSBridge", "CommonJS"}) {
                // An unregistered bridge name yields null here, so getClass throws and fails the
                // test.
                System.out.println("bridge " + bridge + ": " + shadowOf(webView).getJavascriptInterface(bridge).getClass().getName());
            }
            // This is null when setup showed no dialog, and the next line then throws.
            Dialog dialog = ShadowDialog.getLatestDialog();
            System.out.println("dialog " + dialog.getClass().getSimpleName() + (dialog.isShowing() ? " showing:" : ":"));
            for (int id : new int[]{R.id.tv_content, R.id.tv_tip, R.id.tv_no, R.id.tv_yes}) {
                System.out.println("  " + ((TextView) dialog.findViewById(id)).getText());
            }
            System.out.println("page before consent: " + shadowOf(webView).getLastLoadedUrl());
            dialog.findViewById(R.id.tv_yes).performClick();
            System.out.println("page after 同意: " + shadowOf(webView).getLastLoadedUrl());
        }
    }
}
