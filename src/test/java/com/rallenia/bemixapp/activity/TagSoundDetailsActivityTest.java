/*
 * Checks that the swipe-through video pager opened from a hashtag grid loads its next page by
 * itself, without growing the grid, and that likes made in the pager reach the store. It then
 * opens the pager with no videos (source 7) against an unreachable server to check Retry and that
 * later pages keep the scroll position. Last, it opens a single video (source 8) and closes it,
 * which must return to the main screen.
 */
package com.rallenia.bemixapp.activity;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.rallenia.bemixapp.AppTestSupport;
import com.rallenia.bemixapp.ProfileTestData;
import com.rallenia.bemixapp.R;
import com.rallenia.bemixapp.adapter.TagSoundAdapter;
import com.rallenia.bemixapp.adapter.VideoFeedAdapter;
import com.rallenia.bemixapp.model.Sound;
import com.rallenia.bemixapp.model.VideoFeed;
import com.rallenia.bemixapp.util.NavigationsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.Callable;

import backend.Store;

import static com.rallenia.bemixapp.ProfileTestData.clickRow;
import static com.rallenia.bemixapp.ProfileTestData.waitCount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TagSoundDetailsActivityTest {

    @Test
    public void pagerFromAGridPagesOnItsOwnAndAPushOpenedVideoGoesBackToTheMainScreen() throws Exception {
        Store.User me = ProfileTestData.user("Ivy");
        String tag = "Pager" + UUID.randomUUID().toString().substring(0, 6);
        Store.Video first = null;
        for (int i = 0; i < 11; i++) {
            Store.Video v = ProfileTestData.upload(me, "part " + i + " #" + tag, "PUBLIC");
            // Keeps the first upload, which later receives the like made through the last pager
            // row.
            first = first == null ? v : first;
        }
        ProfileTestData.signIn(me);
        ProfileTestData.homeFeedDeletePending();
        NewMainHomeActivity home = ProfileTestData.home().get();
        NavigationsUtil.openTagSoundActiivty(home, tag, true, new Sound());
        TagSoundActivity tagPage = AppTestSupport.next(home);
        RecyclerView grid = tagPage.findViewById(R.id.mRecyclerView);
        waitCount(grid, 11);
        // Row 9 is the last of the first ten items the grid holds.
        clickRow(grid, 9, 0);
        TagSoundDetailsActivity pager = AppTestSupport.next(tagPage);
        final RecyclerView feed = pager.findViewById(R.id.player_container);
        waitCount(feed, 11); // it loaded page 2 itself
        // The grid still has 10 items, so the pager's second page was loaded by the pager alone.
        assertEquals(10, ((TagSoundAdapter) grid.getAdapter()).getAllItem().size());

        // Row 10 is the eleventh item, the first upload; its like must appear in that video's
        // likes set.
        clickRow(feed, 10, R.id.imgLike);
        final Store.Video oldest = first;
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return oldest.likes.size() == 1;
            }
        });

        // from Discover's trending row (From 7): a failed first load offers Retry; later pages keep the place
        System.setProperty("api.base.url", "http://127.0.0.1:1/");
        NavigationsUtil.openTagSoundDetailActiivty(home, new ArrayList<VideoFeed>(), 0, 1, 1, 7, tag, "");
        final TagSoundDetailsActivity trend = AppTestSupport.next(home);
        try {
            AppTestSupport.waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return trend.findViewById(R.id.layoutNetworkTimeOut).isShown();
                }
            });
        } finally {
            // Placed in a finally block, so the base URL is restored even if the wait times out.
            AppTestSupport.server(); // points the app at the backend again
        }
        // After the failed load no loading dialog is left showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        trend.findViewById(R.id.btnRetry).performClick();
        final RecyclerView trendFeed = trend.findViewById(R.id.player_container);
        waitCount(trendFeed, 11); // 10 and the loading footer
        // Scrolling near the end of the ten loaded items makes the list fetch the next page. The
        // wait ends once the loading footer has been removed.
        trendFeed.scrollToPosition(8);
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !((VideoFeedAdapter) trendFeed.getAdapter()).isLoadingAdded();
            }
        });
        // A first visible position above 0 shows that appending the page did not reset the list to
        // the top.
        assertTrue(((LinearLayoutManager) trendFeed.getLayoutManager()).findFirstVisibleItemPosition() > 0);

        // Source 8 with a video id opens that single video.
        NavigationsUtil.openTagSoundDetailActiivty(home, new ArrayList<VideoFeed>(), 0, 1, 1, 8, first.id, "");
        TagSoundDetailsActivity pushed = AppTestSupport.next(home);
        waitCount((RecyclerView) pushed.findViewById(R.id.player_container), 1);
        pushed.findViewById(R.id.imgClose).performClick();
        assertEquals(NewMainHomeActivity.class.getName(), ProfileTestData.waitStarted(pushed).getComponent().getClassName());
        assertTrue(pushed.isFinishing());
    }
}
