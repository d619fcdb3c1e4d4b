/*
 * Robolectric checks on the `FileUtils` helpers. They cover path getters that must yield folders
 * still usable after the temp tree is deleted, how those folders nest, and that output paths carry
 * the right extension in an existing parent. They also cover extension and image-name detection,
 * duration strings, and compact count formatting.
 */
package com.rallenia.bemixapp.util;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static com.rallenia.bemixapp.util.FileUtils.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    /**
     * The application context is shared by every helper call in these tests.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void foldersComeBackAfterDeletionAndNestAsCallersExpect() throws Exception {
        String tmp = getTempHiddenDirectoryPath(ctx);
        new File(getCameraSegmentFolder(ctx), "segment_0.mp4").createNewFile();
        // The whole hidden temp tree, including a segment file, is deleted, so the path getters
        // that follow run against missing folders.
        deleteFile(new File(tmp));
        assertFalse(new File(tmp).exists());
        assertEquals(getCameraSegmentFolder(ctx), new File(getCameraRecordFilePath(ctx, 3)).getParent());
        // The boolean overload places its record file outside the segment folder.
        assertFalse(getCameraRecordFilePath(ctx, true).startsWith(getCameraSegmentFolder(ctx)));

        // Canonical paths are compared so that differing but equivalent path spellings still
        // match.
        String root = new File(getMagicEffectRootDir(ctx)).getCanonicalPath();
        assertTrue(new File(root).isDirectory());
        assertEquals(root, new File(getMagicEffectDir(ctx, "fire")).getCanonicalFile().getParent());
        assertEquals(getGIFStickerDir(ctx), getStickerDir(ctx, "GIFS"));
        assertEquals(getEmojiStickerDir(ctx), getStickerDir(ctx, "EMOJIS"));
    }

    @Test
    public void ffmpegOutputsHaveTheirExtensionsInExistingFolders() {
        String[][] outputs = {
                {getManagedSpeedVideoPath(ctx), ".mp4"}, {getMutedvideoPath(ctx), ".mp4"},
                {getCroppedVideoPath(ctx), ".mp4"}, {getStickerVideoPath(ctx), ".mp4"},
                {getTempRecordingPath(ctx), ".mp4"}, {getFinalVideoSavePath(ctx), ".mp4"},
                {getDownloadVideoSavePath(ctx, true, false), ".mp4"}, {getFinalAudio(ctx), ".mp3"},
                {getTempCropAudioPath(ctx, 0), ".mp3"}, {getVideoCoverPath(ctx), ".jpg"},
                {getDownloadingMusicPath(ctx), ".mp3"}};
        for (String[] output : outputs) {
            assertEquals(output[1], getExtensionFromPath(output[0]));
            // Each parent folder must already exist as soon as its getter returns, without the
            // caller creating it.
            assertTrue(output[0], new File(output[0]).getParentFile().isDirectory());
        }
        assertTrue(GetVideoName(ctx, "42").endsWith(".mp4"));
        // A dot in a directory name does not count; a file name without a dot gives an empty
        // extension.
        assertEquals("", getExtensionFromPath("/sdcard/a.b/song"));
        assertTrue(isImageFile("/x/frame_01.PNG"));
        // Image detection ignores case and looks only at the last path segment.
        assertFalse(isImageFile("/x/frames.png/clip.mp4"));
    }

    @Test
    public void timesAreFfmpegDurationsAndCountsAreCompact() {
        // Minutes have no padding and seconds have two digits; hours appear only from 3600
        // seconds, so 3725 is 1 h 2 min 5 s, "1:02:05".
        assertEquals("0:00", makeShortTimeString(ctx, 0));
        assertEquals("1:05", makeShortTimeString(ctx, 65));
        assertEquals("1:02:05", makeShortTimeString(ctx, 3725));
        assertEquals("999", ApplyFormat(999));
        assertEquals("1K", ApplyFormat(1000));
        assertEquals("1.2K", ApplyFormat(1250));
        // 999999 gives "999.9K", not "1000.0K", so the decimal is cut rather than rounded;
        // likewise 1250 gives "1.2K", and 1000 drops a zero decimal to "1K".
        assertEquals("999.9K", ApplyFormat(999999));
        assertEquals("3.4M", ApplyFormat(3400000));
        assertEquals("1.5B", ApplyFormat(1500000000L));
    }
}
