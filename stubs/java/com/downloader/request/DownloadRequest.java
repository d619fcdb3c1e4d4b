// Stands in for PRDownloader's DownloadRequest (com.downloader.request): one HTTP download into
// dirPath/fileName on its own thread. The app never pauses or cancels a download, so its pause and
// cancel listeners are taken and dropped.
package com.downloader.request;

import com.downloader.Error;
import com.downloader.OnCancelListener;
import com.downloader.OnDownloadListener;
import com.downloader.OnPauseListener;
import com.downloader.OnProgressListener;
import com.downloader.OnStartOrResumeListener;
import com.downloader.PRDownloader;
import com.downloader.Progress;
import com.downloader.Status;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadRequest implements Runnable {

    private final String url;
    private final File file;
    private OnStartOrResumeListener onStartOrResumeListener;
    private OnProgressListener onProgressListener;
    private OnDownloadListener onDownloadListener;
    private volatile Status status = Status.UNKNOWN;
    private int downloadId;

    DownloadRequest(String url, String dirPath, String fileName) {
        this.url = url;
        this.file = new File(dirPath, fileName);
    }

    public DownloadRequest setOnStartOrResumeListener(OnStartOrResumeListener listener) {
        onStartOrResumeListener = listener;
        return this;
    }

    public DownloadRequest setOnPauseListener(OnPauseListener listener) {
        return this;
    }

    public DownloadRequest setOnCancelListener(OnCancelListener listener) {
        return this;
    }

    public DownloadRequest setOnProgressListener(OnProgressListener listener) {
        onProgressListener = listener;
        return this;
    }

    public int start(OnDownloadListener listener) {
        onDownloadListener = listener;
        downloadId = PRDownloader.add(this);
        file.delete();
        status = Status.RUNNING;
        PRDownloader.post(new Runnable() {
            @Override
            public void run() {
                if (onStartOrResumeListener != null) {
                    onStartOrResumeListener.onStartOrResume();
                }
            }
        });
        // Each download gets a new thread with no queue or limit, unlike the library, which runs
        // downloads on a shared executor.
        new Thread(this, "PRDownloader-" + downloadId).start();
        return downloadId;
    }

    public Status getStatus() {
        return status;
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            file.getParentFile().mkdirs();
            connection = (HttpURLConnection) new URL(url).openConnection();
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            long done = 0;
            long total = connection.getContentLength();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long lastPercent = -1;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (total > 0 && done * 100 / total != lastPercent) {
                        lastPercent = done * 100 / total;
                        postProgress(done, total);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            PRDownloader.remove(downloadId);
            PRDownloader.post(new Runnable() {
                @Override
                public void run() {
                    onDownloadListener.onDownloadComplete();
                }
            });
        } catch (final IOException e) {
            PRDownloader.remove(downloadId);
            PRDownloader.post(new Runnable() {
                @Override
                public void run() {
                    onDownloadListener.onError(new Error(e.toString()));
                }
            });
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void postProgress(final long done, final long total) {
        PRDownloader.post(new Runnable() {
            @Override
            public void run() {
                if (onProgressListener != null) {
                    onProgressListener.onProgress(new Progress(done, total));
                }
            }
        });
    }
}
