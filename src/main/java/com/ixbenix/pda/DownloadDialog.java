/*
 * Shows a non-cancellable dialog that downloads a file from a URL through the Calrero IoT SDK,
 * shows its percent progress and hands the finished file to the installer. The SDK listener posts
 * messages coded 256 (progress), 257 (success) and 258 (error) to a Handler, which updates the
 * progress bar and percent text or dismisses and installs. The listener callbacks, the key handler
 * and the close button share isLoading and downloadCall to decide whether a download is still
 * running and can be cancelled. A static helper separately opens the system package installer for
 * a file path.
 */
package com.ixbenix.pda;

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

import com.calrero.iotandroidsdk.DownloadListener;
import com.calrero.iotandroidsdk.CalreroIotSDK;
import com.calrero.iotandroidsdk.utils.FileUtil;

import java.io.File;

import okhttp3.Call;

public class DownloadDialog extends AlertDialog {
    private String mDownloadUrl;

    private TextView tvPercent;
    private ProgressBar mDownloadProgress;
    private Handler handler;
    private Call downloadCall;
    /**
     * Starts true because the download begins in onCreate; success, error and a close-button
     * cancel set it false.
     */
    private boolean isLoading = true;

    public static final String TAG = "DOWNLOAD";
    private Context mContext;

    /**
     * Set by onSuccess before message 257 is posted, so the handler reads the downloaded file
     * rather than null.
     */
    private File mFile;


    public DownloadDialog(Context context, String url) {
        super(context);
        mContext = context;
        mDownloadUrl = url;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pop_download);
        setCanceledOnTouchOutside(false);
        initView();

        // Created before the download starts so no callback can post to a null handler; UI changes
        // run on the looper of the thread that ran onCreate.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                switch (message.what) {
                    case 256:
                        // obj holds the boxed percent, so 42 sets the bar to 42 and the text to
                        // "42%".
                        mDownloadProgress.setProgress((Integer) message.obj);
                        tvPercent.setText(message.obj + "%");
                        break;
                    // Dismisses, toasts the SDK's message, then installs mFile under this fixed
                    // package name.
                    case 257:
                        dismiss();
                        Toast.makeText(mContext, (String) message.obj, Toast.LENGTH_SHORT).show();
                        FileUtil.installApp(mContext,"com.ixbenix.pda",mFile);
                        break;
                    // Error resets the bar to zero and shows the error text in place of the
                    // percent.
                    case 258:
                        mDownloadProgress.setProgress(0);
                        tvPercent.setText((String) message.obj);
                        break;
                    default:
                        break;
                }

                return false;
            }
        });


        // The returned Call is kept so the close button can cancel it.
        downloadCall = CalreroIotSDK.instance().downloadFile(mDownloadUrl, new DownloadListener() {
            @Override
            public void onProgress(int percent) {
                Message message = new Message();
                message.what = 256;
                message.obj = percent;
                handler.sendMessage(message);
            }

            @Override
            public void onSuccess(String msg, File file) {
                isLoading = false;
                mFile = file;
                Message message = new Message();
                message.what = 257;
                message.obj = msg;
                handler.sendMessage(message);
            }


            @Override
            public void onError(String errorMsg) {
                isLoading = false;
                Message message = new Message();
                message.what = 258;
                message.obj = errorMsg;
                handler.sendMessage(message);
            }
        });
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any key dismisses the dialog; while loading it only toasts that the download continues
        // in the background and does not cancel the call.
        if (isLoading)
            Toast.makeText(mContext, "后台下载中...", Toast.LENGTH_SHORT).show();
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
            public void onClick(View view) {
                // Cancels only a running download; nulling the call and clearing isLoading keeps a
                // second click from cancelling again.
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
     * Builds an install intent for the file and kills the current process after starting it; on
     * Android 8.0 and later it proceeds only if the app may request package installs, otherwise it
     * just logs.
     */
    public static void installApk(final Context context, final String filePath) {
        Runnable r = new Runnable() {
            public void run() {

                File file = new File(filePath);
                Log.d(TAG, "installApk: dstFile exist:" + file.exists());
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Needed because the context may not be an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Uri uri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//对：7.0以上
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The authority is the package name plus ".fileprovider", so a matching
                    // provider must be declared; read permission is granted to the installer.
                    uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
                } else {//对：7.0以下
                    uri = Uri.fromFile(file);
                }
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                context.startActivity(intent);
                //杀死该应用进程
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        };
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            //Android 8.0以上需有安装未知应用的权限
            if (context.getPackageManager().canRequestPackageInstalls()) {
                r.run();
            } else {
                Log.d(TAG, "can not install");
            }
        } else {
            //Android 8.0以下运行
            r.run();
        }
    }

}
