/*
 * Searches users by name from the profile tab's add-friend screen. Twenty-one users share the
 * name, so the results need a second page. The search starts offline to check the timeout layout
 * and Retry, then loads both pages. Following the last row must mark that row as following and
 * record exactly that user in the follower's followings.
 */
package com.rallenia.bemixapp.activity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.rallenia.bemixapp.AppTestSupport;
import com.rallenia.bemixapp.ProfileTestData;
import com.rallenia.bemixapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

import backend.Store;

import static com.rallenia.bemixapp.ProfileTestData.clickRow;
import static com.rallenia.bemixapp.ProfileTestData.nextPage;
import static com.rallenia.bemixapp.ProfileTestData.waitCount;
import static com.rallenia.bemixapp.ProfileTestData.waitShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserListActivityTest {

    @Test
    public void addFriendsSearchesByNamePagesAndFollows() throws Exception {
        Store.User me = ProfileTestData.user("Ada");
        ProfileTestData.upload(me, "ada clip", "PUBLIC");
        String name = "Kim" + UUID.randomUUID().toString().substring(0, 6);
        // Twenty-one users with the same name fill one page of twenty, plus one on the second
        // page.
        for (int i = 0; i < 21; i++) {
            ProfileTestData.user(name);
        }
        ProfileTestData.signIn(me);
        NewMainHomeActivity home = ProfileTestData.openProfileTab().get();
        home.findViewById(R.id.ll_add_friend).performClick();
        UserListActivity screen = AppTestSupport.next(home);

        ConnectivityManager network = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // With the active network info cleared, the app sees no connection when the search is
        // submitted.
        shadowOf(network).setActiveNetworkInfo(null);
        SearchView search = screen.findViewById(R.id.searchView);
        // Spaces around the name check that the query is trimmed before searching.
        search.setQuery(" " + name + " ", false);
        ((EditText) search.findViewById(R.id.search_src_text)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        View offline = screen.findViewById(R.id.layoutNetworkTimeOut);
        assertTrue(offline.isShown());
        shadowOf(network).setActiveNetworkInfo(online);
        screen.findViewById(R.id.btnRetry).performClick();
        RecyclerView rows = screen.findViewById(R.id.rvUser);
        waitCount(rows, 21); // 20 rows and the loading footer
        assertFalse(offline.isShown());
        // Loads the second page, so that row 20 holds the twenty-first user.
        nextPage(rows, 21);
        clickRow(rows, 20, R.id.tv_follow);
        waitShown(rows, 20, R.id.tv_following);
        TextView followed = rows.findViewHolderForAdapterPosition(20).itemView.findViewById(R.id.tv_username);
        // The single user followed has the name shown in the tapped row.
        assertEquals(followed.getText().toString(), AppTestSupport.server().store.users.get(me.followings.iterator().next()).userName);
        assertEquals(1, me.followings.size());
    }
}
