// Stands in for Toro's ExoPlayerViewHelper (im.ene.toro.exoplayer): plays one Uri with an ExoPlayer shown
// on the ToroPlayer's PlayerView (looping when the Config says so) and reports its states to the
// ToroPlayer.EventListeners.
package im.ene.toro.exoplayer;

import android.net.Uri;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;

import java.util.ArrayList;
import java.util.List;

import im.ene.toro.ToroPlayer;
import im.ene.toro.media.PlaybackInfo;
import im.ene.toro.widget.Container;

public class ExoPlayerViewHelper {

    private final ToroPlayer player;
    private final Uri uri;
    private final Config config;
    private final List<ToroPlayer.EventListener> listeners = new ArrayList<>();
    private PlaybackInfo playbackInfo = new PlaybackInfo();
    private SimpleExoPlayer exoPlayer;

    private final Player.Listener exoListener = new Player.Listener() {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int state) {
            for (ToroPlayer.EventListener listener : new ArrayList<>(listeners)) {
                if (state == Player.STATE_BUFFERING) {
                    listener.onBuffering();
                } else if (state == Player.STATE_READY) {
                    if (playWhenReady) {
                        listener.onPlaying();
                    } else {
                        listener.onPaused();
                    }
                } else if (state == Player.STATE_ENDED) {
                    listener.onCompleted();
                }
            }
        }

        @Override
        public void onRenderedFirstFrame() {
            for (ToroPlayer.EventListener listener : new ArrayList<>(listeners)) {
                listener.onFirstFrameRendered();
            }
        }
    };

    /**
     * fileExt is ignored here, so ExoPlayer infers the media type from the Uri alone; Toro uses
     * the extension to choose the media source type.
     */
    public ExoPlayerViewHelper(ToroPlayer player, Uri uri, String fileExt, Config config) {
        this.player = player;
        this.uri = uri;
        this.config = config;
    }

    public void initialize(Container container, PlaybackInfo playbackInfo) {
        if (playbackInfo != null) {
            this.playbackInfo = playbackInfo;
        }
        if (exoPlayer == null) {
            exoPlayer = ToroExo.with(container.getContext()).requestPlayer();
            exoPlayer.addListener(exoListener);
            exoPlayer.setRepeatMode(config.mediaSourceBuilder.looping ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
            exoPlayer.setMediaItem(MediaItem.fromUri(uri));
            if (this.playbackInfo.resumeWindow >= 0) {
                exoPlayer.seekTo(this.playbackInfo.resumeWindow, this.playbackInfo.resumePosition);
            }
            exoPlayer.prepare();
            ((PlayerView) player.getPlayerView()).setPlayer(exoPlayer);
        }
    }

    public PlaybackInfo getLatestPlaybackInfo() {
        if (exoPlayer != null) {
            playbackInfo = new PlaybackInfo(exoPlayer.getCurrentWindowIndex(), exoPlayer.getCurrentPosition());
        }
        return playbackInfo;
    }

    public void addPlayerEventListener(ToroPlayer.EventListener listener) {
        listeners.add(listener);
    }

    public void removePlayerEventListener(ToroPlayer.EventListener listener) {
        listeners.remove(listener);
    }

    public void play() {
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(true);
        }
    }

    public void pause() {
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(false);
        }
    }

    public boolean isPlaying() {
        return exoPlayer != null && exoPlayer.getPlayWhenReady();
    }

    public void release() {
        if (exoPlayer != null) {
            getLatestPlaybackInfo();
            ((PlayerView) player.getPlayerView()).setPlayer(null);
            exoPlayer.removeListener(exoListener);
            ToroExo.with(player.getPlayerView().getContext()).releasePlayer(exoPlayer);
            exoPlayer = null;
        }
        listeners.clear();
    }
}
