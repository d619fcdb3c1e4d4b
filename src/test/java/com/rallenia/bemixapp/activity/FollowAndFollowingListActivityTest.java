/*
 * Robolectric test of the follow lists reached from the profile tab. The signed-in user follows 21
 * others; the test opens the following list, goes from a row to that user's profile, then to its
 * followers list, then back to the signed-in user's own profile. It then checks that the earlier
 * screens still load further pages, and that unfollowing from a list row and from a profile both
 * reach the backend. Waiting, row clicks and paging go through the ProfileTestData helpers.
 */
package com.rallenia.bemixapp.activity;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.rallenia.bemixapp.AppTestSupport;
import com.rallenia.bemixapp.ProfileTestData;
import com.rallenia.bemixapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import backend.Store;

import static com.rallenia.bemixapp.ProfileTestData.clickRow;
import static com.rallenia.bemixapp.ProfileTestData.nextPage;
import static com.rallenia.bemixapp.ProfileTestData.waitCount;
import static com.rallenia.bemixapp.ProfileTestData.waitShown;
import static com.rallenia.bemixapp.ProfileTestData.waitText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FollowAndFollowingListActivityTest {

    @Test
    public void followListsPageFollowAndOpenProfilesEvenWhenNested() throws Exception {
        Store.User me = ProfileTestData.user("Lea");
        // 21 followings: one more than the 20 rows the list shows at first, so a second page
        // exists.
        Store.User[] stars = new Store.User[21];
        for (int i = 0; i < stars.length; i++) {
            stars[i] = ProfileTestData.user("Star");
            me.followings.add(stars[i].id);
        }
        // Eleven clips, so the star's grid is checked at 11 before and after it is paged.
        for (int i = 0; i < 11; i++) {
            ProfileTestData.upload(stars[0], "star clip " + i, "PUBLIC");
        }
        ProfileTestData.upload(me, "lea clip", "PUBLIC");
        ProfileTestData.signIn(me);
        NewMainHomeActivity home = ProfileTestData.openProfileTab().get();
        waitText(home, R.id.tv_total_following, "21");
        home.findViewById(R.id.tv_following).performClick();
        FollowAndFollowingListActivity following = AppTestSupport.next(home);
        assertEquals(home.getString(R.string.following), ((TextView) following.findViewById(R.id.tv_heading)).getText().toString());
        RecyclerView rows = following.findViewById(R.id.rvUser);
        waitCount(rows, 21); // 20 rows and the loading footer

        // a star's profile, its followers list, and a profile from there
        clickRow(rows, 0, 0);
        ShadowActivity.IntentForResult started = shadowOf(following).getNextStartedActivityForResult();
        OtherUserProfileActivity star = AppTestSupport.launch(started.intent);
        // The star's profile button reads "following" because the signed-in user follows every
        // star.
        waitText(star, R.id.tv_edit_profile, star.getString(R.string.following));
        RecyclerView grid = star.findViewById(R.id.rcv_videos);
        waitCount(grid, 11);
        star.findViewById(R.id.tv_followers).performClick();
        FollowAndFollowingListActivity fans = AppTestSupport.next(star);
        // The star has one follower, the signed-in user, who is in row 0.
        waitCount((RecyclerView) fans.findViewById(R.id.rvUser), 1);
        clickRow((RecyclerView) fans.findViewById(R.id.rvUser), 0, 0);
        OtherUserProfileActivity mine = AppTestSupport.next(fans);
        // A profile of the signed-in user shows "edit profile" instead of a follow button.
        waitText(mine, R.id.tv_edit_profile, mine.getString(R.string.edit_profile));
        waitCount((RecyclerView) mine.findViewById(R.id.rcv_videos), 1);

        // back on the star's profile and on the first list, both still page
        nextPage(grid, 11);
        nextPage(rows, 21);
        // The following button in row 1 unfollows stars[1]; the row must switch to its follow
        // button, and the backend must drop the follow.
        clickRow(rows, 1, R.id.tv_following);
        waitShown(rows, 1, R.id.tv_follow);
        assertFalse(AppTestSupport.server().store.follows(me.id, stars[1].id));
        star.findViewById(R.id.tv_edit_profile).performClick();
        // Unfollowing from the star's profile must turn its button back to "follow".
        waitText(star, R.id.tv_edit_profile, star.getString(R.string.follow));
        star.onBackPressed();
        // The star profile's result, handed to the list, must update row 0 without a reload.
        shadowOf(following).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(star).getResultIntent());
        waitShown(rows, 0, R.id.tv_follow);
        assertFalse(AppTestSupport.server().store.follows(me.id, stars[0].id));
    }
}
