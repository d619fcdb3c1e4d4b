/*
 * Runs the video edit screen. It previews a clip in a VideoView, with a second MediaPlayer for
 * added music, and lets the user place animated stickers, set two volumes, pick or trim a song,
 * apply effects and choose a cover. setUpData reads the intent extras. resetMedia prepares both
 * players and starts them together, and a 50 ms Timer keeps the music, seek bar and time labels in
 * step with the video. Pressing Next runs SaveThread, whose nested runnables chain a sticker
 * overlay, a volume mix with scaling and bitrate limits, and an mp3 extraction through EpEditor
 * before the upload screen opens. The isClickOnNext flag is shared across these steps and blocks
 * clicks and playback while a render or exit is under way.
 */
package com.rallenia.bemixapp.activity;

import Jni.VideoUitls;

import VideoHandle.EpEditor;
import VideoHandle.OnEditorListener;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import cn.garlavik.ezfilter.media.util.MediaUtil;

import com.rallenia.bemixapp.R;
import com.rallenia.bemixapp.adapter.StickerAdapter;
import com.rallenia.bemixapp.api.ApiClient;
import com.rallenia.bemixapp.api.ApiInterface;
import com.rallenia.bemixapp.model.EffectModel;
import com.rallenia.bemixapp.model.EffectRowModel;
import com.rallenia.bemixapp.model.ErrorPojoClass;
import com.rallenia.bemixapp.model.MusicTrimModel;
import com.rallenia.bemixapp.model.StickerTypeModel;
import com.rallenia.bemixapp.trimvideo.VideoCoverSelectionActivity;
import com.rallenia.bemixapp.util.DialogAlertConfirm;
import com.rallenia.bemixapp.util.DisplayMetricsHandler;
import com.rallenia.bemixapp.util.EqualSpacingItemDecoration;
import com.rallenia.bemixapp.util.FileUtils;
import com.rallenia.bemixapp.util.GlobalData;
import com.rallenia.bemixapp.util.GridSpacingItemDecoration;
import com.rallenia.bemixapp.util.HelperLovePhotoGIf;
import com.rallenia.bemixapp.util.LogUtil;
import com.rallenia.bemixapp.util.NetworkManager;
import com.rallenia.bemixapp.util.TinyDB;
import com.rallenia.bemixapp.widget.StickerViewAnimated;
import com.crashlytics.android.Crashlytics;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.fabric.sdk.android.Fabric;

import ir.mahdi.mzip.zip.ZipArchive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Handles its own clicks: every button registered in initView goes to onClick, which dispatches on
 * the view id.
 */
public class VideoEditingActivity extends BaseActivity implements View.OnClickListener {
    private VideoView mVideoView;
    private SeekBar mSeekBar, seek_original_sound, seek_added_sound;
    /**
     * mOriginalVideoPath keeps the incoming clip so the effect screen is always handed that clip,
     * while vidPath may be replaced by the effect result and is what gets previewed and rendered;
     * mCoverPath is filled by SaveAsync after the first preparation or by the cover screen's
     * result.
     */
    private String videofilePath = "", mCoverPath = "", mOriginalVideoPath = "";
    /**
     * An empty mAddedAudioPath means no added music, and many checks compare it with "".
     * finalVideoPath is the fixed FFmpeg output chosen in setUpData. finalAudioPath is set by
     * mixSound and reset to "" when extraction fails.
     */
    private String vidPath = "", mAddedAudioPath = "", finalAudioPath = "", finalVideoPath = "";
    /**
     * mPlayerVideo is the player the VideoView passes to onPrepared and is kept only to change its
     * volume; mPlayerAdded is created and released by this activity in setUpAudiioPlayerAdded and
     * releaseEveryThing.
     */
    private MediaPlayer mPlayerVideo, mPlayerAdded;
    private Timer mTimer;
    private LinearLayout ll_stickerlist, ll_bottom_panel, lout_adjust_sound;
    private TextView mTvelapsedTime, mTvtotalTime, tv_no_stiker, tv_music_name, tv_music_sound, tv_filter_name;
    private ImageView iv_play_pause, iv_adjust_sound, iv_close_adjust, iv_trim_music, iv_beauty;
    /**
     * Holds only the most recent link of the self-restarting sticker animation, which pauseMedia
     * and SaveThread cancel.
     */
    private CountDownTimer countDownTimer;
    private boolean isOnAnim;
    private FrameLayout frmae_control;
    private Context mContext;
    private RecyclerView mRecyclerColorFilter, rvStickerList;
    private TextView tv_gif_sticker, tv_emoji_sticker;
    private View v_emoji_sticker, v_gif_sticker;
    /**
     * Paths of the six sticker-layer screenshots written by SaveThread; SubThread5 reads the
     * folder of the first one.
     */
    private ArrayList<String> stickPathList;
    private String selectedSongName = "";
    /**
     * Volumes range from 0.0 to 1.0; they are applied live to the preview players and written into
     * the FFmpeg volume filters in SubThread3.
     */
    private float originalSoundVol = 1.0f, addedSoundVol = 1.0f;
    /**
     * Stays true for music that came with the intent and turns false once the song picker returns,
     * which is the only case in which enableDisableTrim can show the trim button.
     */
    private boolean isAddedSounundFromSongId = true;
    private boolean isEditedOriginalsound = false;
    private boolean isEditedAddedsound = false;
    private boolean isGif = false;
    /**
     * Set while a render or the exit is in progress; onClick, playMedia and playPauseMedia do
     * nothing while it is true, and openNextActiivty and ErrorThread clear it.
     */
    private boolean isClickOnNext = false;
    /**
     * True when the screen was opened from a sound; it stops SubThread3 from requesting a separate
     * audio extraction and is cleared when the user picks another song.
     */
    private boolean isFromSoundId = false;
    private TinyDB tinyDB;
    /**
     * The grid spacing currently attached to rvStickerList, kept so it can be removed before a new
     * one is added.
     */
    private RecyclerView.ItemDecoration itemDecoration;
    private ArrayList<StickerTypeModel> gifStickerList = new ArrayList<>();
    private ArrayList<StickerTypeModel> emojiStickerList = new ArrayList<>();

    private ArrayList<Bitmap> bitmapList = new ArrayList<>();
    private StickerViewAnimated mCurrentViewNew;
    /**
     * Every StickerViewAnimated on the sticker layer, in the order that animation and frame
     * capture step through them.
     */
    private ArrayList<View> stickerlist = new ArrayList<>();

    public RelativeLayout sticker_holder_layout;
    /**
     * Readiness flags that resetMedia clears and onPrepared checks, so both players start together
     * only when both are ready in the same round.
     */
    private boolean isVideoPrepared = false;
    private boolean isAddAudPrepared = false;

    private boolean isOriginalVideoHasAudio = false;
    /**
     * Origin extras passed through unchanged to VideoUploadAndShareActivity, unless a newly picked
     * song resets them.
     */
    private String isFrom = "";
    private String fromKey = "";
    private String fromValue = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crash reporting is started before the layout is set or any setup runs.
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_video_editing);
        mContext = this;
        // Must run after setContentView, because initView looks up the views of that layout.
        setUpData();
    }

    private void setUpData() {
        // Both paths start from the same "path" extra; only vidPath is later swapped for an effect
        // result.
        vidPath = getIntent().getStringExtra("path");
        mOriginalVideoPath = getIntent().getStringExtra("path");
        mAddedAudioPath = getIntent().getStringExtra("audiofile");
        finalVideoPath = FileUtils.getFinalVideoSavePath(mContext);

        tinyDB = new TinyDB(VideoEditingActivity.this);

        // The isFrom extra must be present, since equals is called on it; when it matches the
        // sound string, the screen behaves as opened from a sound.
        isFrom = getIntent().getStringExtra("isFrom");
        fromKey = getIntent().getStringExtra("fromKey");
        fromValue = getIntent().getStringExtra("fromValue");

        if (isFrom.equals(getString(R.string.sound))) {
            isFromSoundId = true;
        }

        LogUtil.e("TAG", "vidPath==>" + vidPath);
        LogUtil.e("TAG", "isFrom==>" + isFrom);
        LogUtil.e("TAG", "fromKey==>" + fromKey);
        LogUtil.e("TAG", "fromValue==>" + fromValue);
        LogUtil.e("TAG", "isFromSoundId==>" + isFromSoundId);
        LogUtil.e("TAG", "mAddedAudioPath==>" + mAddedAudioPath);

        initView();

        // Checked once against the incoming clip; the result later decides whether Next may
        // render.
        isOriginalVideoHasAudio = isVideoHaveAudioTrack(vidPath);

        // The wake lock taken here is released in onDestroy.
        GlobalData.stratWakeLock(mContext);


    }

    /**
     * Reads the container metadata; only the value "yes" counts as having audio, so a missing key
     * yields false. This matters because every command built in SubThread3 applies a volume filter
     * to the input's audio stream [0:a].
     */
    private boolean isVideoHaveAudioTrack(String vidPath) {
        boolean isRetur = false;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(vidPath);
        String hasAudioStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (hasAudioStr != null && hasAudioStr.equals("yes")) {
            isRetur = true;
        }
        LogUtil.e("TAG", "isOriginalVideoHasAudio==>" + isRetur);
        return isRetur;
    }

    /**
     * Binds the views, sets the volume and seek listeners, and finishes by preparing the media for
     * the first time.
     */
    private void initView() {


        iv_adjust_sound = ((ImageView) $(R.id.iv_adjust_sound));
        iv_close_adjust = ((ImageView) $(R.id.iv_close_adjust));
        iv_trim_music = ((ImageView) $(R.id.iv_trim_music));

        mTvelapsedTime = ((TextView) $(R.id.tv_elapsedTime));
        mTvtotalTime = ((TextView) $(R.id.tv_totalTime));

        mSeekBar = ((SeekBar) $(R.id.seek_bar));
        mVideoView = ((VideoView) $(R.id.video_view));
        frmae_control = ((FrameLayout) $(R.id.frmae_control));
        tv_filter_name = ((TextView) $(R.id.tv_filter_name));

        iv_play_pause = ((ImageView) $(R.id.iv_play_pause));
        iv_beauty = ((ImageView) $(R.id.iv_beauty));
        tv_no_stiker = ((TextView) $(R.id.tv_no_stiker));

        tv_emoji_sticker = ((TextView) $(R.id.tv_emoji_sticker));
        tv_gif_sticker = ((TextView) $(R.id.tv_gif_sticker));
        v_emoji_sticker = $(R.id.v_emoji_sticker);
        v_gif_sticker = $(R.id.v_gif_sticker);

        sticker_holder_layout = ((RelativeLayout) $(R.id.sticker_holder_layout));
        mRecyclerColorFilter = ((RecyclerView) $(R.id.rvColorList));
        rvStickerList = ((RecyclerView) $(R.id.rvStickerList));

        tv_music_sound = ((TextView) $(R.id.tv_music_sound));


        tv_music_name = (TextView) $(R.id.tv_music_name);
        tv_music_name.setSelected(true);
        seek_original_sound = ((SeekBar) $(R.id.seek_original_sound));
        seek_added_sound = ((SeekBar) $(R.id.seek_added_sound));
        lout_adjust_sound = (LinearLayout) $(R.id.lout_adjust_sound);

        ll_bottom_panel = ((LinearLayout) $(R.id.ll_bottom_panel));
        ll_stickerlist = ((LinearLayout) $(R.id.ll_stickerlist));


        // Both volume bars start full to match the 1.0 values in the fields; the listeners below
        // turn progress i into i * 0.01, so 100 gives 1.0 and 50 gives 0.5.
        seek_original_sound.setProgress(100);
        seek_added_sound.setProgress(100);

        $(R.id.iv_add_music).setOnClickListener(this);
        $(R.id.tv_next).setOnClickListener(this);
        $(R.id.ll_close).setOnClickListener(this);
        $(R.id.ll_filter).setOnClickListener(this);
        $(R.id.ll_beauty).setOnClickListener(this);
        $(R.id.iv_play_pause).setOnClickListener(this);
        $(R.id.ll_special_effect).setOnClickListener(this);
        $(R.id.ll_sticker).setOnClickListener(this);
        $(R.id.ll_cover).setOnClickListener(this);
        $(R.id.ll_emoji_sticker).setOnClickListener(this);
        $(R.id.ll_gif_sticker).setOnClickListener(this);
        $(R.id.iv_play_pause).setOnClickListener(this);
        $(R.id.ll_close_bottom_panel).setOnClickListener(this);
        iv_adjust_sound.setOnClickListener(this);
        iv_close_adjust.setOnClickListener(this);
        iv_trim_music.setOnClickListener(this);

        // Without added music, its volume controls start disabled and stay so until
        // playSelectedNewAudio enables them; the audiofile extra must therefore be non-null.
        if (mAddedAudioPath.equals("")) {
            tv_music_sound.setEnabled(false);
            seek_added_sound.setEnabled(false);
        }

        // A screen opened from a sound shows the global song name; otherwise the title of the
        // globally held song data is shown when it is non-empty.
        if (isFromSoundId) {
            tv_music_name.setText(GlobalData.songName);
        } else if (GlobalData.mSongData != null && GlobalData.mSongData.getSongTitle() != null && !GlobalData.mSongData.getSongTitle().equals("")) {
            tv_music_name.setText(GlobalData.mSongData.getSongTitle());
        }


        mRecyclerColorFilter.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
        mRecyclerColorFilter.addItemDecoration(new EqualSpacingItemDecoration(DisplayMetricsHandler.dp2Px((int) getResources().getDimension(R.dimen.colorcorner)), 0));

        // set sound prograss change listener

        seek_original_sound.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Only drags by the user (b true) change the volume; code calls to setProgress,
                // such as those in playSelectedNewAudio, skip this branch and set the fields
                // themselves.
                if (b) {
                    originalSoundVol = (float) (i * .01);
                    // Marks the volume as user-chosen so that playSelectedNewAudio will not reset
                    // it to 0.5 when a song is picked.
                    isEditedOriginalsound = true;
                    if (mPlayerVideo != null) {
                        mPlayerVideo.setVolume(originalSoundVol, originalSoundVol);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        seek_added_sound.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if (b) {
                    addedSoundVol = (float) (i * .01);
                    LogUtil.e("TAG", "onProgressChanged: addedSoundVol==>" + addedSoundVol);
                    // Same rule as the original-sound bar: a user-set value survives a later song
                    // pick.
                    isEditedAddedsound = true;
                    if (mPlayerAdded != null) {
                        mPlayerAdded.setVolume(addedSoundVol, addedSoundVol);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Seeking also resumes playback, so dragging the bar always leaves the video
                // playing.
                if (b && mVideoView != null) {

                    if (!mVideoView.isPlaying()) mVideoView.start();

                    // Example with a 10000 ms video: dragging to 9990, which is above 9980, sends
                    // the bar back to 1; that setProgress call has b false, so this listener does
                    // nothing further. Otherwise the video seeks to i, and the music follows when
                    // i lies within its length or pauses when i is past its end.
                    if (i > mVideoView.getDuration() - 20) {
                        mSeekBar.setProgress(1);
                    } else {
                        mVideoView.seekTo(i);
                        if (mPlayerAdded != null) {
                            if (i < mPlayerAdded.getDuration()) {
                                mPlayerAdded.seekTo(i);
                                if (!mPlayerAdded.isPlaying()) {
                                    mPlayerAdded.start();
                                }
                            } else {
                                mPlayerAdded.pause();
                            }
                        }

                    }


                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Tapping anywhere on the sticker layer, which covers the video, toggles play and pause.
        sticker_holder_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playPauseMedia();
            }
        });
        // The first preparation also sizes the sticker layer and captures the default cover.
        resetMedia(true);
        fillBeautyEffctList();
    }

    /**
     * The trim button is shown only for music picked in the song screen that is longer than the
     * video. Example: a 45000 ms song over a 15000 ms clip shows it, and a 10000 ms song hides it.
     * Music that came with the intent always hides it. The VideoView must be prepared, because its
     * duration is compared, which is why this is called from onPrepared.
     */
    private void enableDisableTrim(String mAddedAudioPath) {
        if (mAddedAudioPath.equals("")) {
            iv_trim_music.setVisibility(View.GONE);
            iv_trim_music.setEnabled(false);
            iv_trim_music.setAlpha(.5f);
        } else if (!isAddedSounundFromSongId) {
            long d = FileUtils.getDurationFromFilePath(mContext, mAddedAudioPath);
            if (d > mVideoView.getDuration()) {
                iv_trim_music.setVisibility(View.VISIBLE);
                iv_trim_music.setEnabled(true);
                iv_trim_music.setAlpha(1f);
            } else {
                iv_trim_music.setVisibility(View.GONE);
                iv_trim_music.setEnabled(false);
                iv_trim_music.setAlpha(.5f);
            }
        } else {
            iv_trim_music.setVisibility(View.GONE);
            iv_trim_music.setEnabled(false);
            iv_trim_music.setAlpha(.5f);
        }
    }

    /**
     * The play button's visibility serves as the paused state: pauseMedia shows it and playMedia
     * hides it, so a visible button means playback should start.
     */
    private void playPauseMedia() {
        LogUtil.e("TAG", "playPauseMedia");
        if (iv_play_pause.getVisibility() == View.VISIBLE) {
            if (!isClickOnNext) {
                playMedia();
            }
        } else {
            pauseMedia();
        }
    }

    public void openBeautyFilter() {
    }

    private void fillBeautyEffctList() {
    }

    /**
     * Reloads vidPath into the VideoView and, once it is prepared, prepares the added music,
     * starts both players together if ready, and starts the timer and sticker animation. It is
     * called on first setup and after every returning screen or song change.
     */
    private void resetMedia(final boolean isFirstTime) {
        // Both flags are cleared so that readiness from an earlier round cannot start this one.
        isVideoPrepared = false;
        isAddAudPrepared = false;
        mSeekBar.setProgress(0);
        // The play button is hidden because playback is expected to begin once preparation
        // finishes.
        iv_play_pause.setVisibility(View.INVISIBLE);
        mVideoView.setVideoURI(Uri.parse(vidPath));
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer mediaPlayer) {
                mPlayerVideo = mediaPlayer;
                mPlayerVideo.setVolume(originalSoundVol, originalSoundVol);
                // The video loops, and the timer restarts the music near each loop end to match.
                mediaPlayer.setLooping(true);

                // The video's pixel size is stored globally, where SubThread5 scales the sticker
                // overlay to it and SubThread3 compares the width with 576.
                GlobalData.bitmapHeight = mediaPlayer.getVideoHeight();
                GlobalData.bitmapWidth = mediaPlayer.getVideoWidth();

                final int position = mediaPlayer.getCurrentPosition();
                final int duration = mediaPlayer.getDuration();
                LogUtil.e("TAG", "onPrepared: duration==>" + duration);
                GlobalData.videoDuration = duration;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Only on the first preparation is the sticker layer resized to the
                        // VideoView's on-screen size and the cover frame captured, so stickers are
                        // placed over the visible video area and the screenshots match it.
                        if (isFirstTime) {
                            ViewGroup.LayoutParams sticker_params = sticker_holder_layout.getLayoutParams();
                            sticker_params.width = mVideoView.getWidth();
                            sticker_params.height = mVideoView.getHeight();
                            sticker_holder_layout.setLayoutParams(sticker_params);
                            capture();
                        }

                        enableDisableTrim(mAddedAudioPath);
                        mTvelapsedTime.setText(FileUtils.makeShortTimeString(VideoEditingActivity.this, position / 1000));
                        mTvtotalTime.setText(FileUtils.makeShortTimeString(VideoEditingActivity.this, duration / 1000));
                        mSeekBar.setMax(mediaPlayer.getDuration());

                    }
                });
                // The added player is prepared here, before the check below pairs it with the video.
                setUpAudiioPlayerAdded(mAddedAudioPath);
                isVideoPrepared = true;
                mediaPlayer.start();
                mediaPlayer.pause();

                // An empty music path counts as ready. A non-empty path to a missing file leaves
                // the flag false, so neither player is started here and the screen waits for a
                // play tap.
                if (!isAddAudPrepared)
                    isAddAudPrepared = mAddedAudioPath.equals("");

                // When both are ready, the flags are reset and both players seek to 1 ms and start
                // at the same moment.
                if (isVideoPrepared && isAddAudPrepared) {
                    isVideoPrepared = false;
                    isAddAudPrepared = false;
                    if (mVideoView != null) {
                        mVideoView.seekTo(1);
                        mVideoView.start();
                    }
                    if (mPlayerAdded != null) {
                        mPlayerAdded.seekTo(1);
                        mPlayerAdded.start();
                    }
                    LogUtil.e("PREPARED", "Start media succesFully");
                } else {
                    LogUtil.e("PREPARED", "Media not Prepared");
                }

                // The timer and sticker animation start whether or not the players were started
                // above.
                startTimer();
                perfromStickerChange();
            }
        });
    }

    /**
     * Replaces any previous music player with one prepared synchronously from the given path, at
     * the current added-music volume. Nothing happens for an empty or missing path. Any exception
     * is printed, and if it happens before prepare returns, isAddAudPrepared keeps its earlier
     * value.
     */
    private void setUpAudiioPlayerAdded(String mAddedAudioPath) {
        try {

            if (!mAddedAudioPath.equals("") && new File(mAddedAudioPath).exists()) {
                if (mPlayerAdded != null) {
                    mPlayerAdded.release();
                }

                mPlayerAdded = new MediaPlayer();
                mPlayerAdded.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mPlayerAdded.setVolume(addedSoundVol, addedSoundVol);
                mPlayerAdded.setDataSource(mContext, Uri.parse(mAddedAudioPath));
                mPlayerAdded.prepare();
                mPlayerAdded.seekTo(0);
                // prepare() returns with the player ready, so the pairing need not wait for the listener.
                isAddAudPrepared = true;
                mPlayerAdded.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        mediaPlayer.start();
                        mediaPlayer.pause();
                        isAddAudPrepared = true;
                    }
                });
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Resets both sticker tabs to the inactive text colour and underline, then highlights the
     * chosen tab.
     */
    private void setSelectedStickerListView(TextView mSelectedTextView, View mSelectedView) {
        tv_emoji_sticker.setTextColor(getResources().getColor(R.color.colorGray6));
        tv_gif_sticker.setTextColor(getResources().getColor(R.color.colorGray6));

        v_emoji_sticker.setBackgroundColor(getResources().getColor(R.color.colorGray5));
        v_gif_sticker.setBackgroundColor(getResources().getColor(R.color.colorGray5));

        mSelectedTextView.setTextColor(getResources().getColor(R.color.colorDownloadText));
        mSelectedView.setBackground(getResources().getDrawable(R.drawable.btn_bg_active));
    }

    /**
     * Grabs the sync frame closest to 2000 microseconds into the clip, releases the retriever, and
     * passes the bitmap to SaveAsync on the thread pool, so scaling and JPEG writing happen off
     * the UI thread. A null frame makes SaveAsync report failure.
     */
    private void capture() {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        mediaMetadataRetriever.setDataSource(this, Uri.parse(vidPath));
        long time = 2000;
        Bitmap bitmap = mediaMetadataRetriever.getFrameAtTime(time, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        try {
            mediaMetadataRetriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        new SaveAsync(bitmap).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onClick(View view) {
        // Every button is ignored while a render or exit is in progress.
        if (!isClickOnNext)
            switch (view.getId()) {
                case R.id.ll_close:
                    onBackPressed();
                    break;
                // The sticker panel replaces the controls, the filter list and the sound panel,
                // then loads the currently selected sticker type.
                case R.id.ll_sticker:


                    frmae_control.setVisibility(View.GONE);
                    mRecyclerColorFilter.setVisibility(View.GONE);
                    lout_adjust_sound.setVisibility(View.GONE);
                    ll_stickerlist.setVisibility(View.VISIBLE);
                    showBottomPanel();
                    openSticker();
                    break;
                case R.id.ll_filter:
                    ll_stickerlist.setVisibility(View.GONE);
                    openBeautyFilter();
                    break;
                case R.id.iv_play_pause:
                    playPauseMedia();
                    break;
                // The effect screen gets the original clip and both volumes; its result (request
                // 1002) replaces vidPath.
                case R.id.ll_special_effect:
                    pauseMedia();
                    Intent effectIntent = new Intent(mContext, EffectVideoEditingActivity.class);
                    effectIntent.putExtra("vidPath", mOriginalVideoPath);
                    effectIntent.putExtra("mAddedAudioPath", mAddedAudioPath);
                    effectIntent.putExtra("originalSoundVol", originalSoundVol);
                    effectIntent.putExtra("addedSoundVol", addedSoundVol);
                    startActivityForResult(effectIntent, 1002);

                    break;
                // The cover screen previews the current vidPath; its result (request 1003) sets
                // mCoverPath.
                case R.id.ll_cover:
                    pauseMedia();

                    Intent intent = new Intent(mContext, VideoCoverSelectionActivity.class);
                    intent.putExtra("vidPath", vidPath);
                    startActivityForResult(intent, 1003);
                    break;
                // Rendering needs an audio stream in the original clip, because every mix command
                // filters [0:a]; without one, only an alert is shown.
                case R.id.tv_next:
                    if (!isOriginalVideoHasAudio) {
                        GlobalData.showAlert(mContext, getString(R.string.no_audio_present_in_video));
                    } else {
                        if (!isClickOnNext) {
                            isClickOnNext = true;
                            pauseMedia();
                            // Called from the click handler on the UI thread, runOnUiThread runs
                            // SaveThread at once; its constructor has already posted the progress
                            // dialog.
                            runOnUiThread(new SaveThread());
                        }
                    }
                    break;
                case R.id.iv_add_music:
                    pauseMedia();
                    Intent songIntent = new Intent(this, SongActivity.class);
                    startActivityForResult(songIntent, 1000);
                    break;
                case R.id.ll_emoji_sticker:
                    isGif = false;
                    setSelectedStickerListView(tv_emoji_sticker, v_emoji_sticker);
                    openSticker();
                    break;
                case R.id.ll_gif_sticker:
                    isGif = true;
                    setSelectedStickerListView(tv_gif_sticker, v_gif_sticker);
                    openSticker();
                    break;
                case R.id.iv_adjust_sound:
                    ll_stickerlist.setVisibility(View.GONE);
                    frmae_control.setVisibility(View.GONE);
                    mRecyclerColorFilter.setVisibility(View.GONE);
                    lout_adjust_sound.setVisibility(View.VISIBLE);
                    showBottomPanel();
                    break;
                case R.id.iv_close_adjust:
                    hideBottomPanel();
                    frmae_control.setVisibility(View.VISIBLE);
                    break;
                case R.id.ll_close_bottom_panel:
                    if (ll_bottom_panel.getVisibility() == View.VISIBLE) {
                        hideBottomPanel();
                        frmae_control.setVisibility(View.VISIBLE);
                    }
                    break;
                // Opens the trimmer only when the music is longer than the video, passing its
                // duration so the result comes back as request 1001.
                case R.id.iv_trim_music:
                    pauseMedia();
                    if (!mAddedAudioPath.equals("")) {
                        long d = FileUtils.getDurationFromFilePath(mContext, mAddedAudioPath);
                        if (d > mVideoView.getDuration()) {
                            Intent mAudioTrimmer = new Intent(mContext, AudioTrimmerActivity.class);
                            mAudioTrimmer.putExtra("audio_path", mAddedAudioPath);
                            mAudioTrimmer.putExtra("duration", d);
                            mAudioTrimmer.putExtra("from", "Music");
                            startActivityForResult(mAudioTrimmer, 1001);
                        }
                    }
                    break;
            }
    }

    /**
     * The panel is hidden first and then animated out.
     */
    private void hideBottomPanel() {
        ll_bottom_panel.setVisibility(View.GONE);
        Animation bottom_down = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_down);
        ll_bottom_panel.startAnimation(bottom_down);
    }

    private void showBottomPanel() {
        ll_bottom_panel.setVisibility(View.VISIBLE);
        Animation bottom_up = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_up);
        ll_bottom_panel.startAnimation(bottom_up);
    }

    /**
     * Resumes both players without seeking; the timer then moves the music to the video's position
     * if it is not playing. The sticker animation also restarts.
     */
    private void playMedia() {
        if (!isClickOnNext) {
            if (mVideoView != null && !mVideoView.isPlaying()) {
                mVideoView.start();
            }
            if (mPlayerAdded != null) {
                mPlayerAdded.start();
            }

            startTimer();
            perfromStickerChange();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    iv_play_pause.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than OK, including a closed picker, prepares the current clip again,
        // because leaving through pauseMedia stopped the timer and players.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1000) {
                // Picked songs enable the trim path in enableDisableTrim.
                isAddedSounundFromSongId = false;
                selectedSongName = GlobalData.mSongData.getSongTitle();
                mAddedAudioPath = GlobalData.mSongData.getSongData();

                iv_trim_music.setVisibility(View.VISIBLE);

                // The trim window is recorded against the song's source path, before that path is
                // replaced by the private copy below.
                setUpSelectedPath(GlobalData.mSongData.getSongDuration(), mAddedAudioPath);

                // Picking another song detaches the video from the sound it came from: isFrom
                // becomes a simple upload, the keys are cleared, and SubThread3 may now request
                // audio extraction.
                if (isFromSoundId) {
                    isFromSoundId = false;
                    isFrom = getString(R.string.simple_upload);
                    fromKey = "";
                    fromValue = "";
                }

                // Copy the chosen song into the hidden temp directory
                String newPath = FileUtils.getTempHiddenDirectoryPath(mContext) + "/selected_aud_music" + FileUtils.getExtensionFromPath(mAddedAudioPath);
                // Copies the song in 1024-byte blocks; the streams are closed by
                // try-with-resources, and a failed copy is only printed.
                File sourceFile = new File(mAddedAudioPath);
                File destFile = new File(newPath);
                if (sourceFile.exists()) {
                    try (InputStream is = new FileInputStream(sourceFile);
                         OutputStream os = new FileOutputStream(destFile)) {
                        byte[] buffer = new byte[1024];
                        int length;
                        while ((length = is.read(buffer)) > 0) {
                            os.write(buffer, 0, length);
                        }
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                }

                // The copy replaces the path only if it exists and is non-empty; otherwise
                // playback and rendering keep using the source file.
                if (destFile.exists() && destFile.length() > 0) {
                    mAddedAudioPath = destFile.getAbsolutePath();
                }

                if (GlobalData.selectedMusicModel != null)
                    GlobalData.selectedMusicModel.setOriginalFilePath(mAddedAudioPath);

                tv_music_name.setText(selectedSongName);
                playSelectedNewAudio();
            } else if (requestCode == 1001) {
                if (data != null) {
                    mAddedAudioPath = data.getExtras().getString("INTENT_AUDIO_FILE");
                    tv_music_name.setText(selectedSongName);
                    playSelectedNewAudio();
                }
            } else if (requestCode == 1002) {
                // With no data the clip is kept, but it is prepared again either way.
                if (data != null) {
                    vidPath = data.getExtras().getString("INTENT_VIDEO_FILE");
                }
                resetMedia(false);
            } else if (requestCode == 1003) {
                if (data != null) {
                    mCoverPath = data.getExtras().getString("COVER_PATH");
                    long location = data.getExtras().getLong("LOCATION", 0);
                    LogUtil.e("TAG", "COVER URI==>" + mCoverPath + "   LOCATION==>" + location);
                    // Playback resumes after choosing a cover if it is still paused.
                    if (iv_play_pause.getVisibility() == View.VISIBLE) {
                        playMedia();
                    }
                }
            }
        } else {
            resetMedia(false);
        }

    }

    /**
     * Keeps a single timer: any earlier one is cancelled before a new one runs every 50 ms,
     * starting at once. Positions are read on the timer thread and the UI work is posted.
     */
    private void startTimer() {
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = new Timer();

        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (mVideoView != null) {
                    try {
                        final int position = mVideoView.getCurrentPosition();
                        final int duration = mVideoView.getDuration();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (mPlayerAdded != null) {
                                        // Keeps the music aligned: a stopped track still within
                                        // its length is moved to the video position and started;
                                        // past its end it is paused. Example: an 8000 ms song
                                        // under a 12000 ms video is paused at 9000 ms.
                                        if (position < mPlayerAdded.getDuration()) {
                                            if (!mPlayerAdded.isPlaying()) {
                                                mPlayerAdded.seekTo(position);
                                                mPlayerAdded.start();
                                            }
                                        } else {
                                            mPlayerAdded.pause();
                                        }

                                        // Near the end of each video loop the music restarts from
                                        // 0. Example: with a 10000 ms video at position 9900 the
                                        // gap is 100, below 150, so the music restarts together
                                        // with the looping video.
                                        if (duration - position < 150) {
                                            mPlayerAdded.pause();
                                            mPlayerAdded.seekTo(0);
                                            mPlayerAdded.start();
                                        }
                                    }

                                    mTvelapsedTime.setText(FileUtils.makeShortTimeString(mContext, position / 1000));
                                    mTvtotalTime.setText(FileUtils.makeShortTimeString(mContext, duration / 1000));
                                    mSeekBar.setProgress(position);
                                } catch (Exception e) {
                                    ThrowableExtension.printStackTrace(e);
                                }
                            }
                        });
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                }
            }
        }, 0, 50);

    }

    private void cancelTimer() {
        if (mTimer != null) {
            mTimer.cancel();
        }
        // The field is nulled so a later startTimer creates a fresh timer.
        mTimer = null;
    }


    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.e("TAG", "onResume  => VideoEditing");
    }

    /**
     * After a new song, any volume the user has not touched drops to 0.5 (bar at 50), the music
     * controls are enabled, and resetMedia prepares the new path.
     */
    private void playSelectedNewAudio() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isEditedOriginalsound) {
                    isEditedOriginalsound = false;
                    originalSoundVol = .5f;
                    seek_original_sound.setProgress(50);
                }
                if (!isEditedAddedsound) {
                    addedSoundVol = .5f;
                    seek_added_sound.setProgress(50);
                }
                tv_music_sound.setEnabled(true);
                seek_added_sound.setEnabled(true);
                resetMedia(false);
            }
        });
    }

    /**
     * A cover is required: without one, the rendered path is kept in videofilePath, a message asks
     * for a cover, and nothing opens. Otherwise the upload screen gets the video, cover, extracted
     * audio and origin extras. Either way isClickOnNext is cleared, so Next can be pressed again.
     */
    private void openNextActiivty(String videoPath) {
        if (mCoverPath.equals("")) {
            videofilePath = videoPath;
            Toast.makeText(mContext, getText(R.string.cover_finalize_video_message), Toast.LENGTH_SHORT).show();
        } else {
            GlobalData.HideDialog(mDialog);
            Intent intent = new Intent(mContext, VideoUploadAndShareActivity.class);
            intent.putExtra("path", videoPath);
            intent.putExtra("mCoverPath", mCoverPath);
            intent.putExtra("audioPath", finalAudioPath);
            intent.putExtra("isFrom", isFrom);
            intent.putExtra("fromKey", fromKey);
            intent.putExtra("fromValue", fromValue);

            startActivity(intent);
        }
        isClickOnNext = false;

    }


    /**
     * Shows the cached stickers, or fetches them from the server when none are loaded yet.
     */
    public void openSticker() {

        // Lists already held in memory are shown directly only when both types are non-empty; if
        // either is empty, the sticker catalogue is requested again.
        if (gifStickerList.size() > 0 && emojiStickerList.size() > 0) {
            getAllStickersOffLine();
        } else {
            performGetStickerCategory();
        }


    }

    /**
     * Shows the loading dialog, which is later hidden by whichever path ends the flow: an error,
     * an empty catalogue, getAllStickersOffLine, or DownloadAndUnZipAsync. Each category row
     * returned starts its own performGetSticker call.
     */
    private void performGetStickerCategory() {
        if (NetworkManager.isInternetConnected(mContext)) {
            mDialog = GlobalData.ShowLoading(this);
            ApiInterface apiService =
                    ApiClient.getClient().create(ApiInterface.class);
            tinyDB = new TinyDB(mContext);
            Call<ResponseBody> call = apiService.callGetStickerCategories();
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response != null) {
                        try {
                            if (response.isSuccessful()) {
                                Gson gson = new GsonBuilder().create();
                                EffectModel effectModel = gson.fromJson(response.body().string(), EffectModel.class);

                                // An empty category list only hides the dialog and loads nothing.
                                if (effectModel.getRows().size() > 0) {
                                    for (int i = 0; i < effectModel.getRows().size(); i++) {
                                        EffectRowModel rowModel = effectModel.getRows().get(i);
                                        performGetSticker(rowModel.getId(), effectModel.getPage(), effectModel.getPageSize());
                                    }
                                } else {
                                    GlobalData.HideDialog(mDialog);
                                }

                            } else {
                                // The error body is parsed into ErrorPojoClass and its message is
                                // shown; any parse failure falls to the outer catch, which hides
                                // the dialog.
                                GlobalData.HideDialog(mDialog);
                                try {
                                    Gson gson = new GsonBuilder().create();
                                    ErrorPojoClass mError = gson.fromJson(response.errorBody().string(), ErrorPojoClass.class);
                                    GlobalData.showAlert(mContext, mError.getMessage());
                                } catch (IOException e) {
                                    ThrowableExtension.printStackTrace(e);
                                }
                            }
                        } catch (Exception e) {
                            ThrowableExtension.printStackTrace(e);
                            GlobalData.HideDialog(mDialog);
                        }
                    } else {
                        GlobalData.HideDialog(mDialog);
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // Log error here since request failed
                    GlobalData.HideDialog(mDialog);
                    LogUtil.e("TAG", t.toString());
                }
            });
        } else {

            // Without a network the screen falls back to the stickers already on disk.
            LogUtil.e("VideoEditingActivity", "performGetMagicEffectCategory: Net not Avl");
            getAllStickersOffLine();
        }
    }

    /**
     * Fetches one category's packs and keeps only those that need downloading before handing them
     * to DownloadAndUnZipAsync. The page arguments are not used in the request.
     */
    private void performGetSticker(String id, Integer page, Integer pageSize) {
        if (NetworkManager.isInternetConnected(mContext)) {
            ApiInterface apiService =
                    ApiClient.getClient().create(ApiInterface.class);
            tinyDB = new TinyDB(mContext);
            Call<ResponseBody> call = apiService.callGetSticker(id);
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response != null) {
                        try {
                            if (response.isSuccessful()) {
                                Gson gson = new GsonBuilder().create();
                                EffectModel effectModel = gson.fromJson(response.body().string(), EffectModel.class);
                                ArrayList<EffectRowModel> mEffectRowList = new ArrayList<>();
                                for (int i = 0; i < effectModel.getRows().size(); i++) {
                                    EffectRowModel effectRowModel = effectModel.getRows().get(i);
                                    // The stored version is read from TinyDB under
                                    // "sticker_version" plus the pack name, the same key
                                    // DownloadAndUnZipAsync writes after a successful unzip.
                                    // Example: a pack "GIFS" at version 3 with 2 stored is
                                    // downloaded.
                                    if (effectRowModel.getVersion() != tinyDB.getInt("sticker_version" + effectRowModel.getName())) {
                                        mEffectRowList.add(effectRowModel);
                                    } else {

                                        // Even at the same version, a GIFS or EMOJIS pack whose
                                        // folder is missing or empty is downloaded again.
                                        if (effectRowModel.getName().equals("GIFS")) {
                                            File gifDir = new File(FileUtils.getGIFStickerDir(mContext));
                                            if (!gifDir.exists() || gifDir.listFiles().length <= 0) {
                                                mEffectRowList.add(effectRowModel);
                                            }
                                        } else if (effectRowModel.getName().equals("EMOJIS")) {
                                            File emojisDir = new File(FileUtils.getEmojiStickerDir(mContext));
                                            if (!emojisDir.exists() || emojisDir.listFiles().length <= 0) {
                                                mEffectRowList.add(effectRowModel);
                                            }
                                        }

                                    }
                                }
                                effectModel.setRows(mEffectRowList);
                                if (effectModel.getRows().size() > 0) {
                                    // The serial executor runs one category's task at a time,
                                    // which matters because each task deletes the whole download
                                    // folder when it finishes.
                                    new DownloadAndUnZipAsync(effectModel, "sticker_version").executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                                } else {
                                    // When nothing is out of date, the lists are built from disk.
                                    getAllStickersOffLine();
                                }

                            } else {
                                GlobalData.HideDialog(mDialog);
                                try {
                                    Gson gson = new GsonBuilder().create();
                                    ErrorPojoClass mError = gson.fromJson(response.errorBody().string(), ErrorPojoClass.class);
                                    GlobalData.showAlert(mContext, mError.getMessage());
                                } catch (IOException e) {
                                    ThrowableExtension.printStackTrace(e);
                                }
                            }
                        } catch (Exception e) {
                            ThrowableExtension.printStackTrace(e);
                            GlobalData.HideDialog(mDialog);
                        }
                    } else {
                        GlobalData.HideDialog(mDialog);
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // Log error here since request failed
                    GlobalData.HideDialog(mDialog);
                    LogUtil.e("TAG", t.toString());
                }
            });
        } else {
            getAllStickersOffLine();
        }
    }

    private void getAllStickersOffLine() {
        // A list is rebuilt only while it is empty, so later calls reuse it; files unzipped after
        // that appear only in a list that was still empty.
        if (gifStickerList.size() == 0) {
            gifStickerList.clear();

            // In the GIF folder, each subfolder is one sticker and its files are that sticker's
            // frames.
            File mGifDir = new File(FileUtils.getGIFStickerDir(mContext));
            if (mGifDir.exists()) {
                File[] mGiffles = mGifDir.listFiles();
                if (mGiffles != null && mGiffles.length > 0) {
                    for (int i = 0; i < mGiffles.length; i++) {
                        StickerTypeModel stickerTypeModel = new StickerTypeModel();
                        stickerTypeModel.setThumbPath(mGiffles[i].getPath());

                        if (mGiffles[i].exists() && mGiffles[i].length() > 0 && mGiffles[i].isDirectory()) {
                            ArrayList<String> mSubImgs = new ArrayList<>();
                            File[] mSubGiffles = mGiffles[i].listFiles();
                            for (int j = 0; j < mSubGiffles.length; j++) {

                                mSubImgs.add(mSubGiffles[j].getPath());
                            }

                            // Repeat frames so every gif sticker has at least six
                            if (mSubImgs.size() > 0) {
                                // Example: two frames [a, b] become [a, b, a, b, a, b]; one frame
                                // becomes six copies of it. Lists of six or more frames are left
                                // as they are.
                                switch (mSubImgs.size()) {
                                    case 1:
                                        mSubImgs.add(mSubImgs.get(0));
                                        mSubImgs.add(mSubImgs.get(1));
                                        mSubImgs.add(mSubImgs.get(2));
                                        mSubImgs.add(mSubImgs.get(3));
                                        mSubImgs.add(mSubImgs.get(4));
                                        break;
                                    case 2:
                                        mSubImgs.add(mSubImgs.get(0));
                                        mSubImgs.add(mSubImgs.get(1));
                                        mSubImgs.add(mSubImgs.get(2));
                                        mSubImgs.add(mSubImgs.get(3));
                                        break;
                                    case 3:
                                        mSubImgs.add(mSubImgs.get(0));
                                        mSubImgs.add(mSubImgs.get(1));
                                        mSubImgs.add(mSubImgs.get(2));
                                        break;
                                    case 4:
                                        mSubImgs.add(mSubImgs.get(0));
                                        mSubImgs.add(mSubImgs.get(1));
                                        break;
                                    case 5:
                                        mSubImgs.add(mSubImgs.get(0));
                                        break;
                                }
                                // The first frame doubles as the grid thumbnail.
                                gifStickerList.add(new StickerTypeModel(false, mSubImgs.get(0), mSubImgs));
                            }
                        }

                    }
                }
            }
        }


        if (emojiStickerList.size() == 0) {
            emojiStickerList.clear();
            File mEmojiDir = new File(FileUtils.getEmojiStickerDir(mContext));
            if (mEmojiDir.exists()) {
                File[] mEmojifiles = mEmojiDir.listFiles();
                if (mEmojifiles != null && mEmojifiles.length > 0) {
                    for (int i = 0; i < mEmojifiles.length; i++) {
                        if (mEmojifiles[i].exists() && mEmojifiles[i].length() > 0) {
                            ArrayList<String> mSubEmojis = new ArrayList<>();
                            // Each emoji file is repeated six times, so emojis step through the
                            // same six frame indices that SaveThread captures with setStickerImg.
                            for (int j = 0; j < 6; j++) {
                                mSubEmojis.add(mEmojifiles[i].getPath());
                            }
                            emojiStickerList.add(new StickerTypeModel(false, mEmojifiles[i].getPath(), mSubEmojis));
                        }
                    }
                }
            }
        }


        // GIF stickers get three columns and emojis six; the spacing comes from a dimension
        // converted with dp2Px.
        int spanCount = 6;
        int spacing = DisplayMetricsHandler.dp2Px((int) getResources().getDimension(R.dimen.xs_space));
        boolean includeEdge = true;
        if (isGif) {
            spanCount = 3;
        }
        rvStickerList.setLayoutManager(new GridLayoutManager(mContext, spanCount, LinearLayoutManager.VERTICAL, false));

        // The previous decoration is removed first, so spacing does not stack each time the list
        // is opened.
        if (itemDecoration != null) {
            rvStickerList.removeItemDecoration(itemDecoration);
        }

        itemDecoration = new GridSpacingItemDecoration(spanCount, spacing, includeEdge);
        rvStickerList.addItemDecoration(itemDecoration);

        // A tap reads from the list matching isGif at the moment of the tap, adds that sticker's
        // frame list to the video and closes the panel.
        final StickerAdapter mAdapter = new StickerAdapter(mContext, isGif, isGif ? gifStickerList : emojiStickerList, new StickerAdapter.OnStickerClickListener() {
            @Override
            public void onClickSticker(int position) {
                if (isGif) {
                    addStickerView(gifStickerList.get(position).getSubImgList());
                } else {
                    addStickerView(emojiStickerList.get(position).getSubImgList());
                }
                hideBottomPanel();
                frmae_control.setVisibility(View.VISIBLE);
            }
        });
        rvStickerList.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
        LogUtil.e("VideoEditingActivity", "getAllStickersOffLine: size==>" + emojiStickerList.size());
        LogUtil.e("VideoEditingActivity", "getAllStickersOffLine: size==>" + gifStickerList.size());

        // The placeholder text shows when the selected type has no stickers.
        if ((isGif && gifStickerList.size() > 0) || (!isGif && emojiStickerList.size() > 0)) {
            tv_no_stiker.setVisibility(View.GONE);
            rvStickerList.setVisibility(View.VISIBLE);
        } else {
            rvStickerList.setVisibility(View.GONE);
            tv_no_stiker.setVisibility(View.VISIBLE);
        }
        // This is one of the points that end the fetch flow, so the loading dialog is hidden here.
        GlobalData.HideDialog(mDialog);
    }

    /**
     * Advances every sticker one frame after 100 ms and then calls itself again, giving about ten
     * frame changes a second until the latest timer is cancelled.
     */
    public void perfromStickerChange() {
        isOnAnim = true;
        countDownTimer = new CountDownTimer(100, 100) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                for (View mStickerViewAnimated : stickerlist) {
                    ((StickerViewAnimated) mStickerViewAnimated).changeCurrentStickerImg();
                }
                perfromStickerChange();
            }
        }.start();
    }

    /**
     * Creates an animated sticker over the whole video area, puts it in edit mode and tracks it in
     * stickerlist, so animation and capture include it.
     */
    private void addStickerView(final ArrayList<String> mStickerPath) {

        final StickerViewAnimated stickerView = new StickerViewAnimated(this);

        stickerView.setImagePathList(mStickerPath);

        stickerView.setOperationListener(new StickerViewAnimated.OperationListener() {

            @Override
            public void onDeleteClick() {
                // Removing the sticker from both the list and the layout keeps animation and
                // capture in step with what is shown.
                stickerlist.remove(stickerView);
                sticker_holder_layout.removeView(stickerView);
            }

            @Override
            public void onEdit(StickerViewAnimated stickerView) {
                // Only one sticker is in edit mode at a time.
                mCurrentViewNew.setInEdit(false);
                mCurrentViewNew = stickerView;
                mCurrentViewNew.setInEdit(true);
            }

            @Override
            public void onTop(StickerViewAnimated stickerView) {
                // Moves the sticker to the end of the list unless it is already last; this changes
                // iteration order only, not the view order in the layout.
                int position = stickerlist.indexOf(stickerView);
                if (position == stickerlist.size() - 1) {
                    return;
                }
                StickerViewAnimated stickerTemp = (StickerViewAnimated) stickerlist.remove(position);
                stickerlist.add(stickerlist.size(), stickerTemp);

            }
        });

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        sticker_holder_layout.addView(stickerView, lp);
        stickerlist.add(stickerView);
        // The new sticker takes over edit mode from the previous one.
        setCurrentEdit(stickerView);

        // After 3 s the edit frame is taken off whichever sticker is current at that moment.
        Handler h = new Handler();
        final Runnable mLongPressed = new Runnable() {
            public void run() {
                if (mCurrentViewNew != null) {
                    mCurrentViewNew.setInEdit(false);
                }
            }
        };
        h.postDelayed(mLongPressed, 3000);
    }

    private void setCurrentEdit(StickerViewAnimated stickerView) {

        if (mCurrentViewNew != null) {
            mCurrentViewNew.setInEdit(false);
        }
        mCurrentViewNew = stickerView;
        stickerView.setInEdit(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.e("TAG", "onPause => VideoEditing");

        // Leaving the screen pauses playback and stops the timer and animation.
        pauseMedia();
    }

    /**
     * Stops the timer, both players and the sticker animation, printing any exception, and then
     * shows the play button, which marks the paused state.
     */
    private void pauseMedia() {
        try {
            cancelTimer();
            if (mPlayerAdded != null) {
                mPlayerAdded.pause();
            }
            if (mVideoView != null) {
                mVideoView.pause();
            }

            if (countDownTimer != null) {
                countDownTimer.cancel();
            }

            if (isOnAnim) {
                isOnAnim = false;
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                iv_play_pause.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.e("TAG", "onDestroy => VideoEditing");
        releaseEveryThing();
        GlobalData.releaseWakeLock();
    }

    /**
     * After this, mVideoView is null, which the null checks in playMedia, pauseMedia and the timer
     * rely on.
     */
    private void releaseEveryThing() {
        cancelTimer();
        if (mPlayerAdded != null) {
            mPlayerAdded.release();
            mPlayerAdded = null;
        }
        if (mVideoView != null) {
            mVideoView.stopPlayback();
            mVideoView = null;
        }
    }

    /**
     * Resets the trim window to the full song (0 to songDuration) when nothing was selected before
     * or the path changed; the same path keeps its earlier start and end. Example: re-picking the
     * same song keeps its trim, and a new song of 30000 ms gets 0 to 30000.
     */
    private void setUpSelectedPath(long songDuration, String mAddedAudioPath) {
        if (GlobalData.selectedMusicModel == null) {
            GlobalData.selectedMusicModel = new MusicTrimModel();
        }
        if (GlobalData.selectedMusicModel.getSelectedPath().equals("")) {
            GlobalData.selectedMusicModel.setStartDuration(0);
            GlobalData.selectedMusicModel.setEndDuration(songDuration);
        } else if (!GlobalData.selectedMusicModel.getSelectedPath().equals(mAddedAudioPath)) {
            GlobalData.selectedMusicModel.setStartDuration(0);
            GlobalData.selectedMusicModel.setEndDuration(songDuration);
        }

        GlobalData.selectedMusicModel.setSelectedPath(mAddedAudioPath);
        GlobalData.selectedMusicModel.setTotalDuration(songDuration);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open bottom panel, and only asks to exit when no panel is showing.
        if (ll_bottom_panel.getVisibility() == View.VISIBLE) {
            hideBottomPanel();
            frmae_control.setVisibility(View.VISIBLE);
        } else {
            new DialogAlertConfirm(mContext, getString(R.string.want_to_exit), getString(R.string.dont_make_us_sad), getString(R.string.yes), new DialogAlertConfirm.OnDialogButtonClickListener() {
                @Override
                public void onPositiveClick() {
                    // Setting isClickOnNext stops clicks and playback while the activity finishes.
                    isClickOnNext = true;
                    releaseEveryThing();
                    finish();
                }

                @Override
                public void onNegativeClick() {
                    return;
                }
            });
        }
    }

    /**
     * Entry point of the render chain: it captures the sticker layer if there is one, then
     * SubThread5, SubThread4, SubThread3, optionally mixSound, and finally SubThread1 run in turn,
     * with ErrorThread as the failure exit.
     */
    public class SaveThread implements Runnable {

        /**
         * Set by SubThread3 and read in its success callback to decide whether mixSound runs
         * before the upload screen opens.
         */
        private boolean isNeedToMixSound = false;
        private VideoEditingActivity activity = VideoEditingActivity.this;
        private SaveThread saveThread = this;

        public SaveThread() {
            VideoEditingActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mDialog = GlobalData.ShowProgress(VideoEditingActivity.this);
                }
            });
        }

        public void run() {
            try {
                // With stickers present, the animation is stopped so the frames captured below are
                // not advanced in between.
                if (stickerlist.size() > 0) {
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                        isOnAnim = false;
                    }

                    stickPathList = new ArrayList<>();
                    bitmapList.clear();
                    // Capture six frames of the sticker layer
                    for (int i = 0; i < 6; i++) {
                        // For frames 0 to 5, every sticker is set to that frame with its edit
                        // frame hidden, and the layer is screenshot, giving six bitmaps.
                        Iterator it = stickerlist.iterator();
                        while (it.hasNext()) {
                            StickerViewAnimated mStickerViewAnimated = (StickerViewAnimated) it.next();
                            mStickerViewAnimated.setStickerImg(i);
                            mStickerViewAnimated.setInEdit(false);
                        }

                        bitmapList.add(HelperLovePhotoGIf.getScreenshot(sticker_holder_layout));
                    }

                    for (int i = 0; i < bitmapList.size(); i++) {
                        // Each bitmap is written with its index, and the returned paths are kept
                        // for SubThread5.
                        String str = HelperLovePhotoGIf.saveCurrentScreenShot(getApplicationContext(), bitmapList.get(i), i);
                        stickPathList.add(str);
                    }
                    bitmapList.clear();
                    runOnUiThread(new SubThread5());
                } else {
                    // Without stickers, the overlay step is skipped and the current clip goes
                    // straight to the audio step.
                    runOnUiThread(new SubThread4(vidPath));
                }
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
                runOnUiThread(new ErrorThread(this));
            }

        }


        /**
         * Overlays the saved sticker frames on the video with FFmpeg; on success the overlaid
         * file, and on failure the unchanged clip, continues to SubThread4.
         */
        class SubThread5 implements Runnable {
            SubThread5() {
            }

            public void run() {

                final String finalMp4Path = FileUtils.getStickerVideoPath(activity);

                String videoFile = vidPath;
                // The image-sequence input reads files named gif_photo_%01d.png from the folder of
                // the first saved frame, so saveCurrentScreenShot must write that pattern; at 10
                // fps with looping, six frames repeat every 0.6 s.
                String inputParams = " -framerate 10 -loop 1 -i " + new File(stickPathList.get(0)).getParent() + "/gif_photo_%01d.png";
                // The overlay is scaled to the stored video size so that, placed at 0:0, it covers
                // the frame.
                String filter = " -filter_complex [1]scale=" + GlobalData.bitmapWidth + ":" + GlobalData.bitmapHeight + "[over0];";

                // shortest=1 ends the output with the video rather than the endlessly looping
                // image input; audio is copied unchanged.
                String str = "-i " + videoFile + inputParams + filter + "[0:v][over0]overlay=0:0:shortest=1" + " -pix_fmt yuv420p -c:a copy -c:v libx264 -y -preset ultrafast " + finalMp4Path;

                EpEditor.execCmd(str, VideoUitls.getDuration(vidPath), new OnEditorListener() {
                    @Override
                    public void onSuccess() {
                        activity.runOnUiThread(new SubThread4(finalMp4Path));
                    }

                    @Override
                    public void onFailure() {
                        activity.runOnUiThread(new SubThread4(vidPath));
                    }

                    @Override
                    public void onProgress(final float progress) {
                        VideoEditingActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Progress from 0.0 to 1.0 becomes a percentage, for example 0.42
                                // gives 42, and only values between 0 and 100 reach the dialog.
                                int per = (int) (progress * 100);
                                if (per >= 0 && per <= 100)
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            GlobalData.SetProgress((int) (progress * 100));
                                        }
                                    });
                            }
                        });
                    }
                });
            }
        }

        /**
         * Checks the music file: a missing or empty path is passed on as "", which SubThread3
         * treats as no music.
         */
        class SubThread4 implements Runnable {

            String vidPath = "";

            public SubThread4(String vidPath) {
                this.vidPath = vidPath;
            }

            public void run() {

                File selectedAudioFile = new File(mAddedAudioPath);
                if (mAddedAudioPath.equals("") || !selectedAudioFile.exists()) {
                    runOnUiThread(new SubThread3(vidPath, ""));
                } else {
                    runOnUiThread(new SubThread3(vidPath, selectedAudioFile.getAbsolutePath()));
                }


            }
        }

        /**
         * Builds the final FFmpeg command: volume filters for the original audio and, when
         * present, the added music; a scale step for wide videos; and bitrate limits. Its result
         * decides between mixSound and SubThread1.
         */
        class SubThread3 implements Runnable {
            String vidPath = "";
            String addedaudioPath = "";

            public SubThread3(String vidPath, String addedaudioPath) {
                this.vidPath = vidPath;
                this.addedaudioPath = addedaudioPath;
            }

            @Override
            public void run() {

                boolean isNewMusicAvl = false;

                StringBuilder finalCommand = new StringBuilder();
                finalCommand.append("-i ");
                finalCommand.append(vidPath);

                if (!addedaudioPath.equals("")) {
                    File newMusicFile = new File(addedaudioPath);
                    if (newMusicFile.exists() && newMusicFile.length() > 0) {
                        isNewMusicAvl = true;
                    }
                }

                // The metadata bitrate divided by 1000 is compared with the 1250 threshold in
                // GetBitrateCmd.
                int vidBitrate = MediaUtil.getMetadata(vidPath).bitrate / 1000;
                LogUtil.w("BitrateVideo", "Video : " + vidPath + "\t Bitrate : " + vidBitrate);

                if (isNewMusicAvl) {

                    LogUtil.e("VideoProcessing", MediaUtil.getMetadata(vidPath).duration + " V > A " + MediaUtil.getMetadata(addedaudioPath).duration);
                    // When the video is longer than the music, the whole music file is used;
                    // otherwise the music input is cut to the video length minus 1250 ms. Example:
                    // a 15000 ms video with a 30000 ms song cuts the song to 13750 ms.
                    boolean isSmaller = MediaUtil.getMetadata(vidPath).duration > MediaUtil.getMetadata(addedaudioPath).duration;
                    String endTime = " -ss 00:00:00.000" + " -t " + GlobalData.GetHumanTime(MediaUtil.getMetadata(vidPath).duration - 1250);
                    finalCommand.append(isSmaller ? "" : endTime);
                    finalCommand.append(" -i ");
                    finalCommand.append(addedaudioPath);
                    // Videos 576 pixels wide or wider are also scaled by GetScaleRatio; narrower
                    // ones keep their size.
                    if (GlobalData.bitmapWidth >= 576) {
                        finalCommand.append(" -filter_complex [0:a]volume=");
                        finalCommand.append(originalSoundVol);
                        finalCommand.append("[a1];[1]volume=");
                        finalCommand.append(addedSoundVol);
                        // amix with duration=first makes the mixed track last as long as the
                        // original audio stream.
                        finalCommand.append("[a2];[a1][a2]amix=inputs=2:duration=first[a] -vf scale=");
                        finalCommand.append(GlobalData.GetScaleRatio());
                        finalCommand.append(GetBitrateCmd(vidBitrate));
                        finalCommand.append(" -y -preset veryfast ");
                    } else {
                        finalCommand.append(" -filter_complex [0:a]volume=");
                        finalCommand.append(originalSoundVol);
                        finalCommand.append("[a1];[1]volume=");
                        finalCommand.append(addedSoundVol);
                        finalCommand.append("[a2];[a1][a2]amix=inputs=2:duration=first[a]");
                        finalCommand.append(GetBitrateCmd(vidBitrate));
                        finalCommand.append(" -y -preset veryfast ");
                    }

                    // With new music, audio extraction is requested unless the video came from a
                    // sound.
                    if (!isFromSoundId) {
                        isNeedToMixSound = true;
                    }
                } else {
                    if (GlobalData.bitmapWidth >= 576) {
                        finalCommand.append(" -filter_complex [0:a]volume=");
                        finalCommand.append(originalSoundVol);
                        finalCommand.append("[a]");
                        finalCommand.append(" -vf scale=");
                        finalCommand.append(GlobalData.GetScaleRatio());
                        finalCommand.append(GetBitrateCmd(vidBitrate));
                        finalCommand.append(" -y -preset veryfast ");
                    } else {
                        finalCommand.append(" -filter_complex [0:a]volume=");
                        finalCommand.append(originalSoundVol);
                        finalCommand.append("[a]");
                        finalCommand.append(GetBitrateCmd(vidBitrate));
                        finalCommand.append(" -y -preset veryfast ");
                    }

                    // Without music, extraction is requested only when the original sound is not
                    // muted and the video did not come from a sound.
                    if (originalSoundVol != 0 && !isFromSoundId) {
                        isNeedToMixSound = true;
                    }
                }

                finalCommand.append(finalVideoPath);
                LogUtil.e("TAG", finalCommand.toString());
                EpEditor.execCmd(finalCommand.toString(), VideoUitls.getDuration(vidPath), new OnEditorListener() {
                    @Override
                    public void onSuccess() {
                        LogUtil.e("VideoEditingActivity", "onSuccess: success make video");

                        // On success, either the audio is extracted first or the upload screen is
                        // opened directly; both paths use finalVideoPath.
                        if (isNeedToMixSound) {
                            activity.runOnUiThread(new mixSound());
                        } else {
                            activity.runOnUiThread(new SubThread1(saveThread, finalVideoPath));
                        }

                    }

                    @Override
                    public void onFailure() {
                        LogUtil.e("VideoEditingActivity", "onFailure: fail to make video");
                        activity.runOnUiThread(new ErrorThread(saveThread));

                    }

                    @Override
                    public void onProgress(final float progress) {
                        VideoEditingActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                int per = (int) (progress * 100);
                                if (per >= 0 && per <= 100)
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            GlobalData.SetProgress((int) (progress * 100));
                                        }
                                    });
                            }
                        });
                    }
                });
            }

        }

        /**
         * Waits 2000 ms, then hides the progress dialog and hands the path to openNextActiivty.
         */
        class SubThread1 implements Runnable {
            String path = "";
            final SaveThread mainthread1;

            public SubThread1(SaveThread mainvideoEditing, String path) {
                this.mainthread1 = mainvideoEditing;
                this.path = path;
            }

            public void run() {

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        GlobalData.HideDialog(mDialog);
                        openNextActiivty(path);
                    }
                }, 2000);

            }
        }

        /**
         * The failure exit: shows a codec message, clears isClickOnNext so Next works again, and
         * hides the dialog.
         */
        class ErrorThread implements Runnable {
            final SaveThread mainthread1;

            ErrorThread(SaveThread mainthread1) {
                super();
                this.mainthread1 = mainthread1;
            }

            public void run() {
                Toast.makeText(activity, "Sorry Video/Audio codec is not supported!", Toast.LENGTH_SHORT).show();
                isClickOnNext = false;
                VideoEditingActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        GlobalData.HideDialog(mDialog);
                    }
                });
            }
        }

        /**
         * Extracts the rendered video's audio into an mp3 at finalAudioPath, which
         * openNextActiivty passes to the upload screen.
         */
        class mixSound implements Runnable {
            public void run() {
                StringBuilder mixSoundCommand = new StringBuilder();

                // This runnable is only created when isNeedToMixSound is true, so the command is
                // always built here.
                if (isNeedToMixSound) {
                    finalAudioPath = FileUtils.getFinalAudio(mContext);
                    mixSoundCommand.append("-i ");
                    mixSoundCommand.append(finalVideoPath);
                    mixSoundCommand.append(" -vn -acodec mp3 -y -preset ultrafast ");
                    mixSoundCommand.append(finalAudioPath);
                    LogUtil.e("VideoEditingActivity", "run: cmd==>" + mixSoundCommand.toString());
                }


                LogUtil.e("VideoEditingActivity", "run: start mix audio==>" + System.currentTimeMillis());
                EpEditor.execCmd(mixSoundCommand.toString(), VideoUitls.getDuration(vidPath), new OnEditorListener() {
                    @Override
                    public void onSuccess() {
                        LogUtil.e("VideoEditingActivity", "onSuccess: success to make audio end time" + System.currentTimeMillis());
                        activity.runOnUiThread(new SubThread1(saveThread, finalVideoPath));
                    }

                    @Override
                    public void onFailure() {
                        LogUtil.e("VideoEditingActivity", "onFailure: fail to make audio");
                        // If extraction fails, the audio path is cleared so the upload screen
                        // receives "", and the flow still continues to SubThread1.
                        finalAudioPath = "";
                        activity.runOnUiThread(new SubThread1(saveThread, finalVideoPath));

                    }

                    @Override
                    public void onProgress(final float progress) {
                        VideoEditingActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                int per = (int) (progress * 100);
                                if (per >= 0 && per <= 100)
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            GlobalData.SetProgress((int) (progress * 100));
                                        }
                                    });
                            }
                        });
                    }
                });

            }
        }
    }

    /**
     * Below 1250 only the streams are mapped; otherwise the bitrate is limited as well. Example: a
     * bitrate of 4000 adds -b 1250k -minrate 1250k -maxrate 3000k -bufsize 2048k, while 900 adds
     * only the maps.
     */
    private String GetBitrateCmd(int vidBitrate) {
        LogUtil.e("VideoProcessing", "vidBitrate : " + vidBitrate + "\tMIN_BIT_RATE : " + 1250);

        StringBuilder mBitrate = new StringBuilder();

        if (vidBitrate < 1250) {
            mBitrate.append(" -map 0:v -map [a]");
        } else {
            mBitrate.append(" -map 0:v -map [a] -b ");
            mBitrate.append(1250);
            mBitrate.append("k -minrate ");
            mBitrate.append(1250);
            mBitrate.append("k -maxrate ");
            mBitrate.append(3000);
            mBitrate.append("k -bufsize ");
            mBitrate.append(2048);
            mBitrate.append("k");
        }

        return String.valueOf(mBitrate);
    }

    /**
     * Accepts only a name that is a single file name: null, empty, "." and ".." are rejected, and
     * so is any name with a separator, because File.getName returns only the last part; for
     * example "a/b" gives "b", which does not match.
     */
    private static boolean isSinglePathComponent(String name) {
        return name != null && !name.isEmpty()
                && !name.equals(".") && !name.equals("..")
                && new File(name).getName().equals(name);
    }

    /**
     * Downloads each row's zip and unzips it into the folder for its type, either stickers, magic
     * effects or colour effects, and records the row's version in TinyDB.
     */
    public class DownloadAndUnZipAsync extends AsyncTask<String, String, String> {
        private String type;
        private EffectModel effectModel;
        private EffectRowModel effectRowModel;
        private String destinationPath = "";
        long start = 0;


        /**
         * The constructor hides the dialog mDialog holds, shows the loading dialog in its place,
         * which is hidden in onPostExecute.
         */
        public DownloadAndUnZipAsync(EffectModel effectModel, String type) {
            // Replaces whatever dialog mDialog holds with a loading dialog.
            GlobalData.HideDialog(mDialog);
            mDialog = GlobalData.ShowLoading(VideoEditingActivity.this);
            this.effectModel = effectModel;
            this.type = type;
            start = System.currentTimeMillis();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            for (int i = 0; i < effectModel.getRows().size(); i++) {
                effectRowModel = effectModel.getRows().get(i);
                // The row name becomes part of file paths, so names such as "../x" are skipped
                // before any path is built.
                if (!isSinglePathComponent(effectRowModel.getName())) {
                    LogUtil.e("VideoEditingActivity", "doInBackground: skipping entry with invalid name");
                    continue;
                }
                destinationPath = FileUtils.getDownloadZipPath(mContext) + "/" + effectRowModel.getName() + ".zip";

                // Any leftover zip with the same name is deleted before the download.
                FileUtils.deleteFile(new File(destinationPath));
                try {
                    File source = new File(destinationPath);
                    String temp = "";

                    String destination;
                    String tinyDbKey = type;

                    // Sticker and magic-effect rows each get their own folder and version key per
                    // name; any other type unzips into the colour-effect folder and uses the type
                    // itself as its key.
                    if (type.equals("sticker_version")) {
                        temp = effectRowModel.getSticker();
                        destination = FileUtils.getStickerDir(mContext, effectRowModel.getName());
                        tinyDbKey = "sticker_version" + effectRowModel.getName();
                    } else if (type.equals("magic_effect_version_")) {
                        temp = effectRowModel.getMagicEffect();
                        destination = FileUtils.getMagicEffectDir(mContext, effectRowModel.getName());
                        tinyDbKey = "magic_effect_version_" + effectRowModel.getName();
                    } else {
                        temp = effectRowModel.getEffect();
                        destination = FileUtils.getColorEffectDirPath(mContext);
                    }

                    LogUtil.e("VideoEditingActivity", "doInBackground: temp==>" + temp + "   Sorce==>" + source.getPath());
                    // Downloads the URL straight into the zip file.
                    org.apache.commons.io.FileUtils.copyURLToFile(new URL(temp), source);

                    ZipArchive zipArchive = new ZipArchive();
                    String pwd = GlobalData.getPwd();
                    // Unzips into the chosen folder using the password from GlobalData.getPwd.
                    zipArchive.unzip(destinationPath, destination, pwd);

                    // The version is stored only after download and unzip succeed, so a failed row
                    // is fetched again on the next check.
                    tinyDB.putInt(tinyDbKey, effectRowModel.getVersion());
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
            // The whole download directory is removed once every row has been handled, so the zips
            // never outlive one task. It is done here, on the serial executor, so it cannot remove
            // the zip the next task is downloading.
            FileUtils.deleteFile(new File(FileUtils.getDownloadZipPath(mContext)));
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            LogUtil.e("VideoEditingActivity", "DownloadAndUnZipAsync: Completed =>" + (System.currentTimeMillis() - start) + "ms");

            if (type.equals("sticker_version")) {
                // For sticker downloads the lists are rebuilt from disk, which fills only lists
                // that are still empty.
                getAllStickersOffLine();
            }
            GlobalData.HideDialog(mDialog);
        }
    }

    /**
     * Scales the captured frame and writes it as the cover JPEG, setting mCoverPath only when
     * every step succeeds.
     */
    @SuppressLint("StaticFieldLeak")
    public class SaveAsync extends AsyncTask<String, String, String> {

        private Bitmap lBitmap;
        private String path;
        private boolean isSuccess=true;

        public SaveAsync(Bitmap bitmap) {
            lBitmap = bitmap;
        }


        @Override
        protected String doInBackground(String... params) {

            path = FileUtils.getVideoCoverPath(VideoEditingActivity.this);
            File pictureFile = new File(path);

            // Any earlier cover is deleted before a new file is created.
            if (pictureFile.exists()) {
                pictureFile.delete();
            }
            if (pictureFile != null && lBitmap != null) {
                try {
                     pictureFile.createNewFile();
                     FileOutputStream fos = new FileOutputStream(pictureFile);
                    int lBitmapWidth = lBitmap.getWidth();
                    int lBitmapHeight = lBitmap.getHeight();
                    float aspectRatioBitmap = (float) lBitmapWidth / lBitmapHeight;

                    // Fit the cover into 447x1280 while keeping its aspect ratio
                    float aspect = .34921876f;
                    int scaleWidth = 447;
                    int scaleHeight = 1280;

                    // Fits the frame inside 447 by 1280. Example: a 720 by 1280 frame has ratio
                    // 0.5625, above the threshold, so it becomes 447 by 794; a 360 by 1280 frame
                    // (0.28125) keeps a height of 1280 with a width of 360.
                    if (aspect > aspectRatioBitmap) {
                        scaleHeight = 1280;
                        scaleWidth = (int) (scaleHeight * aspectRatioBitmap);
                    } else {
                        scaleWidth = 447;
                        scaleHeight = (int) (scaleWidth / aspectRatioBitmap);
                    }
                    Bitmap image = Bitmap.createScaledBitmap(lBitmap, scaleWidth, scaleHeight, true);
                    lBitmap=image;
                    lBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                     fos.flush();
                    fos.close();
                } catch (FileNotFoundException e) {
                    isSuccess=false;
                    LogUtil.d("VideoEditingActivity", "File not found: " + e.getMessage());
                } catch (IOException e) {
                    isSuccess=false;
                    LogUtil.d("VideoEditingActivity", "Error accessing file: " + e.getMessage());
                } catch (Exception e) {
                    isSuccess=false;
                    ThrowableExtension.printStackTrace(e);
                }
            }else{
                isSuccess=false;
            }
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // openNextActiivty requires a cover, so a failed save leaves mCoverPath as it was.
            if (isSuccess)
                mCoverPath = path;
        }
    }
}
