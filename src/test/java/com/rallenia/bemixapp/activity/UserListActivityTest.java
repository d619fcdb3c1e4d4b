package com.rallenia.bemixapp.activity;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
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
import java.util.concurrent.Callable;

import backend.Store;

import static com.rallenia.bemixapp.ProfileTestData.clickRow;
import static com.rallenia.bemixapp.ProfileTestData.waitCount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UserListActivityTest {

    @Test
    public void addFriendsSearchesByNamePagesAndFollows() throws Exception {
        Store.User me = ProfileTestData.user("Ada");
        ProfileTestData.upload(me, "ada clip", "PUBLIC");
        String name = "Kim" + UUID.randomUUID().toString().substring(0, 6);
        Store.User[] found = new Store.User[21];
        for (int i = 0; i < found.length; i++) {
            found[i] = ProfileTestData.user(name);
        }
        ProfileTestData.signIn(me);
        NewMainHomeActivity home = ProfileTestData.openProfileTab();
        home.findViewById(R.id.ll_add_friend).performClick();
        UserListActivity screen = AppTestSupport.next(home);

        SearchView search = screen.findViewById(R.id.searchView);
        search.setQuery(" " + name + " ", false);
        EditText field = search.findViewById(R.id.search_src_text);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        final RecyclerView rows = screen.findViewById(R.id.rvUser);
        waitCount(rows, 21); // 20 rows and the loading footer
        rows.scrollToPosition(20);
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows.getAdapter().getItemCount() == 21 && !((com.rallenia.bemixapp.adapter.UserListAdapter) rows.getAdapter()).isLoadingAdded();
            }
        });

        clickRow(rows, 20, R.id.tv_follow);
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows.findViewHolderForAdapterPosition(20).itemView.findViewById(R.id.tv_following).isShown();
            }
        });
        String followed = ((TextView) rows.findViewHolderForAdapterPosition(20).itemView.findViewById(R.id.tv_username)).getText().toString();
        assertTrue(AppTestSupport.server().store.follows(me.id, AppTestSupport.server().store.userByName(followed).id));
        assertEquals(1, me.followings.size());
    }
}
