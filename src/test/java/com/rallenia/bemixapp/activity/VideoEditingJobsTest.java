/*
 * Runs the editing screens after recording: the editor, song choice, song trimming, stickers,
 * effects, cover choice, and the upload and share screen, up to posting through the test backend.
 * The open and result helpers stand in for the framework's activity-for-result round trip and
 * share the requests map. open launches a child from the parent's recorded start and remembers its
 * intent. result waits until the child is finishing and delivers the child's code and intent back
 * under that same intent, so open must come before result for the same child. Media files are real
 * clips and songs made by EditMedia, and several checks inspect them with ffmpeg tools through
 * EditMedia.run. setUp resets the shared GlobalData editing state before every test.
 */
package com.rallenia.bemixapp.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.rallenia.bemixapp.AppTestSupport;
import com.rallenia.bemixapp.R;
import com.rallenia.bemixapp.adapter.BeautySkinFilterAdapter;
import com.rallenia.bemixapp.adapter.SongAdapter;
import com.rallenia.bemixapp.adapter.StickerAdapter;
import com.rallenia.bemixapp.adapter.WholeEffectAdapter;
import com.rallenia.bemixapp.adapter.WholeMagicEffectAdapter;
import com.rallenia.bemixapp.render.particle.DrunkenRender;
import com.rallenia.bemixapp.render.particle.LookupRender512;
import com.rallenia.bemixapp.render.particle.LookupRender64;
import com.rallenia.bemixapp.render.particle.RoseRendor;
import com.rallenia.bemixapp.trimvideo.VideoCoverSelectionActivity;
import com.rallenia.bemixapp.util.FileUtils;
import com.rallenia.bemixapp.util.GlobalData;

import cn.garlavik.ezfilter.core.RenderPipeline;
import cn.garlavik.ezfilter.video.VideoInput;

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
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.Callable;

import backend.BackendServer;
import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoEditingJobsTest {

    /**
     * Clips and songs live here and are removed after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Maps each child activity to the intent that started it; open fills it and result reads it.
     */
    private final Map<Activity, Intent> requests = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        // Gets the backend and points the app at it before each test.
        AppTestSupport.server();
        // what a finished upload leaves (the app's own reset of the editing state)
        GlobalData.releaseResource();
    }

    /** VideoEditingActivity as BeautyCameraActivity opens it after recording, its clip prepared. */
    private VideoEditingActivity editor(String clip) throws Exception {
        // Camera origin with an empty fromKey, the case of a freshly recorded clip with no chosen
        // sound.
        return editor(clip, RuntimeEnvironment.getApplication().getString(R.string.isFromCamera), "");
    }

    private VideoEditingActivity editor(String clip, String isFrom, String fromKey) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoEditingActivity.class);
        intent.putExtra("path", clip);
        // An empty audiofile means no separate audio track comes with the clip.
        intent.putExtra("audiofile", "");
        intent.putExtra("isFrom", isFrom);
        intent.putExtra("fromKey", fromKey);
        intent.putExtra("fromValue", "");
        final VideoEditingActivity vea = AppTestSupport.launch(intent);
        // Prepares the editor's video view with the clip, so the editor gets its duration and
        // starts playback.
        EditMedia.prepare((VideoView) vea.findViewById(R.id.video_view), clip);
        // the default cover, from the clip's first frame
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // mCoverPath starts as an empty string and is filled once the default cover has
                // been written.
                return !ReflectionHelpers.getField(vea, "mCoverPath").equals("");
            }
        });
        return vea;
    }

    private <T extends Activity> T open(Activity from) throws Exception {
        // A one-element array, because the anonymous callable can only capture effectively final
        // locals yet must hand back the intent it found.
        final ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = shadowOf(from).getNextStartedActivityForResult();
                return started[0] != null;
            }
        });
        // Removes the same start from the plain started-activity queue too, so later checks of
        // that queue, such as asserting null, do not see it.
        shadowOf(from).getNextStartedActivity();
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
        // Delivering under the original intent lets the parent's onActivityResult receive the
        // request code it used.
        shadowOf(from).receiveResult(requests.get(child), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void drag(final SeekBar bar, float fraction) throws Exception {
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Width is 0 until layout has run, and a touch then would land only at the left
                // padding.
                return bar.getWidth() > 0;
            }
        });
        // Maps the fraction onto the track between the paddings. For example, width 200 with
        // paddings 10 and 10 at fraction 0.8 gives x = 10 + 0.8 × 180 = 154.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        EditMedia.touch(bar, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f);
        EditMedia.touch(bar, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f);
    }

    /** The list's item at that position, once the list shows it from that adapter. */
    private static View waitForList(final Activity a, final int id, final Class<?> adapter, final int item) throws Exception {
        final RecyclerView list = a.findViewById(id);
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The list may still show another tab's adapter, so the wait also requires the
                // expected adapter class and a bound row.
                return list.isShown() && adapter.isInstance(list.getAdapter()) && list.findViewHolderForAdapterPosition(item) != null;
            }
        });
        return list.findViewHolderForAdapterPosition(item).itemView;
    }

    /** Where the sticker's corners are on screen (it places itself when first drawn). */
    private static float[] corners(View sticker) {
        // placeIfNeeded gives the sticker its position before any drawing; corners then returns
        // the on-screen corner points as x, y pairs.
        ReflectionHelpers.callInstanceMethod(sticker, "placeIfNeeded");
        return ReflectionHelpers.callInstanceMethod(sticker, "corners");
    }

    /** Music: the song "Morning" of the media store chosen in SongActivity, the clip prepared again. */
    private void chooseSong(VideoEditingActivity vea, String clip) throws Exception {
        // Adds one media-store row titled Morning, backed by a generated mp3 in the temporary
        // folder.
        EditMedia.mediaStore(new Object[]{"Morning", EditMedia.song(tmp.getRoot(), "morning.mp3", 6), 6034});
        vea.findViewById(R.id.iv_add_music).performClick();
        SongActivity songs = open(vea);
        waitForList(songs, R.id.listSong, SongAdapter.class, 0).findViewById(R.id.btnUse).performClick();
        // The path of the editor's copy of the chosen song.
        String copy = FileUtils.getTempHiddenDirectoryPath(vea) + "/selected_aud_music.mp3";
        result(vea, songs);
        EditMedia.facts(copy);
        // Prepared again because returning from the song list plays the clip once more.
        EditMedia.prepare((VideoView) vea.findViewById(R.id.video_view), clip);
    }

    @Test
    public void previewPlaysClipWithAddedSongAtTwoVolumesAndTrimsTheSongToTheClip() throws Exception {
        final String clip = EditMedia.clip(tmp.getRoot(), "clip.mp4", 3, true);
        VideoEditingActivity vea = editor(clip);
        // The default cover was written with some content.
        assertTrue(new File(FileUtils.getVideoCoverPath(vea)).length() > 0);
        assertEquals("0:03", text(vea, R.id.tv_totalTime));
        // The duration is in milliseconds: a 3-second clip gives 3000, shown as 0:03.
        assertEquals(3000, GlobalData.videoDuration);

        VideoView video = vea.findViewById(R.id.video_view);
        // the song list covers the editor, which pauses the clip
        video.pause();
        chooseSong(vea, clip);
        assertEquals("Morning", text(vea, R.id.tv_music_name));
        assertTrue(video.isPlaying());
        MediaPlayer added = ReflectionHelpers.getField(vea, "mPlayerAdded");
        // The added song starts at half volume.
        assertEquals(0.5f, shadowOf(added).getLeftVolume(), 0.001);
        vea.findViewById(R.id.iv_adjust_sound).performClick();
        SeekBar addedBar = vea.findViewById(R.id.seek_added_sound);
        assertTrue(addedBar.isEnabled());
        // Dragging to 80% of the track sets the song's volume to 0.8; the tolerance of 0.02 allows
        // for where the touch lands.
        drag(addedBar, 0.8f);
        assertEquals(0.8f, shadowOf(added).getLeftVolume(), 0.02);
        // The trim button appears once a song has been added.
        assertEquals(View.VISIBLE, vea.findViewById(R.id.iv_trim_music).getVisibility());

        vea.findViewById(R.id.iv_trim_music).performClick();
        AudioTrimmerActivity trimmer = open(vea);
        View range = trimmer.findViewById(R.id.rangeSeekbar);
        // Drags a thumb from a third to half of the range bar, so the song's selected stretch
        // changes before Done.
        EditMedia.touch(range, MotionEvent.ACTION_DOWN, range.getWidth() / 3f, range.getHeight() / 2f);
        EditMedia.touch(range, MotionEvent.ACTION_MOVE, range.getWidth() / 2f, range.getHeight() / 2f);
        EditMedia.touch(range, MotionEvent.ACTION_UP, range.getWidth() / 2f, range.getHeight() / 2f);
        trimmer.findViewById(R.id.tv_done).performClick();
        result(vea, trimmer);
        String trimmed = ReflectionHelpers.getField(vea, "mAddedAudioPath");
        assertTrue(trimmed, trimmed.contains("crop_music"));
        // The trimmed song is about as long as the 3-second clip, within 100 ms.
        assertEquals(3000, EditMedia.durationMs(trimmed), 100);
    }

    @Test
    public void stickersFromTheServerArePlacedMovedAndRemoved() throws Exception {
        VideoEditingActivity vea = editor(EditMedia.clip(tmp.getRoot(), "clip.mp4", 2, true));
        vea.findViewById(R.id.ll_sticker).performClick();
        View emoji = waitForList(vea, R.id.rvStickerList, StickerAdapter.class, 0);
        // Every dialog shown while the stickers loaded has been dismissed.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d.isShowing());
        }
        ViewGroup holder = vea.findViewById(R.id.sticker_holder_layout);
        emoji.performClick();
        assertEquals(1, holder.getChildCount());
        vea.findViewById(R.id.ll_sticker).performClick();
        // Reopens the sticker panel and switches to the GIF tab, whose second item is added.
        vea.findViewById(R.id.ll_gif_sticker).performClick();
        waitForList(vea, R.id.rvStickerList, StickerAdapter.class, 1).performClick();
        assertEquals(2, holder.getChildCount());
        // Lets the main looper run 200 ms of posted work before the gif sticker's corners are
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        View gif = holder.getChildAt(1);
        float[] c = corners(gif);
        // The centre is the midpoint of points 0 and 2 (indices 0 to 1 and 4 to 5), taken here as
        // opposite corners.
        float x = (c[0] + c[4]) / 2, y = (c[1] + c[5]) / 2;
        EditMedia.touch(gif, MotionEvent.ACTION_DOWN, x, y);
        EditMedia.touch(gif, MotionEvent.ACTION_MOVE, x + 40, y + 30);
        EditMedia.touch(gif, MotionEvent.ACTION_UP, x + 40, y + 30);
        // Dragging the centre by (40, 30) shifts the first corner by the same amount, within half
        // a pixel.
        assertEquals(c[0] + 40, corners(gif)[0], 0.5);
        assertEquals(c[1] + 30, corners(gif)[1], 0.5);
        // A press on the moved first corner removes the gif sticker; the emoji remains the only
        // child.
        EditMedia.touch(gif, MotionEvent.ACTION_DOWN, c[0] + 40, c[1] + 30);
        assertEquals(1, holder.getChildCount());
        assertTrue(holder.getChildAt(0) != gif);
    }

    /**
     * Presses without releasing and lets the looper run for ms while the press lasts; callers send
     * the release themselves.
     */
    private static void hold(View item, int ms) {
        EditMedia.touch(item, MotionEvent.ACTION_DOWN, 1, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void tapPositive() {
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_positive).performClick();
    }

    @Test
    public void effectsHeldOverStretchesAreRecordedAndTheResultReplacesTheClip() throws Exception {
        VideoEditingActivity vea = editor(EditMedia.clip(tmp.getRoot(), "clip.mp4", 3, true));
        vea.findViewById(R.id.ll_special_effect).performClick();
        final EffectVideoEditingActivity eve = open(vea);
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(eve, R.id.tv_totalTime).equals("0:03");
            }
        });
        View over = eve.findViewById(R.id.sticker_holder_layout);
        // A right-to-left swipe across the preview, from x 300 to 100, changes the filter to
        // Natural.
        EditMedia.touch(over, MotionEvent.ACTION_DOWN, 300, 100);
        EditMedia.touch(over, MotionEvent.ACTION_UP, 100, 100);
        assertEquals("Natural", text(eve, R.id.tv_filter_name));

        eve.findViewById(R.id.ll_magic_effect).performClick();
        // Downloads the first magic effect; the wait ends when that row's download button is
        // hidden.
        waitForList(eve, R.id.rcv_filter, WholeMagicEffectAdapter.class, 0).findViewById(R.id.ll_download).performClick();
        final RecyclerView effects = eve.findViewById(R.id.rcv_filter);
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView.ViewHolder row = effects.findViewHolderForAdapterPosition(0);
                return row != null && row.itemView.findViewById(R.id.ll_download).getVisibility() == View.GONE;
            }
        });
        View magic = waitForList(eve, R.id.rcv_filter, WholeMagicEffectAdapter.class, 0);
        VideoInput input = ReflectionHelpers.getField(eve, "mVideoInput");
        RenderPipeline pipeline = ReflectionHelpers.getField(eve, "mRenderPipeline");
        List<?> filters = ReflectionHelpers.getField(pipeline, "mFilterRenders");
        // Holding an effect plays the video and puts its render last in the pipeline; releasing
        // pauses the video again.
        hold(magic.findViewById(R.id.container), 500);
        assertTrue(input.isPlaying());
        assertTrue(filters.get(filters.size() - 1) instanceof RoseRendor);
        EditMedia.touch(magic.findViewById(R.id.container), MotionEvent.ACTION_UP, 1, 1);
        assertFalse(input.isPlaying());

        eve.findViewById(R.id.ll_filter_skin).performClick();
        // Choosing skin filter 3 puts a LookupRender512 last in the pipeline.
        waitForList(eve, R.id.rcv_filter, BeautySkinFilterAdapter.class, 3).findViewById(R.id.container).performClick();
        assertTrue(filters.get(filters.size() - 1) instanceof LookupRender512);
        eve.findViewById(R.id.ll_filter_effect).performClick();
        View drunken = waitForList(eve, R.id.rcv_filter, WholeEffectAdapter.class, 1).findViewById(R.id.container);
        hold(drunken, 700);
        assertTrue(filters.get(filters.size() - 1) instanceof DrunkenRender);
        EditMedia.touch(drunken, MotionEvent.ACTION_UP, 1, 1);

        // what the recorder wrote on a device: the played stretches, video only
        String recording = ReflectionHelpers.getField(eve, "recordPath");
        // Writes a 3-second clip without audio at recordPath.
        EditMedia.clip(new File(recording).getParentFile(), new File(recording).getName(), 3, false);
        eve.findViewById(R.id.ll_save).performClick();
        // Confirms the save, which returns the result to the editor.
        tapPositive();
        result(vea, eve);
        String edited = ReflectionHelpers.getField(vea, "vidPath");
        // The editor's clip is replaced by the effect output.
        assertTrue(edited, edited.contains("finalEffectVideo_"));
        // the clip's own sound, from where the first stretch began (its first millisecond)
        assertEquals(0, Double.parseDouble(EditMedia.run("ffprobe", "-v", "error", "-select_streams", "a",
                "-show_entries", "stream=start_time", "-of", "csv=p=0", edited).trim()), 0.01);
    }

    @Test
    public void coverIsChosenFromTheClipsFrames() throws Exception {
        String clip = EditMedia.clip(tmp.getRoot(), "clip.mp4", 3, true);
        VideoEditingActivity vea = editor(clip);
        vea.findViewById(R.id.ll_cover).performClick();
        final VideoCoverSelectionActivity covers = open(vea);
        final RecyclerView frames = covers.findViewById(R.id.recycler_view);
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until the three frames are both in the adapter and laid out as children,
                // so getChildAt(2) exists.
                return frames.getAdapter().getItemCount() == 3 && frames.getChildCount() == 3;
            }
        });
        frames.getChildAt(2).findViewById(R.id.img_overlay).performClick();
        covers.findViewById(R.id.tv_next).performClick();
        result(vea, covers);
        String cover = ReflectionHelpers.getField(vea, "mCoverPath");
        // The path stored by the editor is the one the cover screen returned.
        assertEquals(cover, shadowOf(covers).getResultIntent().getStringExtra("COVER_PATH"));
        Bitmap chosen = EditMedia.image(cover);
        // The chosen cover has the same 447 by 596 size the posting test scales its cover to.
        assertEquals(447, chosen.getWidth());
        assertEquals(596, chosen.getHeight());
    }


    /** A new user of the server, by the token that signs it in. */
    private static String user(BackendServer server) {
        Store.User user = new Store.User();
        String token = UUID.randomUUID().toString();
        // Holding the store's lock keeps nextId and both puts together, in case other code also
        // locks the store.
        synchronized (server.store) {
            user.id = server.store.nextId();
            // The random token also serves as a unique part of the email address.
            user.email = token + "@example.com";
            user.userName = "poster" + user.id;
            server.store.users.put(user.id, user);
            server.store.tokens.put(token, user.id);
        }
        return token;
    }

    /** What SignInActivity stores on signing in by email. */
    private static void signIn(BackendServer server, String token) {
        // Looks up the user by token, then signs that user in with the same token.
        AppTestSupport.signIn(server.store.users.get(server.store.tokens.get(token)), token);
    }

    private static Store.Video postedBy(BackendServer server, String token) {
        // Keeps the last video owned by the token's user in iteration order, or null when there is
        // none.
        Store.Video posted = null;
        for (Store.Video v : server.store.videos.values()) {
            posted = v.ownerId.equals(server.store.tokens.get(token)) ? v : posted;
        }
        return posted;
    }

    private static String get(String path, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(AppTestSupport.server().baseUrl() + path).openConnection();
        // A null token sends the request with no Authorization header.
        if (token != null) {
            c.setRequestProperty("Authorization", token);
        }
        // The \A delimiter makes the whole response body a single token.
        return new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }

    @Test
    public void nextMixesTheSongIntoTheClipAndAGuestPostsItAfterSigningIn() throws Exception {
        BackendServer server = AppTestSupport.server();
        // The user exists on the server but is not signed in, so the post starts out as a guest's.
        String token = user(server);
        String clip = EditMedia.clip(tmp.getRoot(), "clip.mp4", 3, true);
        VideoEditingActivity vea = editor(clip);
        // the JPEG a device writes for the cover (Robolectric's legacy bitmaps write no image)
        EditMedia.run("ffmpeg", "-v", "error", "-y", "-i", clip, "-frames:v", "1", "-vf", "scale=447:596",
                (String) ReflectionHelpers.getField(vea, "mCoverPath"));
        chooseSong(vea, clip);
        vea.findViewById(R.id.ll_sticker).performClick();
        waitForList(vea, R.id.rvStickerList, StickerAdapter.class, 0).performClick();
        vea.findViewById(R.id.tv_next).performClick();
        VideoUploadAndShareActivity upload = AppTestSupport.next(vea);
        boolean overlaid = false;
        // A sticker_ file lasting longer than 2.9 s shows the sticker was rendered over nearly all
        // of the 3-second clip.
        for (File f : new File(FileUtils.getTempHiddenDirectoryPath(vea)).listFiles()) {
            overlaid |= f.getName().startsWith("sticker_") && EditMedia.durationMs(f.getPath()) > 2900;
        }
        assertTrue(overlaid);
        String video = upload.getIntent().getStringExtra("path");
        // The mixed video has sound and lasts about 3000 ms, within 150 ms.
        assertTrue(EditMedia.hasAudio(video));
        assertEquals(3000, EditMedia.durationMs(video), 150);
        assertTrue(new File(upload.getIntent().getStringExtra("audioPath")).length() > 0);

        upload.findViewById(R.id.iv_video).performClick();
        FinalPreviewActivity preview = AppTestSupport.next(upload);
        EditMedia.facts(video);
        VideoView player = preview.findViewById(R.id.video_view);
        // The preview plays the mixed video's own path.
        assertEquals(video, shadowOf(player).getVideoURIString());
        EditMedia.prepare(player, video);
        assertTrue(player.isPlaying());

        ((EditText) upload.findViewById(R.id.edt_caption)).setText("Sunny day #beach #Fun");
        upload.findViewById(R.id.ll_privacy).performClick();
        PrivacySelectionActivity privacy = open(upload);
        privacy.findViewById(R.id.ll_friends).performClick();
        result(upload, privacy);
        assertEquals("Friends", text(upload, R.id.tv_privacy_name));

        // Posting as a guest opens the sign-in screen first.
        upload.findViewById(R.id.tv_post_video).performClick();
        final SignInActivity signIn = AppTestSupport.next(upload);
        Store.User user = server.store.users.get(server.store.tokens.get(token));
        // The password is set directly in the store so that signing in by email succeeds.
        user.password = "secret12";
        ((EditText) signIn.findViewById(R.id.edt_email)).setText(user.email);
        ((EditText) signIn.findViewById(R.id.edt_pass)).setText("secret12");
        signIn.findViewById(R.id.tv_sign_in).performClick();
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return signIn.isFinishing();
            }
        });
        // back on this screen, not on the main one
        assertEquals(null, shadowOf(signIn).getNextStartedActivity());
        upload.findViewById(R.id.tv_post_video).performClick();
        // The second post succeeds and goes on to the main screen.
        assertTrue(AppTestSupport.next(upload) instanceof NewMainHomeActivity);

        Store.Video posted = postedBy(server, token);
        assertEquals("Sunny day #beach #Fun", posted.description);
        // Privacy is stored in upper case; hashtags are stored lower-cased and without the hash.
        assertEquals("FRIENDS", posted.privacy);
        assertEquals(Arrays.asList("beach", "fun"), posted.hashtags);
        assertTrue(server.store.sounds.get(posted.soundId).url.endsWith(".mp3"));
        // The post must appear in the general feed, the user's own list, the hashtag list and the
        // sound list.
        for (String list : new String[]{"v1/videos/", "v1/videos/me", "v1/videos/hashtags/beach", "v1/videos/sounds/" + posted.soundId}) {
            assertTrue(list, get(list, token).contains(posted.videoUrl));
        }
    }

    @Test
    public void decliningTheSaveStartsTheEffectsOverWithTheChosenSkinFilter() throws Exception {
        VideoEditingActivity vea = editor(EditMedia.clip(tmp.getRoot(), "clip.mp4", 3, true));
        vea.findViewById(R.id.ll_special_effect).performClick();
        final EffectVideoEditingActivity eve = open(vea);
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ReflectionHelpers.getField(eve, "mVideoInput") != null;
            }
        });
        // The first video input is kept so the restart can be detected when the field changes.
        final Object first = ReflectionHelpers.getField(eve, "mVideoInput");
        View over = eve.findViewById(R.id.sticker_holder_layout);
        EditMedia.touch(over, MotionEvent.ACTION_DOWN, 300, 100);
        EditMedia.touch(over, MotionEvent.ACTION_UP, 100, 100);
        View drunken = waitForList(eve, R.id.rcv_filter, WholeEffectAdapter.class, 1).findViewById(R.id.container);
        hold(drunken, 500);
        EditMedia.touch(drunken, MotionEvent.ACTION_UP, 1, 1);
        eve.findViewById(R.id.ll_save).performClick();
        // Declining the save starts the effects over, which builds a new video input.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_negative).performClick();
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ReflectionHelpers.getField(eve, "mVideoInput") != first;
            }
        });
        RenderPipeline pipeline = ReflectionHelpers.getField(eve, "mRenderPipeline");
        List<?> filters = ReflectionHelpers.getField(pipeline, "mFilterRenders");
        // Only the skin filter chosen by the swipe remains; the drunken effect was cleared.
        assertEquals(1, filters.size());
        assertTrue(filters.get(0) instanceof LookupRender64);
        hold(drunken, 500);
        // Holding the effect again adds it after the skin filter, at index 1.
        assertTrue(filters.get(1) instanceof DrunkenRender);
        // One stretch starting at zero is recorded; the stretch made before declining is gone.
        assertEquals(Arrays.asList("00:00:00.000"), ReflectionHelpers.getField(eve, "mFromTime"));
    }

    @Test
    public void aClipRecordedToASoundOfTheServerIsPostedUnderThatSound() throws Exception {
        BackendServer server = AppTestSupport.server();
        String token = user(server);
        signIn(server, token);
        Store.Sound sound = new Store.Sound();
        synchronized (server.store) {
            sound.id = server.store.nextId();
            sound.name = "Rain";
            sound.ownerId = server.store.tokens.get(token);
            server.store.sounds.put(sound.id, sound);
        }
        // as TagSoundActivity opens the camera with a sound, and the camera this editor
        GlobalData.songName = "Rain";
        // Opens the editor as if from a sound page, with the server's sound id as fromKey.
        VideoEditingActivity vea = editor(EditMedia.clip(tmp.getRoot(), "clip.mp4", 2, true),
                RuntimeEnvironment.getApplication().getString(R.string.isFromAddSound), sound.id);
        assertEquals("Rain", text(vea, R.id.tv_music_name));
        vea.findViewById(R.id.tv_next).performClick();
        VideoUploadAndShareActivity upload = AppTestSupport.next(vea);
        upload.findViewById(R.id.tv_post_video).performClick();
        assertTrue(AppTestSupport.next(upload) instanceof NewMainHomeActivity);
        assertEquals(sound.id, postedBy(server, token).soundId);
        // The sound's video list is fetched without a token, and it still lists the post.
        assertTrue(get("v1/videos/sounds/" + sound.id, null).contains(postedBy(server, token).videoUrl));
    }

    @Test
    public void aClipWithItsSoundMutedAndNoSongIsPostedWithoutASoundFile() throws Exception {
        BackendServer server = AppTestSupport.server();
        String token = user(server);
        signIn(server, token);
        VideoEditingActivity vea = editor(EditMedia.clip(tmp.getRoot(), "clip.mp4", 2, true));
        vea.findViewById(R.id.iv_adjust_sound).performClick();
        // Dragging the original-sound bar to 0 mutes the clip; with no song chosen, no sound file
        // is passed on.
        drag((SeekBar) vea.findViewById(R.id.seek_original_sound), 0);
        vea.findViewById(R.id.tv_next).performClick();
        VideoUploadAndShareActivity upload = AppTestSupport.next(vea);
        assertEquals("", upload.getIntent().getStringExtra("audioPath"));
        upload.findViewById(R.id.tv_post_video).performClick();
        assertTrue(AppTestSupport.next(upload) instanceof NewMainHomeActivity);
        Store.Video posted = postedBy(server, token);
        // With no sound file, the server's sound for the post uses the video's own URL.
        assertEquals(posted.videoUrl, server.store.sounds.get(posted.soundId).url);
    }

    private static String dialogText(int id) {
        TextView text = ShadowDialog.getLatestDialog().findViewById(id);
        // Returns an empty string when the latest dialog has no view with that id.
        return text == null ? "" : text.getText().toString();
    }

    @Test
    public void leavingTheCoverScreenOrTheEditorAsksFirstAndNoStays() throws Exception {
        VideoEditingActivity vea = editor(EditMedia.clip(tmp.getRoot(), "clip.mp4", 2, true));
        vea.findViewById(R.id.ll_cover).performClick();
        VideoCoverSelectionActivity covers = open(vea);
        // The same steps run for the cover screen and then for the editor: No keeps the screen,
        // Yes finishes it.
        for (Activity screen : new Activity[]{covers, vea}) {
            screen.findViewById(R.id.ll_close).performClick();
            assertEquals("Do you want to exit?", dialogText(R.id.tv_msg));
            assertEquals("No", dialogText(R.id.tv_negative));
            ShadowDialog.getLatestDialog().findViewById(R.id.tv_negative).performClick();
            assertFalse(screen.isFinishing());
            screen.findViewById(R.id.ll_close).performClick();
            tapPositive();
            assertTrue(screen.isFinishing());
            if (screen == covers) {
                // Only the cover screen was started for a result, so only its result is delivered
                // back to the editor.
                result(vea, covers);
            }
        }
    }

    @Test
    public void nextRefusesAClipWithoutSoundAndAPostTheServerRefusesShowsItsMessage() throws Exception {
        BackendServer server = AppTestSupport.server();
        // The last argument false makes a clip with no audio track.
        VideoEditingActivity silent = editor(EditMedia.clip(tmp.getRoot(), "silent.mp4", 2, false));
        silent.findViewById(R.id.tv_next).performClick();
        assertEquals("This video has no audio.", dialogText(R.id.tv_msg));
        // Three seconds later still no screen has started, so the refusal holds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(null, shadowOf(silent).getNextStartedActivity());

        // signed in on a session the server has since ended
        String token = user(server);
        signIn(server, token);
        // Removing the token ends the session on the server while the app still holds it.
        server.store.tokens.remove(token);
        VideoEditingActivity vea = editor(EditMedia.clip(tmp.getRoot(), "clip.mp4", 2, true));
        vea.findViewById(R.id.tv_next).performClick();
        final VideoUploadAndShareActivity upload = AppTestSupport.next(vea);
        upload.findViewById(R.id.tv_post_video).performClick();
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialogText(R.id.tv_msg).equals("Please sign in to continue");
            }
        });
        assertFalse(upload.isFinishing());
        // The refused post left no video in the store.
        assertEquals(null, postedBy(server, token));
    }
}
