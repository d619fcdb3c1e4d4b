// Stands in for PRDownloader's OnProgressListener (com.downloader).
package com.downloader;

public interface OnProgressListener {

    void onProgress(Progress progress);
}
