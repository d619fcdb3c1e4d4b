package com.rallenia.bemixapp.trimvideo;

import android.media.MediaMetadataRetriever;

/**
 * Reads a video file's metadata. Call release() when done.
 */
public class ExtractVideoInfoUtil {

    private MediaMetadataRetriever mMetadataRetriever;

    public ExtractVideoInfoUtil(String path) {
        mMetadataRetriever = new MediaMetadataRetriever();
        try {
            mMetadataRetriever.setDataSource(path);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Length in milliseconds as decimal text, "0" when the file gives none.
     */
    public String getVideoLength() {
        String length = null;
        try {
            length = mMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return length == null ? "0" : length;
    }

    public void release() {
        try {
            mMetadataRetriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
