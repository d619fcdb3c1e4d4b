package com.rallenia.bemixapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.rallenia.bemixapp.AppTestSupport;
import com.rallenia.bemixapp.ProfileTestData;
import com.rallenia.bemixapp.R;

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
public class FollowAndFollowingListActivityTest {

    static boolean shown(RecyclerView list, int position, int child) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(child).getVisibility() == View.VISIBLE;
    }

    @Test
    public void ownFollowingListPagesUnfollowsAndOpensProfiles() throws Exception {
        Store.User me = ProfileTestData.user("Lea");
        Store.User[] stars = new Store.User[21];
        for (int i = 0; i < stars.length; i++) {
            stars[i] = ProfileTestData.user("Star");
            me.followings.add(stars[i].id);
        }
        ProfileTestData.upload(me, "lea clip", "PUBLIC");
        ProfileTestData.signIn(me);
        NewMainHomeActivity home = ProfileTestData.openProfileTab();
        waitText(home, R.id.tv_total_following, "21");
        home.findViewById(R.id.tv_following).performClick();
        FollowAndFollowingListActivity list = AppTestSupport.next(home);
        assertEquals(home.getString(R.string.following), ((android.widget.TextView) list.findViewById(R.id.tv_heading)).getText().toString());

        final RecyclerView rows = list.findViewById(R.id.rvUser);
        waitCount(rows, 21); // 20 rows and the loading footer
        rows.scrollToPosition(20);
        waitCount(rows, 21);
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !((com.rallenia.bemixapp.adapter.UserListAdapter) rows.getAdapter()).isLoadingAdded();
            }
        });

        clickRow(rows, 0, R.id.tv_following);
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shown(rows, 0, R.id.tv_follow);
            }
        });
        assertFalse(AppTestSupport.server().store.follows(me.id, stars[0].id));

        clickRow(rows, 0, 0);
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        OtherUserProfileActivity profile = AppTestSupport.launch(started.intent);
        waitText(profile, R.id.tv_user_name, stars[0].userName);
        profile.findViewById(R.id.tv_edit_profile).performClick();
        waitText(profile, R.id.tv_edit_profile, profile.getString(R.string.following));
        profile.onBackPressed();
        shadowOf(list).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(profile).getResultIntent());
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shown(rows, 0, R.id.tv_following);
            }
        });
        assertTrue(AppTestSupport.server().store.follows(me.id, stars[0].id));
    }
}
