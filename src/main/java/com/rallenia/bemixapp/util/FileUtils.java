package com.rallenia.bemixapp.util;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Environment;

import java.io.File;
import java.util.Locale;

/**
 * Every folder lies under RalleNia on the external storage:
 * RalleNia/Videos (saved and shared videos), RalleNia/.download (raw downloads before the
 * watermark), RalleNia/.tmp (work files; SplashActivity empties it at start), RalleNia/.app (the
 * watermark copy, effect zips, colour effects, magic effects and stickers).
 * Folder getters create their folder on every call; file getters return a new name in an
 * existing folder.
 */
public class FileUtils {

    private static String dir(File folder) {
        folder.mkdirs();
        return folder.getAbsolutePath();
    }

    private static File getRootDir() {
        return new File(Environment.getExternalStorageDirectory(), "RalleNia");
    }

    private static String newName(String prefix, String extension) {
        return prefix + "_" + System.currentTimeMillis() + extension;
    }

    private static String tempFile(Context context, String prefix, String extension) {
        return getTempHiddenDirectoryPath(context) + File.separator + newName(prefix, extension);
    }

    public static String getAppHidenDir(Context context) {
        return dir(new File(getRootDir(), ".app"));
    }

    public static String getTempHiddenDirectoryPath(Context context) {
        return dir(new File(getRootDir(), ".tmp"));
    }

    public static String getDownloadingMusicPath(Context context) {
        return tempFile(context, "sound", ".mp3");
    }

    /**
     * (true, x): a new file for one's own video. (false, true): the folder of raw downloads.
     * (false, false): the folder of watermarked videos, named by GetVideoName.
     */
    public static String getDownloadVideoSavePath(Context context, boolean isOwnVideo, boolean isRawDownload) {
        String videos = dir(new File(getRootDir(), "Videos"));
        if (isOwnVideo) {
            return videos + File.separator + newName("MyVideo", ".mp4");
        }
        if (isRawDownload) {
            return dir(new File(getRootDir(), ".download"));
        }
        return videos;
    }

    public static String GetVideoName(Context context, String videoId) {
        return "RalleNia_" + videoId + ".mp4";
    }

    public static String getDownloadZipPath(Context context) {
        return dir(new File(getAppHidenDir(context), "zip"));
    }

    public static String getColorEffectDirPath(Context context) {
        return dir(new File(getAppHidenDir(context), "colorEffects"));
    }

    public static String getMagicEffectRootDir(Context context) {
        return dir(new File(getAppHidenDir(context), "magicEffects"));
    }

    /**
     * Not created here: the unzip creates it, and callers test whether it exists.
     */
    public static String getMagicEffectDir(Context context, String name) {
        return getMagicEffectRootDir(context) + File.separator + name;
    }

    public static String getStickerDir(Context context, String name) {
        return dir(new File(getAppHidenDir(context), "stickers")) + File.separator + name;
    }

    public static String getGIFStickerDir(Context context) {
        return dir(new File(getStickerDir(context, "GIFS")));
    }

    public static String getEmojiStickerDir(Context context) {
        return dir(new File(getStickerDir(context, "EMOJIS")));
    }

    public static String getCameraSegmentFolder(Context context) {
        return dir(new File(getTempHiddenDirectoryPath(context), "segments"));
    }

    public static String getCameraRecordFilePath(Context context, int segmentNo) {
        return getCameraSegmentFolder(context) + File.separator + "segment_" + segmentNo + ".mp4";
    }

    /**
     * A new file outside the segment folder, which is deleted after the merge.
     */
    public static String getCameraRecordFilePath(Context context, boolean isMerged) {
        return tempFile(context, "record", ".mp4");
    }

    public static String getManagedSpeedVideoPath(Context context) {
        return tempFile(context, "speed", ".mp4");
    }

    public static String getMutedvideoPath(Context context) {
        return tempFile(context, "muted", ".mp4");
    }

    public static String getExtractedAudioPath(Context context) {
        return tempFile(context, "extracted_audio", ".mp3");
    }

    public static String getTempAudioRecordPath(Context context) {
        return tempFile(context, "record_audio", ".mp3");
    }

    public static String getCroppedVideoPath(Context context) {
        return tempFile(context, "cropped", ".mp4");
    }

    public static String getStickerVideoPath(Context context) {
        return tempFile(context, "sticker", ".mp4");
    }

    public static String getTempRecordingPath(Context context) {
        return tempFile(context, "effect_record", ".mp4");
    }

    public static String getFinalVideoSavePath(Context context) {
        return tempFile(context, "final", ".mp4");
    }

    public static String getFinalAudio(Context context) {
        return tempFile(context, "final_audio", ".mp3");
    }

    /**
     * which: 0 for a song from the music list, 1 for the camera's song.
     */
    public static String getTempCropAudioPath(Context context, int which) {
        return tempFile(context, which == 0 ? "crop_music" : "crop_camera", ".mp3");
    }

    /**
     * One fixed name: a new cover replaces the last one.
     */
    public static String getVideoCoverPath(Context context) {
        return getTempHiddenDirectoryPath(context) + File.separator + "video_cover.jpg";
    }

    public static String getSaveEditThumbnailDir(Context context) {
        return dir(new File(getTempHiddenDirectoryPath(context), "thumbs"));
    }

    public static String getTrimmedVideoDir(Context context) {
        return dir(new File(getTempHiddenDirectoryPath(context), "trimmed"));
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static void deleteFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }

    /**
     * The extension with its dot (".mp3"), or "" when the name has none.
     */
    public static String getExtensionFromPath(String path) {
        int dot = path.lastIndexOf('.');
        if (dot < 0 || dot < path.lastIndexOf('/')) {
            return "";
        }
        return path.substring(dot);
    }

    public static boolean isImageFile(String path) {
        String extension = getExtensionFromPath(path).toLowerCase(Locale.US);
        return extension.equals(".png") || extension.equals(".jpg") || extension.equals(".jpeg")
                || extension.equals(".webp") || extension.equals(".gif") || extension.equals(".bmp");
    }

    /**
     * Milliseconds, or 0 when the file can't be read.
     */
    public static long getDurationFromFilePath(Context context, String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * "m:ss", or "h:mm:ss" from one hour; ffmpeg reads both as -ss/-t values.
     */
    public static String makeShortTimeString(Context context, long secs) {
        long hours = secs / 3600;
        long mins = secs % 3600 / 60;
        long seconds = secs % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, mins, seconds);
        }
        return String.format(Locale.US, "%d:%02d", mins, seconds);
    }

    /**
     * Counts from 1000 up shortened to one decimal, rounded down: 1250 gives "1.2K", 3400000
     * "3.4M", 2000 "2K".
     */
    public static String ApplyFormat(long count) {
        if (count < 1000) {
            return String.valueOf(count);
        }
        String[] units = {"K", "M", "B"};
        long unit = 1000;
        int i = 0;
        while (i < units.length - 1 && count >= unit * 1000) {
            unit *= 1000;
            i++;
        }
        long tenths = count / (unit / 10);
        String text = String.valueOf(tenths / 10);
        if (tenths % 10 != 0) {
            text = text + "." + (tenths % 10);
        }
        return text + units[i];
    }
}
