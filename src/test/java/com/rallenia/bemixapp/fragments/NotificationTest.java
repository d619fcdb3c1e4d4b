/*
 * Robolectric test of the notifications tab. A second user posts 20 comments, then a like, then a
 * follow through the real `ApiInterface` client, before the owner signs in and opens the tab. It
 * checks that notifications run newest first and that the list pages up to all 22 entries. It also
 * checks that the follow-back label toggles with the owner's followings, and that each row opens a
 * profile, the video pager or the comments dialog. Most checks poll with
 * `AppTestSupport.waitUntil` because loading and rebinding happen asynchronously.
 */
package com.rallenia.bemixapp.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.rallenia.bemixapp.AppTestSupport;
import com.rallenia.bemixapp.FeedSupport;
import com.rallenia.bemixapp.R;
import com.rallenia.bemixapp.activity.NewMainHomeActivity;
import com.rallenia.bemixapp.api.ApiClient;
import com.rallenia.bemixapp.api.ApiInterface;
import com.rallenia.bemixapp.model.VideoFeed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import backend.Store;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    /**
     * Only rows the layout manager has laid out can be found; for any other position
     * `findViewByPosition` returns null and this throws.
     */
    private static String text(RecyclerView list, int position) {
        return ((TextView) list.getLayoutManager().findViewByPosition(position).findViewById(R.id.txtMessage)).getText().toString();
    }

    @Test
    public void likesFollowsAndCommentsArePagedAndOpenTheirScreens() throws Exception {
        final Store.User me = FeedSupport.user("Nora");
        Store.Video clip = FeedSupport.post(me, "mine", "PUBLIC");
        final Store.User fan = FeedSupport.user("Fay");
        ApiInterface api = ApiClient.getClient().create(ApiInterface.class);
        // The order is 20 comments, then the like, then the follow, so newest first puts the
        // follow at row 0, the like at row 1 and comment "c19" at row 2.
        for (int i = 0; i < 20; i++) {
            api.callAddComments(FeedSupport.token(fan), clip.id, RequestBody.create(MediaType.parse("application/json"), "{\"comment\":\"c" + i + "\"}"), 1).execute();
        }
        api.callLikeVideo(FeedSupport.token(fan), clip.id).execute();
        api.callFollowUser(FeedSupport.token(fan), me.id).execute();
        FeedSupport.signIn(me);
        final NewMainHomeActivity home = AppTestSupport.launch(new Intent(FeedSupport.app(), NewMainHomeActivity.class));
        home.findViewById(R.id.ll_notification).performClick();
        // A one-element array lets the anonymous `Callable` store the list, since captured locals
        // must be final.
        final RecyclerView[] list = new RecyclerView[1];
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                list[0] = home.findViewById(R.id.rvListNotification);
                // More than two children means rows 0 to 2 exist before their texts are read.
                return list[0] != null && list[0].getChildCount() > 2;
            }
        });
        // The row text is also passed as the assertion message, so a failure shows what was
        // actually rendered.
        assertTrue(text(list[0], 0), text(list[0], 0).startsWith("Fay Tester started following you. | "));
        assertTrue(text(list[0], 1).startsWith("Fay Tester liked your video. | "));
        assertTrue(text(list[0], 2).startsWith("Fay Tester commented: c19 | "));
        // There are 22 notifications in all, yet the list first reports 21. Only after scrolling
        // to the end does it reach 22, with view type 0 at the last position.
        assertEquals(21, list[0].getAdapter().getItemCount());
        list[0].scrollToPosition(20);
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list[0].getAdapter().getItemCount() == 22 && list[0].getAdapter().getItemViewType(21) == 0;
            }
        });

        // Row 0 may have been recycled while the list was at position 20, so the test scrolls back
        // and waits for it to be laid out again.
        list[0].scrollToPosition(0);
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list[0].getLayoutManager().findViewByPosition(0) != null;
            }
        });
        final TextView followBack = list[0].getLayoutManager().findViewByPosition(0).findViewById(R.id.txtFollow);
        assertEquals("Follow", followBack.getText().toString());
        // One click follows `fan` back and the label becomes "Friends"; a second click unfollows
        // and it returns to "Follow". Each step is confirmed against `me.followings`.
        followBack.performClick();
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The view is looked up again on every poll because rebinding can replace the
                // row's views.
                TextView label = list[0].getLayoutManager().findViewByPosition(0).findViewById(R.id.txtFollow);
                return me.followings.contains(fan.id) && label.getText().toString().equals("Friends");
            }
        });
        list[0].getLayoutManager().findViewByPosition(0).findViewById(R.id.txtFollow).performClick();
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TextView label = list[0].getLayoutManager().findViewByPosition(0).findViewById(R.id.txtFollow);
                return !me.followings.contains(fan.id) && label.getText().toString().equals("Follow");
            }
        });

        // The follow row opens `fan`'s profile for a result with request code 562, while the like
        // row starts the pager with the clip first and `From` = 0.
        list[0].getLayoutManager().findViewByPosition(0).performClick();
        ShadowActivity.IntentForResult profile = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(562, profile.requestCode);
        assertEquals(fan.id, profile.intent.getStringExtra("mUserId"));
        list[0].getLayoutManager().findViewByPosition(1).performClick();
        Intent liked = shadowOf(home).getNextStartedActivity();
        assertEquals(clip.id, ((ArrayList<VideoFeed>) liked.getSerializableExtra("mTagSoundList")).get(0).getId());
        assertEquals(0, liked.getIntExtra("From", -1));
        // The static `isDirectOpenComment` flag reads false both before and after the comment row
        // is opened.
        assertTrue(!NotificationFragment.isDirectOpenComment);
        list[0].getLayoutManager().findViewByPosition(2).performClick();
        AppTestSupport.next(home);
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog comments = ShadowDialog.getLatestDialog();
                RecyclerView rows = comments == null ? null : (RecyclerView) comments.findViewById(R.id.rvCommentsList);
                // The comments dialog must list all 20 comments the fan posted.
                return rows != null && rows.getAdapter().getItemCount() == 20;
            }
        });
        assertTrue(!NotificationFragment.isDirectOpenComment);
    }
}
