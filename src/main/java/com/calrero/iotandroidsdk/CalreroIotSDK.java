/*
 * Process-wide client for a device-management backend. It keeps a Context and an optional Config,
 * builds a hashed device id from hardware and app values, and sends status, heartbeat and data
 * requests through NetworkUtil. It also checks for and downloads an APK update. Callers get the
 * single object from instance() and must call an init method before anything that needs the
 * Context, because the device id, the package name and the update check all read mContext.
 * Requests are asynchronous: results come back through NetworkUtil.HttpResponse, CheckCallBack or
 * DownloadListener, and offline, heartBeat and commitData ignore their responses.
 */
package com.calrero.iotandroidsdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.calrero.iotandroidsdk.utils.FileUtil;
import com.calrero.iotandroidsdk.utils.MD5Util;
import com.calrero.iotandroidsdk.utils.NetworkUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalreroIotSDK {
    public static final String TAG = "CalreroIotSDK";
    /**
     * Volatile so that the double-checked read in instance() never sees a partly constructed
     * object published by another thread.
     */
    private static volatile CalreroIotSDK instance;
    /**
     * Set by init; while it is null, getSSID and getPackageName return null, and request paths
     * built from them end in the text "null" through string concatenation.
     */
    private Context mContext;
    /**
     * Only the two-argument init sets this; while it is null, getQrContent returns its url
     * unchanged.
     */
    private Config mConfig;

    private CalreroIotSDK() {
        // Runs once per process, because the constructor is reached only through the locked branch
        // of instance().
        NetworkUtil.init();
    }

    public static CalreroIotSDK instance() {
        if (instance == null) {
            synchronized (CalreroIotSDK.class) {
                // Second check inside the lock: two threads may both pass the outer null test, and
                // only the first one to enter creates the object.
                if (instance == null) {
                    instance = new CalreroIotSDK();
                }
            }
        }
        return instance;
    }

    public void init(Context context) {
        this.mContext = context;
    }

    public void init(Context context, Config config) {
        this.mContext = context;
        this.mConfig = config;
    }

    /**
     * Asks checkUrl for the latest version. Passes the server's path to checkCallBack when the
     * reply has status 1 and FileUtil.checkRemoteIsNewVersion returns true for its versionCode.
     * Passes null on a transport failure, a status other than 1, a false version check or
     * malformed JSON.
     */
    public void checkVersion(final String checkUrl, final CheckCallBack checkCallBack) {
        NetworkUtil.getRequest(checkUrl, null, new NetworkUtil.HttpResponse() {
            @Override
            public void response(int status, String msg, String data) {
                try {
                    // NetworkUtil reports a failed request with status -1, and data is not parsed
                    // in that case.
                    if (status == -1) {
                        Log.e(TAG, "message:" + msg);
                        checkCallBack.downloadPath(null);
                    } else {
                        JSONObject object = new JSONObject(data);
                        if (1 == object.getInt("status")) {
                            object = object.getJSONObject("result");
                            // versionCode arrives as a JSON string and is converted with
                            // Integer.parseInt, e.g. "12" becomes 12 for the version check.
                            String versionCode = object.getString("versionCode");
                            String path = object.getString("path");

                            if (FileUtil.checkRemoteIsNewVersion(mContext, Integer.parseInt(versionCode))) {
                                checkCallBack.downloadPath(path);
                            } else {
                                checkCallBack.downloadPath(null);
                            }
                        } else {
                            checkCallBack.downloadPath(null);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, "JSONException:" + e.getMessage());
                    checkCallBack.downloadPath(null);
                }
            }
        });
    }

    /**
     * Starts an asynchronous download of url into new.apk under FileUtil.getBaseFilePath and
     * returns the Call so the caller can cancel it. Listener methods run on OkHttp's background
     * thread, not the UI thread, so a UI caller has to hand results over itself.
     */
    public Call downloadFile(String url, final DownloadListener downloadListener) {
        Call call = NetworkUtil.download(url);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                downloadListener.onError("下载失败");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    File file = new File(FileUtil.getBaseFilePath(mContext), "new.apk");
                    // Creates the target directory on first use so that createNewFile does not
                    // fail.
                    if (!file.getParentFile().exists()) {
                        file.getParentFile().mkdirs();
                    }
                    // Removes an APK left by an earlier download so that its bytes never mix with
                    // the new file.
                    if (file.exists()) {
                        file.delete();
                    }
                    file.createNewFile();
                    try {
                        // A non-2xx reply or a reply without a body is reported as an error, and
                        // the empty file created above stays in place.
                        if (response.isSuccessful() && response.body() != null) {
                            // contentLength is -1 when the server sends no length, and the percent
                            // formula below treats that as 0.
                            long totalSize = response.body().contentLength();
                            long downloadSize = 0;
                            InputStream inputStream = response.body().byteStream();
                            FileOutputStream fileOutputStream = new FileOutputStream(file);
                            BufferedInputStream bis = new BufferedInputStream(inputStream);
                            int length;
                            byte[] buffer = new byte[1024];
                            while ((length = bis.read(buffer)) != -1) {
                                fileOutputStream.write(buffer, 0, length);
                                downloadSize += length;
                                Log.e(TAG, "已经下载=" + downloadSize + " 需要下载=" + totalSize);
                                // Multiplies before dividing so that integer division does not
                                // truncate early: 512000 of 1024000 bytes gives 51200000 / 1024000
                                // = 50. Progress is reported after every chunk of up to 1024
                                // bytes, so the same percent may repeat many times.
                                int percent = totalSize > 0 ? (int) (downloadSize * 100 / totalSize) : 0;
                                downloadListener.onProgress(percent);
                            }
                            fileOutputStream.flush();
                            fileOutputStream.close();
                            bis.close();
                            inputStream.close();
                            // Reached only after the whole body has been written and the streams
                            // closed, so the listener receives a complete file.
                            downloadListener.onSuccess("下载完成", file);
                        } else {
                            downloadListener.onError("下载失败");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        downloadListener.onError("下载失败");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    downloadListener.onError("下载失败");
                }
            }
        });
        return call;
    }

    /**
     * Posts to the station-info path with the hashed device id appended, i.e. GET_DEVICE_INFO +
     * id.
     */
    public void getInfo(NetworkUtil.HttpResponse httpResponse) {
        NetworkUtil.postRequest(Constants.GET_DEVICE_INFO + getSSID(), httpResponse);
    }

    public void online(NetworkUtil.HttpResponse httpResponse) {
        // Status segment 0 marks the device online; offline sends 1 on the same path and discards
        // the reply.
        NetworkUtil.postRequest(Constants.ON_OFF_LINE + getSSID() + "/0", httpResponse);
    }

    public void offline() {
        NetworkUtil.postRequest(Constants.ON_OFF_LINE + getSSID() + "/1", new NetworkUtil.HttpResponse() {
            @Override
            public void response(int status, String msg, String data) {
            }
        });
    }

    public void heartBeat(String mode) {
        // mode becomes the last path segment, e.g. Config.MODE_LOW gives HEARTBEAT + id + "/1";
        // the server reply is discarded.
        NetworkUtil.postRequest(Constants.HEARTBEAT + getSSID() + "/" + mode, new NetworkUtil.HttpResponse() {
            @Override
            public void response(int status, String msg, String data) {
            }
        });
    }

    /**
     * Wraps jsonArray with a distributionTime holding the current epoch milliseconds as a string,
     * and sends it through postJsonRequest to COMMIT_DATA; the response is ignored.
     */
    public void commitData(JSONArray jsonArray) {
        Map<String, Object> map = new HashMap<>();
        map.put("distributionTime", String.valueOf(System.currentTimeMillis()));
        map.put("data", jsonArray);
        NetworkUtil.postJsonRequest(Constants.COMMIT_DATA, map, new NetworkUtil.HttpResponse() {
            @Override
            public void response(int status, String msg, String data) {
            }
        });
    }

    /**
     * 获取设备sn码
     */
    public String getSSID() {
        if (mContext == null) {
            return null;
        }
        //序列号-android ID,手机型号-包名
        StringBuilder builder = new StringBuilder();
        // The raw form is serial-androidId,model-packageName, e.g. "S1-abc,M2-com.x". Only its MD5
        // digest is returned, so the id stays the same for a given device and app.
        builder.append(Build.SERIAL).append("-").append(Settings.System.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID));
        builder.append(",");
        builder.append(Build.MODEL).append("-").append(getPackageName());
        Log.d(TAG, "ssid=" + builder.toString());
        return MD5Util.MD5(builder.toString());
    }

    /**
     * Builds the same raw string as getSSID, but without the package name and without hashing; the
     * package name appears only in the log line. Returns null when there is no Context.
     */
    public String getSSID2() {
        String ssid = null;
        if (mContext != null) {
            //序列号-android ID,手机型号
            StringBuilder builder = new StringBuilder();
            builder.append(Build.SERIAL).append("-").append(Settings.System.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID));
            builder.append(",");
            builder.append(Build.MODEL);
            Log.d(TAG, "ssid=" + builder.toString() + "-" + getPackageName());
            ssid = builder.toString();
        }
        return ssid;
    }

    /**
     * 获取二维码内容
     * 处理逻辑:
     * 1、判断配置字段是否为空,若为空则直接返回传入的url
     * 2、配置不为空时则添加所需字段，返回url的完整路径
     */
    public String getQrContent(String url) {
        if (mConfig != null) {
            return HttpUrl.parse(url).newBuilder()
                    .addQueryParameter(Constants.SSID, getSSID())
                    .addQueryParameter(Constants.PRODUCT_INFO_ID, mConfig.getProductInfoId())
                    .addQueryParameter(Constants.PRODUCT_INFO_NAME, mConfig.getProductInfoName())
                    .addQueryParameter(Constants.PRODUCT_TYPE_CODE, mConfig.getProductTypeCode())
                    .addQueryParameter(Constants.PRODUCT_TYPE_NAME, mConfig.getProductTypeName())
                    .addQueryParameter(Constants.DEVICE_MODEL, mConfig.getDeviceModel()).build().toString();
        }
        return url;
    }

    /**
     * 获取包名
     */
    public String getPackageName() {
        String pkgName = null;
        if (mContext == null) {
            return pkgName;
        }
        try {
            // Looks up the package through PackageManager; any failure is printed and leaves the
            // result null.
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            pkgName = packageInfo.packageName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pkgName;
    }

    /**
     * Receives the download path of a newer version, or null when there is nothing to install or
     * the check failed.
     */
    public interface CheckCallBack {
        void downloadPath(String url);
    }
}
