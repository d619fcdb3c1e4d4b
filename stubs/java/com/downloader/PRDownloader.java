// Stands in for PRDownloader (com.downloader): HTTP downloads into a folder on background threads, their
// callbacks on the main thread; each download has an id for getStatus.
package com.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.downloader.request.DownloadRequest;
import com.downloader.request.DownloadRequestBuilder;

import java.util.HashMap;
import java.util.Map;

public final class PRDownloader {

    private static final Map<Integer, DownloadRequest> requests = new HashMap<>();
    private static int lastId;
    private static Handler mainHandler;

    private PRDownloader() {
    }

    public static void initialize(Context context) {
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public static DownloadRequestBuilder download(String url, String dirPath, String fileName) {
        return new DownloadRequestBuilder(url, dirPath, fileName);
    }

    public static synchronized Status getStatus(int downloadId) {
        DownloadRequest request = requests.get(downloadId);
        return request == null ? Status.UNKNOWN : request.getStatus();
    }


    /**
     * Nothing here pauses a download, so there is none to resume.
     */
    public static void resume(int downloadId) {
    }


    public static synchronized int add(DownloadRequest request) {
        requests.put(++lastId, request);
        return lastId;
    }

    public static synchronized void remove(int downloadId) {
        requests.remove(downloadId);
    }

    public static void post(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
