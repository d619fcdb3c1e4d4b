package com.rallenia.bemixapp.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.rallenia.bemixapp.AppTestSupport;
import com.rallenia.bemixapp.R;
import com.rallenia.bemixapp.util.FileUtils;
import com.rallenia.bemixapp.util.GlobalData;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoEditingJobsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Map<Activity, Intent> requests = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        AppTestSupport.server();
        // what a finished upload leaves (the app's own reset of the editing state)
        GlobalData.releaseResource();
    }

    /** VideoEditingActivity as BeautyCameraActivity opens it after recording, its clip prepared. */
    private VideoEditingActivity editor(String clip) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoEditingActivity.class);
        intent.putExtra("path", clip);
        intent.putExtra("audiofile", "");
        intent.putExtra("isFrom", RuntimeEnvironment.getApplication().getString(R.string.isFromCamera));
        intent.putExtra("fromKey", "");
        intent.putExtra("fromValue", "");
        VideoEditingActivity vea = AppTestSupport.launch(intent);
        EditMedia.prepare((VideoView) vea.findViewById(R.id.video_view), clip);
        return vea;
    }

    private <T extends Activity> T open(Activity from) throws Exception {
        final ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = shadowOf(from).getNextStartedActivityForResult();
                return started[0] != null;
            }
        });
        T child = AppTestSupport.launch(started[0].intent);
        requests.put(child, started[0].intent);
        return child;
    }

    private void result(Activity from, final Activity child) throws Exception {
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return child.isFinishing();
            }
        });
        shadowOf(from).receiveResult(requests.get(child), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void drag(final SeekBar bar, float fraction) throws Exception {
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return bar.getWidth() > 0;
            }
        });
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        EditMedia.touch(bar, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f);
        EditMedia.touch(bar, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f);
    }

    @Test
    public void previewPlaysClipWithAddedSongAtTwoVolumesAndTrimsTheSongToTheClip() throws Exception {
        final String clip = EditMedia.clip(tmp.getRoot(), "clip.mp4", 3, true);
        String song = EditMedia.song(tmp.getRoot(), "morning.mp3", 6);
        EditMedia.mediaStore(new Object[]{"Morning", song, 6034});
        final VideoEditingActivity vea = editor(clip);
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return new File(FileUtils.getVideoCoverPath(vea)).length() > 0;
            }
        });
        assertEquals("0:03", text(vea, R.id.tv_totalTime));
        assertEquals(3000, GlobalData.videoDuration);

        vea.findViewById(R.id.iv_add_music).performClick();
        final SongActivity songs = open(vea);
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView list = songs.findViewById(R.id.listSong);
                list.measure(0, 0);
                list.layout(0, 0, 480, 800);
                return list.getChildCount() > 0;
            }
        });
        ((RecyclerView) songs.findViewById(R.id.listSong)).getChildAt(0).findViewById(R.id.btnUse).performClick();
        String copy = FileUtils.getTempHiddenDirectoryPath(vea) + "/selected_aud_music.mp3";
        result(vea, songs);
        EditMedia.facts(copy);
        EditMedia.prepare((VideoView) vea.findViewById(R.id.video_view), clip);
        assertEquals("Morning", text(vea, R.id.tv_music_name));
        MediaPlayer added = ReflectionHelpers.getField(vea, "mPlayerAdded");
        assertEquals(0.5f, shadowOf(added).getLeftVolume(), 0.001);
        vea.findViewById(R.id.iv_adjust_sound).performClick();
        SeekBar addedBar = vea.findViewById(R.id.seek_added_sound);
        assertTrue(addedBar.isEnabled());
        drag(addedBar, 0.8f);
        assertEquals(0.8f, shadowOf(added).getLeftVolume(), 0.02);
        assertEquals(View.VISIBLE, vea.findViewById(R.id.iv_trim_music).getVisibility());

        vea.findViewById(R.id.iv_trim_music).performClick();
        AudioTrimmerActivity trimmer = open(vea);
        View range = trimmer.findViewById(R.id.rangeSeekbar);
        EditMedia.touch(range, MotionEvent.ACTION_DOWN, range.getWidth() / 3f, range.getHeight() / 2f);
        EditMedia.touch(range, MotionEvent.ACTION_MOVE, range.getWidth() / 2f, range.getHeight() / 2f);
        EditMedia.touch(range, MotionEvent.ACTION_UP, range.getWidth() / 2f, range.getHeight() / 2f);
        trimmer.findViewById(R.id.tv_done).performClick();
        result(vea, trimmer);
        String trimmed = ReflectionHelpers.getField(vea, "mAddedAudioPath");
        assertTrue(trimmed, trimmed.contains("crop_music"));
        assertEquals(3000, EditMedia.durationMs(trimmed), 100);
    }

    private static void waitForList(final Activity a, final int id) throws Exception {
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView list = a.findViewById(id);
                return list.isShown() && list.getChildCount() > 0;
            }
        });
    }

    /** Where the sticker's corners are on screen (it places itself when first drawn). */
    private static float[] corners(View sticker) {
        ReflectionHelpers.callInstanceMethod(sticker, "placeIfNeeded");
        return ReflectionHelpers.callInstanceMethod(sticker, "corners");
    }

    @Test
    public void stickersFromTheServerArePlacedMovedAndRemoved() throws Exception {
        VideoEditingActivity vea = editor(EditMedia.clip(tmp.getRoot(), "clip.mp4", 2, true));
        vea.findViewById(R.id.ll_sticker).performClick();
        waitForList(vea, R.id.rvStickerList);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d.isShowing());
        }
        ViewGroup holder = vea.findViewById(R.id.sticker_holder_layout);
        ((RecyclerView) vea.findViewById(R.id.rvStickerList)).getChildAt(0).performClick();
        assertEquals(1, holder.getChildCount());
        vea.findViewById(R.id.ll_sticker).performClick();
        vea.findViewById(R.id.ll_gif_sticker).performClick();
        waitForList(vea, R.id.rvStickerList);
        ((RecyclerView) vea.findViewById(R.id.rvStickerList)).getChildAt(1).performClick();
        assertEquals(2, holder.getChildCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        View gif = holder.getChildAt(1);
        float[] c = corners(gif);
        float x = (c[0] + c[4]) / 2, y = (c[1] + c[5]) / 2;
        EditMedia.touch(gif, MotionEvent.ACTION_DOWN, x, y);
        EditMedia.touch(gif, MotionEvent.ACTION_MOVE, x + 40, y + 30);
        EditMedia.touch(gif, MotionEvent.ACTION_UP, x + 40, y + 30);
        assertEquals(c[0] + 40, corners(gif)[0], 0.5);
        assertEquals(c[1] + 30, corners(gif)[1], 0.5);
        EditMedia.touch(gif, MotionEvent.ACTION_DOWN, c[0] + 40, c[1] + 30);
        assertEquals(1, holder.getChildCount());
        assertTrue(holder.getChildAt(0) != gif);
    }
}
