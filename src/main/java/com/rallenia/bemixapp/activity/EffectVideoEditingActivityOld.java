/*
 * Plays a video through an EZFilter render pipeline and records the filtered output to a temporary
 * file, then hands back either that recording or the untouched source video. resetMedia builds the
 * pipeline paused on its first frame. Selecting an entry from the effect, mirror or magic lists
 * swaps in the single effect filter, starts the recorder on first use and plays the video and an
 * optional added track; deselecting pauses them again. A beauty filter, chosen from its own list
 * or by horizontal swipes, is kept apart from the effect filter and added again to each rebuilt
 * pipeline. Playback reaching the end, save or back stops the recording and finishes the screen
 * with a result; magic effects come from a server category when online and otherwise from folders
 * on disk.
 */
package com.rallenia.bemixapp.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.garlavik.ezfilter.EZFilter;
import cn.garlavik.ezfilter.core.FilterRender;
import cn.garlavik.ezfilter.core.GLRender;
import cn.garlavik.ezfilter.core.RenderPipeline;
import cn.garlavik.ezfilter.core.environment.TextureFitView;
import cn.garlavik.ezfilter.media.record.RecordableRender;
import cn.garlavik.ezfilter.video.VideoInput;
import cn.garlavik.ezfilter.video.player.IMediaPlayer;

import com.rallenia.bemixapp.R;
import com.rallenia.bemixapp.adapter.BeautySkinFilterAdapter;
import com.rallenia.bemixapp.adapter.WholeEffectAdapter;
import com.rallenia.bemixapp.adapter.WholeMagicEffectAdapter;
import com.rallenia.bemixapp.api.ApiClient;
import com.rallenia.bemixapp.api.ApiInterface;
import com.rallenia.bemixapp.interfaces.EffectDownloadInterface;
import com.rallenia.bemixapp.interfaces.ItemfilterclickInterface;
import com.rallenia.bemixapp.model.EffectModel;
import com.rallenia.bemixapp.model.EffectRowModel;
import com.rallenia.bemixapp.model.RenderModel;
import com.rallenia.bemixapp.render.MirrorRender;
import com.rallenia.bemixapp.render.particle.AllMirrorsRender;
import com.rallenia.bemixapp.render.particle.BWRender;
import com.rallenia.bemixapp.render.particle.ColorCollageFilter2;
import com.rallenia.bemixapp.render.particle.ColorCollageFilter3;
import com.rallenia.bemixapp.render.particle.DrunkRender2;
import com.rallenia.bemixapp.render.particle.DrunkenRender;
import com.rallenia.bemixapp.render.particle.DynamicRender;
import com.rallenia.bemixapp.render.particle.EndlessRender;
import com.rallenia.bemixapp.render.particle.GPUImageGrayToColorFilter;
import com.rallenia.bemixapp.render.particle.GPUImageMirror2Filter;
import com.rallenia.bemixapp.render.particle.GPUImageMirrorFilter;
import com.rallenia.bemixapp.render.particle.LookupRender512;
import com.rallenia.bemixapp.render.particle.LookupRender64;
import com.rallenia.bemixapp.render.particle.NoFilterRender;
import com.rallenia.bemixapp.render.particle.OldMoveRender;
import com.rallenia.bemixapp.render.particle.RainerMoodRender;
import com.rallenia.bemixapp.render.particle.RippleRender1;
import com.rallenia.bemixapp.render.particle.RoseRendor;
import com.rallenia.bemixapp.render.particle.SnowRender;
import com.rallenia.bemixapp.render.particle.WaterDropRender;
import com.rallenia.bemixapp.util.DialogAlertConfirm;
import com.rallenia.bemixapp.util.FileUtils;
import com.rallenia.bemixapp.util.GlobalData;
import com.rallenia.bemixapp.util.LogUtil;
import com.rallenia.bemixapp.util.NetworkManager;
import com.rallenia.bemixapp.util.TinyDB;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Implements OnClickListener itself, so a single onClick switch serves every tab, save, cancel and
 * play view that initView registers.
 */
public class EffectVideoEditingActivityOld extends  BaseActivity implements  View.OnClickListener {

    /**
     * Replaced on every resetMedia call by a background thread and null until the first build
     * runs; the click and swipe handlers assume a pipeline already exists.
     */
    private RenderPipeline mRenderPipeline;
    /**
     * The one filter from the effect, mirror or magic lists that is currently in the pipeline.
     * resetMedia sets it to null without removing it, because the pipeline it belonged to is being
     * replaced.
     */
    private FilterRender mCurrentFilter;
    private Context mContext;
    private TextureFitView mRenderView;
    /**
     * Source video path and optional added audio path, both read from the launching intent in
     * onCreate.
     */
    private String vidPath="", mAddedAudioPath = "";
    /**
     * Playback position in ms saved by the first cancelTimer after a start; startTimer only logs
     * the difference from it.
     */
    private int tempCheckDiff = 0;
    /**
     * The recordable end point of the current pipeline; each start, pause check and stop of the
     * recording goes through it, and it is reassigned on every prepare.
     */
    private RecordableRender mSupportRecord;
    /**
     * Temporary output file. Every rebuilt pipeline records to this same path, and it is the path
     * returned when a recording is saved.
     */
    private String recordPath;
    /**
     * Set by cancelTimer and cleared by startTimer. Timer ticks already posted to the UI thread
     * check it, so they stop moving the seek bar after a pause.
     */
    private boolean isCancelTimer = false;
    private Timer mTimer;
    /**
     * True once the recording is stopped for saving or playback ended while recording. After that,
     * effect selection no longer resumes or pauses playback and timer ticks leave the seek bar
     * alone. resetMedia clears it.
     */
    private boolean isCompleted = false;

    private ImageView iv_play;
    private TextView tv_filter_name,tv_filter_effect,tv_filter_skin, tv_time_effect, tv_magic_effect, tv_no_effects_avl, tv_type_apply_effect;
    private TextView mTvelapsedTime, mTvtotalTime;
    private SeekBar mSeekBar;
    private RecyclerView rcv_filter;
    private View v_filter_skin,v_filter_effect, v_time_effect, v_magic_effect;
    /**
     * Duration in ms taken from the prepared player. It stays 0 until the pipeline prepares, and
     * the error listener relies on that to decide whether to rebuild.
     */
    private int mTotalDuration;
    private boolean isOnAnim;
    private VideoInput mVideoInput;
    /**
     * Touch-down and touch-up coordinates recorded by the swipe detector on the overlay.
     */
    private float x1,x2;
    private float y1,y2;
    private RelativeLayout sticker_holder_layout;
    private ArrayList<Bitmap> bitmapList = new ArrayList<>();
    private CountDownTimer countDownTimer;
    /**
     * Volumes from the intent, 1 when the extra is absent; the first drives the video's own sound
     * and the second drives both channels of the added track.
     */
    private float originalSoundVol = 1, addedSoundVol = 1;
    private int mCounter = 0;
    /**
     * Set when save is confirmed before playback has finished; the completion handler then returns
     * the recording at once instead of opening the save dialog.
     */
    private boolean isAlreadySave = false;
    /**
     * The four lists are built on first use and kept for the life of the activity, so reopening a
     * tab reuses the same renderer objects.
     */
    private ArrayList<RenderModel> filterEffectList = new ArrayList<>();
    private ArrayList<RenderModel> mirrorEffectList = new ArrayList<>();
    private ArrayList<RenderModel> magicEffectList = new ArrayList<>();
    private ArrayList<RenderModel> mBeautySkinFilterList = new ArrayList<>();
    private MediaPlayer mPlayerAdded;
    private int ef = 0;
    private TinyDB tinyDB;
    /**
     * Beauty filter currently in the pipeline, held apart from mCurrentFilter so the two can
     * change independently; the prepared callback adds it to every new pipeline.
     */
    private FilterRender mAppliedSkinFilter;
    /**
     * Index into mBeautySkinFilterList shared by the swipe gesture and the beauty list adapter; 0
     * is the Original entry.
     */
    private int currSelBeautyEffectNo = 0;
    /**
     * Shared by the effect, mirror and magic adapters. Except on the save path, playback and
     * recording only move forward between onEffectSelect and the next oneffctDeselect, so the
     * recording holds just the stretches during which an effect was selected.
     */
    private ItemfilterclickInterface itemfilterclickInterface = new ItemfilterclickInterface() {
        @Override
        public void onfilterClick(int position, FilterRender filterRender) {
        }

        @Override
        public void onEffectSelect(int position, FilterRender filterRender) {
            LogUtil.e("ItemClick","onEffectSelect   filterRender==>"+filterRender);
            // Keeps at most one list effect in the pipeline: a different render replaces the
            // previous one, while the same object again is left in place and only playback
            // resumes.
            if (mCurrentFilter == null || mCurrentFilter != filterRender) {
                if (mCurrentFilter != null) {
                    mRenderPipeline.removeFilterRender(mCurrentFilter);
                }

                mCurrentFilter = filterRender;
                mRenderPipeline.addFilterRender(mCurrentFilter);
            } else {
                LogUtil.e("ItemClick","matched with previous filter......");
            }

            // After completion the recorder has been stopped, so selecting an effect must not
            // restart playback.
            if(!isCompleted)
                resumeRecording();
        }

        @Override
        public void oneffctDeselect(int position, FilterRender filterRender) {
            LogUtil.e("ItemClick","oneffctDeselect   isCompleted==>"+isCompleted);
            // Pausing only halts playback; the recorder keeps running, so the next selection
            // resumes into the same recording.
            if(!isCompleted)
                pauseRecording();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131558435);
        mContext = this;

        // recordPath, the intent extras and the volumes must be set before resetMedia, which
        // builds the pipeline from vidPath, recordPath and originalSoundVol.
        recordPath = FileUtils.getTempRecordingPath(EffectVideoEditingActivityOld.this);
        tinyDB = new TinyDB(this);
        vidPath = getIntent().getStringExtra("vidPath");
        mAddedAudioPath = getIntent().getStringExtra("mAddedAudioPath");
        originalSoundVol = getIntent().getFloatExtra("originalSoundVol", 1);
        addedSoundVol = getIntent().getFloatExtra("addedSoundVol", 1);
        isCompleted = false;

        // initView must run before resetMedia, which moves the seek bar at once and whose prepared
        // callback resizes the overlay and writes the time labels.
        initView();
        resetMedia(true);
        // The effect list is the tab shown first.
        showUpFilterEffect();
        // The wake lock taken here is released in onDestroy.
        GlobalData.stratWakeLock(mContext);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initView() {
        mRenderView = $(R.id.render_view);
        mTvelapsedTime = $(R.id.tv_elapsedTime);
        mTvtotalTime = $(R.id.tv_totalTime);
        mSeekBar = $(R.id.seek_bar);
        rcv_filter = $(R.id.rcv_filter);
        tv_type_apply_effect = $(R.id.tv_type_apply_effect);
        tv_filter_name = $(R.id.tv_filter_name);
        tv_filter_effect = $(R.id.tv_filter_effect);
        tv_filter_skin = $(R.id.tv_filter_skin);
        tv_time_effect = $(R.id.tv_time_effect);
        tv_magic_effect = $(R.id.tv_magic_effect);
        tv_no_effects_avl = $(R.id.tv_no_effects_avl);


        v_filter_skin = $(R.id.v_filter_skin);
        v_filter_effect = $(R.id.v_filter_effect);
        v_time_effect = $(R.id.v_time_effect);
        v_magic_effect = $(R.id.v_magic_effect);


        iv_play = $(R.id.iv_play);
        sticker_holder_layout = $(R.id.sticker_holder_layout);

        $(R.id.ll_filter_skin).setOnClickListener(this);
        $(R.id.ll_magic_effect).setOnClickListener(this);
        $(R.id.ll_filter_effect).setOnClickListener(this);
        $(R.id.ll_time_effect).setOnClickListener(this);
        $(R.id.ll_save).setOnClickListener(this);
        $(R.id.ll_cancel).setOnClickListener(this);
        $(R.id.iv_play).setOnClickListener(this);

        // A single horizontal list serves every tab; each tab just installs a different adapter on
        // it.
        rcv_filter.setLayoutManager(new LinearLayoutManager(mContext,LinearLayoutManager.HORIZONTAL,false));


        // The seek bar only displays progress; user touches are swallowed
        mSeekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // When a drag does reach this listener, playback pauses as the touch starts and the video
        // seeks to the released position as it ends; progress values are in ms.
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    mVideoInput.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                pauseVideo();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                pauseVideo();
                mVideoInput.seekTo(seekBar.getProgress());
            }
        });


        // Horizontal swipes over the video switch to the previous / next beauty filter
        sticker_holder_layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only down and up are read, so a swipe is judged by its two end points and the
                // moves in between are ignored.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        x1 = event.getX();
                        y1 = event.getY();
                        break;
                    }

                    case MotionEvent.ACTION_UP: {
                        x2 = event.getX();
                        y2 = event.getY();
                        float valueY = y2 - y1;
                        float valueX = x2 - x1;
                        // Horizontal travel above 150 px counts as a swipe, whatever the vertical
                        // travel. Swiping right steps back and swiping left steps forward, clamped
                        // to the list: at index 0 a right swipe stays at 0, and with 23 entries a
                        // left swipe at index 22 stays at 22. changeFilter still runs in both
                        // cases and re-applies the entry.
                        if (Math.abs(valueX) > 150) {

                            if (x2 > x1) {
                                if (currSelBeautyEffectNo > 0)
                                    currSelBeautyEffectNo--;
                                changeFilter(currSelBeautyEffectNo);
                            } else {
                                if (currSelBeautyEffectNo < mBeautySkinFilterList.size() - 1)
                                    currSelBeautyEffectNo++;
                                changeFilter(currSelBeautyEffectNo);
                            }
                        }
                    }
                }
                // Every touch is consumed, so views under the overlay never receive it.
                return true;
            }
        });

        // Starting with a NoFilterRender gives the first pipeline build a non-null skin filter to
        // add.
        mAppliedSkinFilter = new NoFilterRender();
        // The beauty list has to exist before the first swipe indexes into it, so it is built here
        // rather than when its tab opens.
        fillBeautyFilters();


    }

    /**
     * Builds the beauty list once: Original with NoFilterRender at index 0, then 22 lookup-table
     * filters in the order that swipes walk through. showUpSkincEffects builds the same entries if
     * the list is still empty, so both orders have to match what currSelBeautyEffectNo refers to.
     */
    private void fillBeautyFilters() {
        if (mBeautySkinFilterList.size()==0) {
            mBeautySkinFilterList.clear();

            mBeautySkinFilterList.add(new RenderModel(2131231118, "Original",new NoFilterRender()));

            mBeautySkinFilterList.add(new RenderModel(2131230951, "Natural",new LookupRender64(this, 2131231030)));
            mBeautySkinFilterList.add(new RenderModel(2131230973, "Breeze",new LookupRender64(this, 2131231011)));
            mBeautySkinFilterList.add(new RenderModel(2131230983, "Gorgeous",new LookupRender512(this, 2131231012)));
            mBeautySkinFilterList.add(new RenderModel(2131230984, "Glossy",new LookupRender64(this, 2131231010)));
            mBeautySkinFilterList.add(new RenderModel(2131230985, "lucid",new LookupRender64(this, 2131231024)));
            mBeautySkinFilterList.add(new RenderModel(2131230986, "Pure",new LookupRender64(this, 2131231028)));
            mBeautySkinFilterList.add(new RenderModel(2131230987, "Charm",new LookupRender64(this, 2131231018)));
            mBeautySkinFilterList.add(new RenderModel(2131230988, "Splendid",new LookupRender64(this, 2131231019)));
            mBeautySkinFilterList.add(new RenderModel(2131230989, "Queen",new LookupRender64(this, 2131231017)));
            mBeautySkinFilterList.add(new RenderModel(2131230990, "Paris",new LookupRender512(this, 2131231009)));
            mBeautySkinFilterList.add(new RenderModel(2131230954, "Romantic",new LookupRender64(this, 2131231020)));
            mBeautySkinFilterList.add(new RenderModel(2131230955, "Frozen",new LookupRender512(this, 2131231013)));
            mBeautySkinFilterList.add(new RenderModel(2131230957, "Cream",new LookupRender512(this, 2131231014)));
            mBeautySkinFilterList.add(new RenderModel(2131230959, "Luna",new LookupRender64(this, 2131231025)));
            mBeautySkinFilterList.add(new RenderModel(2131230961, "Kiss",new LookupRender64(this, 2131231027)));
            mBeautySkinFilterList.add(new RenderModel(2131230963, "Lovely",new LookupRender64(this, 2131231016)));
            mBeautySkinFilterList.add(new RenderModel(2131230965, "Mellow",new LookupRender64(this, 2131231022)));
            mBeautySkinFilterList.add(new RenderModel(2131230967, "Milk",new LookupRender64(this, 2131231023)));
            mBeautySkinFilterList.add(new RenderModel(2131230969, "Cocoa",new LookupRender64(this, 2131231015)));
            mBeautySkinFilterList.add(new RenderModel(2131230972, "Sophie",new LookupRender64(this, 2131231026)));
            mBeautySkinFilterList.add(new RenderModel(2131230975, "Noir",new LookupRender64(this, 2131231021)));
            mBeautySkinFilterList.add(new RenderModel(2131230976, "Dusk",new LookupRender64(this, 2131231029)));
        }
    }

    /**
     * Shown when playback reaches the end of a recording and save had not been pressed. Confirming
     * returns the recording; declining rebuilds the pipeline from the start so the user can record
     * again.
     */
    private void openSaveDialog() {
        LogUtil.w("SaveVideo", "Call Method................Opennnnnnnnnnn");
        new DialogAlertConfirm(mContext, getString(2131820921), getString(2131820849), getString(2131820992), new DialogAlertConfirm.OnDialogButtonClickListener() {
            @Override
            public void onPositiveClick() {
                LogUtil.w("SaveVideo", "Call Method................clickkkkkkkkkkkkk");
                MoveToPreviousActivity(recordPath);
            }

            @Override
            public void onNegativeClick() {
                resetMedia(false);
            }

        }).setTouchDisable(false);
    }

    /**
     * Resets the progress, counters and effect state on the calling thread, then builds a fresh
     * pipeline on a new thread from vidPath with looping off, the original volume and recording to
     * recordPath. Nothing plays until an effect is selected, because the prepared callback pauses
     * at once. isFirstTime only controls sizing the overlay, which is needed once.
     */
    private void resetMedia(final boolean isFirstTime) {
        mSeekBar.setProgress(0);
        mCounter = 0;
        mTotalDuration = 0;
        mCurrentFilter = null;
        isCompleted = false;
        new Thread() {
            @Override
            public void run() {
                mRenderPipeline = EZFilter.input(Uri.parse(vidPath))
                        .setLoop(false)
                        .setVolume(originalSoundVol)
                        .enableRecord(recordPath, true, false)
                        .setPreparedListener(new IMediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(final IMediaPlayer mediaPlayer) {
                                mediaPlayer.setLooping(false);
                                mVideoInput = (VideoInput) mRenderPipeline.getStartPointRender();
                                // Seeking to 1 ms puts a frame on screen while playback stays
                                // paused.
                                mVideoInput.seekTo(1);
                                final int width = mVideoInput.getWidth();
                                int height = mVideoInput.getHeight();
                                final int position = mediaPlayer.getCurrentPosition();
                                // Stored before anything else can fail: the error listener treats
                                // a nonzero duration as proof that this pipeline prepared.
                                EffectVideoEditingActivityOld.this.mTotalDuration = mediaPlayer.getDuration();
                                LogUtil.e("TAG","Video prepared.... mTotalDuration=>"+EffectVideoEditingActivityOld.this.mTotalDuration);
                                // The current skin filter is added to every new pipeline, so a
                                // reset keeps the chosen look. initView starts it as
                                // NoFilterRender; it is null after a swipe back to Original.
                                if (mAppliedSkinFilter != null)
                                    mRenderPipeline.addFilterRender(mAppliedSkinFilter);

                                // The recording size is taken from the source video. If several
                                // end points are recordable, the last one becomes mSupportRecord.
                                for (GLRender render : mRenderPipeline.getEndPointRenders()) {
                                    if (render instanceof RecordableRender) {
                                        mSupportRecord = (RecordableRender) render;
                                        mSupportRecord.setRecordSize(width, height);
                                    }
                                }

                                // Playback and the progress timer stay stopped until an effect is
                                // selected.
                                pauseVideo();
                                // The added track is prepared here so playMedia can start it
                                // together with the video.
                                setUpAudiioPlayerAdded();
                                // Runs after the skin filter has been added, so the addFilters
                                // check sees the current mAppliedSkinFilter.
                                addFilters();

                                // View changes go to the UI thread. Sizing the overlay to the
                                // render view makes the swipe area match the video.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isFirstTime) {
                                            ViewGroup.LayoutParams layoutParams = sticker_holder_layout.getLayoutParams();
                                            layoutParams.width = mRenderView.getWidth();
                                            layoutParams.height = mRenderView.getHeight();
                                            sticker_holder_layout.setLayoutParams(layoutParams);
                                        }
                                        // Positions are in ms; dividing by 1000 gives whole
                                        // seconds for the labels, so a 65400 ms duration passes 65
                                        // to makeShortTimeString.
                                        mTvelapsedTime.setText(FileUtils.makeShortTimeString(EffectVideoEditingActivityOld.this, position / 1000));
                                        mTvtotalTime.setText(FileUtils.makeShortTimeString(EffectVideoEditingActivityOld.this, EffectVideoEditingActivityOld.this.mTotalDuration / 1000));
                                        // The maximum is in ms, the same unit as the progress the
                                        // timer writes.
                                        mSeekBar.setMax(mediaPlayer.getDuration());
                                    }
                                });
                            }
                        }).setCompletionListener(new IMediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(IMediaPlayer mediaPlayer) {
                                LogUtil.e("SaveVideo","setCompletionListener" +
                                        " isCompleted  mTotalDuration=>"+mTotalDuration+"\t seekPos=>"+mSeekBar.getProgress()
                                        +"\t var1 current=>"+mediaPlayer.getCurrentPosition()+"\t var1 total==>"+mediaPlayer.getDuration());
                                // Completion only matters while recording; if no effect was ever
                                // selected the recorder never started and nothing happens here.
                                if (mSupportRecord.isRecording()) {
                                    // isCompleted is set before stopping so that late timer ticks
                                    // and effect events no longer act.
                                    isCompleted = true;
                                    stopRecording();
                                    // The 500 ms delay gives the recorder time after stopRecording
                                    // before the loading dialog is hidden and the path is returned
                                    // or offered.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            GlobalData.HideDialog(mDialog);
                                            // isAlreadySave means the user already confirmed
                                            // saving, so the recording is returned without a
                                            // second dialog.
                                            if (isAlreadySave) {
                                                LogUtil.e("SaveVideo", "Call Method................isAlreadySave");
                                                MoveToPreviousActivity(recordPath);
                                            } else {
                                                openSaveDialog();
                                            }

                                        }
                                    }, 500);
                                }

                            }
                        }).setErrorListener(new IMediaPlayer.OnErrorListener() {
                            @Override
                            public boolean onError(IMediaPlayer mp, int what, int extra) {
                                // A player error rebuilds the whole pipeline with the same isFirstTime,
                                // but only once this pipeline has prepared: a clip that never prepares
                                // is not rebuilt again and again.
                                if (mTotalDuration > 0)
                                    resetMedia(isFirstTime);
                                return false;
                            }
                        }).into(mRenderView);
            }
        }.start();
    }

    /**
     * Adds a beauty filter looked up by number from GlobalData only when a nonzero beauty index is
     * selected but no skin filter object is held. In every other case the prepared callback has
     * already handled mAppliedSkinFilter.
     */
    private void addFilters() {
        if (mRenderPipeline != null){
            if(currSelBeautyEffectNo>0 && mAppliedSkinFilter == null){
                FilterRender filterRender = GlobalData.getBeautyFilterByNo(mContext, currSelBeautyEffectNo);
                mRenderPipeline.addFilterRender(filterRender);
            }
        }
    }

    /**
     * Builds the effect list once and installs a new WholeEffectAdapter bound to the shared select
     * and deselect handlers. Each entry pairs two resource ids, a label and a renderer. Index 0 is
     * NoFilterRender, so choosing it still starts recording and playback, just with no visual
     * change.
     */
    private void showUpFilterEffect() {
        if (filterEffectList.size()==0) {
            filterEffectList.clear();

            filterEffectList.add(new RenderModel(2131230952, 2131231164, getString(2131820871), new NoFilterRender()));
            filterEffectList.add(new RenderModel(2131230942, 2131231155, getString(2131820694), new DrunkenRender()));
            filterEffectList.add(new RenderModel(2131230943, 2131231156, getString(2131820695), new DrunkRender2()));
            filterEffectList.add(new RenderModel(2131230944, 2131231157, getString(2131820698), new DynamicRender()));
            filterEffectList.add(new RenderModel(2131230945, 2131231158, getString(2131820879), new OldMoveRender()));
            filterEffectList.add(new RenderModel(2131230974, 2131231175, getString(2131820798), new GPUImageGrayToColorFilter(0)));
            filterEffectList.add(new RenderModel(2131230970, 2131231173, getString(2131820611), new BWRender(this)));
            filterEffectList.add(new RenderModel(2131230977, 2131231176, getString(2131820706), new EndlessRender(2)));
            filterEffectList.add(new RenderModel(2131230979, 2131231178, getString(2131820910), new RainerMoodRender()));
            filterEffectList.add(new RenderModel(2131230980, 2131231179, getString(2131820912), new RippleRender1()));
            filterEffectList.add(new RenderModel(2131230981, 2131231180, getString(2131820943), new SnowRender()));
            filterEffectList.add(new RenderModel(2131230982, 2131231181, getString(2131820989), new WaterDropRender()));
        }
        // The effect, mirror and magic tabs share this heading.
        tv_type_apply_effect.setText(getString(2131820813));
        // The else branch only runs when the list is empty and shows a placeholder text instead of
        // the list.
        if (filterEffectList.size() > 0) {
            WholeEffectAdapter mAdapter = new WholeEffectAdapter(mContext, filterEffectList, itemfilterclickInterface);
            rcv_filter.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();

            tv_no_effects_avl.setVisibility(View.GONE);
            rcv_filter.setVisibility(View.VISIBLE);
        } else {
            tv_no_effects_avl.setText(getString(2131820855));
            rcv_filter.setVisibility(View.GONE);
            tv_no_effects_avl.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same flow as showUpFilterEffect, for the mirror and collage renderers. Labels are a shared
     * string plus a suffix: GPUImageMirror2Filter(3) gets the mirror label plus " 3", and
     * GPUImageMirrorFilter(3) gets it plus " 3-3".
     */
    private void showUpMirrorEffect() {
        if (mirrorEffectList.size()==0) {
            mirrorEffectList.clear();

            mirrorEffectList.add(new RenderModel(2131230971, 2131231174, getString(2131820591), new AllMirrorsRender(2)));
            mirrorEffectList.add(new RenderModel(2131230978, 2131231177, getString(2131820833), new MirrorRender()));

            mirrorEffectList.add(new RenderModel(2131230947, 2131231160, getString(2131820628)+" 4", new ColorCollageFilter2()));
            mirrorEffectList.add(new RenderModel(2131230946, 2131231159, getString(2131820628)+" 9", new ColorCollageFilter3(this)));

            mirrorEffectList.add(new RenderModel(2131230948, 2131231161, getString(2131820833)+" 1", new GPUImageMirror2Filter(1)));
            mirrorEffectList.add(new RenderModel(2131230949, 2131231162, getString(2131820833)+" 2", new GPUImageMirror2Filter(2)));
            mirrorEffectList.add(new RenderModel(2131230950, 2131231163, getString(2131820833)+" 3", new GPUImageMirror2Filter(3)));
            mirrorEffectList.add(new RenderModel(2131230953, 2131231165, getString(2131820833)+" 4", new GPUImageMirror2Filter(4)));
            mirrorEffectList.add(new RenderModel(2131230956, 2131231166, getString(2131820833)+" 5", new GPUImageMirror2Filter(5)));
            mirrorEffectList.add(new RenderModel(2131230958, 2131231167, getString(2131820833)+" 6", new GPUImageMirror2Filter(6)));

            mirrorEffectList.add(new RenderModel(2131230960, 2131231168, getString(2131820833)+" 3-1", new GPUImageMirrorFilter(1)));
            mirrorEffectList.add(new RenderModel(2131230962, 2131231169, getString(2131820833)+" 3-2", new GPUImageMirrorFilter(2)));
            mirrorEffectList.add(new RenderModel(2131230964, 2131231170, getString(2131820833)+" 3-3", new GPUImageMirrorFilter(3)));
            mirrorEffectList.add(new RenderModel(2131230966, 2131231171, getString(2131820833)+" 3-4", new GPUImageMirrorFilter(4)));
            mirrorEffectList.add(new RenderModel(2131230968, 2131231172, getString(2131820833)+" 3-5", new GPUImageMirrorFilter(5)));
        }
        tv_type_apply_effect.setText(getString(2131820813));
        if (mirrorEffectList.size() > 0) {
            WholeEffectAdapter mAdapter = new WholeEffectAdapter(mContext, mirrorEffectList, itemfilterclickInterface);
            rcv_filter.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();

            tv_no_effects_avl.setVisibility(View.GONE);
            rcv_filter.setVisibility(View.VISIBLE);
        } else {
            tv_no_effects_avl.setText(getString(2131820863));
            rcv_filter.setVisibility(View.GONE);
            tv_no_effects_avl.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A list already filled from disk or from the server is shown again without a new request. An
     * empty list triggers the server category lookup, which falls back to disk on failure.
     */
    private void showUpMagicEffects() {
        if (magicEffectList.size() > 0) {
            getAllMagicEffectOffline();
        }else{
            performGetMagicEffectCategory();
        }
    }

    /**
     * Uses BeautySkinFilterAdapter and passes it currSelBeautyEffectNo, so the current entry is
     * highlighted and scrolled into view. A tap in this list changes only the skin filter; it does
     * not start playback or recording.
     */
    private void showUpSkincEffects() {
        if (mBeautySkinFilterList.size() == 0) {
            mBeautySkinFilterList.clear();
            mBeautySkinFilterList.add(new RenderModel(2131231118, "Original", new NoFilterRender()));

            mBeautySkinFilterList.add(new RenderModel(2131230951, "Natural", new LookupRender64(this, 2131231030)));
            mBeautySkinFilterList.add(new RenderModel(2131230973, "Breeze", new LookupRender64(this, 2131231011)));
            mBeautySkinFilterList.add(new RenderModel(2131230983, "Gorgeous", new LookupRender512(this, 2131231012)));
            mBeautySkinFilterList.add(new RenderModel(2131230984, "Glossy", new LookupRender64(this, 2131231010)));
            mBeautySkinFilterList.add(new RenderModel(2131230985, "lucid", new LookupRender64(this, 2131231024)));
            mBeautySkinFilterList.add(new RenderModel(2131230986, "Pure", new LookupRender64(this, 2131231028)));
            mBeautySkinFilterList.add(new RenderModel(2131230987, "Charm", new LookupRender64(this, 2131231018)));
            mBeautySkinFilterList.add(new RenderModel(2131230988, "Splendid", new LookupRender64(this, 2131231019)));
            mBeautySkinFilterList.add(new RenderModel(2131230989, "Queen", new LookupRender64(this, 2131231017)));
            mBeautySkinFilterList.add(new RenderModel(2131230990, "Paris", new LookupRender512(this, 2131231009)));
            mBeautySkinFilterList.add(new RenderModel(2131230954, "Romantic", new LookupRender64(this, 2131231020)));
            mBeautySkinFilterList.add(new RenderModel(2131230955, "Frozen", new LookupRender512(this, 2131231013)));
            mBeautySkinFilterList.add(new RenderModel(2131230957, "Cream", new LookupRender512(this, 2131231014)));
            mBeautySkinFilterList.add(new RenderModel(2131230959, "Luna", new LookupRender64(this, 2131231025)));
            mBeautySkinFilterList.add(new RenderModel(2131230961, "Kiss", new LookupRender64(this, 2131231027)));
            mBeautySkinFilterList.add(new RenderModel(2131230963, "Lovely", new LookupRender64(this, 2131231016)));
            mBeautySkinFilterList.add(new RenderModel(2131230965, "Mellow", new LookupRender64(this, 2131231022)));
            mBeautySkinFilterList.add(new RenderModel(2131230967, "Milk", new LookupRender64(this, 2131231023)));
            mBeautySkinFilterList.add(new RenderModel(2131230969, "Cocoa", new LookupRender64(this, 2131231015)));
            mBeautySkinFilterList.add(new RenderModel(2131230972, "Sophie", new LookupRender64(this, 2131231026)));
            mBeautySkinFilterList.add(new RenderModel(2131230975, "Noir", new LookupRender64(this, 2131231021)));
            mBeautySkinFilterList.add(new RenderModel(2131230976, "Dusk", new LookupRender64(this, 2131231029)));
        }
        tv_type_apply_effect.setText(getString(2131820931));
        if (mBeautySkinFilterList.size() > 0) {
            BeautySkinFilterAdapter mBeautyadapter = new BeautySkinFilterAdapter(mContext, true, true, currSelBeautyEffectNo, mBeautySkinFilterList, new ItemfilterclickInterface() {
                @Override
                public void onfilterClick(int position, FilterRender filterRender) {
                    // Stored so that a later swipe steps on from the tapped entry.
                    currSelBeautyEffectNo = position;
                    // Unlike changeFilter, tapping Original here adds whatever render the adapter
                    // passes instead of setting the field to null.
                    if (mAppliedSkinFilter != null)
                        mRenderPipeline.removeFilterRender(mAppliedSkinFilter);

                    mAppliedSkinFilter = filterRender;
                    mRenderPipeline.addFilterRender(mAppliedSkinFilter);

                    // Redraws the paused frame so the new look shows without playing.
                    changeSeek();
                }

                @Override
                public void onEffectSelect(int position, FilterRender filterRender) {

                }

                @Override
                public void oneffctDeselect(int position, FilterRender filterRender) {

                }
            });
            rcv_filter.setAdapter(mBeautyadapter);
            mBeautyadapter.notifyDataSetChanged();
            tv_no_effects_avl.setVisibility(View.GONE);
            rcv_filter.scrollToPosition(currSelBeautyEffectNo);
            rcv_filter.setVisibility(View.VISIBLE);
        } else {
            tv_no_effects_avl.setText(getString(2131820863));
            rcv_filter.setVisibility(View.GONE);
            tv_no_effects_avl.setVisibility(View.VISIBLE);
        }
    }

    /**
     * i must be a valid index into mBeautySkinFilterList. The name is shown for 500 ms and the
     * previous skin filter is removed. For index 0 nothing is added, and mAppliedSkinFilter is
     * cleared. For other indexes the new filter is added, the paused frame is
     * redrawn, and the list highlight is updated.
     */
    private void changeFilter(int i) {
        tv_filter_name.setText(mBeautySkinFilterList.get(i).getName());
        tv_filter_name.setVisibility(View.VISIBLE);
        // Each call posts its own hide, so a name shown by a second swipe within 500 ms can be
        // hidden early by the first swipe's runnable.
        Handler filterNameHandler = new Handler();
        filterNameHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                tv_filter_name.setVisibility(View.INVISIBLE);
            }
        }, 500);
        // The old filter is removed before the new index is read, so a swipe that lands on the
        // same index removes the filter and adds it again.
        if (mAppliedSkinFilter != null)
            mRenderPipeline.removeFilterRender(mAppliedSkinFilter);


        if (i > 0) {
            mAppliedSkinFilter = mBeautySkinFilterList.get(i).getFilterRender();
            mRenderPipeline.addFilterRender(mAppliedSkinFilter);
            changeSeek();
            checkForSelectFilter();
        } else {
            // With null here, the prepared callback adds no skin filter on the next rebuild, and
            // addFilters also adds none because the index is 0.
            mAppliedSkinFilter = null;
        }
    }

    /**
     * Only acts while the beauty adapter is showing; otherwise the highlight catches up the next
     * time showUpSkincEffects hands currSelBeautyEffectNo to a new adapter.
     */
    private void checkForSelectFilter() {
        if ((rcv_filter.getAdapter()) instanceof BeautySkinFilterAdapter) {
            BeautySkinFilterAdapter mBeautyAdapter = (BeautySkinFilterAdapter) rcv_filter.getAdapter();
            mBeautyAdapter.notifyItemManualy(currSelBeautyEffectNo);
            rcv_filter.scrollToPosition(currSelBeautyEffectNo);
        }
    }

    // Seeks to the current position so the newly applied filter is rendered on the paused frame
    private void changeSeek() {
        LogUtil.e("TAG","**************CURENT SEEK===>"+mVideoInput.getMediaPlayer().getCurrentPosition());
        mVideoInput.seekTo(mVideoInput.getMediaPlayer().getCurrentPosition());
    }


    /**
     * Scans the magic effect root once, while the list is empty. A subfolder counts as an effect
     * only if it holds an image file and a subdirectory with more than five entries, both with
     * nonzero File.length(); the last matching image and subdirectory found win. Entries get
     * version 0 and an empty zip URL because no server data is involved.
     */
    private void fillMagicEffect(){
        if(magicEffectList.size()==0) {
            magicEffectList.clear();

            File[] listFiles = new File(FileUtils.getMagicEffectRootDir(mContext)).listFiles();
            for (int i = 0; i < listFiles.length; i++) {
                if (listFiles[i].isDirectory()) {
                    File[] subFolders = listFiles[i].listFiles();
                    String imgPath = "",magicPath = "";
                    for (int j = 0; j < subFolders.length; j++) {
                        if(FileUtils.isImageFile(subFolders[j].getPath())){
                            imgPath = subFolders[j].getPath();
                        }else{
                            if(subFolders[j].isDirectory()){
                                // Six or more entries qualify a subdirectory as the frame folder;
                                // a folder with exactly five is skipped.
                                if(subFolders[j].listFiles().length>5)
                                    magicPath= subFolders[j].getPath();
                            }
                        }
                    }
                    // An effect needs both a thumbnail and a frame folder; a folder with only one
                    // of them is left out of the list.
                    if(!imgPath.equals("") && !magicPath.equals("")){
                        File directory = new File(magicPath);
                        boolean isImgAvl = false, isFilesAvl = false;
                        if(new File(imgPath).exists() && new File(imgPath).length()>0){
                            isImgAvl = true;
                        }
                        if(new File(magicPath).exists() && new File(magicPath).length()>0){
                            isFilesAvl = true;
                        }
                        if(isImgAvl && isFilesAvl){
                            LogUtil.e("EffectVideoEditingActivity","getAllMagicEffectOffline: imgPath==>"+imgPath+"  folderPath==>"+magicPath);
                            magicEffectList.add(new RenderModel(0, imgPath, listFiles[i].getName(), "", listFiles[i].getPath(), true, new RoseRendor(this,"file://"+directory.getParentFile().getPath()+"/",10,directory.getName())));
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills the list from disk only if it is empty, so after a server fill this just shows the
     * existing entries again.
     */
    private void getAllMagicEffectOffline() {
        fillMagicEffect();
        displayMagicEffect();
    }

    /**
     * Runs on every pipeline prepare, so the added track starts again from 0 along with the new
     * playback. prepare() blocks until the track is ready, so playMedia can start it right away.
     */
    private void setUpAudiioPlayerAdded() {
        try {
            // If the intent had no audio extra, mAddedAudioPath is null, equals throws, and the
            // catch leaves no added player.
            if (!mAddedAudioPath.equals("") && new File(mAddedAudioPath).exists()) {
                // The previous player is released first, so a rebuild does not leave an old track
                // open.
                if (mPlayerAdded != null)
                    mPlayerAdded.release();

                mPlayerAdded = new MediaPlayer();
                mPlayerAdded.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mPlayerAdded.setVolume(addedSoundVol, addedSoundVol);
                mPlayerAdded.setDataSource(mContext, Uri.parse(mAddedAudioPath));
                mPlayerAdded.prepare();
                mPlayerAdded.seekTo(0);
                mPlayerAdded.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Replaces any running timer with one that fires every 5 ms from now, about 200 position reads
     * a second. Each tick reads the player on the timer thread and posts the seek bar and label
     * update to the UI thread, where isCancelTimer and isCompleted are checked again because the
     * tick can land after a pause.
     */
    private void startTimer() {
        isCancelTimer = false;

        int position = mVideoInput.getMediaPlayer().getCurrentPosition();
        LogUtil.w("SeekBarProgress", "startTimer----------- : " + position + "\tDiff : " + (position - tempCheckDiff));
        final int incremental = 5;
        // Cancelling the old timer keeps two timers from writing the seek bar at once.
        if (mTimer != null)
            mTimer.cancel();
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    if (mVideoInput != null) {
                        final int position = mVideoInput.getMediaPlayer().getCurrentPosition();
                        final int duration = mVideoInput.getMediaPlayer().getDuration();
                        EffectVideoEditingActivityOld.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!isCancelTimer) {
                                    LogUtil.w("SeekBarProgress", "Runnningggggg----------- : " + mSeekBar.getProgress() + "\t" +
                                            "position : " + position);
                                    // Once completed, the seek bar and labels stay where they are
                                    // even while ticks keep arriving.
                                    if (!isCompleted) {
                                        mSeekBar.setProgress(position);
                                        mTvelapsedTime.setText(FileUtils.makeShortTimeString(EffectVideoEditingActivityOld.this, position / 1000));
                                        mTvtotalTime.setText(FileUtils.makeShortTimeString(EffectVideoEditingActivityOld.this, duration / 1000));
                                    }
                                } else {
                                    LogUtil.e("SeekBarProgress", "Timer Cancellllllllllllllllllllllllllllllllllllll----------- : " + mSeekBar.getProgress());
                                }
                            }
                        });
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }, 0, incremental);
    }

    /**
     * Can be called repeatedly: the timer is cancelled and dropped each time, but the position is
     * saved and isCancelTimer set only on the first call after a startTimer.
     */
    private void cancelTimer() {
        if (mTimer != null)
            mTimer.cancel();
        mTimer = null;

        if (!isCancelTimer) {
            int position = mVideoInput.getMediaPlayer().getCurrentPosition();
            tempCheckDiff = position;
            LogUtil.e("SeekBarProgress", "cancelTimer****** : " + position);
            isCancelTimer = true;
        } else {
            LogUtil.e("SeekBarProgress", "cancelTimer+++++++++++++++++++++.. : " + mSeekBar.getProgress());
        }
    }

    /**
     * Pauses only the video, not the added track; used when the pipeline first prepares and around
     * seek bar drags.
     */
    private void pauseVideo() {
        LogUtil.e("TAG","************CURENT PAUSE video SEEK===>"+mVideoInput.getMediaPlayer().getCurrentPosition());
        mVideoInput.pause();
        cancelTimer();
        showPlayButton();
    }

    /**
     * Called on effect deselect. The recorder is left running rather than stopped, so the next
     * resumeRecording only restarts playback.
     */
    private void pauseRecording() {
        LogUtil.e("TAG","************CURENT PAUSE recording SEEK===>"+mVideoInput.getMediaPlayer().getCurrentPosition());
        pauseMedia();
        if (mSupportRecord.isRecording())
            mSupportRecord.onDrawFrame();
    }

    /**
     * Each player is paused only if it is playing. An exception at any step is printed and the
     * steps after it, including showing the play button, are skipped.
     */
    private void pauseMedia() {
        try {
            if (mVideoInput != null && mVideoInput.isPlaying()) {
                mVideoInput.pause();
            }

            if (mPlayerAdded != null && mPlayerAdded.isPlaying()) {
                mPlayerAdded.pause();
            }
            if (countDownTimer != null) {
                countDownTimer.cancel();
                isOnAnim = false;
            }
            cancelTimer();
            showPlayButton();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Calls startRecording once. Playback and the added track start only after the recorder reports
     * started. If recording is already running, this only resumes playback.
     */
    private void resumeRecording() {
        if (mVideoInput != null) {
            LogUtil.e("TAG","************CURENT resume rec SEEK===>"+mVideoInput.getMediaPlayer().getCurrentPosition());
            boolean isRec = false;

            if (mSupportRecord.isRecording()) {
                playMedia();
            } else {
                isRec = mSupportRecord.startRecording();
                LogUtil.e("TAG","isRec==>"+isRec);
                if (isRec)
                    playMedia();
            }
        }
    }

    /**
     * Starts the video and the added track together, then restarts the progress timer; the play
     * button is hidden after a short delay.
     */
    private void playMedia() {
        try {
            if (mVideoInput != null) {
                mVideoInput.start();
            }

            if (mPlayerAdded != null) {
                mPlayerAdded.start();
            }
            startTimer();
            hidePlayButton();
        } catch (Exception ex) {
           ex.printStackTrace();
        }
    }

    /**
     * Stops the recorder if it is running and releases the added track, setting it to null so
     * later pause and play calls skip it. A new added player only comes from
     * setUpAudiioPlayerAdded on the next pipeline prepare.
     */
    private void stopRecording() {
        try {
            if (mSupportRecord != null) {
                if (mSupportRecord.isRecording()) {
                    mSupportRecord.stopRecording();
                }
            }

            if (mPlayerAdded != null) {
                mPlayerAdded.stop();
                mPlayerAdded.release();
                mPlayerAdded = null;
            }
            cancelTimer();
            LogUtil.w("SaveVideo", "Call Method................stopRecording");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen pauses playback and the timer but leaves the recorder as it was.
        pauseMedia();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseEveryThing();
        GlobalData.releaseWakeLock();
    }

    /**
     * All release steps run inside one try, so an exception in one skips the steps after it.
     */
    private void releaseEveryThing() {
        try {
            cancelTimer();
            if (countDownTimer != null)
                countDownTimer.cancel();

            if (mPlayerAdded != null)
                mPlayerAdded.release();

            if (mVideoInput != null)
                mVideoInput.release();
        } catch (Exception ex) {
           ex.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        // Each tab installs its list's adapter and then highlights its own label and underline;
        // ll_time_effect opens the mirror list.
        switch (view.getId()) {
            case R.id.ll_cancel:
                onBackPressed();
                break;
            case R.id.ll_filter_effect:
                showUpFilterEffect();
                setSelectedEffectView(tv_filter_effect, v_filter_effect);
                break;
            case R.id.ll_filter_skin:
                showUpSkincEffects();
                setSelectedEffectView(tv_filter_skin, v_filter_skin);
                break;
            case R.id.ll_magic_effect:
                showUpMagicEffects();
                setSelectedEffectView(tv_magic_effect, v_magic_effect);
                break;
            case R.id.ll_save:
                // Save has three outcomes. If playback has not finished and no effect was ever
                // selected, the recorder never started and the untouched vidPath is returned. If
                // recording is under way, the current effect is removed and playback runs to the
                // end, where the completion listener returns recordPath because isAlreadySave is
                // set. If playback already finished, the recorder is stopped and recordPath is
                // returned after 200 ms.
                new DialogAlertConfirm(mContext, getString(2131820921),
                        getString(2131820849), getString(2131820992),
                        new DialogAlertConfirm.OnDialogButtonClickListener() {
                            @Override
                            public void onPositiveClick() {
                                if (!isCompleted) {
                                    isAlreadySave = true;
                                    if (!mSupportRecord.isRecording()) {
                                        isCompleted = true;
                                        MoveToPreviousActivity( vidPath);
                                    } else {
                                        mDialog = GlobalData.ShowLoading(EffectVideoEditingActivityOld.this);
                                        if (mCurrentFilter != null)
                                            mRenderPipeline.removeFilterRender(mCurrentFilter);
                                        resumeRecording();
                                    }
                                } else {
                                    mDialog = GlobalData.ShowLoading(EffectVideoEditingActivityOld.this);
                                    isCompleted = true;
                                    stopRecording();
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            LogUtil.w("SaveVideo", "Call Method................Moveeeeeeeeee");
                                            MoveToPreviousActivity( recordPath);
                                        }
                                    }, 200);
                                }
                            }

                            @Override
                            public void onNegativeClick() {
                                // Declining rebuilds the pipeline from the start and clears the
                                // effect state.
                                resetMedia(false);
                            }
                        });
                break;
            case R.id.ll_time_effect:
                showUpMirrorEffect();
                setSelectedEffectView(tv_time_effect, v_time_effect);
                break;
        }
    }

    /**
     * Returns the chosen path to the caller under "INTENT_VIDEO_FILE" with RESULT_OK and finishes;
     * the path is either the recording or the untouched source.
     */
    private void MoveToPreviousActivity(String editedVideoPath) {
        LogUtil.e("SaveVideo", "Call Method................MoveToPreviousActivity");

        Bundle conData = new Bundle();
        conData.putString("INTENT_VIDEO_FILE", editedVideoPath);
        Intent intent = new Intent();
        intent.putExtras(conData);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Resets all four tab labels and underlines to the unselected colours, then marks the given
     * pair, so exactly one tab looks selected.
     */
    private void setSelectedEffectView(TextView tv_selected_effect, View v_selected_effect) {
        tv_filter_effect.setTextColor(getResources().getColor(2131099802));
        tv_time_effect.setTextColor(getResources().getColor(2131099802));
        tv_magic_effect.setTextColor(getResources().getColor(2131099802));
        tv_filter_skin.setTextColor(getResources().getColor(2131099802));

        v_filter_effect.setBackgroundColor(getResources().getColor(2131099877));
        v_time_effect.setBackgroundColor(getResources().getColor(2131099877));
        v_magic_effect.setBackgroundColor(getResources().getColor(2131099877));
        v_filter_skin.setBackgroundColor(getResources().getColor(2131099877));

        tv_selected_effect.setTextColor(getResources().getColor(2131099700));
        v_selected_effect.setBackground(getResources().getDrawable(2131231098));

    }

    /**
     * The play button disappears 150 ms after playback starts.
     */
    private void hidePlayButton() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                iv_play.setVisibility(View.GONE);
            }
        }, 150);
    }

    /**
     * The play button reappears 100 ms after a pause.
     */
    private void showPlayButton() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                iv_play.setVisibility(View.VISIBLE);
            }
        }, 100);
    }

    /**
     * Back never finishes directly. It asks for confirmation, and only the positive button stops
     * the recording and returns RESULT_CANCELED; the negative button leaves everything as it was.
     */
    @Override
    public void onBackPressed() {
        new DialogAlertConfirm(mContext, getString(2131820674),
                getString(2131820849), getString(2131820992),
                new DialogAlertConfirm.OnDialogButtonClickListener() {
                    @Override
                    public void onPositiveClick() {
                        cancelTask();
                    }

                    @Override
                    public void onNegativeClick() {
                    }
                });
    }

    /**
     * stopRecording runs before finish so the recorder and added track are released first.
     */
    private void cancelTask() {
        stopRecording();
        Intent intent = new Intent();
        setResult(Activity.RESULT_CANCELED, intent);
        finish();
    }

    /**
     * Clears the list before the request, so the tab keeps its previous adapter until a response
     * arrives. An HTTP error, parse exception, network failure or lack of connectivity falls back
     * to the disk scan, which then runs on the emptied list. A null response or an empty row list
     * leaves the panel as it is.
     */
    private void performGetMagicEffectCategory() {
        magicEffectList.clear();
        if (NetworkManager.isInternetConnected(getApplicationContext())) {
            ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
            Call<ResponseBody> call = apiService.callGetMagicEffectCategories();
            call.enqueue(new retrofit2.Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response != null) {
                        try {
                            if (response.isSuccessful()) {
                                Gson gson = new GsonBuilder().create();
                                EffectModel effectModel = gson.fromJson(response.body().string(), EffectModel.class);
                                // Only the first category row is used; its id and the response's
                                // page and page size are passed on.
                                if(effectModel.getRows().size()>0){
                                    EffectRowModel rowModel = effectModel.getRows().get(0);
                                    performGetMagicEffect(rowModel.getId(),effectModel.getPage(),effectModel.getPageSize());
                                }
                            } else {
                                LogUtil.e("TAG", "Error occured");
                                getAllMagicEffectOffline();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            getAllMagicEffectOffline();
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // Log error here since request failed
                    LogUtil.e("TAG", t.toString());
                    getAllMagicEffectOffline();
                }
            });
        }else{
            LogUtil.e("EffectVideoEditingActivity","performGetMagicEffectCategory: Net not Avl");
            getAllMagicEffectOffline();
        }
    }

    /**
     * Builds the list from the server rows of one category, using FileUtils.getMagicEffectDir for
     * the row name as each local folder. If the row version differs from the one stored in TinyDB
     * under "magic_effect_version_" plus the name, or the folder fails checkForMagicAlreadyAval,
     * the folder is deleted, a thumbnail download to folder/name.jpg is queued and an unavailable
     * entry with NoFilterRender is added. Otherwise an available entry with a RoseRendor is built
     * from disk.
     */
    private void performGetMagicEffect(String categoryId,final Integer page,final Integer pageSize) {
        if (NetworkManager.isInternetConnected(getApplicationContext())) {
            ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
            Call<ResponseBody> call = apiService.callGetMagicEffect(categoryId);
            call.enqueue(new retrofit2.Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                    try {
                        if (response != null && response.isSuccessful()) {
                            Gson gson = new GsonBuilder().create();
                            EffectModel effectModel = gson.fromJson(response.body().string(), EffectModel.class);

                            ArrayList<EffectRowModel> effectRowsList = new ArrayList<>();
                            for(int i=0;i<effectModel.getRows().size();i++){
                                EffectRowModel effectRowModel = effectModel.getRows().get(i);
                                String imgPath = "";
                                String path = FileUtils.getMagicEffectDir(getApplicationContext(),effectRowModel.getName());
                                // A server version 3 against a stored 2, for example, deletes the
                                // local folder and queues a fresh thumbnail.
                                if(effectRowModel.getVersion() != tinyDB.getInt("magic_effect_version_"+effectRowModel.getName())){
                                    effectRowsList.add(effectRowModel);
                                    FileUtils.deleteFile(new File(path));
                                    imgPath = path+"/"+effectRowModel.getName()+".jpg";

                                    // Downloads run one after another on the serial executor, so a
                                    // thumbnail may not exist yet when the list is first shown.
                                    new ImageDownloadAsync(effectRowModel.getThumbnail(), imgPath).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

                                    addMagicEffectInList(effectRowModel.getVersion(),effectRowModel.getName(),effectRowModel.getMagicEffect(),path,imgPath,false);
                                }else{
                                    boolean isMagicFileAvl = checkForMagicAlreadyAval(path);
                                    if(isMagicFileAvl){
                                        // imgPath is still empty here, because the available
                                        // branch of addMagicEffectInList finds the image on disk
                                        // itself.
                                        addMagicEffectInList(effectRowModel.getVersion(),effectRowModel.getName(),effectRowModel.getMagicEffect(),path,imgPath,true);
                                    }else{
                                        effectRowsList.add(effectRowModel);
                                        FileUtils.deleteFile(new File(path));
                                        imgPath = path+"/"+effectRowModel.getName()+".jpg";

                                        new ImageDownloadAsync(effectRowModel.getThumbnail(), imgPath).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

                                        addMagicEffectInList(effectRowModel.getVersion(),effectRowModel.getName(),effectRowModel.getMagicEffect(),path,imgPath,false);
                                    }
                                }
                            }
                            // The list is shown once, after every row has been added.
                            displayMagicEffect();
                        }
                    } catch (Exception ex) {
                      ex.printStackTrace();
                    }
                }

                // A failed effect request only logs; the list stays empty from the category step
                // and the panel is not refreshed.
                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // Log error here since request failed
                    LogUtil.e("TAG", t.toString());
                }
            });
        }else{
            getAllMagicEffectOffline();
        }
    }

    /**
     * Installs a WholeMagicEffectAdapter with the shared select and deselect handlers. When the
     * adapter reports a finished download it hands back a new model, and later visits to the tab
     * reuse the updated list. The loading dialog is hidden at the end whether or not any effects
     * exist.
     */
    private void displayMagicEffect(){
        tv_type_apply_effect.setText(getString(2131820813));
        if (magicEffectList.size() > 0) {
            WholeMagicEffectAdapter mAdapter = new WholeMagicEffectAdapter(this, magicEffectList, itemfilterclickInterface,new EffectDownloadInterface() {
                @Override
                public void onDownLoadEffect(int pos,RenderModel model) {
                    // An out-of-range index is ignored; with 3 entries, position 3 changes
                    // nothing.
                    if(magicEffectList.size()>pos)
                        magicEffectList.set(pos,model);
                }
            });
            rcv_filter.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
            tv_no_effects_avl.setVisibility(View.GONE);
            rcv_filter.setVisibility(View.VISIBLE);
        } else {
            tv_no_effects_avl.setText(getString(2131820862));
            rcv_filter.setVisibility(View.GONE);
            tv_no_effects_avl.setVisibility(View.VISIBLE);
        }

        GlobalData.HideDialog(mDialog);
    }

    /**
     * Copies one thumbnail from url into path on a background thread.
     */
    @SuppressLint("StaticFieldLeak")
    public class ImageDownloadAsync extends AsyncTask<String, String, String> {
        String path = "";
        String url = "";

        public ImageDownloadAsync(String url, String path) {
            this.url = url;
            this.path = path;
        }

        @Override
        protected String doInBackground(String... aurl) {
            try {
                // Uses the commons-io copy helper for the whole download.
                org.apache.commons.io.FileUtils.copyURLToFile(new URL(url), new File(path));
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            // Failures are only printed; the task returns an empty string either way, so the
            // caller gets no signal.
            return "";
        }
    }

    /**
     * Applies the same folder rule as fillMagicEffect to one effect folder: the folder must exist
     * with nonzero File.length(), and hold an image file and a subdirectory with more than five
     * entries, both with nonzero length. A frame directory with six entries passes; one with five
     * fails.
     */
    private boolean checkForMagicAlreadyAval(String magicEffect){
        boolean isMagicAvl = false;
        File rootfile = new File(magicEffect);
        if(rootfile.exists()){
            if(rootfile.length()>0){
                File[] subFolders = rootfile.listFiles();
                String imgPath = "",magicPath = "";
                for (int j = 0; j < subFolders.length; j++) {
                    if(FileUtils.isImageFile(subFolders[j].getPath())){
                        imgPath = subFolders[j].getPath();
                    }else{
                        if(subFolders[j].isDirectory()){
                            if(subFolders[j].listFiles().length>5)
                                magicPath= subFolders[j].getPath();
                        }
                    }
                }

                if(!imgPath.equals("") && !magicPath.equals("")){
                    boolean isImgAvl = false, isFilesAvl = false;
                    if(new File(imgPath).exists() && new File(imgPath).length()>0){
                        isImgAvl = true;
                    }
                    if(new File(magicPath).exists() && new File(magicPath).length()>0){
                        isFilesAvl = true;
                    }
                    if(isImgAvl && isFilesAvl){
                        isMagicAvl = true;
                    }
                }
            }
        }
        return isMagicAvl;
    }

    /**
     * Adds exactly one RenderModel per call. When the caller reports the files as available, the
     * folder is scanned again; if the scan confirms an image and a frame folder, the entry gets a
     * RoseRendor and the image found on disk. Otherwise, and always when the caller reports them
     * unavailable, the entry gets NoFilterRender, the given magicImage path and the unavailable
     * flag, with magicZipUrl carried in the model.
     */
    private void addMagicEffectInList(int versionNo,String effectName,String magicZipUrl,String magicFolder,String magicImage,boolean isMagicEffectAval){
        if(isMagicEffectAval){
            File rootDir = new File(magicFolder);
            boolean isMagicAval = false;
            String imgPath = "",folderPath = "";
            if(rootDir.isDirectory()){
                File[] subFolders = rootDir.listFiles();
                for (int j = 0; j < subFolders.length; j++) {
                    if(FileUtils.isImageFile(subFolders[j].getPath())){
                        imgPath = subFolders[j].getPath();
                    }else{
                        if(subFolders[j].isDirectory()){
                            if(subFolders[j].listFiles().length>5)
                                folderPath= subFolders[j].getPath();
                        }
                    }
                }

                if(!imgPath.equals("") && !folderPath.equals("")){
                    boolean isImgAvl = false, isFilesAvl = false;
                    if(new File(imgPath).exists() && new File(imgPath).length()>0){
                        isImgAvl = true;
                    }
                    if(new File(folderPath).exists() && new File(folderPath).length()>0){
                        isFilesAvl = true;
                    }
                    if(isImgAvl && isFilesAvl){
                        isMagicAval = true;
                        LogUtil.e("EffectVideoEditingActivity","getAllMagicEffectOffline: imgPath==>"+imgPath+"  folderPath==>"+folderPath);
                    }
                }
            }
            if(isMagicAval){
                File directory = new File(folderPath);
                magicEffectList.add(new RenderModel(versionNo, imgPath, effectName, magicZipUrl, magicFolder, true, new RoseRendor(this,"file://"+directory.getParentFile().getPath()+"/",10,directory.getName())));
            }else{
                magicEffectList.add(new RenderModel(versionNo, magicImage, effectName, magicZipUrl, magicFolder, false, new NoFilterRender()));
            }
        }else{
            magicEffectList.add(new RenderModel(versionNo, magicImage, effectName, magicZipUrl, magicFolder, false, new NoFilterRender()));
        }
    }


}
