package com.rallenia.bemixapp.fragments;

import android.app.Dialog;
import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.rallenia.bemixapp.AppTestSupport;
import com.rallenia.bemixapp.ProfileTestData;
import com.rallenia.bemixapp.R;
import com.rallenia.bemixapp.activity.FollowAndFollowingListActivity;
import com.rallenia.bemixapp.activity.NewMainHomeActivity;
import com.rallenia.bemixapp.activity.PrivacyAndSettingsActivty;
import com.rallenia.bemixapp.activity.TagSoundDetailsActivity;
import com.rallenia.bemixapp.activity.PrivacySelectionActivity;
import com.rallenia.bemixapp.activity.UserListActivity;
import com.rallenia.bemixapp.model.VideoFeed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import backend.Store;

import static com.rallenia.bemixapp.ProfileTestData.clickRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyProfileFragmentTest {

    static String text(NewMainHomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    @Test
    public void ownProfileShowsHeaderPagedGridsAndItsEntries() throws Exception {
        final Store.User me = ProfileTestData.user("Mia");
        me.bioData = "Dancing daily";
        Store.User fan = ProfileTestData.user("Fan");
        fan.followings.add(me.id);
        me.followings.add(fan.id);
        for (int i = 0; i < 12; i++) {
            ProfileTestData.upload(me, "clip " + i, "PUBLIC").likes.add(fan.id);
        }
        ProfileTestData.upload(fan, "fan clip", "PUBLIC").likes.add(me.id);
        ProfileTestData.signIn(me);
        final NewMainHomeActivity home = ProfileTestData.openProfileTab();

        assertEquals("Mia Tester", text(home, R.id.tv_header_user_name));
        assertEquals(me.userName, text(home, R.id.tv_user_name));
        assertEquals("Dancing daily", text(home, R.id.tv_bio));
        assertEquals("1", text(home, R.id.tv_total_following));
        assertEquals("1", text(home, R.id.tv_total_followers));
        assertEquals("12", text(home, R.id.tv_total_likes));

        final RecyclerView grid = home.findViewById(R.id.rcv_videos);
        assertEquals(11, grid.getAdapter().getItemCount()); // first page of 10 and the loading footer
        grid.scrollToPosition(10);
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getAdapter().getItemCount() == 12;
            }
        });

        clickRow(grid, 2, 0);
        Intent details = shadowOf(home).getNextStartedActivity();
        assertEquals(TagSoundDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(1, details.getIntExtra("From", 0));
        assertEquals(2, details.getIntExtra("mPosition", -1));
        assertEquals("clip 9", ((ArrayList<VideoFeed>) details.getSerializableExtra("mTagSoundList")).get(2).getDescription());

        home.findViewById(R.id.layoutLike).performClick();
        final RecyclerView liked = home.findViewById(R.id.rcv_like_videos);
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return liked.getAdapter().getItemCount() == 1 && liked.isShown();
            }
        });

        home.findViewById(R.id.tv_likes1).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("\"Mia Tester\" Total got 12 Likes", ((TextView) dialog.findViewById(R.id.tv_show_like)).getText().toString());

        home.findViewById(R.id.tv_followers).performClick();
        Intent followers = shadowOf(home).getNextStartedActivity();
        assertEquals(FollowAndFollowingListActivity.class.getName(), followers.getComponent().getClassName());
        assertEquals(home.getString(R.string.followers), followers.getStringExtra("title"));
        home.findViewById(R.id.ll_add_friend).performClick();
        assertEquals(UserListActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.ll_settings).performClick();
        assertEquals(PrivacyAndSettingsActivty.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /** Taps share on the pager's row and then the sheet's entry with the given id. */
    static void shareEntry(Activity pager, int position, int entry) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        final RecyclerView feed = pager.findViewById(R.id.player_container);
        clickRow(feed, position, R.id.layoutShare);
        ShadowDialog.getLatestDialog().findViewById(entry).performClick();
    }

    /** Changes a video's privacy from the pager's share sheet through PrivacySelectionActivity. */
    static void changePrivacy(ActivityController<TagSoundDetailsActivity> pager, int position, int option) throws Exception {
        shareEntry(pager.get(), position, R.id.layoutPrivacy);
        Intent intent = shadowOf(pager.get()).getNextStartedActivity();
        pager.pause();
        final PrivacySelectionActivity select = AppTestSupport.launch(intent);
        select.findViewById(option).performClick();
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
        Store.Video c0 = ProfileTestData.upload(me, "c0", "PUBLIC");
        Store.Video c1 = ProfileTestData.upload(me, "c1", "PUBLIC");
        final Store.Video c2 = ProfileTestData.upload(me, "c2", "PUBLIC");
        ProfileTestData.signIn(me);
        RuntimeEnvironment.setQualifiers("w360dp-h640dp");
        ActivityController<NewMainHomeActivity> homeCtl = Robolectric.buildActivity(NewMainHomeActivity.class).setup();
        final NewMainHomeActivity home = homeCtl.get();
        home.findViewById(R.id.ll_profile).performClick();
        final RecyclerView grid;
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView g = home.findViewById(R.id.rcv_videos);
                return g != null && g.getAdapter().getItemCount() == 3;
            }
        });
        grid = home.findViewById(R.id.rcv_videos);
        clickRow(grid, 0, 0);
        Intent intent = shadowOf(home).getNextStartedActivity();
        homeCtl.pause();
        ActivityController<TagSoundDetailsActivity> pagerCtl = Robolectric.buildActivity(TagSoundDetailsActivity.class, intent).setup();

        changePrivacy(pagerCtl, 2, R.id.ll_only_me);
        shareEntry(pagerCtl.get(), 0, R.id.layoutDelete);
        final RecyclerView feed = pagerCtl.get().findViewById(R.id.player_container);
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return feed.getAdapter().getItemCount() == 2;
            }
        });
        changePrivacy(pagerCtl, 0, R.id.ll_friends);
        assertEquals(2, feed.getAdapter().getItemCount());
        assertFalse(AppTestSupport.server().store.videos.containsKey(c2.id));

        pagerCtl.get().findViewById(R.id.imgClose).performClick();
        homeCtl.resume();
        assertEquals("PRIVATE", c0.privacy);
        assertEquals("FRIENDS", c1.privacy);
        ArrayList<VideoFeed> shown = ((com.rallenia.bemixapp.adapter.TagSoundAdapter) grid.getAdapter()).getAllItem();
        assertEquals(2, shown.size());
        assertEquals("c1 FRIENDS", shown.get(0).getDescription() + " " + shown.get(0).getPrivacy());
        assertEquals("c0 PRIVATE", shown.get(1).getDescription() + " " + shown.get(1).getPrivacy());
    }
}
