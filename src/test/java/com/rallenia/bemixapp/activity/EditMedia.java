/*
 * Builds small media files with the ffmpeg and ffprobe command-line tools and copies what ffprobe
 * reports into Robolectric's media shadows, so the code under test reads a duration, bitrate,
 * size, audio flag and frames as it would from a real file. clip and song write a file and then
 * call facts. facts probes the file and registers metadata, player info and one decoded frame per
 * second of video. The shadows look these facts up by path, so facts has to run before the app
 * opens that path. prepare, touch and mediaStore drive a VideoView, a view's touch handling and a
 * media-store content provider in the same way.
 */
package com.rallenia.bemixapp.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Small media files made with ffmpeg, their facts handed to the media shadows (a device would decode them), and a media store. */
final class EditMedia {

    private EditMedia() {
    }

    /**
     * Starts the command with stderr merged into stdout and collects the output line by line. A
     * nonzero exit code becomes an AssertionError that carries the command and everything it
     * printed. The stream is read to its end before waitFor, so a process that prints a lot cannot
     * stall on a full pipe.
     */
    static String run(String... args) throws Exception {
        Process p = new ProcessBuilder(args).redirectErrorStream(true).start();
        StringBuilder out = new StringBuilder();
        BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
        for (String line; (line = r.readLine()) != null; ) {
            out.append(line).append('\n');
        }
        if (p.waitFor() != 0) {
            throw new AssertionError(Arrays.toString(args) + "\n" + out);
        }
        return out.toString();
    }

    /** A clip of testsrc (with a sine tone unless silent), 240x320, registered with the shadows. */
    static String clip(File dir, String name, int seconds, boolean sound) throws Exception {
        String path = new File(dir, name).getAbsolutePath();
        // The testsrc input comes first and the optional sine input second, so probe lists the
        // video stream first, which prepare relies on. -y overwrites a file left from an earlier
        // run.
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y", "-f", "lavfi",
                "-i", "testsrc=size=240x320:rate=10:duration=" + seconds));
        if (sound) {
            cmd.addAll(Arrays.asList("-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds, "-c:a", "aac"));
        }
        cmd.addAll(Arrays.asList("-c:v", "libx264", "-pix_fmt", "yuv420p", path));
        run(cmd.toArray(new String[0]));
        // facts runs only after ffmpeg has written the file, because it probes the finished file.
        facts(path);
        return path;
    }

    /**
     * Writes a sine tone with no video stream, so facts registers duration, bitrate and audio but
     * no size or frames. The container comes from the extension in the name.
     */
    static String song(File dir, String name, int seconds) throws Exception {
        String path = new File(dir, name).getAbsolutePath();
        run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=660:duration=" + seconds, path);
        facts(path);
        return path;
    }

    /** ffprobe's "codec_type,width,height" per stream then the format's "duration,bit_rate". */
    static String[] probe(String path) throws Exception {
        // trim drops the newline that run appends after the last line, so split yields no empty
        // last element.
        return run("ffprobe", "-v", "error", "-show_entries", "stream=codec_type,width,height:format=duration,bit_rate",
                "-of", "csv=p=0", path).trim().split("\n");
    }

    static long durationMs(String path) throws Exception {
        String[] lines = probe(path);
        // The last line is the format line, and its first field is seconds; for example "3.000000"
        // becomes 3000 ms.
        return Math.round(Double.parseDouble(lines[lines.length - 1].split(",")[0]) * 1000);
    }

    static boolean hasAudio(String path) throws Exception {
        // True when any stream line names the audio codec type.
        return Arrays.toString(probe(path)).contains("audio");
    }

    /** What a device's retriever and player would read from the file: duration, size, audio, bitrate, a frame per second. */
    static void facts(String path) throws Exception {
        String[] lines = probe(path);
        String[] format = lines[lines.length - 1].split(",");
        long ms = Math.round(Double.parseDouble(format[0]) * 1000);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
        // split drops trailing empty fields, so a format line such as "3.0," has length 1, and the
        // bitrate is then registered as "0".
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_BITRATE, format.length > 1 ? format[1] : "0");
        // null is registered when the file has no audio stream, so the retriever reports no value
        // for that key instead of "yes".
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, hasAudio(path) ? "yes" : null);
        // Gives the shadow player the probed duration and a preparation delay of 0, so prepare()
        // completes at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo((int) ms, 0));
        for (String line : lines) {
            // A video line reads like "video,240,320", so fields 1 and 2 are the width and the
            // height.
            if (line.startsWith("video")) {
                String[] v = line.split(",");
                ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, v[1]);
                ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, v[2]);
                String frames = path + "_frames";
                new File(frames).mkdirs();
                // fps=1 writes one PNG per second, numbered from 1, into a folder next to the
                // file.
                run("ffmpeg", "-v", "error", "-y", "-i", path, "-vf", "fps=1", frames + "/%d.png");
                // The loop stops at the first missing number, so frames s = 0, 1, … cover the
                // whole clip.
                for (int s = 0; new File(frames, (s + 1) + ".png").exists(); s++) {
                    Bitmap frame = image(frames + "/" + (s + 1) + ".png");
                    // Each frame is registered for every millisecond of its second, keyed in
                    // microseconds. For example, 2.png answers every request from 1,000,000 to
                    // 1,999,000 µs, so any millisecond-aligned time finds a frame.
                    for (long t = s * 1000L; t < (s + 1) * 1000L; t++) {
                        ShadowMediaMetadataRetriever.addFrame(path, t * 1000, frame);
                    }
                }
            }
        }
    }

    /**
     * The bytes go through BitmapFactory, so the result is a Robolectric bitmap and not a desktop
     * image.
     */
    static Bitmap image(String path) throws Exception {
        byte[] bytes = Files.readAllBytes(Paths.get(path));
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /** What VideoView's player hands onPrepared on a device: the file prepared, with its size. */
    static void prepare(VideoView view, String path) throws Exception {
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(path);
        // prepare() takes the duration that facts registered with the shadow player, so facts must
        // have run for this path.
        player.prepare();
        // Uses the first probe line, which is the video stream for files made by clip.
        String[] video = probe(path)[0].split(",");
        // The probed size is written into the shadow's fields by reflection, so getVideoWidth and
        // getVideoHeight report it to the listener.
        ReflectionHelpers.setField(shadowOf(player), "videoWidth", Integer.parseInt(video[1]));
        ReflectionHelpers.setField(shadowOf(player), "videoHeight", Integer.parseInt(video[2]));
        shadowOf(view).setDuration(player.getDuration());
        // The view must already have an OnPreparedListener set; it is called directly, with the
        // duration set first so the listener can read it.
        shadowOf(view).getOnPreparedListener().onPrepared(player);
    }

    static void touch(View view, int action, float x, float y) {
        // Down time, event time and meta state are all 0; callers send the down, move and up
        // actions themselves, in order.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** The device's media store with the given songs (title, path, duration ms). */
    static void mediaStore(Object[]... songs) {
        // columns and rows are static, so each call replaces the rows that every RowsProvider
        // serves.
        AccountSupport.RowsProvider.columns = new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.ARTIST};
        AccountSupport.RowsProvider.rows = new Object[songs.length][];
        for (int i = 0; i < songs.length; i++) {
            // Each song must be {title, path, duration ms} in that order. IDs start at 1, and
            // every row gets album ID 1 and the artist "Artist".
            AccountSupport.RowsProvider.rows[i] = new Object[]{i + 1, songs[i][0], songs[i][1], songs[i][2], 1, "Artist"};
        }
        // Registering under MediaStore.AUTHORITY sends the app's audio queries to this provider.
        Robolectric.buildContentProvider(AccountSupport.RowsProvider.class).create(MediaStore.AUTHORITY);
    }
}
