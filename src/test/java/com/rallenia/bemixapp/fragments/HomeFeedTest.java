package com.rallenia.bemixapp.fragments;

import android.content.Intent;
import android.view.View;

import com.rallenia.bemixapp.AppTestSupport;
import com.rallenia.bemixapp.FeedSupport;
import com.rallenia.bemixapp.R;
import com.rallenia.bemixapp.activity.NewMainHomeActivity;
import com.rallenia.bemixapp.adapter.VideoFeedAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import backend.Store;
import im.ene.toro.widget.Container;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class HomeFeedTest {

    @Test
    public void explore() throws Exception {
        Store.User owner = FeedSupport.user("Olga");
        final Store.Video v = FeedSupport.post(owner, "hello #sunny day", "PUBLIC");
        FeedSupport.signIn(null);
        final NewMainHomeActivity home = AppTestSupport.launch(new Intent(FeedSupport.app(), NewMainHomeActivity.class));
        final Container[] c = new Container[1];
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                c[0] = home.findViewById(R.id.player_container);
                return c[0] != null && c[0].getAdapter().getItemCount() > 0 && c[0].getChildCount() > 0;
            }
        });
        System.out.println("SCREEN " + AppTestSupport.screenText(home));
        VideoFeedAdapter.SimplePlayerViewHolder h = (VideoFeedAdapter.SimplePlayerViewHolder) c[0].findViewHolderForAdapterPosition(0);
        System.out.println("H " + h + " views " + v.views + " size " + c[0].getWidth() + "x" + c[0].getHeight());
        for (int i = 0; i < 30; i++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        com.google.android.exoplayer2.Player pl = ((com.google.android.exoplayer2.ui.PlayerView) h.itemView.findViewById(R.id.player)).getPlayer();
        System.out.println("playing " + h.isPlaying() + " views " + v.views + " player " + pl + " state " + (pl == null ? -1 : pl.getPlaybackState()) + " err " + (pl == null ? null : pl.getPlayerError()) + " buf " + pl.getBufferedPosition() + " dur " + pl.getDuration() + " tracks " + pl.getCurrentTrackGroups().length);
        h.itemView.performClick();
        System.out.println("after click playing " + h.isPlaying());
        h.itemView.performClick();
        System.out.println("after click2 playing " + h.isPlaying()+ " state " + pl.getPlaybackState());
    }
}
