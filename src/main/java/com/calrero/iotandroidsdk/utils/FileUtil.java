package com.calrero.iotandroidsdk.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public class FileUtil {

    /**
     * The folder that downloads go to; the app's FileProvider paths cover it.
     */
    public static String getBaseFilePath(Context context) {
        return new File(context.getFilesDir(), "download").getAbsolutePath();
    }

    /**
     * @return true when the remote versionCode is above the installed app's
     */
    public static boolean checkRemoteIsNewVersion(Context context, int remoteVersionCode) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return remoteVersionCode > packageInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Opens the installer for the APK through the FileProvider "{packageName}.fileprovider".
     */
    public static void installApp(Context context, String packageName, File file) {
        Uri uri = FileProvider.getUriForFile(context, packageName + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }
}
