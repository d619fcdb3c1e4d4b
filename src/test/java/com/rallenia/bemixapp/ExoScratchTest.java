package com.rallenia.bemixapp;

import android.os.Looper;
import com.google.android.exoplayer2.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import java.util.concurrent.TimeUnit;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExoScratchTest {
    @Test
    public void t() throws Exception {
        backend.Store.User u = FeedSupport.user("X");
        backend.Store.Video v = FeedSupport.post(u, "x", "PUBLIC");
        SimpleExoPlayer p = new SimpleExoPlayer.Builder(FeedSupport.app()).build();
        p.addListener(new Player.Listener() {
            public void onPlaybackStateChanged(int s) { System.out.println("STATE " + s); }
            public void onPlayerError(ExoPlaybackException e) { System.out.println("ERR " + e); e.printStackTrace(System.out); }
        });
        p.setMediaItem(MediaItem.fromUri(v.videoUrl));
        p.prepare();
        p.setPlayWhenReady(true);
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        System.out.println("state " + p.getPlaybackState() + " tracks " + p.getCurrentTrackGroups().length + " buf " + p.getBufferedPosition());
    }
}
