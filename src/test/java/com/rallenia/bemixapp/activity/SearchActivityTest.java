/*
 * Searches from the Discover tab of the home screen, using a random key so that only the seeded
 * user, sound and hashtag can match. The search starts with no network so the timeout layout and
 * its Retry button are exercised. After that, each of the three result tabs (users, sounds,
 * hashtags) must load exactly one row, and tapping it must open the right screen with the right
 * extras. A final query that matches nothing must show the empty-state text and become the first
 * entry of the saved search history.
 */
package com.rallenia.bemixapp.activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.TextView;

import com.rallenia.bemixapp.AppTestSupport;
import com.rallenia.bemixapp.ProfileTestData;
import com.rallenia.bemixapp.R;
import com.rallenia.bemixapp.model.Sound;
import com.rallenia.bemixapp.util.TinyDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;
import java.util.concurrent.Callable;

import backend.Store;

import static com.rallenia.bemixapp.ProfileTestData.clickRow;
import static com.rallenia.bemixapp.ProfileTestData.waitCount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    /** Shows the search tab at the given page and returns its result list. */
    static RecyclerView tab(SearchActivity screen, int page) {
        ((ViewPager) screen.findViewById(R.id.mViewpager)).setCurrentItem(page);
        // Assumes the fragment manager lists the tab fragments in pager order, so index page is
        // that page's fragment.
        return screen.getSupportFragmentManager().getFragments().get(page).getView().findViewById(R.id.rvUser);
    }

    @Test
    public void searchFromDiscoverFindsUsersSoundsAndHashtags() throws Exception {
        // Six random characters keep the user name and the hashtag unique in a shared store, so
        // every tab finds exactly the one seeded match.
        String key = "Jaz" + UUID.randomUUID().toString().substring(0, 6);
        Store.User jaz = ProfileTestData.user(key);
        Store.Video video = ProfileTestData.upload(jaz, "dance #" + key, "PUBLIC");
        Store.User me = ProfileTestData.user("Rui");
        ProfileTestData.signIn(me);
        NewMainHomeActivity home = ProfileTestData.home().get();
        home.findViewById(R.id.ll_discover).performClick();
        // Running the main looper's pending work puts the Discover views in place before the
        // search field is used.
        shadowOf(Looper.getMainLooper()).idle();
        ConnectivityManager network = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // Clearing the active network info makes the app see no connection; the saved value is put
        // back before Retry.
        shadowOf(network).setActiveNetworkInfo(null);
        ((SearchView) home.findViewById(R.id.serachtext)).setQuery(key, false);
        home.findViewById(R.id.btnSearch).performClick();
        SearchActivity screen = AppTestSupport.next(home);

        RecyclerView users = tab(screen, 0);
        View offline = ((View) users.getParent()).findViewById(R.id.layoutNetworkTimeOut);
        // Offline, the users tab shows the timeout layout instead of results.
        assertTrue(offline.isShown());
        shadowOf(network).setActiveNetworkInfo(online);
        offline.findViewById(R.id.btnRetry).performClick();
        waitCount(users, 1);
        assertFalse(offline.isShown());
        clickRow(users, 0, 0);
        Intent profile = shadowOf(screen).getNextStartedActivity();
        assertEquals(OtherUserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(jaz.id, profile.getStringExtra("mUserId"));

        RecyclerView sounds = tab(screen, 1);
        waitCount(sounds, 1);
        clickRow(sounds, 0, 0);
        Intent soundPage = shadowOf(screen).getNextStartedActivity();
        assertEquals(TagSoundActivity.class.getName(), soundPage.getComponent().getClassName());
        // Defaulting to true makes this check fail if the extra is missing, not only if it is
        // true; the same trick is used with false for the hashtag row below.
        assertFalse(soundPage.getBooleanExtra("isTag", true));
        assertEquals(video.soundId, soundPage.getStringExtra("mSongIdnTag"));
        // The sound row must carry the sound of the uploaded video, with the URL the store holds
        // for it.
        Store.Sound sound = AppTestSupport.server().store.sounds.get(video.soundId);
        assertEquals(sound.url, ((Sound) soundPage.getSerializableExtra("mSound")).getUrl());

        RecyclerView tags = tab(screen, 2);
        waitCount(tags, 1);
        clickRow(tags, 0, 0);
        Intent tagPage = shadowOf(screen).getNextStartedActivity();
        assertTrue(tagPage.getBooleanExtra("isTag", false));
        // For a hashtag the shared extra holds the tag text, without the leading hash.
        assertEquals(key, tagPage.getStringExtra("mSongIdnTag"));

        ((SearchView) screen.findViewById(R.id.serachtext)).setQuery("zz" + key, true);
        // Index 2 is the hashtag fragment, which is still the current page after the last tab
        // switch.
        final TextView empty = screen.getSupportFragmentManager().getFragments().get(2).getView().findViewById(R.id.tv_no_data);
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return empty.isShown();
            }
        });
        assertEquals(screen.getString(R.string.no_results_found), empty.getText().toString());
        // The submitted query is saved first in the mHistoryList string list kept in TinyDB.
        assertEquals("zz" + key, new TinyDB(screen).getListString("mHistoryList").get(0));
    }
}
