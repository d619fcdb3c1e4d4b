/*
 * Plays the video at the path passed in the "path" intent extra, looping it full-screen. Playback
 * starts once the player is prepared, unless it was paused first. Tapping the main layout toggles
 * between play and pause, and the paused flag and play icon follow that state. Leaving the screen
 * always pauses the video, and the close button acts like Back.
 */
package com.rallenia.bemixapp.activity;

import android.annotation.SuppressLint;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.rallenia.bemixapp.R;

public class FinalPreviewActivity extends BaseActivity {
    private String vidPath = "";
    private VideoView videoView;
    private ImageView iv_play_pause;
    /**
     * True while playback is paused by a tap or by onPause. It stops onPrepared from starting
     * playback again on its own.
     */
    private boolean paused = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_final_preview);
        vidPath = getIntent().getStringExtra("path");
        initView();
        setupVideoView();
    }

    /*final view setup*/
    private void setupVideoView() {
        videoView.seekTo(0);
        videoView.setVideoURI(Uri.parse(vidPath));
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Looping is set once the player is prepared, and playback starts automatically at
                // that point unless the video was paused.
                mp.setLooping(true);
                if (!paused) {
                    startVideo();
                }
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initView() {
        videoView = $(R.id.video_view);
        iv_play_pause = $(R.id.iv_play_pause);
        $(R.id.ll_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // A tap anywhere on the main layout toggles playback based on whether the VideoView is
        // currently playing.
        $(R.id.rl_main).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoView != null) {
                    if (videoView.isPlaying()) {
                        pauseVideo();
                    } else {
                        startVideo();
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The play icon is hidden while playing and shown while paused, so it always matches the
     * paused flag.
     */
    private void startVideo() {
        if (videoView != null) {
            videoView.start();
        }
        paused = false;
        iv_play_pause.setVisibility(View.GONE);
    }

    private void pauseVideo() {
        if (videoView != null) {
            videoView.pause();
        }
        paused = true;
        iv_play_pause.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // After the screen is left, the video stays paused with the play icon showing until the
        // user taps the screen.
        pauseVideo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
