package cn.garlavik.ezfilter.media.util;

import android.media.MediaMetadataRetriever;

/**
 * Reads a media file's metadata with MediaMetadataRetriever.
 */
public class MediaUtil {

    public static class Metadata {
        // Bits per second.
        public int bitrate;
        // Milliseconds.
        public long duration;
    }

    /**
     * A file that cannot be read gives an empty Metadata whose bitrate is 1.
     */
    public static Metadata getMetadata(String path) {
        Metadata metadata = new Metadata();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            metadata.bitrate = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
            metadata.duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
            metadata = new Metadata();
            metadata.bitrate = 1;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        return metadata;
    }
}
