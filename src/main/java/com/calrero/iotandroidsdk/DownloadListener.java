/*
 * Callbacks for a file download: percent progress, the finished file, or an error message.
 */
package com.calrero.iotandroidsdk;

import java.io.File;

public interface DownloadListener {
    void onProgress(int progress);

    void onSuccess(String msg, File file);

    void onError(String errorMsg);
}
