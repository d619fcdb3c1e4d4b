/*
 * Robolectric tests for the Home tab feed, a toro Container whose VideoFeedAdapter shows videos
 * from the backend store that FeedSupport seeds. openFeed signs in the given user, or stays a
 * guest for null, launches the main activity and waits until the first page has items and laid-out
 * rows. row fetches a row's holder by adapter position, and started pops the next started intent
 * and returns its short class name. Loading, paging and server calls finish in the background, so
 * each step polls with AppTestSupport.waitUntil on the store objects and the views before acting
 * again. The tests cover playback, paging, the Following tab, likes, comments, follows, sharing,
 * privacy and delete by the owner, and failure paths.
 */
package com.rallenia.bemixapp.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.rallenia.bemixapp.AppTestSupport;
import com.rallenia.bemixapp.FeedSupport;
import com.rallenia.bemixapp.R;
import com.rallenia.bemixapp.activity.NewMainHomeActivity;
import com.rallenia.bemixapp.adapter.TagSoundAdapter;
import com.rallenia.bemixapp.adapter.VideoFeedAdapter;
import com.rallenia.bemixapp.util.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

import backend.Store;
import im.ene.toro.widget.Container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeFeedTest {

    /** The main screen (its Home tab) once the feed's first page is shown. */
    static Container openFeed(Store.User signedIn) throws Exception {
        FeedSupport.signIn(signedIn);
        final NewMainHomeActivity home = AppTestSupport.launch(new Intent(FeedSupport.app(), NewMainHomeActivity.class));
        final Container feed = home.findViewById(R.id.player_container);
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both checks are needed: the adapter can hold items before the RecyclerView has
                // laid out any row, and row(feed, 0) would then return null.
                return feed.getAdapter().getItemCount() > 0 && feed.getChildCount() > 0;
            }
        });
        return feed;
    }

    /**
     * Consumes one started intent from the feed's activity, so each call must match exactly one
     * click that opened a screen.
     */
    static String started(Container feed) {
        return shadowOf((Activity) feed.getContext()).getNextStartedActivity().getComponent().getShortClassName();
    }

    /**
     * Returns null for a position that is not laid out right now, which is why tests scroll and
     * wait before using a row.
     */
    static VideoFeedAdapter.SimplePlayerViewHolder row(Container feed, int position) {
        return (VideoFeedAdapter.SimplePlayerViewHolder) feed.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void guestWatchesForYouPlaysOnTapCountsViewsAndPagesOn() throws Exception {
        Store.User owner = FeedSupport.user("Paula");
        // The oldest post has an empty description, and the end of the test checks that its row
        // hides the description view.
        final Store.Video first = FeedSupport.post(owner, "", "PUBLIC");
        for (int i = 0; i < 9; i++) {
            FeedSupport.post(owner, "clip " + i, "PUBLIC");
        }
        // Eleven posts in all. The newest one must come first and show its text next to "Original
        // sound - " and the owner's user name.
        final Store.Video newest = FeedSupport.post(owner, "newest #sun", "PUBLIC");
        final Container feed = openFeed(null);
        final VideoFeedAdapter adapter = (VideoFeedAdapter) feed.getAdapter();
        assertEquals(newest.id, adapter.getItem(0).getId());
        assertEquals(11, adapter.getItemCount());
        // With all 11 posts loaded, the adapter still reports its loading item as added.
        assertTrue(adapter.isLoadingAdded());
        String text = AppTestSupport.screenText((NewMainHomeActivity) feed.getContext());
        assertTrue(text, text.contains("newest #sun\nOriginal sound - " + owner.userName));

        // The player comes from the first row's PlayerView. Waiting for STATE_READY together with
        // views == 1 checks that autoplay started and that the server counted exactly one view.
        final Player player = ((PlayerView) row(feed, 0).itemView.findViewById(R.id.player)).getPlayer();
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return player != null && player.getPlaybackState() == Player.STATE_READY && newest.views == 1;
            }
        });
        assertTrue(player.getPlayWhenReady());
        // The first tap pauses and shows the play/pause icon, and the second tap resumes playback.
        row(feed, 0).itemView.performClick();
        assertTrue(!player.getPlayWhenReady() && !row(feed, 0).isPlaying());
        assertEquals(View.VISIBLE, row(feed, 0).itemView.findViewById(R.id.icPlayPause).getVisibility());
        row(feed, 0).itemView.performClick();
        assertTrue(player.getPlayWhenReady());

        // Walks down the rows one at a time, from 1 to 10. A smooth scroll starts only when the
        // row is missing and the list is idle, so a scroll already under way is not restarted on
        // every poll.
        for (int i = 1; i <= 10; i++) {
            final int position = i;
            AppTestSupport.waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    if (row(feed, position) == null && feed.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                        feed.smoothScrollToPosition(position);
                    }
                    return adapter.getItemCount() > position && row(feed, position) != null;
                }
            });
        }
        // Position 10 is the last of the eleven rows, the oldest post, and its empty description
        // leaves the description view GONE.
        assertEquals(first.id, adapter.getItem(10).getId());
        assertEquals(View.GONE, row(feed, 10).itemView.findViewById(R.id.txtDescription).getVisibility());

        // For a guest, the Following tab sends the user to SignInActivity.
        feed.getRootView().findViewById(R.id.tv_following).performClick();
        assertEquals(".activity.SignInActivity", started(feed));
    }

    @Test
    public void signedInForYouThenFollowingShowsOnlyFollowedOwners() throws Exception {
        Store.User viewer = FeedSupport.user("Vera");
        Store.User followed = FeedSupport.user("Fred");
        // The follow link is written straight into the store before sign-in, so the feed already
        // knows it on its first load.
        viewer.followings.add(followed.id);
        final Store.Video followedClip = FeedSupport.post(followed, "followed", "PUBLIC");
        final Store.Video otherClip = FeedSupport.post(FeedSupport.user("Otto"), "other", "PUBLIC");
        final Container feed = openFeed(viewer);
        final VideoFeedAdapter adapter = (VideoFeedAdapter) feed.getAdapter();
        // For You lists posts from every owner with the newest first. Item 1 is the followed
        // owner's clip and is flagged as following.
        assertEquals(otherClip.id, adapter.getItem(0).getId());
        assertTrue(adapter.getItem(1).isFollowing());

        // After switching to Following, the list must shrink to just the followed owner's clip.
        feed.getRootView().findViewById(R.id.tv_following).performClick();
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return adapter.getItemCount() == 1 && adapter.getItem(0).getId().equals(followedClip.id);
            }
        });
    }

    @Test
    public void likeAndUnlikeChangeTheRowAndTheServerAndAGuestIsSentToSignIn() throws Exception {
        final Store.User viewer = FeedSupport.user("Lia");
        final Store.Video clip = FeedSupport.post(FeedSupport.user("Leo"), "like me", "PUBLIC");
        Container feed = openFeed(viewer);
        final VideoFeedAdapter.SimplePlayerViewHolder row = row(feed, 0);
        final TextView likes = row.itemView.findViewById(R.id.txtLikes);
        final View like = row.itemView.findViewById(R.id.imgLike);
        // The wait also requires the like button to be enabled again, so it covers the whole
        // request and not only the counter text.
        like.performClick();
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return clip.likes.contains(viewer.id) && likes.getText().toString().equals("1") && like.isEnabled();
            }
        });
        // A second click unlikes: the store's like set empties and the count returns to "0".
        like.performClick();
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return clip.likes.isEmpty() && likes.getText().toString().equals("0") && like.isEnabled();
            }
        });

        // A fresh feed opened as a guest; liking there opens sign-in instead of calling the
        // server.
        feed = openFeed(null);
        row(feed, 0).itemView.findViewById(R.id.imgLike).performClick();
        assertEquals(".activity.SignInActivity", started(feed));
    }

    @Test
    public void commentsArePagedAndASignedInUserPostsOne() throws Exception {
        Store store = AppTestSupport.server().store;
        final Store.User viewer = FeedSupport.user("Cleo");
        final Store.Video clip = FeedSupport.post(FeedSupport.user("Carl"), "talk", "PUBLIC");
        // Twenty-one comments are put straight into the store, with ids from store.nextId(), so
        // the dialog's list needs a second page.
        for (int i = 0; i < 21; i++) {
            Store.Comment c = new Store.Comment();
            c.id = store.nextId();
            c.videoId = clip.id;
            c.userId = viewer.id;
            c.comment = "old " + i;
            c.createdAt = System.currentTimeMillis();
            store.comments.add(c);
        }
        Container feed = openFeed(viewer);
        final TextView count = row(feed, 0).itemView.findViewById(R.id.txtComments);
        row(feed, 0).itemView.findViewById(R.id.layoutComments).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        final RecyclerView list = dialog.findViewById(R.id.rvCommentsList);
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // After the first load the list has 21 entries, and the one at index 20 has view
                // type 1. Scrolling to it changes index 20 to type 0 while the count stays 21, so
                // the 21st comment takes that slot.
                return list.getAdapter().getItemCount() == 21 && list.getAdapter().getItemViewType(20) == 1;
            }
        });
        // The row's counter and the dialog header both show the full total, 21, not only the first
        // page.
        assertEquals("21", count.getText().toString());
        assertEquals("View all 21 comments", ((TextView) dialog.findViewById(R.id.txtTotalComments)).getText().toString());
        list.scrollToPosition(20);
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == 21 && list.getAdapter().getItemViewType(20) == 0;
            }
        });

        View send = dialog.findViewById(R.id.imgSend);
        // Send starts disabled because the field is empty.
        assertTrue(!send.isEnabled());
        EditText field = dialog.findViewById(R.id.edComments);
        // The text starts with spaces and ends in " x". With the cursor at the end, the DEL key
        // removes the "x" through the key event path, which enables send, and the comment is
        // stored trimmed to "nice clip".
        field.setText("  nice clip x");
        field.requestFocus();
        field.setSelection(field.length());
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertTrue(send.isEnabled());
        send.performClick();
        // After sending, the counter reads 22 and index 20 is type 1 again. The new comment is
        // first both in the store and in the dialog's list.
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return count.getText().toString().equals("22") && list.getAdapter().getItemViewType(20) == 1;
            }
        });
        assertEquals("nice clip", store.commentsOf(clip.id).get(0).comment);
        assertEquals("nice clip", ((TextView) list.getChildAt(0).findViewById(R.id.txtComments)).getText().toString());
    }

    @Test
    public void followOwnerTakeTheProfilesFollowStateBackAndOpenSoundTagAndEarnings() throws Exception {
        final Store.User viewer = FeedSupport.user("Finn");
        final Store.User owner = FeedSupport.user("Ola");
        Store.Video clip = FeedSupport.post(owner, "go #beach now", "PUBLIC");
        Container feed = openFeed(viewer);
        NewMainHomeActivity home = (NewMainHomeActivity) feed.getContext();
        // Following the owner hides the follow button once the store has recorded the link.
        final View follow = row(feed, 0).itemView.findViewById(R.id.txtFollow);
        follow.performClick();
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return viewer.followings.contains(owner.id) && follow.getVisibility() == View.GONE;
            }
        });

        // The profile is started for a result. Robolectric only records the intent, so the test
        // launches it itself and later passes the result back by hand.
        row(feed, 0).itemView.findViewById(R.id.layoutProfile).performClick();
        ShadowActivity.IntentForResult profile = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(562, profile.requestCode);
        final Activity other = AppTestSupport.launch(profile.intent);
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((TextView) other.findViewById(R.id.tv_edit_profile)).getText().toString().equals(other.getString(R.string.following));
            }
        });
        // On the profile, the button first reads "following", and clicking it unfollows in the
        // store and flips the text to "follow".
        other.findViewById(R.id.tv_edit_profile).performClick();
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !viewer.followings.contains(owner.id)
                        && ((TextView) other.findViewById(R.id.tv_edit_profile)).getText().toString().equals(other.getString(R.string.follow));
            }
        });
        // Back press sets the profile's result, and receiveResult delivers it to the home
        // activity. The feed row must then show its follow button again.
        other.onBackPressed();
        shadowOf(home).receiveResult(profile.intent, shadowOf(other).getResultCode(), shadowOf(other).getResultIntent());
        final Container list = feed;
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return row(list, 0).itemView.findViewById(R.id.txtFollow).getVisibility() == View.VISIBLE;
            }
        });

        // The sound artwork opens the sound page, keyed by the clip's sound id with isTag false.
        row(feed, 0).itemView.findViewById(R.id.layoutSongsArt).performClick();
        Intent sound = shadowOf(home).getNextStartedActivity();
        assertEquals(clip.soundId, sound.getStringExtra("mSongIdnTag"));
        assertTrue(!sound.getBooleanExtra("isTag", true));
        // The description's first clickable span is the #beach hashtag. Calling its onClick
        // directly opens the tag page for "beach" with isTag true.
        TextView description = row(feed, 0).itemView.findViewById(R.id.txtDescription);
        ((Spanned) description.getText()).getSpans(0, description.length(), ClickableSpan.class)[0].onClick(description);
        Intent tag = shadowOf(home).getNextStartedActivity();
        assertEquals("beach", tag.getStringExtra("mSongIdnTag"));
        assertTrue(tag.getBooleanExtra("isTag", false));
        // The earnings area opens EarningActivity.
        row(feed, 0).itemView.findViewById(R.id.lout_earning).performClick();
        assertEquals(".activity.EarningActivity", started(feed));
    }

    @Test
    public void saveThenShareToAnAppDownloadsWatermarksCountsAndHandsTheFileOn() throws Exception {
        // Storage permissions are granted so the download can write its file.
        shadowOf(FeedSupport.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // A package is registered with the shadow package manager so that share target counts as
        // installed when its option is picked.
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        whatsapp.applicationInfo = new ApplicationInfo();
        whatsapp.applicationInfo.packageName = "com.whatsapp";
        shadowOf(FeedSupport.app().getPackageManager()).installPackage(whatsapp);
        final Store.Video clip = FeedSupport.post(FeedSupport.user("Sam"), "share me", "PUBLIC");
        Container feed = openFeed(FeedSupport.user("Sue"));
        NewMainHomeActivity home = (NewMainHomeActivity) feed.getContext();
        final TextView downloads = row(feed, 0).itemView.findViewById(R.id.txtDownload);
        // The expected file is built with the same FileUtils path and naming helpers the app uses,
        // so the test can check its size and Uri.
        final File saved = new File(FileUtils.getDownloadVideoSavePath(home, false, false), FileUtils.GetVideoName(home, clip.id));

        row(feed, 0).itemView.findViewById(R.id.layoutShare).performClick();
        // A download from the share sheet raises the store's counter and the row text to 1, shows
        // the file-saved toast and leaves a non-empty file.
        ShadowDialog.getLatestDialog().findViewById(R.id.layoutDownload).performClick();
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return clip.downloads == 1 && downloads.getText().toString().equals("1");
            }
        });
        assertEquals(home.getString(R.string.file_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(saved.length() > 0);

        row(feed, 0).itemView.findViewById(R.id.layoutShare).performClick();
        // Sharing to the installed app sends ACTION_SEND aimed at that package with the saved file
        // as the stream. It also counts as a second download.
        ShadowDialog.getLatestDialog().findViewById(R.id.layoutWhatsapp).performClick();
        Intent send = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.whatsapp", send.getPackage());
        assertEquals(Uri.fromFile(saved), send.getParcelableExtra(Intent.EXTRA_STREAM));
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return clip.downloads == 2 && downloads.getText().toString().equals("2");
            }
        });
    }

    @Test
    public void ownerChangesPrivacyAndDeletesFromTheFeedAndTheProfileGridShowsBoth() throws Exception {
        shadowOf(FeedSupport.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Store.User me = FeedSupport.user("Mia");
        final Store.Video kept = FeedSupport.post(me, "kept", "PUBLIC");
        final Store.Video doomed = FeedSupport.post(me, "doomed", "PUBLIC");
        final Container feed = openFeed(me);
        final NewMainHomeActivity home = (NewMainHomeActivity) feed.getContext();
        final VideoFeedAdapter adapter = (VideoFeedAdapter) feed.getAdapter();
        // "kept" is the older post, so it sits at position 1 and must be scrolled into view before
        // its row exists.
        feed.scrollToPosition(1);
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return row(feed, 1) != null;
            }
        });
        row(feed, 1).itemView.findViewById(R.id.layoutShare).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The edit section of the share sheet is visible because the signed-in user owns the
        // video.
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.layoutEditLayout).getVisibility());
        sheet.findViewById(R.id.layoutPrivacy).performClick();
        // The privacy screen is launched by hand from the recorded intent. It starts with public
        // checked, and choosing only-me finishes it after setting the store's privacy to PRIVATE.
        final Activity privacy = AppTestSupport.launch(shadowOf(home).getNextStartedActivity());
        assertTrue(((CheckBox) privacy.findViewById(R.id.cv_public)).isChecked());
        privacy.findViewById(R.id.ll_only_me).performClick();
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return privacy.isFinishing();
            }
        });
        assertEquals("PRIVATE", kept.privacy);
        assertEquals("Privacy changed to PRIVATE.", ShadowToast.getTextOfLatestToast());

        feed.scrollToPosition(0);
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return row(feed, 0) != null;
            }
        });
        row(feed, 0).itemView.findViewById(R.id.layoutShare).performClick();
        // Deleting the newer post at row 0 removes it from the store and leaves "kept" first in
        // the adapter.
        ShadowDialog.getLatestDialog().findViewById(R.id.layoutDelete).performClick();
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return adapter.getItemCount() > 0 && adapter.getItem(0).getId().equals(kept.id);
            }
        });
        assertTrue(!AppTestSupport.server().store.videos.containsKey(doomed.id));
        assertEquals(home.getString(R.string.msg_video_delete), ShadowToast.getTextOfLatestToast());

        // The profile grid then lists only the remaining video, already marked PRIVATE.
        home.findViewById(R.id.ll_profile).performClick();
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView grid = home.findViewById(R.id.rcv_videos);
                return grid != null && grid.getAdapter().getItemCount() == 1
                        && ((TagSoundAdapter) grid.getAdapter()).getItem(0).getPrivacy().equals("PRIVATE");
            }
        });
    }

    @Test
    public void aFailedNextPageShowsRetryAndPagingWorksAgainAfterIt() throws Exception {
        Store.User owner = FeedSupport.user("Rita");
        for (int i = 0; i < 11; i++) {
            FeedSupport.post(owner, "r" + i, "PUBLIC");
        }
        final Container feed = openFeed(null);
        final View timeOut = feed.getRootView().findViewById(R.id.layoutNetworkTimeOut);
        // Pointing the api.base.url property at an unreachable address makes the page request
        // triggered by the scroll below fail, which shows the time-out layout.
        System.setProperty("api.base.url", "http://127.0.0.1:1/");
        feed.scrollToPosition(8);
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return timeOut.getVisibility() == View.VISIBLE;
            }
        });
        AppTestSupport.server();
        // Retry hides the time-out layout at once and reloads the feed back to its 11 items.
        feed.getRootView().findViewById(R.id.btnRetry).performClick();
        assertEquals(View.GONE, timeOut.getVisibility());
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return feed.getAdapter().getItemCount() == 11 && feed.getChildCount() > 0;
            }
        });
        // Scrolling near the end again must bring index 10 to view type 0, so paging works after
        // the failure.
        feed.scrollToPosition(8);
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return feed.getAdapter().getItemViewType(10) == 0;
            }
        });
    }

    @Test
    public void aFailedLikeShowsTheServersMessageAndTheButtonStaysUsable() throws Exception {
        Store.Video clip = FeedSupport.post(FeedSupport.user("Gil"), "soon gone", "PUBLIC");
        Container feed = openFeed(FeedSupport.user("Gwen"));
        // The clip is removed from the store after the feed has loaded, so the like request
        // targets a missing video. The server's "Video not found" message appears in an alert, and
        // the button is enabled again.
        AppTestSupport.server().store.videos.remove(clip.id);
        final View like = row(feed, 0).itemView.findViewById(R.id.imgLike);
        like.performClick();
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog alert = ShadowDialog.getLatestDialog();
                return alert != null && alert.findViewById(R.id.tv_msg) != null && like.isEnabled();
            }
        });
        assertEquals("Video not found", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_msg)).getText().toString());
    }

    @Test
    public void aGuestCannotSendACommentAndTouchingTheFieldAsksToSignIn() throws Exception {
        FeedSupport.post(FeedSupport.user("Gus"), "quiet", "PUBLIC");
        Container feed = openFeed(null);
        row(feed, 0).itemView.findViewById(R.id.layoutComments).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText field = dialog.findViewById(R.id.edComments);
        field.setText("hello");
        // For a guest, send stays disabled even when the field has text.
        assertTrue(!dialog.findViewById(R.id.imgSend).isEnabled());
        // A down and up touch on the field asks the guest to sign in exactly once, and assertNull
        // confirms no second screen was started.
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(".activity.SignInActivity", started(feed));
        assertNull(shadowOf((Activity) feed.getContext()).getNextStartedActivity());
    }
}
