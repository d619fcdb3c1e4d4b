/*
 * Robolectric tests that drive the camera screen through its real flows: recording segments up to
 * a time limit, saving them into the editor, picking and trimming a song, applying beauty, skin,
 * effect and magic filters, syncing stickers, importing a gallery video, and opening from a sound
 * or hashtag page. Media on the host is real: ffmpeg makes the clips and songs, and
 * VideoUitls.getDuration, divided by 1000 for milliseconds or 1e6 for seconds, checks their
 * lengths. setUp starts the backend, registers two shadow cameras and grants permissions before
 * each test. Private state is read by reflection through field, and started screens are collected
 * with nextStarted, AppTestSupport.next and deliver.
 */
package com.rallenia.bemixapp.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.rallenia.bemixapp.AppTestSupport;
import com.rallenia.bemixapp.R;
import com.google.gson.Gson;
import com.rallenia.bemixapp.adapter.ColorEffctAdapter;
import com.rallenia.bemixapp.api.ApiClient;
import com.rallenia.bemixapp.api.ApiInterface;
import com.rallenia.bemixapp.model.Sound;
import com.rallenia.bemixapp.adapter.MagicEffectAdapter;
import com.rallenia.bemixapp.model.RenderModel;
import com.rallenia.bemixapp.render.particle.BWRender;
import com.rallenia.bemixapp.render.particle.DrunkenRender;
import com.rallenia.bemixapp.render.particle.LookupRender;
import com.rallenia.bemixapp.render.particle.RoseRendor;
import com.rallenia.bemixapp.util.FileUtils;
import com.rallenia.bemixapp.util.TinyDB;

import backend.BackendServer;
import backend.Store;
import cn.garlavik.ezfilter.core.FilterRender;

import cn.garlavik.ezfilter.media.record.RecordableRender;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import Jni.VideoUitls;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import static com.rallenia.bemixapp.AppTestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera screen's jobs. The device camera is Robolectric's ShadowCamera (ids 0 back and 1 front);
 * frames are never recorded on the host, so where the recorder would have written a segment the test
 * puts a small clip made by ffmpeg.
 */
@RunWith(RobolectricTestRunner.class)
public class BeautyCameraActivityTest {

    private Application app;

    /**
     * Starts the backend first, so screens that call it as they open find it running.
     */
    @Before
    public void setUp() throws Exception {
        AppTestSupport.server();
        app = RuntimeEnvironment.getApplication();
        // MediaPlayer plays any real file for its real length, as on a device
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                try {
                    // Reads the shadow DataSource's private path, so each player can report the
                    // real length of the file behind it.
                    File f = new File(((String) field(source, "dataSource")).replace("file://", ""));
                    // The duration is in milliseconds, with no preparation delay; a path that is
                    // not a file yields null.
                    return f.isFile() ? new ShadowMediaPlayer.MediaInfo((int) (VideoUitls.getDuration(f.getPath()) / 1000), 0) : null;
                } catch (Exception e) {
                    return null;
                }
            }
        });
        // Id 0 faces back (facing 0) at 90 degrees and id 1 faces front (facing 1) at 270,
        // matching the CameraInfo facing constants.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            info.orientation = id == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(id, info);
        }
        // With all four granted the camera opens without a prompt; the first test denies them
        // again to check the prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** The camera screen as NavigationsUtil.openCameraByMenu starts it. */
    private BeautyCameraActivity openCamera() throws Exception {
        return AppTestSupport.launch(new Intent(app, BeautyCameraActivity.class)
                .putExtra("isFrom", app.getString(R.string.isFromCamera)).putExtra("fromKey", "").putExtra("fromValue", ""));
    }

    /** Taps the item at pos (its container, where it has one) once the list has laid it out. */
    static void tapItem(final RecyclerView list, final int pos) throws Exception {
        // Scrolling makes the list create a holder for pos, which the wait below then finds once
        // layout has run.
        list.scrollToPosition(pos);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list.findViewHolderForAdapterPosition(pos) != null;
            }
        });
        View item = list.findViewHolderForAdapterPosition(pos).itemView;
        (item.findViewById(R.id.container) != null ? item.findViewById(R.id.container) : item).performClick();
    }

    /** Hands the finished child's result back to the activity that started it. */
    static void deliver(Activity parent, Activity child) {
        // A result is only set for a finished child; receiveResult matches the child's starting
        // intent to the parent's request so the right request code arrives.
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Runs ffmpeg with lavfi sources to make a small test file. */
    static File ffmpeg(File out, String args) throws Exception {
        // ffmpeg does not create missing folders, and -y overwrites an existing output.
        out.getParentFile().mkdirs();
        // The command is split on single spaces, so neither args nor the output path may contain a
        // space; song replaces spaces in titles for this reason.
        String cmd = "/usr/bin/ffmpeg -y -loglevel error " + args + " " + out.getAbsolutePath();
        // A non-zero exit fails the test, and inheritIO puts ffmpeg's error lines in the test
        // output.
        assertEquals(0, new ProcessBuilder(cmd.split(" ")).inheritIO().start().waitFor());
        return out;
    }

    /** A clip of the given seconds: 180x320 test pattern, with a tone unless silent. */
    static File clip(File out, double seconds, boolean withAudio) throws Exception {
        // For 1.2 s with audio the arguments read "-f lavfi -i
        // testsrc=size=180x320:rate=25:duration=1.2 -f lavfi -i sine=frequency=440:duration=1.2
        // -c:a aac -c:v libx264 -pix_fmt yuv420p": a second lavfi input supplies the tone.
        return ffmpeg(out, "-f lavfi -i testsrc=size=180x320:rate=25:duration=" + seconds
                + (withAudio ? " -f lavfi -i sine=frequency=440:duration=" + seconds + " -c:a aac" : "") + " -c:v libx264 -pix_fmt yuv420p");
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        Class<?> c = owner.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(owner);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
    }

    static int imageOf(Activity a, int id) {
        // Compares icons by the resource the ImageView's drawable was created from, not by the
        // drawable object.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The filters on the pipeline of the segment now open. */
    static List<FilterRender> filters(BeautyCameraActivity camera) throws Exception {
        // One pipeline per segment: the last entry is the segment being recorded now, and its
        // filter list is what the preview applies.
        List<?> pipelines = field(camera, "mRenderPipeline");
        return field(pipelines.get(pipelines.size() - 1), "mFilterRenders");
    }

    static void pickSpeed(BeautyCameraActivity camera, int pos) throws Exception {
        // Opening the speed panel fills rvColorList with speeds; the back press closes the panel
        // again.
        camera.findViewById(R.id.ll_speed).performClick();
        tapItem((RecyclerView) camera.findViewById(R.id.rvColorList), pos);
        camera.onBackPressed();
    }

    /**
     * Records a segment for about the given seconds of real time (the looper's clock, which plays the
     * song, stays put), then puts a clip of that length where the recorder was writing.
     */
    static void record(BeautyCameraActivity camera, double seconds, boolean withAudio) throws Exception {
        // The first tap starts recording; the recorder's output path is read while it records,
        // before the second tap.
        camera.findViewById(R.id.iv_camera_capture).performClick();
        String out = null;
        // Only the recorder that is recording gives the path; if none is, out stays null and new
        // File(null) throws.
        for (RecordableRender recorder : BeautyCameraActivityTest.<List<RecordableRender>>field(camera, "mSupportRecord")) {
            if (recorder.isRecording()) {
                out = field(recorder, "mOutputPath");
            }
        }
        // Real time, since the recording timer uses it: for 1.2 s this sleeps 1300 ms.
        Thread.sleep((long) (seconds * 1000) + 100);
        camera.findViewById(R.id.iv_camera_capture).performClick();
        // Runs the work the stop posted to the main looper before the clip is written.
        shadowOf(Looper.getMainLooper()).idle();
        // Writes over whatever the recorder left at that path with a clip of the same length, so
        // merging has real frames.
        clip(new File(out), seconds, withAudio);
    }

    @Test
    public void opensFromMainScreenAndRecordsToTheChosenLimit() throws Exception {
        String[] asked = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        // Denied first, so the home screen has to ask for all four.
        shadowOf(app).denyPermissions(asked);
        Activity home = AppTestSupport.launch(new Intent(app, NewMainHomeActivity.class));
        home.findViewById(R.id.iv_camera).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        // The screen asks for exactly these four, in this order.
        assertArrayEquals(asked, request.requestedPermissions);
        shadowOf(app).grantPermissions(asked);
        // A zeroed array means every permission is granted, as PERMISSION_GRANTED is 0.
        home.onRequestPermissionsResult(request.requestCode, asked, new int[4]);
        final BeautyCameraActivity camera = AppTestSupport.next(home);
        Camera back = field(camera, "mCamera");
        // The back camera, id 0, opens first.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        // 0.1x and a 5 s limit: 5000 / 3 + 500 ms of recording
        pickSpeed(camera, 0);
        camera.findViewById(R.id.ll_timer).performClick();
        Activity timer = AppTestSupport.next(camera);
        assertEquals("60s", ((TextView) timer.findViewById(R.id.textSelected)).getText().toString());
        ((SeekBar) timer.findViewById(R.id.seekbar)).setProgress(2);
        assertEquals("5s", ((TextView) timer.findViewById(R.id.textSelected)).getText().toString());
        timer.findViewById(R.id.tv_done).performClick();
        // The 5 s limit returns to the camera as the timer's result.
        deliver(camera, timer);

        camera.findViewById(R.id.iv_camera_capture).performClick();
        assertEquals(2131231127, imageOf(camera, R.id.iv_camera_capture));
        assertEquals(View.INVISIBLE, camera.findViewById(R.id.ll_top_menu).getVisibility());
        final ProgressBar bar = camera.findViewById(R.id.progressBar);
        // With integer division 5000 / 3 is 1666, and adding 500 gives 2166.
        assertEquals(2166, bar.getMax());
        long start = System.currentTimeMillis();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return camera.findViewById(R.id.ll_save_media).getVisibility() == View.VISIBLE;
            }
        });
        long took = System.currentTimeMillis() - start;
        // About 2166 ms of recording, so the 2000 to 4000 ms window leaves room for start-up and
        // polling.
        assertTrue("stopped after " + took + " ms", took > 2000 && took < 4000);
        assertEquals(bar.getMax(), bar.getProgress());
        assertEquals(2131231213, imageOf(camera, R.id.iv_camera_capture));
        // Reaching the limit releases the back camera, as this shows.
        assertTrue(shadowOf(back).isReleased());
        // the limit is reached: another tap records nothing
        camera.findViewById(R.id.iv_camera_capture).performClick();
        assertEquals(2131231213, imageOf(camera, R.id.iv_camera_capture));

        // torch on the back camera, then the front camera drops it
        camera.findViewById(R.id.switch_flash).performClick();
        assertEquals(2131231081, imageOf(camera, R.id.switch_flash));
        // The back camera's flash is in torch mode.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, field(camera, "mCurrentFlashMode"));
        camera.findViewById(R.id.switch_camera).performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // On the front camera the flash icon changes back.
        assertEquals(2131231080, imageOf(camera, R.id.switch_flash));

        // discard: the dialog, then a fresh session at segment 0
        File segment = clip(new File(FileUtils.getCameraRecordFilePath(camera, 0)), 1, true);
        camera.findViewById(R.id.iv_delete_video).performClick();
        // The confirm dialog's positive button runs the discard.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_positive).performClick();
        assertFalse(segment.exists());
        assertEquals(0, bar.getProgress());
        assertEquals(View.GONE, camera.findViewById(R.id.ll_save_media).getVisibility());
        assertEquals(View.VISIBLE, camera.findViewById(R.id.ll_upload).getVisibility());
        // The segment count is back to 0, so the next recording writes segment 0 again.
        assertEquals(0, (int) (Integer) field(camera, "numOfSegment"));
        camera.findViewById(R.id.iv_camera_capture).performClick();
        assertEquals(2131231127, imageOf(camera, R.id.iv_camera_capture));
        // The second tap stops the recording the first one started.
        camera.findViewById(R.id.iv_camera_capture).performClick();
    }

    @Test
    public void savesTheSegmentsRetimedIntoTheEditor() throws Exception {
        BeautyCameraActivity camera = openCamera();
        // Position 0 gives the same 2166 ms bar as in the first test.
        pickSpeed(camera, 0);
        record(camera, 1.2, true);
        record(camera, 1.2, true);
        camera.findViewById(R.id.iv_save_video).performClick();
        // The save hands the merged video to the editor, and nextStarted waits for that start.
        Intent editor = nextStarted(camera);
        assertEquals(VideoEditingActivity.class.getName(), editor.getComponent().getClassName());
        String path = editor.getStringExtra("path");
        // 2.4 s played at 0.33x
        assertEquals(7.3, VideoUitls.getDuration(path) / 1e6, 0.4);
        assertEquals("camera", editor.getStringExtra("isFrom"));
        assertEquals("", editor.getStringExtra("audiofile"));
        // Saving deletes the segment files.
        assertFalse(new File(FileUtils.getCameraSegmentFolder(camera), "segment_0.mp4").exists());
        // the screen is ready for a new session
        assertEquals(0, ((ProgressBar) camera.findViewById(R.id.progressBar)).getProgress());
    }

    /** The device's audio library: one row per song file, as MediaStore lists them. */
    private static final List<Object[]> SONGS = new ArrayList<>();

    /** An audio file on the "device": in the media library, readable by MediaPlayer and MediaMetadataRetriever. */
    static File song(File dir, String title, String artist, int seconds) throws Exception {
        // Spaces become underscores because ffmpeg splits its command on spaces, so "Tone 330"
        // writes Tone_330.mp3.
        File f = ffmpeg(new File(dir, title.replace(' ', '_') + ".mp3"), "-f lavfi -i sine=frequency=330:duration=" + seconds + " -c:a libmp3lame");
        known(f.getPath());
        SONGS.add(new Object[]{SONGS.size() + 1, title, artist, f.getPath(), seconds * 1000, 1});
        // The provider's rows are rebuilt after each add, so it lists every song made so far.
        AccountSupport.RowsProvider.rows = SONGS.toArray(new Object[0][]);
        return f;
    }

    /** Lets MediaMetadataRetriever read the file's length, as a device would. */
    static void known(String path) {
        // The shadow retriever only answers for paths given metadata; the duration is stored as a
        // millisecond string.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION,
                String.valueOf(VideoUitls.getDuration(path) / 1000));
    }

    @Test
    public void picksATrimmedSongAndRecordsTheClipOverIt() throws Exception {
        SONGS.clear();
        AccountSupport.RowsProvider.columns = new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.ALBUM_ID};
        // "media" is MediaStore's authority, so the screen's audio queries reach RowsProvider.
        Robolectric.setupContentProvider(AccountSupport.RowsProvider.class, "media");
        File dir = new File(app.getFilesDir(), "Music");
        song(dir, "Other tune", "Nobody", 9);
        song(dir, "Short beep", "Nobody", 4);
        song(dir, "Tone 330", "Sine", 10);
        BeautyCameraActivity camera = openCamera();
        camera.findViewById(R.id.iv_add_music).performClick();
        final SongActivity songs = AppTestSupport.next(camera);
        final RecyclerView list = songs.findViewById(R.id.listSong);
        // Three songs are in the provider but the screen lists two.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getItemCount() == 2;
            }
        });
        ((SearchView) songs.findViewById(R.id.searchView)).setQuery("ton", false);
        // One row is left after the search; the checks below show it is Tone 330.
        assertEquals(1, list.getAdapter().getItemCount());
        tapItem(list, 0);
        // Tapping a row starts its preview in the screen's own player.
        MediaPlayer preview = field(songs, "mPlayer");
        assertTrue(preview.isPlaying());
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Tone 330", ((TextView) row.findViewById(R.id.txtSongName)).getText().toString());
        assertEquals("0:10", ((TextView) row.findViewById(R.id.txtSongDuration)).getText().toString());
        row.findViewById(R.id.btnUse).performClick();
        // The use button returns the chosen song as the song screen's result.
        deliver(camera, songs);
        Camera first = field(camera, "mCamera");

        assertEquals("Tone 330", ((TextView) camera.findViewById(R.id.tv_music_name)).getText().toString());
        assertEquals(View.VISIBLE, camera.findViewById(R.id.iv_trim_music).getVisibility());
        camera.findViewById(R.id.iv_trim_music).performClick();
        Activity trimmer = AppTestSupport.next(camera);
        // The trimmer's maximum is the whole 10 s song.
        assertEquals("0:10", ((TextView) trimmer.findViewById(R.id.textMax)).getText().toString());
        // drag the start thumb to 2 s
        View range = trimmer.findViewById(R.id.rangeSeekbar);
        float r = field(range, "thumbRadius");
        // Thumb centres move between r and width minus r, so 2 s of 10 lies at r + (width − 2r) ×
        // 0.2; with width 1000 and r 20 that is 212.
        float x = r + (range.getWidth() - 2 * r) * 2 / 10f;
        // The press lands on the start thumb's resting centre, at x = r.
        range.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, r, 5, 0));
        range.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, 5, 0));
        range.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 5, 0));
        assertEquals("0:02", ((TextView) trimmer.findViewById(R.id.tv_start_main_range)).getText().toString());
        assertEquals("0:08", ((TextView) trimmer.findViewById(R.id.tv_main_range)).getText().toString());
        trimmer.findViewById(R.id.iv_play_pause).performClick();
        trimmer.findViewById(R.id.tv_done).performClick();
        String trimmed = shadowOf(trimmer).getResultIntent().getStringExtra("INTENT_AUDIO_FILE");
        // The trimmed file runs 2 s to 10 s, 8 s long.
        assertEquals(8, VideoUitls.getDuration(trimmed) / 1e6, 0.2);
        // Registered so the camera can read the trimmed file's length.
        known(trimmed);
        deliver(camera, trimmer);
        // one camera held at a time
        assertTrue(shadowOf(first).isReleased());
        // opened again, the trimmer keeps the stored range
        camera.findViewById(R.id.iv_trim_music).performClick();
        final Activity again = AppTestSupport.next(camera);
        again.findViewById(R.id.tv_done).performClick();
        // Waits for the screen to finish before its result is read.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return again.isFinishing();
            }
        });
        // The stored start, 2 s, is returned in milliseconds.
        assertEquals(2000, shadowOf(again).getResultIntent().getLongExtra("START", -1));

        pickSpeed(camera, 0);
        // the song is the sound: the recorder writes pictures only
        record(camera, 1.2, false);
        record(camera, 1.2, false);
        camera.findViewById(R.id.iv_save_video).performClick();
        Intent editor = nextStarted(camera);
        String path = editor.getStringExtra("path");
        // 2.4 s stretched 3x, with the 8 s song as its sound
        assertEquals(7.2, VideoUitls.getDuration(path) / 1e6, 0.3);
        // ffprobe lists an audio stream, the song's.
        assertTrue(streams(path).contains("audio"));
        assertEquals("camera", editor.getStringExtra("isFrom"));
    }

    @Test
    public void appliesBeautySkinFiltersAndEffects() throws Exception {
        // more magic effects than the screen fetches by itself (5), so the sixth is the user's to download
        final Store.Effect first = server().store.magicEffects.get(0);
        List<Store.Effect> extra = new ArrayList<>();
        for (int i = 1; i <= 4; i++) {
            Store.Effect e = new Store.Effect();
            // Prefixed ids like "x1" plus the first id stay unique in the store.
            e.id = "x" + i + first.id;
            e.version = 1;
            e.name = "extra" + i;
            e.magicEffect = first.magicEffect;
            e.thumbnail = first.thumbnail;
            e.categoryId = first.categoryId;
            extra.add(e);
        }
        server().store.magicEffects.addAll(extra);
        try {
            final BeautyCameraActivity camera = openCamera();
            final TextView name = camera.findViewById(R.id.tv_filter_name);
            // beauty is on from the start
            final FilterRender beauty = field(camera, "mBeautyFilter");
            // The beauty filter is in the open segment's pipeline from the start.
            assertTrue(filters(camera).contains(beauty));
            camera.findViewById(R.id.ll_beauty).performClick();
            assertFalse(filters(camera).contains(beauty));
            assertEquals("Beauty off", name.getText().toString());
            camera.findViewById(R.id.ll_beauty).performClick();
            assertEquals("Beauty on", name.getText().toString());
            assertTrue(filters(camera).contains(field(camera, "mBeautyFilter")));

            // skin filters: from the list, then a swipe to the next one
            camera.findViewById(R.id.ll_filter).performClick();
            RecyclerView row = camera.findViewById(R.id.rvColorList);
            // Tapping skin filter 3 puts its render into the pipeline.
            tapItem(row, 3);
            List<RenderModel> skins = field(camera, "mBeautySkinFilterList");
            assertTrue(filters(camera).contains(skins.get(3).getFilterRender()));
            camera.onBackPressed();
            View swipe = camera.findViewById(R.id.fram_swipe_gesture);
            // A right-to-left swipe, from x 300 to 100, moves to the next skin filter: 3 is
            // replaced by 4 and its name shows.
            swipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 200, 0));
            swipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 200, 0));
            assertEquals(skins.get(4).getName(), name.getText().toString());
            assertTrue(filters(camera).contains(skins.get(4).getFilterRender()));
            assertFalse(filters(camera).contains(skins.get(3).getFilterRender()));

            // effects: a glitch
            camera.findViewById(R.id.ll_effect).performClick();
            RecyclerView names = camera.findViewById(R.id.rvNameList);
            final RecyclerView grid = camera.findViewById(R.id.rvList);
            // The first item of the default effect grid is the glitch.
            tapItem(grid, 0);
            FilterRender glitch = field(camera, "mCurrentFilter");
            assertTrue(glitch instanceof DrunkenRender);
            assertTrue(filters(camera).contains(glitch));

            // colour: the server's LUT archives, unzipped; the first item is black and white
            tapItem(names, 3);
            // The colour list fills only once the server's LUT archives are downloaded and
            // unzipped, three of them.
            waitUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return grid.getAdapter() instanceof ColorEffctAdapter && grid.getAdapter().getItemCount() == 3;
                }
            });
            assertEquals(3, new File(FileUtils.getColorEffectDirPath(camera)).list().length);
            tapItem(grid, 1);
            assertFalse(filters(camera).contains(glitch));
            // Picking a colour replaces the glitch; the colour filter sits at index 2 of the
            // pipeline.
            assertTrue(filters(camera).get(2) instanceof LookupRender);
            tapItem(grid, 0);
            assertTrue(filters(camera).get(2) instanceof BWRender);

            // magic: the first five come down by themselves, the sixth on a tap
            tapItem(names, 1);
            final List<RenderModel> magic = field(camera, "magicEffectList");
            waitUntil(new Callable<Boolean>() {
                public Boolean call() {
                    // Six magic items, with the first five unpacked on their own and the sixth
                    // still remote.
                    return grid.getAdapter() instanceof MagicEffectAdapter && magic.size() == 6
                            && magic.get(4).isOfflineAvl() && !magic.get(5).isOfflineAvl();
                }
            });
            tapItem(grid, 5);
            // Tapping an item not yet downloaded leaves the current filter as it was.
            assertTrue(filters(camera).get(2) instanceof BWRender);
            grid.findViewHolderForAdapterPosition(5).itemView.findViewById(R.id.ll_download).performClick();
            waitUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return magic.get(5).isOfflineAvl();
                }
            });
            // The stored key is built from the effect's name, extra4, and holds its version, 1.
            assertEquals(1, new TinyDB(camera).getInt("magic_effect_version_extra4"));
            tapItem(grid, 5);
            FilterRender rose = field(camera, "mCurrentFilter");
            assertTrue(rose instanceof RoseRendor);
            assertTrue(filters(camera).contains(rose));

            // none
            camera.findViewById(R.id.iv_none).performClick();
            assertFalse(filters(camera).contains(rose));
            // None removes the filter and clears the grid's selection to −1.
            assertEquals(-1, (int) (Integer) field(grid.getAdapter(), "mSelectedPos"));
        } finally {
            server().store.magicEffects.removeAll(extra);
        }
    }

    @Test
    public void syncsStickerArchivesIntoTheirFolders() throws Exception {
        final BeautyCameraActivity camera = openCamera();
        final TinyDB db = new TinyDB(camera);
        // Both archive types are done once their versions are stored as 1.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return db.getInt("sticker_versionGIFS") == 1 && db.getInt("sticker_versionEMOJIS") == 1;
            }
        });
        // Each archive unpacks into its own folder: three emoji files, and a subfolder of frames
        // per GIF.
        assertEquals(3, new File(FileUtils.getEmojiStickerDir(camera)).list().length);
        assertEquals(4, new File(FileUtils.getGIFStickerDir(camera), "spin").list().length);
        assertEquals(3, new File(FileUtils.getGIFStickerDir(camera), "blink").list().length);
        // No downloaded archive is left behind after unpacking.
        assertEquals(0, new File(FileUtils.getDownloadZipPath(camera)).list().length);
    }

    /** The platform picker, started by the Matisse replacement, hands back the chosen file. */
    static void pickFromGallery(BeautyCameraActivity camera, File video) throws Exception {
        camera.findViewById(R.id.ll_upload).performClick();
        // The picker is read from the for-result queue.
        Intent picker = shadowOf(camera).getNextStartedActivityForResult().intent;
        // The same start also sits in the plain queue; taking it out keeps nextStarted from
        // returning the picker later.
        shadowOf(camera).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("video/*", picker.getType());
        // Registered so the screen can read the picked video's length.
        known(video.getPath());
        shadowOf(camera).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
    }

    @Test
    public void importsAGalleryVideoTrimmedAndRetimedIntoTheEditor() throws Exception {
        BeautyCameraActivity camera = openCamera();
        File dir = new File(app.getFilesDir(), "DCIM");
        pickFromGallery(camera, clip(new File(dir, "short.mp4"), 3, true));
        // A 3 s video is under the 5 s minimum and only raises the toast.
        assertEquals("Please select minimum 0:05 second video", ShadowToast.getTextOfLatestToast());

        pickFromGallery(camera, clip(new File(dir, "beach.mp4"), 12, true));
        Intent open = nextStarted(camera);
        // the screen's own copy of the video
        known(open.getStringExtra("EXTRA_VIDEO_PATH"));
        assertEquals(12, VideoUitls.getDuration(open.getStringExtra("EXTRA_VIDEO_PATH")) / 1e6, 0.1);
        // The maximum length is given in milliseconds: 60 s.
        assertEquals(60000, open.getIntExtra("VIDEO_MAX_DURATION", 0));
        final NewVideoTrimmerActivity trimmer = AppTestSupport.launch(open);
        TextView info = trimmer.findViewById(R.id.hglVideoInfo);
        RecyclerView speeds = trimmer.findViewById(R.id.rvSpeedList);
        assertEquals(4, speeds.getAdapter().getItemCount());
        tapItem(speeds, 1);
        // the end handle to 6 s
        View bar = trimmer.findViewById(R.id.hglRangeBar);
        float hw = field(bar, "mHandleWidth");
        // Handles are hw wide, so halfway, 6 s of 12, lies at 1.5 hw + (width − 2 hw) / 2; with
        // width 1000 and hw 40 that is 520.
        float x = 1.5f * hw + (bar.getWidth() - 2 * hw) / 2;
        // Pressing at the right edge grabs the end handle.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.getWidth() - 1, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 5, 0));
        assertTrue(info.getText().toString(), info.getText().toString().contains("0:06"));
        trimmer.findViewById(R.id.hglSave).performClick();
        Intent editor = nextStarted(trimmer);
        assertEquals(VideoEditingActivity.class.getName(), editor.getComponent().getClassName());
        // 6 s at 0.5x
        assertEquals(12, VideoUitls.getDuration(editor.getStringExtra("path")) / 1e6, 0.3);
        assertEquals("camera", editor.getStringExtra("isFrom"));
        assertEquals("", editor.getStringExtra("audiofile"));
    }

    /** A sound on the server: the track of a video someone uploaded with its own song. */
    static Store.Sound uploadedSound(File dir) throws Exception {
        // The owner and token go into the store directly, so the upload below runs as that user.
        Store store = server().store;
        Store.User owner = new Store.User();
        owner.id = store.nextId();
        owner.userName = "singer" + owner.id;
        owner.email = UUID.randomUUID() + "@example.com";
        store.users.put(owner.id, owner);
        String token = UUID.randomUUID().toString();
        store.tokens.put(token, owner.id);
        File video = clip(new File(dir, "v.mp4"), 2, true);
        // An 8 s tone of its own, so the stored sound differs from the clip's 440 Hz audio.
        File track = ffmpeg(new File(dir, "track.mp3"), "-f lavfi -i sine=frequency=550:duration=8 -c:a libmp3lame");
        // Uploaded through the app's own API client as a private video with the track as its
        // sound; the request must succeed.
        assertTrue(ApiClient.getClient().create(ApiInterface.class).callUploadVideo(token,
                MultipartBody.Part.createFormData("video", "v.mp4", RequestBody.create(MediaType.parse("video/mp4"), video)), null,
                MultipartBody.Part.createFormData("sound", "track.mp3", RequestBody.create(MediaType.parse("audio/mpeg"), track)),
                "with my song", "PRIVATE").execute().isSuccessful());
        // The upload's sound is the one whose owner is the new user; none found fails the test.
        for (Store.Sound sound : store.sounds.values()) {
            if (owner.id.equals(sound.ownerId)) {
                return sound;
            }
        }
        throw new AssertionError("no sound");
    }

    static Camera cameraOf(Object pipeline) throws Exception {
        // The pipeline's start-point render holds the camera that feeds it.
        return field(field(pipeline, "mStartPointRender"), "mCamera");
    }

    @Test
    public void opensWithASoundFromItsPageAndHandsItOn() throws Exception {
        Store.Sound sound = uploadedSound(new File(app.getFilesDir(), "upload"));
        // Builds the page's Sound from the stored sound's id, name and url, as the app's JSON
        // model reads them.
        Sound info = new Gson().fromJson("{\"id\":\"" + sound.id + "\",\"name\":\"" + sound.name + "\",\"url\":\"" + sound.url + "\"}", Sound.class);
        Activity page = AppTestSupport.launch(new Intent(app, TagSoundActivity.class)
                .putExtra("isTag", false).putExtra("mSongIdnTag", sound.id).putExtra("mSound", info));
        page.findViewById(R.id.imgMakeVideo).performClick();
        // The page downloads the sound and passes its local path on as fromValue.
        Intent open = nextStarted(page);
        assertEquals("sound", open.getStringExtra("isFrom"));
        assertEquals(sound.id, open.getStringExtra("fromKey"));
        String song = open.getStringExtra("fromValue");
        assertEquals(8, VideoUitls.getDuration(song) / 1e6, 0.2);
        known(song);
        // Built through a controller so the test can later pause, stop and destroy the screen.
        ActivityController<BeautyCameraActivity> controller = Robolectric.buildActivity(BeautyCameraActivity.class, open).setup();
        BeautyCameraActivity camera = controller.get();
        assertEquals(sound.name, ((TextView) camera.findViewById(R.id.tv_music_name)).getText().toString());
        assertEquals(View.VISIBLE, camera.findViewById(R.id.iv_trim_music).getVisibility());
        List<?> pipelines = field(camera, "mRenderPipeline");
        // Every pipeline but the last has given its camera back.
        for (int i = 0; i < pipelines.size() - 1; i++) {
            assertTrue(shadowOf(cameraOf(pipelines.get(i))).isReleased());
        }

        pickSpeed(camera, 0);
        record(camera, 2.3, false);
        camera.findViewById(R.id.iv_save_video).performClick();
        Intent editor = nextStarted(camera);
        assertEquals("sound", editor.getStringExtra("isFrom"));
        assertEquals(sound.id, editor.getStringExtra("fromKey"));
        // The sound's id and path reach the editor unchanged.
        assertEquals(song, editor.getStringExtra("fromValue"));
        assertTrue(streams(editor.getStringExtra("path")).contains("audio"));

        // leaving asks first, and gives the camera back
        Camera held = field(camera, "mCamera");
        camera.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_positive).performClick();
        assertTrue(camera.isFinishing());
        // Destroying the screen releases the camera it still held.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(held).isReleased());
    }

    @Test
    public void opensWithAHashtagFromItsPage() throws Exception {
        Activity page = AppTestSupport.launch(new Intent(app, TagSoundActivity.class)
                .putExtra("isTag", true).putExtra("mSongIdnTag", "sunset"));
        page.findViewById(R.id.imgMakeVideo).performClick();
        BeautyCameraActivity camera = AppTestSupport.next(page);
        // The tag page's extras arrive as the camera's origin and value.
        assertEquals("hashtag", field(camera, "isFrom"));
        assertEquals("sunset", field(camera, "fromValue"));
    }

    static BackendServer server() throws Exception {
        return AppTestSupport.server();
    }

    static String streams(String path) throws Exception {
        // Prints one codec type per stream, such as "video" and "audio" on separate lines for a
        // clip with sound.
        Process p = new ProcessBuilder("/usr/bin/ffprobe", "-v", "error", "-show_entries", "stream=codec_type", "-of", "csv=p=0", path).start();
        // The \A delimiter reads the whole output as one token; empty output makes next() throw.
        // The output is read before waitFor so a full pipe cannot block ffprobe.
        String out = new java.util.Scanner(p.getInputStream()).useDelimiter("\\A").next();
        p.waitFor();
        return out;
    }

    @Test
    public void savesNothingShorterThanFiveSecondsOfVideoAtTheChosenSpeed() throws Exception {
        BeautyCameraActivity camera = openCamera();
        // at 3x, 5 s of video takes 15 s of recording
        pickSpeed(camera, 4);
        record(camera, 1, true);
        View save = camera.findViewById(R.id.iv_save_video);
        assertEquals(View.VISIBLE, camera.findViewById(R.id.ll_save_media).getVisibility());
        // Under 5 s of video at this speed, the save button is dimmed to half opacity.
        assertEquals(0.5f, save.getAlpha(), 0);
        save.performClick();
        // Ten seconds on the main looper's clock gives any posted work time to run.
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
        assertNull(ShadowDialog.getLatestDialog());
        // No dialog and no screen, so nothing was saved.
        assertNull(shadowOf(camera).getNextStartedActivity());
    }

    static Intent nextStarted(final Activity from) throws Exception {
        // A one-element array lets the anonymous Callable hand back the intent, since
        // getNextStartedActivity removes it and a second call would return the next start or null.
        final Intent[] started = new Intent[1];
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                started[0] = shadowOf(from).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return started[0];
    }
}
