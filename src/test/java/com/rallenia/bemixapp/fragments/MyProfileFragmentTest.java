/*
 * Robolectric tests that drive the profile tab of the home screen against a backend `Store` seeded
 * through `ProfileTestData`. The first test builds a user with known following, follower and like
 * counts. It checks the header, the paged video and liked grids, and the likes dialog. It also
 * checks the screen each header control starts, and that an edit result rewrites the name. The
 * second test opens the full-screen pager from the grid and changes privacy and deletes there. It
 * then checks the store, the pager adapter and, after returning, the grid adapter. `shareEntry`
 * and `changePrivacy` wrap the share-sheet flow that the second test repeats.
 */
package com.rallenia.bemixapp.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.rallenia.bemixapp.AppTestSupport;
import com.rallenia.bemixapp.ProfileTestData;
import com.rallenia.bemixapp.R;
import com.google.gson.Gson;
import com.rallenia.bemixapp.activity.EditProfileActivity;
import com.rallenia.bemixapp.activity.FollowAndFollowingListActivity;
import com.rallenia.bemixapp.activity.NewMainHomeActivity;
import com.rallenia.bemixapp.activity.PrivacyAndSettingsActivty;
import com.rallenia.bemixapp.activity.PrivacySelectionActivity;
import com.rallenia.bemixapp.activity.TagSoundDetailsActivity;
import com.rallenia.bemixapp.activity.UserListActivity;
import com.rallenia.bemixapp.adapter.TagSoundAdapter;
import com.rallenia.bemixapp.adapter.VideoFeedAdapter;
import com.rallenia.bemixapp.model.Owner;
import com.rallenia.bemixapp.model.VideoFeed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import backend.Store;

import static com.rallenia.bemixapp.ProfileTestData.clickRow;
import static com.rallenia.bemixapp.ProfileTestData.nextPage;
import static com.rallenia.bemixapp.ProfileTestData.waitCount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyProfileFragmentTest {

    /**
     * The view must be a `TextView`; if the id is absent, `findViewById` gives null and the call
     * fails with a `NullPointerException`.
     */
    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Each call takes one intent off the shadow's queue of started activities, so calls must
     * follow the clicks in the same order; with nothing queued it fails on null.
     */
    static String started(Activity screen) {
        return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void ownProfileShowsHeaderPagedGridsAndItsEntries() throws Exception {
        Store.User me = ProfileTestData.user("Mia");
        me.bioData = "Dancing daily";
        Store.User fan = ProfileTestData.user("Fan");
        me.followings.add(fan.id);
        // This loop supplies the 1200 followers that the header shows as "1.2K".
        for (int i = 0; i < 1200; i++) {
            ProfileTestData.user("Fan").followings.add(me.id);
        }
        // Twelve uploads, each liked once by `fan`, give the header's total of 12 likes; `fan`'s
        // own clip, liked by `me`, becomes the single entry of the liked grid.
        for (int i = 0; i < 12; i++) {
            ProfileTestData.upload(me, "clip " + i, "PUBLIC").likes.add(fan.id);
        }
        ProfileTestData.upload(fan, "fan clip", "PUBLIC").likes.add(me.id);
        ProfileTestData.signIn(me);
        ProfileTestData.homeFeedDeletePending();
        NewMainHomeActivity home = ProfileTestData.openProfileTab().get();

        assertEquals("Mia Tester", text(home, R.id.tv_header_user_name));
        assertEquals(me.userName, text(home, R.id.tv_user_name));
        assertEquals("Dancing daily", text(home, R.id.tv_bio));
        // The count is "1" because `fan` is the only user added to `me.followings`.
        assertEquals("1", text(home, R.id.tv_total_following));
        assertEquals("1.2K", text(home, R.id.tv_total_followers));
        assertEquals("12", text(home, R.id.tv_total_likes));

        RecyclerView grid = home.findViewById(R.id.rcv_videos);
        assertEquals(11, grid.getAdapter().getItemCount()); // first page of 10 and the loading footer
        // Once all 12 clips are loaded, row 2 is "clip 9", so the grid and the list handed to the
        // pager run newest first (clip 11, clip 10, clip 9).
        nextPage(grid, 12);
        clickRow(grid, 2, 0);
        Intent details = shadowOf(home).getNextStartedActivity();
        assertEquals(TagSoundDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The profile grid sends `From` = 1, while a like notification opens the same pager with 0
        // (see `NotificationTest`).
        assertEquals(1, details.getIntExtra("From", 0));
        assertEquals(2, details.getIntExtra("mPosition", -1));
        assertEquals("clip 9", ((ArrayList<VideoFeed>) details.getSerializableExtra("mTagSoundList")).get(2).getDescription());

        // Switching to the likes tab loads a separate grid; `waitCount` holds until its one item,
        // the fan clip, is present.
        home.findViewById(R.id.layoutLike).performClick();
        RecyclerView liked = home.findViewById(R.id.rcv_like_videos);
        waitCount(liked, 1);
        assertTrue(liked.isShown());

        home.findViewById(R.id.tv_likes1).performClick();
        TextView likes = ShadowDialog.getLatestDialog().findViewById(R.id.tv_show_like);
        // The dialog quotes the full display name and the same total of 12 shown in the header.
        assertEquals("\"Mia Tester\" Total got 12 Likes", likes.getText().toString());

        home.findViewById(R.id.tv_followers).performClick();
        Intent followers = shadowOf(home).getNextStartedActivity();
        assertEquals(FollowAndFollowingListActivity.class.getName(), followers.getComponent().getClassName());
        assertEquals(home.getString(R.string.followers), followers.getStringExtra("title"));
        // `ll_add_friend`, `ll_settings` and `tv_edit_profile` each queue one started intent,
        // which is read straight after its click.
        home.findViewById(R.id.ll_add_friend).performClick();
        assertEquals(UserListActivity.class.getName(), started(home));
        home.findViewById(R.id.ll_settings).performClick();
        assertEquals(PrivacyAndSettingsActivty.class.getName(), started(home));
        home.findViewById(R.id.tv_edit_profile).performClick();
        Intent edit = shadowOf(home).getNextStartedActivity();
        assertEquals(EditProfileActivity.class.getName(), edit.getComponent().getClassName());
        // The `Owner` carries only names; delivering it as "model" with `RESULT_OK` makes the
        // header show first and last name, "Mira Lane".
        Owner edited = new Gson().fromJson("{\"firstName\":\"Mira\",\"lastName\":\"Lane\",\"userName\":\"mira\"}", Owner.class);
        shadowOf(home).receiveResult(edit, Activity.RESULT_OK, new Intent().putExtra("model", edited));
        assertEquals("Mira Lane", text(home, R.id.tv_header_user_name));
    }

    /** Taps share on the pager's row and then the sheet's entry with the given id. */
    static void shareEntry(Activity pager, int position, int entry) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // `clickRow` is given the `layoutShare` id, so it taps that child inside the row; the
        // newest dialog is then the share sheet it opened.
        clickRow((RecyclerView) pager.findViewById(R.id.player_container), position, R.id.layoutShare);
        ShadowDialog.getLatestDialog().findViewById(entry).performClick();
    }

    /** Changes a video's privacy from the pager's share sheet through PrivacySelectionActivity. */
    static void changePrivacy(ActivityController<TagSoundDetailsActivity> pager, int position, int option) throws Exception {
        shareEntry(pager.get(), position, R.id.layoutPrivacy);
        // The privacy entry starts `PrivacySelectionActivity`; its intent is taken from the
        // pager's shadow and launched by hand.
        Intent intent = shadowOf(pager.get()).getNextStartedActivity();
        // The pager is paused while the selection screen is in front and resumed only once that
        // screen is finishing, so the pager's resume handling runs after the new privacy is
        // chosen.
        pager.pause();
        final PrivacySelectionActivity select = AppTestSupport.launch(intent);
        select.findViewById(option).performClick();
        // Finishing follows the option click asynchronously, so the state is polled rather than
        // checked once.
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return select.isFinishing();
            }
        });
        pager.resume();
    }

    @Test
    public void privacyChangesAndDeletesInThePagerReachTheRightVideos() throws Exception {
        Store.User me = ProfileTestData.user("Pia");
        // There are 11 uploads, one more than a page of 10. The grid's first page holds c10 down
        // to c1, and c0 is only reachable by paging inside the pager.
        Store.Video[] c = new Store.Video[11];
        for (int i = 0; i < c.length; i++) {
            c[i] = ProfileTestData.upload(me, "c" + i, "PUBLIC");
        }
        ProfileTestData.signIn(me);
        ActivityController<NewMainHomeActivity> homeCtl = ProfileTestData.openProfileTab();
        NewMainHomeActivity home = homeCtl.get();
        RecyclerView grid = home.findViewById(R.id.rcv_videos);
        // Row 0 of the newest-first grid is c10, so the pager opens on c10.
        clickRow(grid, 0, 0);
        Intent intent = shadowOf(home).getNextStartedActivity();
        // Home is paused while the pager is in front and resumed at the end, which makes its grid
        // refresh from the pager's changes.
        homeCtl.pause();
        ActivityController<TagSoundDetailsActivity> pagerCtl = Robolectric.buildActivity(TagSoundDetailsActivity.class, intent).setup();
        RecyclerView feed = pagerCtl.get().findViewById(R.id.player_container);
        feed.scrollToPosition(8);
        nextPage(feed, 11); // the pager's own page 2 holds c0, past the grid's first page

        // In the pager, position i holds c(10 − i), so position 10 is c0 and position 2 is c8;
        // both become PRIVATE through the "only me" option.
        changePrivacy(pagerCtl, 10, R.id.ll_only_me);
        changePrivacy(pagerCtl, 2, R.id.ll_only_me);
        // Deleting position 0 removes c10, so the feed shrinks from 11 to 10 and c9 moves to
        // position 0; the next call therefore sets c9 to FRIENDS.
        shareEntry(pagerCtl.get(), 0, R.id.layoutDelete);
        waitCount(feed, 10);
        changePrivacy(pagerCtl, 0, R.id.ll_friends);
        assertFalse(AppTestSupport.server().store.videos.containsKey(c[10].id));
        assertEquals("c9 FRIENDS", ((VideoFeedAdapter) feed.getAdapter()).getItem(0).getDescription() + " " + c[9].privacy);
        assertEquals("c8 PRIVATE", ((VideoFeedAdapter) feed.getAdapter()).getItem(1).getDescription() + " " + c[8].privacy);
        assertEquals("PRIVATE", c[0].privacy);

        pagerCtl.get().findViewById(R.id.imgClose).performClick();
        homeCtl.resume();
        ArrayList<VideoFeed> shown = ((TagSoundAdapter) grid.getAdapter()).getAllItem();
        // The grid started with c10..c1 (10 items). Deleting c10 leaves 9, from c9 (FRIENDS) down
        // to c1 (PUBLIC). c0 was never on the grid's page, so its change to PRIVATE does not
        // appear here.
        assertEquals(9, shown.size());
        assertEquals("c9 FRIENDS", shown.get(0).getDescription() + " " + shown.get(0).getPrivacy());
        assertEquals("c8 PRIVATE", shown.get(1).getDescription() + " " + shown.get(1).getPrivacy());
        assertEquals("c1 PUBLIC", shown.get(8).getDescription() + " " + shown.get(8).getPrivacy());
    }
}
