/*
 * Dialog that downloads an APK through CalreroIotSDK.downloadFile as soon as it is created, shows
 * the progress, and starts the system installer on success. Listener callbacks arrive on OkHttp's
 * worker thread, so each one only sends a Message to a Handler created in onCreate, and that
 * handler updates the views on the UI thread. The codes are 0x100 for progress, 0x101 for success
 * and 0x102 for an error. isLoading tells the close button and the key handler whether a download
 * is still running.
 */
package com.ixbenix.pda.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.ixbenix.pda.R;
import com.calrero.iotandroidsdk.DownloadListener;
import com.calrero.iotandroidsdk.CalreroIotSDK;

import java.io.File;

import okhttp3.Call;

public class DownloadDialog extends AlertDialog {
    public static final String TAG = "DOWNLOAD";
    private Handler handler;
    /**
     * Starts true because the download begins in onCreate; the success and error callbacks and
     * cancelling set it to false.
     */
    private boolean isLoading = true;
    private Context mContext;
    private String mDownloadUrl;
    private ProgressBar mDownloadProgress;
    private TextView tvPercent;
    /**
     * Set by onSuccess before the success message is sent, so the handler reads the finished file.
     */
    private File mFile;
    /**
     * Kept so the close button can cancel the request, and cleared after cancelling so it is
     * cancelled at most once.
     */
    private Call downloadCall;

    public DownloadDialog(Context context, String url) {
        super(context);
        this.mContext = context;
        this.mDownloadUrl = url;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pop_download);
        setCanceledOnTouchOutside(false);
        initView();
        // Handler(Callback) binds to the looper of the thread running onCreate, here the UI
        // thread, so view updates happen there.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 0x100:
                        // msg.obj is the boxed percent from onProgress.
                        mDownloadProgress.setProgress((Integer) msg.obj);
                        tvPercent.setText(msg.obj + "%");
                        break;
                    case 0x101:
                        dismiss();
                        Toast.makeText(mContext, (String) msg.obj, Toast.LENGTH_SHORT).show();
                        installApk(mContext, mFile.getPath());
                        break;
                    case 0x102:
                        // On error the bar resets to 0 and the percent label shows the error text
                        // instead of a number.
                        mDownloadProgress.setProgress(0);
                        tvPercent.setText((String) msg.obj);
                        break;
                }
                return false;
            }
        });
        // The download starts the first time the dialog is shown.
        downloadCall = CalreroIotSDK.instance().downloadFile(mDownloadUrl, new DownloadListener() {
            @Override
            public void onProgress(int progress) {
                Message msg = new Message();
                msg.what = 0x100;
                msg.obj = progress;
                handler.sendMessage(msg);
            }

            @Override
            public void onSuccess(String msgStr, File file) {
                isLoading = false;
                mFile = file;
                Message msg = new Message();
                msg.what = 0x101;
                msg.obj = msgStr;
                handler.sendMessage(msg);
            }

            @Override
            public void onError(String errorMsg) {
                isLoading = false;
                Message msg = new Message();
                msg.what = 0x102;
                msg.obj = errorMsg;
                handler.sendMessage(msg);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any key dismisses the dialog without cancelling the call, so a running download
        // continues, and a later success still triggers the install.
        if (isLoading) {
            Toast.makeText(mContext, "后台下载中...", Toast.LENGTH_SHORT).show();
        }
        dismiss();
        return false;
    }

    private void initView() {
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
        tvPercent = findViewById(R.id.tv_percent);
        mDownloadProgress = findViewById(R.id.download_progress);
        findViewById(R.id.img_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a running download is cancelled; after success or error the button just
                // closes the dialog.
                if (isLoading && downloadCall != null) {
                    downloadCall.cancel();
                    downloadCall = null;
                    isLoading = false;
                    Toast.makeText(mContext, "取消下载", Toast.LENGTH_SHORT).show();
                }
                dismiss();
            }
        });
    }

    /**
     * Opens the downloaded APK in the package installer, then ends this app's process. From
     * Android N on, the file is shared as a content URI from the FileProvider with authority
     * com.ixbenix.pda.fileprovider, which must match the provider declared for the app, together
     * with a read grant. Older versions pass a plain file URI.
     */
    public static void installApk(Context context, String dstFilePath) {
        File dstFile = new File(dstFilePath);
        Log.d(TAG, "installApk: dstFile exist:" + dstFile.exists());
        Uri uri;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Needed because the context passed in may not be an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // "包名.fileprovider"一般都是这样定义，然后通过getUriForFile()方法获取uri，这是一个内容提供者。
            uri = FileProvider.getUriForFile(context, "com.ixbenix.pda.fileprovider", dstFile);
        } else {
            uri = Uri.fromFile(dstFile);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(intent);
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
