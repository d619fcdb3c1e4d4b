/*
 * Robolectric tests for the main activity's Discover tab. Each test seeds data through the shared
 * test helpers and signs in (null means a guest). It then launches the activity, clicks the tab
 * and polls with waitUntil until the lists that load in the background have rows to click. Each
 * click that opens another screen is checked by popping the next started intent from the
 * activity's shadow, so clicks and pops must stay in the same order. The search test reads and
 * writes the query history that TinyDB keeps under "mHistoryList".
 */
package com.rallenia.bemixapp.fragments;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.rallenia.bemixapp.AppTestSupport;
import com.rallenia.bemixapp.FeedSupport;
import com.rallenia.bemixapp.R;
import com.rallenia.bemixapp.activity.NewMainHomeActivity;
import com.rallenia.bemixapp.model.VideoFeed;
import com.rallenia.bemixapp.util.TinyDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DiscoverTest {

    /**
     * Pops the next intent the activity started. Each call consumes one intent, and it returns
     * null when none are left, so a click that starts nothing makes the following assertion fail.
     */
    private static Intent started(NewMainHomeActivity home) {
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void trendingHashtagsOpenTheirPagesAndVideos() throws Exception {
        Store.User owner = FeedSupport.user("Tara");
        Store.Video older = FeedSupport.post(owner, "#toptrend one", "PUBLIC");
        Store.Video newer = FeedSupport.post(owner, "#toptrend two", "PUBLIC");
        // A very large view count on the newer post shows how the trend row shortens it:
        // 1000000000 must appear as "1B" on the row checked below.
        newer.views = 1000000000;
        FeedSupport.signIn(null);
        final NewMainHomeActivity home = AppTestSupport.launch(new Intent(FeedSupport.app(), NewMainHomeActivity.class));
        home.findViewById(R.id.ll_discover).performClick();
        // A one-element array lets the anonymous Callable hand the found inner list back out,
        // because locals it captures must be final.
        final RecyclerView[] thumbs = new RecyclerView[1];
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView trends = home.findViewById(R.id.rvListTrend);
                // Both the trend list and its first row may not exist yet while the Discover
                // fragment is still loading, so each lookup is null-checked inside the poll.
                View first = trends == null ? null : trends.getLayoutManager().findViewByPosition(0);
                thumbs[0] = first == null ? null : (RecyclerView) first.findViewById(R.id.rvHorizontalList);
                // Three children means the two seeded posts plus a trailing item, which holds the
                // layoutMore view clicked at position 2 below.
                return thumbs[0] != null && thumbs[0].getChildCount() == 3;
            }
        });
        View trend = home.<RecyclerView>findViewById(R.id.rvListTrend).getLayoutManager().findViewByPosition(0);
        assertEquals("toptrend", ((TextView) trend.findViewById(R.id.txtHashtag)).getText().toString());
        assertEquals("1B", ((TextView) trend.findViewById(R.id.txtUsed)).getText().toString());

        // The hashtag header, the trailing "more" item and a thumbnail each start a screen, and
        // each intent is popped right after its click.
        trend.findViewById(R.id.layoutHashTag).performClick();
        Intent tag = started(home);
        assertEquals("toptrend", tag.getStringExtra("mSongIdnTag"));
        assertTrue(tag.getBooleanExtra("isTag", false));
        thumbs[0].getLayoutManager().findViewByPosition(2).findViewById(R.id.layoutMore).performClick();
        assertEquals("toptrend", started(home).getStringExtra("mSongIdnTag"));
        // The thumbnail at position 1 opens TagSoundDetailsActivity with the whole tag list and
        // that position, and element 1 of the list is the older post.
        thumbs[0].getLayoutManager().findViewByPosition(1).findViewById(R.id.imgThumb).performClick();
        Intent video = started(home);
        assertEquals(".activity.TagSoundDetailsActivity", video.getComponent().getShortClassName());
        assertEquals(1, video.getIntExtra("mPosition", -1));
        assertEquals(7, video.getIntExtra("From", -1));
        assertEquals(older.id, ((ArrayList<VideoFeed>) video.getSerializableExtra("mTagSoundList")).get(1).getId());
    }

    @Test
    public void searchKeepsAHistoryOfTheLastQueries() throws Exception {
        AppTestSupport.server();
        FeedSupport.signIn(null);
        final NewMainHomeActivity home = AppTestSupport.launch(new Intent(FeedSupport.app(), NewMainHomeActivity.class));
        home.findViewById(R.id.ll_discover).performClick();
        // Running the pending fragment transactions right away makes the Discover fragment's
        // search view findable straight after the tab click.
        home.getSupportFragmentManager().executePendingTransactions();
        TinyDB tinyDB = new TinyDB(home);
        // Seeds a full ten-entry history that already holds "cats" at the end, so the test can
        // check both moving a repeat to the front and trimming.
        tinyDB.putListString("mHistoryList", new ArrayList<>(Arrays.asList("q1", "q2", "q3", "q4", "q5", "q6", "q7", "q8", "q9", "cats")));
        SearchView search = home.findViewById(R.id.serachtext);
        // The query is submitted with spaces around it, and the started intent carries it trimmed
        // to "cats".
        search.setQuery(" cats ", true);
        assertEquals("cats", started(home).getStringExtra("mQuery"));
        search.setQuery("dogs", true);
        assertEquals("dogs", started(home).getStringExtra("mQuery"));
        // Traced: submitting "cats" moved it from the end to the front (cats, q1..q9). "dogs" then
        // went in front, giving eleven entries, and the list was cut back to ten by dropping q9.
        assertEquals(Arrays.asList("dogs", "cats", "q1", "q2", "q3", "q4", "q5", "q6", "q7", "q8"), tinyDB.getListString("mHistoryList"));

        // A down touch on the search text field is what opens the history panel.
        search.findViewById(R.id.search_src_text).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        final RecyclerView history = home.findViewById(R.id.rvListHistory);
        assertEquals(View.VISIBLE, home.findViewById(R.id.layoutHistory).getVisibility());
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return history.getChildCount() > 1;
            }
        });
        // Row 1 of the history is "cats". Clicking it reruns that search and moves "cats" back to
        // the front of the stored list.
        history.getLayoutManager().findViewByPosition(1).findViewById(R.id.layoutItem).performClick();
        assertEquals("cats", started(home).getStringExtra("mQuery"));
        assertEquals("cats", tinyDB.getListString("mHistoryList").get(0));
        // Clearing empties the stored list and hides the history list. The back button then hides
        // the whole history panel.
        home.findViewById(R.id.txtClearHistory).performClick();
        assertTrue(tinyDB.getListString("mHistoryList").isEmpty());
        assertEquals(View.GONE, history.getVisibility());
        home.findViewById(R.id.imgBack).performClick();
        assertEquals(View.GONE, home.findViewById(R.id.layoutHistory).getVisibility());
    }
}
