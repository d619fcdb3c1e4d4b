/*
 * Robolectric test of another user's profile opened from the home feed. The signed-in user gets
 * one public clip, liked by a second user who follows them and owns 12 clips. The test opens that
 * user's profile from the first feed row and toggles follow through "friend" and back. It then
 * pages the video grid and shows the liked list. Last, it checks that the result handed back on
 * back press hides the follow button in the feed row.
 */
package com.rallenia.bemixapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.rallenia.bemixapp.AppTestSupport;
import com.rallenia.bemixapp.ProfileTestData;
import com.rallenia.bemixapp.R;
import com.rallenia.bemixapp.model.Owner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.Callable;

import backend.Store;

import static com.rallenia.bemixapp.ProfileTestData.clickRow;
import static com.rallenia.bemixapp.ProfileTestData.waitCount;
import static com.rallenia.bemixapp.ProfileTestData.waitText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OtherUserProfileActivityTest {

    @Test
    public void profileFromTheFeedFollowsPagesAndHandsTheStateBack() throws Exception {
        Store.User me = ProfileTestData.user("Max");
        final Store.User oli = ProfileTestData.user("Oli");
        // Oli already follows Max, so Max following back makes them friends.
        oli.followings.add(me.id);
        // Oli's like puts Max's clip into Oli's liked list, which is expected to hold one clip
        // below.
        ProfileTestData.upload(me, "mine", "PUBLIC").likes.add(oli.id);
        for (int i = 0; i < 12; i++) {
            ProfileTestData.upload(oli, "o" + i, "PUBLIC");
        }
        ProfileTestData.signIn(me);
        final NewMainHomeActivity home = ProfileTestData.home().get();
        ProfileTestData.homeFeedDeletePending();
        RecyclerView feed = home.findViewById(R.id.player_container);
        clickRow(feed, 0, R.id.txtUserName);
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        // The profile is started for a result with request code 562, which is handed back to home
        // at the end.
        assertEquals(562, started.requestCode);
        final OtherUserProfileActivity profile = AppTestSupport.launch(started.intent);

        waitText(profile, R.id.tv_header_user_name, "Oli Tester");
        assertEquals(oli.userName, ((TextView) profile.findViewById(R.id.tv_user_name)).getText().toString());
        // Oli follows only Max.
        assertEquals("1", ((TextView) profile.findViewById(R.id.tv_total_following)).getText().toString());
        assertEquals(profile.getString(R.string.follow), ((TextView) profile.findViewById(R.id.tv_edit_profile)).getText().toString());

        profile.findViewById(R.id.tv_edit_profile).performClick();
        // Follow, then unfollow, then follow again: the button goes friend, follow, friend, and
        // the backend follows each step.
        waitText(profile, R.id.tv_edit_profile, profile.getString(R.string.friend));
        assertTrue(AppTestSupport.server().store.friends(me.id, oli.id));
        profile.findViewById(R.id.tv_edit_profile).performClick();
        waitText(profile, R.id.tv_edit_profile, profile.getString(R.string.follow));
        assertFalse(AppTestSupport.server().store.follows(me.id, oli.id));
        profile.findViewById(R.id.tv_edit_profile).performClick();
        waitText(profile, R.id.tv_edit_profile, profile.getString(R.string.friend));

        RecyclerView grid = profile.findViewById(R.id.rcv_videos);
        // The first page shows 11 of Oli's 12 clips; scrolling to the last loaded position fetches
        // the 12th.
        waitCount(grid, 11);
        grid.scrollToPosition(10);
        waitCount(grid, 12);
        profile.findViewById(R.id.layoutLike).performClick();
        waitCount((RecyclerView) profile.findViewById(R.id.rcv_like_videos), 1);

        profile.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
        Intent result = shadowOf(profile).getResultIntent();
        // pos 0 is the feed row the profile was opened from, and the model carries the new follow
        // state.
        assertEquals(0, result.getIntExtra("pos", -1));
        assertTrue(((Owner) result.getSerializableExtra("model")).getFollow());
        shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, result);
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView feed = home.findViewById(R.id.player_container);
                // With the follow state handed back, the feed row's follow button must be hidden
                // without a reload.
                return !feed.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.txtFollow).isShown();
            }
        });
    }
}
