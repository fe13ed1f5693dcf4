package com.calrero.iotandroidsdk;

import java.io.File;

public interface DownloadListener {
    void onProgress(int progress);

    void onSuccess(String msgStr, File f);

    void onError(String str);
}
