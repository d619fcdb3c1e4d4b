/*
 * Opens the video once on its own thread and steps through the range at a fixed interval. Each
 * frame it gets is shrunk to fit the box, written to disk and posted to the handler. The frames
 * therefore reach the handler's thread one at a time, in time order. stopExtract can be called
 * from another thread, and the loop and the posting both check the flag it sets.
 */
package com.rallenia.bemixapp.trimvideo;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Message;

import com.rallenia.bemixapp.model.VideoEditInfo;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Takes thumbnailsCount frames evenly from startPos to endPos (ms), fits each into extractW x
 * extractH, saves it as a JPEG in outDir and sends it to the handler as what == 0 with a
 * VideoEditInfo{path, time in ms}. Frames the video can't give are skipped.
 */
public class ExtractFrameWorkThread extends Thread {

    private static final int MSG_SAVE_SUCCESS = 0;

    private final int extractW;
    private final int extractH;
    private final Handler mHandler;
    private final String videoPath;
    private final String outDir;
    private final long startPos;
    private final long endPos;
    private final int thumbnailsCount;
    /**
     * volatile, so a flag set by stopExtract on another thread is seen by this loop.
     */
    private volatile boolean isStop = false;

    public ExtractFrameWorkThread(int extractW, int extractH, Handler mHandler, String videoPath, String outDir,
                                  long startPos, long endPos, int thumbnailsCount) {
        this.extractW = extractW;
        this.extractH = extractH;
        this.mHandler = mHandler;
        this.videoPath = videoPath;
        this.outDir = outDir;
        this.startPos = startPos;
        this.endPos = endPos;
        this.thumbnailsCount = thumbnailsCount;
    }

    @Override
    public void run() {
        // This also keeps the interval division below from dividing by zero.
        if (thumbnailsCount <= 0) {
            return;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            // A whole-ms step: 0 to 10000 with 10 frames gives 1000, so the times are 0, 1000 …
            // 9000 and endPos itself is never taken.
            long interval = (endPos - startPos) / thumbnailsCount;
            for (int i = 0; i < thumbnailsCount && !isStop; i++) {
                long time = startPos + i * interval;
                // getFrameAtTime takes microseconds. The closest sync frame may lie away from
                // time, but the message still carries time.
                Bitmap frame = retriever.getFrameAtTime(time * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                if (frame == null) {
                    continue;
                }
                String path = saveFrame(frame, time);
                if (path != null && !isStop) {
                    VideoEditInfo info = new VideoEditInfo();
                    info.path = path;
                    info.time = time;
                    Message msg = mHandler.obtainMessage(MSG_SAVE_SUCCESS, info);
                    mHandler.sendMessage(msg);
                }
            }
        } catch (Exception e) {
            // Any failure, such as an unreadable path, ends the whole run, and frames already sent
            // stay sent.
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private String saveFrame(Bitmap frame, long time) {
        // Keeps the aspect ratio: 1920x1080 into 120x160 takes min(0.0625, 0.148) = 0.0625, giving
        // 120x68.
        float scale = Math.min((float) extractW / frame.getWidth(), (float) extractH / frame.getHeight());
        int width = Math.max(1, Math.round(frame.getWidth() * scale));
        int height = Math.max(1, Math.round(frame.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(frame, width, height, true);
        // Named by time, so two frames at the same ms overwrite each other.
        File file = new File(outDir, "frame_" + time + ".jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            scaled.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close();
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void stopExtract() {
        isStop = true;
    }
}
