/*
 * Plays a video through an EZFilter render pipeline, lets the user layer one skin filter and one
 * time effect on it, and records playback between an effect's select and deselect callbacks.
 * resetMedia builds the pipeline on a worker thread; once the player is prepared, it finds the
 * recorder, re-adds the skin filter and prepares the optional added-audio player. The effect
 * callbacks drive resumeRecording and pauseRecording, which also log each recorded run's start
 * offset and length into parallel time lists. When playback completes or the user confirms saving,
 * VideoProcessing cuts one segment per logged run out of the recording with EpEditor commands and
 * joins them with the original video. The resulting file path is returned to the caller. Magic
 * effects come from a remote API, with a scan of previously downloaded folders as the fallback.
 */
package com.rallenia.bemixapp.activity;

import Jni.VideoUitls;

import VideoHandle.EpEditor;
import VideoHandle.OnEditorListener;

import android.annotation.SuppressLint;
import android.app.Dialog;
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
import android.widget.Toast;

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
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;


/**
 * State is shared across threads: the pipeline worker thread writes mRenderPipeline, mVideoInput,
 * mTotalDuration and mSupportRecord, and the Timer thread reads mVideoInput. Most methods that
 * touch mVideoInput or mSupportRecord assume the pipeline has already prepared, so they must not
 * run before onPrepared has set those fields.
 */
public class EffectVideoEditingActivity extends BaseActivity implements View.OnClickListener {

    private TextureFitView mRenderView;
    private RecyclerView rcv_filter;
    private TextView tv_filter_effect, tv_filter_skin, tv_time_effect, tv_magic_effect, tv_type_apply_effect, tv_no_effects_avl, tv_filter_name;
    private View v_filter_skin, v_filter_effect, v_time_effect, v_magic_effect;
    private TextView mTvelapsedTime, mTvtotalTime;
    private SeekBar mSeekBar;
    private Dialog mLoading;
    private ImageView iv_play;
    private Timer mTimer;
    private CountDownTimer countDownTimer;
    private Context mContext;
    /**
     * Player position captured by the first cancelTimer after a start; startTimer only logs the
     * gap between it and the new start position.
     */
    private int tempCheckDiff = 0;
    private String vidPath = "";
    private String mAddedAudioPath = "";
    private boolean isCancelTimer = false;
    /**
     * isCompleted becomes true when playback ends while recording, or when the user saves; from
     * then on effect callbacks no longer start or pause recording and the timer stops moving the
     * seek bar.
     */
    private boolean isOnAnim, isCompleted = false;
    private ArrayList<Bitmap> bitmapList = new ArrayList<>();
    private MediaPlayer mPlayerAdded;
    /**
     * Volumes arrive as intent extras, defaulting to 1: the original track volume goes to the
     * pipeline player and the added-audio volume to mPlayerAdded on both channels.
     */
    private float originalSoundVol = 1f, addedSoundVol = 1f;
    /**
     * The RecordableRender found among the pipeline's end-point renders in onPrepared; if several
     * qualify, the loop keeps the last one.
     */
    private RecordableRender mSupportRecord;
    private RenderPipeline mRenderPipeline;
    private TinyDB tinyDB;
    private VideoInput mVideoInput;
    private String recordPath;
    /**
     * Set by the save button while playback has not yet completed, so that the completion listener
     * goes straight to segment processing instead of asking again.
     */
    private boolean isAlreadySave = false;
    /**
     * Two independent slots in the filter chain: mCurrentFilter holds the time, mirror or magic
     * effect from the effect lists, and mAppliedSkinFilter holds the beauty filter chosen by tap
     * or swipe.
     */
    private FilterRender mCurrentFilter, mAppliedSkinFilter;
    private ArrayList<RenderModel> filterEffectList = new ArrayList<>();
    private ArrayList<RenderModel> mirrorEffectList = new ArrayList<>();
    private ArrayList<RenderModel> magicEffectList = new ArrayList<>();
    private ArrayList<RenderModel> mBeautySkinFilterList = new ArrayList<>();
    private int ef = 0;
    /**
     * Index into mBeautySkinFilterList, where 0 is the "Original" entry; tapping in the skin list
     * and swiping on the overlay both update it.
     */
    private int currSelBeautyEffectNo = 0;
    private float x1, x2;
    private float y1, y2;
    /**
     * Clip length in milliseconds from the prepared player; it stays 0 until the first prepare,
     * which is also what gates the rebuild in the error listener.
     */
    private int mTotalDuration = 0;
    private int mCounter=0;
    /**
     * Wall-clock milliseconds: startMilli is taken at the first recorded resume, and prevMilli at
     * the most recent resume. Run offsets and lengths are measured from these two values.
     */
    private long prevMilli = 0, startMilli = 0;
    /**
     * isFirstMilli marks that no run has started yet; isAfterResume marks that a run has been
     * opened by GetTime2 and its length is still pending in GetTime.
     */
    private boolean isFirstMilli = true, isAfterResume = false;
    /**
     * Player position, in milliseconds, when recording first started; the join command uses it as
     * the offset for the original video.
     */
    private int startingDiff = 0;
    /**
     * Parallel per-run lists, indexed by run number: the start offset from startMilli (formatted
     * and as a long), the run length, the end offset, and the start offset kept again in
     * ResumeeMilli for computing the end. Segment i of the split uses mFromTime.get(i) and
     * mDurationTime.get(i).
     */
    private ArrayList<String> mFromTime = new ArrayList<>();
    private ArrayList<String> mDurationTime = new ArrayList<>();
    private ArrayList<Long> mFromTimeLong = new ArrayList<>();
    private ArrayList<Long> mDurationTimeLong = new ArrayList<>();
    private ArrayList<Long> ResumeeMilli = new ArrayList<>();
    private ArrayList<String> mEndTimeTime = new ArrayList<>();
    /**
     * Paths of the segment files produced so far, in split order; the join step writes them into
     * its list file.
     */
    private List<String> mSegmentVideo = new ArrayList<>();
    private RelativeLayout sticker_holder_layout;
    /**
     * Callbacks from the effect adapters: selecting an effect swaps it into the chain and plays
     * while recording, and deselecting pauses. The deselect path leaves the effect in the chain,
     * so the paused preview still shows it.
     */
    private ItemfilterclickInterface itemfilterclickInterface = new ItemfilterclickInterface() {
        @Override
        public void onfilterClick(int filterNo, FilterRender filterRender) {

        }

        @Override
        public void onEffectSelect(int effectNo, final FilterRender filterRender) {

            LogUtil.e("ItemClick", "onEffectSelect   " + "filterRender==>" + filterRender);

            // Compared by reference, so choosing the same render instance again leaves the chain
            // untouched, while a different instance of the same class still counts as a change.
            if (mCurrentFilter != null && mCurrentFilter == filterRender) {
                LogUtil.e("ItemClick", "matched with previous filter......");
            } else {

                // Removing the previous effect first keeps at most one effect from these lists in
                // the chain at a time.
                if (mCurrentFilter != null) {
                    mRenderPipeline.removeFilterRender(mCurrentFilter);

                }
                mCurrentFilter = filterRender;
                mRenderPipeline.addFilterRender(mCurrentFilter);

            }

            // After completion the recording is final, so a selection only changes the preview and
            // does not restart playback or recording.
            if (!isCompleted) {
                resumeRecording();
            }

        }

        @Override
        public void oneffctDeselect(int effectNo, FilterRender filterRender) {
            LogUtil.e("ItemClick", "oneffctDeselect   " + "isCompleted==>" + isCompleted);
            if (!isCompleted) {
                pauseRecording();
            }


        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crash reporting is set up before the layout is inflated, so failures during view setup
        // are reported too.
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_effect_video_editing);
        mContext = this;
        // recordPath has to be known before resetMedia, because the pipeline builder passes it to
        // enableRecord.
        recordPath = FileUtils.getTempRecordingPath(this);
        tinyDB = new TinyDB(this);
        // vidPath is later parsed as a Uri for the player and passed as a plain path to the FFmpeg
        // commands. A null mAddedAudioPath only makes setUpAudiioPlayerAdded fail inside its own
        // catch, leaving no added audio.
        vidPath = getIntent().getStringExtra("vidPath");
        mAddedAudioPath = getIntent().getStringExtra("mAddedAudioPath");
        originalSoundVol = getIntent().getFloatExtra("originalSoundVol", 1f);
        addedSoundVol = getIntent().getFloatExtra("addedSoundVol", 1f);

        isCompleted = false;
        initView();
        // Passing true lets the first prepare resize the swipe overlay to match the render view;
        // later rebuilds pass false and keep the overlay size.
        resetMedia(true);
        showUpFilterEffect();
        // The wake lock stays held for the whole editing session and is released in onDestroy.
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

        rcv_filter.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.HORIZONTAL, false));
        // Returning true consumes every touch on the seek bar, so it cannot be dragged and only
        // moves through setProgress calls from the timer.
        mSeekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user-originated changes seek the input; progress set by the timer has
                // fromUser false and does not seek back into the player.
                if (fromUser) {
                    mVideoInput.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Pausing on both start and stop of a drag keeps the timer from overwriting the
                // progress while the user holds the bar.
                pauseVideo();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                pauseVideo();
                mVideoInput.seekTo(seekBar.getProgress());
            }
        });

        // The overlay covering the render view turns horizontal swipes into steps through the skin
        // filter list, independent of the effect list shown below.
        sticker_holder_layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        x1 = event.getX();
                        y1 = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        x2 = event.getX();
                        y2 = event.getY();

                        float deltaX = x2 - x1;
                        float deltaY = y2 - y1;


                        // Only horizontal travel over 150 pixels counts. For example, going down
                        // at x=400 and up at x=200 gives deltaX -200, a right-to-left swipe that
                        // moves to the next filter; deltaY is measured but does not affect the
                        // choice.
                        if (Math.abs(deltaX) > 150) {
                            if (x2 > x1) {


                                //Left to Right Swipe

                                if (currSelBeautyEffectNo > 0) {
                                    currSelBeautyEffectNo = currSelBeautyEffectNo - 1;
                                }

                                // changeFilter runs even when the index is already clamped at 0.
                                // At 0 it removes the skin filter and leaves the video unfiltered.
                                changeFilter(currSelBeautyEffectNo);


                            } else {

                                // The upper clamp keeps the index inside the list: with its 23
                                // entries, a swipe at index 22 stays at 22 and reapplies the same
                                // filter.
                                if (currSelBeautyEffectNo < mBeautySkinFilterList.size() - 1) {
                                    //Right to Left Swipe
                                    currSelBeautyEffectNo = currSelBeautyEffectNo + 1;

                                }

                                changeFilter(currSelBeautyEffectNo);


                            }
                        }


                        break;
                }
                // Returning true for ACTION_DOWN is required, or the view would not receive the
                // matching ACTION_UP that completes the swipe.
                return true;
            }

        });

        // A NoFilterRender placeholder fills the skin slot at start, and onPrepared adds it to
        // each new pipeline.
        mAppliedSkinFilter = new NoFilterRender();
        fillBeautyFilters();


    }

    /**
     * Builds the skin filter list once; the size check makes repeat calls do nothing. The order
     * must match the one in showUpSkincEffects, because currSelBeautyEffectNo indexes into this
     * list from both the swipe path and the adapter.
     */
    private void fillBeautyFilters() {
        if (mBeautySkinFilterList.size() == 0) {
            mBeautySkinFilterList.clear();
            // Entry 0 must stay the unfiltered "Original", because changeFilter and addFilters
            // treat index 0 as no skin filter.
            mBeautySkinFilterList.add(new RenderModel(R.drawable.icon_cancel, "Original", new NoFilterRender()));
            mBeautySkinFilterList.add(new RenderModel(R.drawable.gpuimage_nature, "Natural", new LookupRender64(EffectVideoEditingActivity.this, 2131231030)));
            mBeautySkinFilterList.add(new RenderModel(R.drawable.gpuimage_72, "Breeze", new LookupRender64(EffectVideoEditingActivity.this, 2131231011)));
            mBeautySkinFilterList.add(new RenderModel(R.drawable.gpuimage_other_1, "Gorgeous", new LookupRender512(EffectVideoEditingActivity.this, 2131231012)));
            mBeautySkinFilterList.add(new RenderModel(R.drawable.gpuimage_70, "Glossy", new LookupRender64(EffectVideoEditingActivity.this, 2131231010)));
            mBeautySkinFilterList.add(new RenderModel(R.drawable.gpuimage_84, "lucid", new LookupRender64(EffectVideoEditingActivity.this, 2131231024)));
            mBeautySkinFilterList.add(new RenderModel(R.drawable.gpuimage_87, "Pure", new LookupRender64(EffectVideoEditingActivity.this, 2131231028)));
            mBeautySkinFilterList.add(new RenderModel(R.drawable.gpuimage_66, "Charm", new LookupRender64(EffectVideoEditingActivity.this, 2131231018)));
            mBeautySkinFilterList.add(new RenderModel(R.drawable.gpuimage_77, "Splendid", new LookupRender64(EffectVideoEditingActivity.this, 2131231019)));
            mBeautySkinFilterList.add(new RenderModel(R.drawable.gpuimage_76, "Queen", new LookupRender64(EffectVideoEditingActivity.this, 2131231017)));
            mBeautySkinFilterList.add(new RenderModel(R.drawable.gpuimage_91, "Paris", new LookupRender512(EffectVideoEditingActivity.this, 2131231009)));
            mBeautySkinFilterList.add(new RenderModel(R.drawable.gpuimage_janao, "Romantic", new LookupRender64(EffectVideoEditingActivity.this, 2131231020)));
            mBeautySkinFilterList.add(new RenderModel(R.drawable.gpuimage_poonamall, "Frozen", new LookupRender512(EffectVideoEditingActivity.this, 2131231013)));
            mBeautySkinFilterList.add(new RenderModel(R.drawable.gpuimage_92, "Cream", new LookupRender512(EffectVideoEditingActivity.this, 2131231014)));
            mBeautySkinFilterList.add(new RenderModel(R.drawable.gpuimage_82, "Luna", new LookupRender64(EffectVideoEditingActivity.this, 2131231025)));
            mBeautySkinFilterList.add(new RenderModel(R.drawable.gpuimage_85, "Kiss", new LookupRender64(EffectVideoEditingActivity.this, 2131231027)));
            mBeautySkinFilterList.add(new RenderModel(R.drawable.gpuimage_68, "Lovely", new LookupRender64(EffectVideoEditingActivity.this, 2131231016)));
            mBeautySkinFilterList.add(new RenderModel(R.drawable.gpuimage_74, "Mellow", new LookupRender64(EffectVideoEditingActivity.this, 2131231022)));
            mBeautySkinFilterList.add(new RenderModel(R.drawable.gpuimage_75, "Milk", new LookupRender64(EffectVideoEditingActivity.this, 2131231023)));
            mBeautySkinFilterList.add(new RenderModel(R.drawable.gpuimage_67, "Cocoa", new LookupRender64(EffectVideoEditingActivity.this, 2131231015)));
            mBeautySkinFilterList.add(new RenderModel(R.drawable.gpuimage_86, "Sophie", new LookupRender64(EffectVideoEditingActivity.this, 2131231026)));
            mBeautySkinFilterList.add(new RenderModel(R.drawable.gpuimage_79, "Noir", new LookupRender64(EffectVideoEditingActivity.this, 2131231021)));
            mBeautySkinFilterList.add(new RenderModel(R.drawable.gpuimage_88, "Dusk", new LookupRender64(EffectVideoEditingActivity.this, 2131231029)));
        }

    }


    /**
     * Asks whether to keep the recorded result. Yes starts segment processing of the recording,
     * and No rebuilds the pipeline and drops every logged run.
     */
    private void openSaveDialog() {
        LogUtil.w("SaveVideo", "Call Method................Opennnnnnnnnnn");
        DialogAlertConfirm dialogAlertConfirm = new DialogAlertConfirm(mContext, getString(R.string.do_you_want_to_save_randomvideo),
                getString(R.string.dont_make_us_sad), getString(R.string.yes), new DialogAlertConfirm.OnDialogButtonClickListener() {
            @Override
            public void onPositiveClick() {
                LogUtil.w("SaveVideo", "Call Method................clickkkkkkkkkkkkk");
                // The recording at recordPath is the input that gets cut into one segment per
                // logged run.
                VideoProcessing(recordPath);//for create Segment list
            }

            @Override
            public void onNegativeClick() {
                // Rebuilding with false keeps the overlay size and clears all run lists, so the
                // user can start editing over from the beginning.
                resetMedia(false);
            }
        });

        dialogAlertConfirm.setTouchDisable(false);
    }

    // ==========================================   Player Method =======================================================================


    private void resetMedia(final boolean isFirstTime) {
        // Puts all playback and run-logging state back to a fresh start before building a new
        // pipeline; the build itself runs on a worker thread, so the fields it sets are only valid
        // after onPrepared.
        mSeekBar.setProgress(0);
        mCounter=0;
        mTotalDuration = 0;
        isCompleted = false;
        // A new pipeline records from the start: no run, effect or segment of the last one is kept.
        mCurrentFilter = null;
        isFirstMilli = true;
        isAfterResume = false;
        mCurrentVideoPos = 0;
        mFromTime.clear();
        mDurationTime.clear();
        mFromTimeLong.clear();
        mDurationTimeLong.clear();
        ResumeeMilli.clear();
        mEndTimeTime.clear();
        mSegmentVideo.clear();
        // The pipeline is created off the main thread; its prepared and completion listeners then
        // call back into this activity and use runOnUiThread for view updates.
        new Thread() {
            @Override
            public void run() {
                // Looping is off, so reaching the end of the clip fires the completion listener
                // exactly when playback finishes, which is what ends recording.
                mRenderPipeline = EZFilter.input(Uri.parse(vidPath))
                        .setLoop(false)
                        .setVolume(originalSoundVol)
                        .enableRecord(recordPath, true, false)
                        .setPreparedListener(new IMediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(final IMediaPlayer player) {
                                player.setLooping(false);
                                // The start point of this pipeline is the video input; every later
                                // seek, pause and position read goes through mVideoInput, so
                                // nothing may use it before this assignment.
                                mVideoInput = (VideoInput) mRenderPipeline.getStartPointRender();
                                // Seeking to 1 ms moves the input just past the start of the clip
                                // before playback begins.
                                mVideoInput.seekTo(1);
                                final int width = mVideoInput.getWidth();
                                final int height = mVideoInput.getHeight();
                                // The position is read here, on the listener's thread, and then
                                // captured for the UI runnable below.
                                final int position = player.getCurrentPosition();

                                mTotalDuration = player.getDuration();

                                LogUtil.e("TAG", "Video prepared.... " +
                                        "mTotalDuration=>" + mTotalDuration);

                                // The skin filter chosen before a rebuild goes into the new
                                // pipeline, so a reset keeps the user's beauty choice; it is
                                // skipped when index 0 has set the slot to null.
                                if (mAppliedSkinFilter != null) {
                                    mRenderPipeline.addFilterRender(mAppliedSkinFilter);
                                }
                                // The recorder's output size is set to the video's own width and
                                // height, so the recording matches the source resolution.
                                for (GLRender render : mRenderPipeline.getEndPointRenders()) {
                                    if (render instanceof RecordableRender) {
                                        mSupportRecord = (RecordableRender) render;
                                        mSupportRecord.setRecordSize(width, height);
                                    }
                                }
                                // The pipeline waits paused; playback and recording only begin
                                // when an effect is selected or the save button resumes it.
                                pauseVideo();
                                // Prepared again for every pipeline, because stopRecording
                                // releases the added-audio player and sets it to null.
                                setUpAudiioPlayerAdded();

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        // The overlay takes the render view's measured size only
                                        // on the first build.
                                        if (isFirstTime) {
                                            ViewGroup.LayoutParams layoutParams = sticker_holder_layout.getLayoutParams();
                                            layoutParams.width = mRenderView.getWidth();
                                            layoutParams.height = mRenderView.getHeight();
                                            sticker_holder_layout.setLayoutParams(layoutParams);
                                        }
                                        // Positions are in milliseconds and the time formatter
                                        // takes whole seconds: for example, 83500 ms becomes 83.
                                        mTvelapsedTime.setText(FileUtils.makeShortTimeString(EffectVideoEditingActivity.this, position / 1000));
                                        mTvtotalTime.setText(FileUtils.makeShortTimeString(EffectVideoEditingActivity.this, (int) mTotalDuration / 1000));
                                        mSeekBar.setMax(player.getDuration());
                                    }
                                });
                            }
                        })
                        .setCompletionListener(new IMediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(IMediaPlayer player) {
                                LogUtil.e("SaveVideo", "setCompletionListener isCompleted " + " " +
                                        " mTotalDuration=>" + mTotalDuration + "\t seekPos=>" + mSeekBar.getProgress() + "\t var1 current=>" + player.getCurrentPosition() + "\t var1 total==>" + player.getDuration());

                                // Completion only acts if recording is running; a clip that plays
                                // to the end without any effect ever being selected does nothing
                                // here.
                                if (mSupportRecord.isRecording()) {
                                    // isCompleted is set before stopping, so that timer updates
                                    // and later effect callbacks see the finished state at once.
                                    isCompleted = true;
                                    stopRecording();
                                    // The GetTime call inside this log closes the last run by
                                    // adding its length and end offset; deleting the log line
                                    // would drop the final segment's duration.
                                    LogUtil.w("GetTimeFFmpeg", "xxxxxxxxxxxxxxx Stop Recording xxxxxxxxxxxxxxxxxxxx ==>" +
                                            GetTime(new Date().getTime()));


                                    // The 500 ms delay gives the recorder time to finish after
                                    // stopping before the recording is processed or the dialog
                                    // opens.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Hides the loading dialog the save button may have
                                            // shown while playback ran to the end.
                                            GlobalData.HideDialog(mDialog);
                                            // When the user already chose save, processing starts
                                            // without a second question; otherwise the save dialog
                                            // asks.
                                            if (isAlreadySave) {
                                                LogUtil.e("SaveVideo", "Call Method................isAlreadySave");
                                                VideoProcessing(recordPath);//for create Segment
                                            } else {
                                                openSaveDialog();
                                            }
                                        }
                                    }, 500);


                                }


                            }
                        })
                        .setErrorListener(new IMediaPlayer.OnErrorListener() {
                            @Override
                            public boolean onError(IMediaPlayer mp, int what, int extra) {
                                // A player error rebuilds the whole pipeline with the same isFirstTime,
                                // but only once this pipeline has prepared: a clip that never prepares
                                // is not rebuilt again and again.
                                if (mTotalDuration > 0)
                                    resetMedia(isFirstTime);
                                return false;
                            }
                        })
                        .into(mRenderView);
            }
        }.start();
    }


    /**
     * Adds the beauty filter for the current index from GlobalData when a pipeline exists; index 0
     * adds nothing.
     */
    private void addFilters() {

        if (mRenderPipeline != null) {
            if (currSelBeautyEffectNo > 0) {
                FilterRender filterRender = GlobalData.getBeautyFilterByNo(mContext, currSelBeautyEffectNo);
                mRenderPipeline.addFilterRender(filterRender);
            }
        }

    }


    /**
     * The effect list is built once and reused; every call sets a fresh adapter, so switching tabs
     * shows it again with the shared select and deselect callbacks.
     */
    private void showUpFilterEffect() {
        if (filterEffectList.size() == 0) {
            filterEffectList.clear();
            filterEffectList.add(new RenderModel(R.drawable.face_empty, R.drawable.original, getString(R.string.original), new NoFilterRender()));
            filterEffectList.add(new RenderModel(R.drawable.drunkenfine, R.drawable.drunken, getString(R.string.drunken), new DrunkenRender()));
            filterEffectList.add(new RenderModel(R.drawable.drunkrolen, R.drawable.drunk, getString(R.string.drunk), new DrunkRender2()));
            filterEffectList.add(new RenderModel(R.drawable.dynamicpink, R.drawable.dynamic, getString(R.string.dynamic), new DynamicRender()));
            filterEffectList.add(new RenderModel(R.drawable.oldmove, R.drawable.old_move, getString(R.string.old_move), new OldMoveRender()));
            filterEffectList.add(new RenderModel(R.drawable.greycolor1, R.drawable.grey_color, getString(R.string.gray_to_color_video), new GPUImageGrayToColorFilter(0)));
            filterEffectList.add(new RenderModel(R.drawable.blackandwhite, R.drawable.black_and_white, getString(R.string.black_white), new BWRender(this)));
            filterEffectList.add(new RenderModel(R.drawable.endless, R.drawable.endless_effect, getString(R.string.endless), new EndlessRender(2)));
            filterEffectList.add(new RenderModel(R.drawable.rainermood, R.drawable.rainer_mood, getString(R.string.rainer_mood), new RainerMoodRender()));
            filterEffectList.add(new RenderModel(R.drawable.ripple2, R.drawable.ripple, getString(R.string.ripple), new RippleRender1()));
            filterEffectList.add(new RenderModel(R.drawable.snowfall, R.drawable.snow, getString(R.string.snow1), new SnowRender()));
            filterEffectList.add(new RenderModel(R.drawable.waterdrop, R.drawable.water_drop, getString(R.string.water_drop), new WaterDropRender()));

        }
        tv_type_apply_effect.setText(getString(R.string.filter_effects));
        // All four list tabs share rcv_filter and tv_no_effects_avl, swapping the adapter and
        // toggling which one is visible.
        if (filterEffectList.size() > 0) {
            WholeEffectAdapter wholeEffectAdapter = new WholeEffectAdapter(mContext, filterEffectList, itemfilterclickInterface);
            rcv_filter.setAdapter(wholeEffectAdapter);
            wholeEffectAdapter.notifyDataSetChanged();
            tv_no_effects_avl.setVisibility(View.GONE);
            rcv_filter.setVisibility(View.VISIBLE);
        } else {
            tv_no_effects_avl.setText(getString(R.string.no_filter));
            rcv_filter.setVisibility(View.GONE);
            tv_no_effects_avl.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Mirror and collage effects use the same adapter type and callbacks as the filter effects, so
     * they go into the same mCurrentFilter slot and replace any filter effect in use.
     */
    private void showUpMirrorEffect() {

        if (mirrorEffectList.size() == 0) {
            mirrorEffectList.clear();
            mirrorEffectList.add(new RenderModel(R.drawable.allmirrors, R.drawable.all_mirrors, getString(R.string.all_mirror), new AllMirrorsRender(2)));
            mirrorEffectList.add(new RenderModel(R.drawable.mirror, R.drawable.mirror_effect, getString(R.string.mirror), new MirrorRender()));
            mirrorEffectList.add(new RenderModel(R.drawable.freemd, R.drawable.freestyle, getString(R.string.free_style) + " 4", new ColorCollageFilter2()));
            mirrorEffectList.add(new RenderModel(R.drawable.sdmd, R.drawable.super_dynamic_9, getString(R.string.free_style) + " 9", new ColorCollageFilter3(mContext)));
            mirrorEffectList.add(new RenderModel(R.drawable.mirror1, R.drawable.mirror_1, getString(R.string.mirror) + " 1", new GPUImageMirror2Filter(1)));
            mirrorEffectList.add(new RenderModel(R.drawable.mirror2, R.drawable.mirror_2, getString(R.string.mirror) + " 2", new GPUImageMirror2Filter(2)));
            mirrorEffectList.add(new RenderModel(R.drawable.mirror3, R.drawable.mirror_3, getString(R.string.mirror) + " 3", new GPUImageMirror2Filter(3)));
            mirrorEffectList.add(new RenderModel(R.drawable.mirror4, R.drawable.mirror_4, getString(R.string.mirror) + " 4", new GPUImageMirror2Filter(4)));
            mirrorEffectList.add(new RenderModel(R.drawable.mirror5, R.drawable.mirror_5, getString(R.string.mirror) + " 5", new GPUImageMirror2Filter(5)));
            mirrorEffectList.add(new RenderModel(R.drawable.mirror6, R.drawable.mirror_6, getString(R.string.mirror) + " 6", new GPUImageMirror2Filter(6)));

            mirrorEffectList.add(new RenderModel(R.drawable.mirror_11, R.drawable.mirror_1_1, getString(R.string.mirror) + " 3-1", new GPUImageMirrorFilter(1)));
            mirrorEffectList.add(new RenderModel(R.drawable.mirror_12, R.drawable.mirror_1_2, getString(R.string.mirror) + " 3-2", new GPUImageMirrorFilter(2)));
            mirrorEffectList.add(new RenderModel(R.drawable.mirror_13, R.drawable.mirror_1_3, getString(R.string.mirror) + " 3-3", new GPUImageMirrorFilter(3)));
            mirrorEffectList.add(new RenderModel(R.drawable.mirrorsmirror1, R.drawable.mirrors_1, getString(R.string.mirror) + " 3-4", new GPUImageMirrorFilter(4)));
            mirrorEffectList.add(new RenderModel(R.drawable.mirrorsmirror2, R.drawable.mirrors_2, getString(R.string.mirror) + " 3-5", new GPUImageMirrorFilter(5)));
        }
        tv_type_apply_effect.setText(getString(R.string.filter_effects));

        if (mirrorEffectList.size() > 0) {
            WholeEffectAdapter wholeEffectAdapter = new WholeEffectAdapter(mContext, mirrorEffectList, itemfilterclickInterface);
            rcv_filter.setAdapter(wholeEffectAdapter);
            wholeEffectAdapter.notifyDataSetChanged();
            tv_no_effects_avl.setVisibility(View.GONE);
            rcv_filter.setVisibility(View.VISIBLE);
        } else {
            tv_no_effects_avl.setText(getString(R.string.no_mirrors));
            rcv_filter.setVisibility(View.GONE);
            tv_no_effects_avl.setVisibility(View.VISIBLE);
        }

    }

    /**
     * A filled list is shown again through the offline path, whose fill step does nothing on a
     * non-empty list; an empty list triggers the network fetch.
     */
    private void showUpMagicEffects() {

        if (magicEffectList.size() > 0
                ) {
            getAllMagicEffectOffline();

        } else {
            performGetMagicEffectCategory();
        }

    }

    /**
     * Same 23-entry list as fillBeautyFilters, kept in the same order; it is normally already
     * filled by initView, so this mainly builds the tab's adapter.
     */
    private void showUpSkincEffects() {

        if (mBeautySkinFilterList.size() == 0) {
            mBeautySkinFilterList.clear();
            mBeautySkinFilterList.add(new RenderModel(R.drawable.icon_cancel, "Original", new NoFilterRender()));
            mBeautySkinFilterList.add(new RenderModel(R.drawable.gpuimage_nature, "Natural", new LookupRender64(EffectVideoEditingActivity.this, 2131231030)));
            mBeautySkinFilterList.add(new RenderModel(R.drawable.gpuimage_72, "Breeze", new LookupRender64(EffectVideoEditingActivity.this, 2131231011)));
            mBeautySkinFilterList.add(new RenderModel(R.drawable.gpuimage_other_1, "Gorgeous", new LookupRender512(EffectVideoEditingActivity.this, 2131231012)));
            mBeautySkinFilterList.add(new RenderModel(R.drawable.gpuimage_70, "Glossy", new LookupRender64(EffectVideoEditingActivity.this, 2131231010)));
            mBeautySkinFilterList.add(new RenderModel(R.drawable.gpuimage_84, "lucid", new LookupRender64(EffectVideoEditingActivity.this, 2131231024)));
            mBeautySkinFilterList.add(new RenderModel(R.drawable.gpuimage_87, "Pure", new LookupRender64(EffectVideoEditingActivity.this, 2131231028)));
            mBeautySkinFilterList.add(new RenderModel(R.drawable.gpuimage_66, "Charm", new LookupRender64(EffectVideoEditingActivity.this, 2131231018)));
            mBeautySkinFilterList.add(new RenderModel(R.drawable.gpuimage_77, "Splendid", new LookupRender64(EffectVideoEditingActivity.this, 2131231019)));
            mBeautySkinFilterList.add(new RenderModel(R.drawable.gpuimage_76, "Queen", new LookupRender64(EffectVideoEditingActivity.this, 2131231017)));
            mBeautySkinFilterList.add(new RenderModel(R.drawable.gpuimage_91, "Paris", new LookupRender512(EffectVideoEditingActivity.this, 2131231009)));
            mBeautySkinFilterList.add(new RenderModel(R.drawable.gpuimage_janao, "Romantic", new LookupRender64(EffectVideoEditingActivity.this, 2131231020)));
            mBeautySkinFilterList.add(new RenderModel(R.drawable.gpuimage_poonamall, "Frozen", new LookupRender512(EffectVideoEditingActivity.this, 2131231013)));
            mBeautySkinFilterList.add(new RenderModel(R.drawable.gpuimage_92, "Cream", new LookupRender512(EffectVideoEditingActivity.this, 2131231014)));
            mBeautySkinFilterList.add(new RenderModel(R.drawable.gpuimage_82, "Luna", new LookupRender64(EffectVideoEditingActivity.this, 2131231025)));
            mBeautySkinFilterList.add(new RenderModel(R.drawable.gpuimage_85, "Kiss", new LookupRender64(EffectVideoEditingActivity.this, 2131231027)));
            mBeautySkinFilterList.add(new RenderModel(R.drawable.gpuimage_68, "Lovely", new LookupRender64(EffectVideoEditingActivity.this, 2131231016)));
            mBeautySkinFilterList.add(new RenderModel(R.drawable.gpuimage_74, "Mellow", new LookupRender64(EffectVideoEditingActivity.this, 2131231022)));
            mBeautySkinFilterList.add(new RenderModel(R.drawable.gpuimage_75, "Milk", new LookupRender64(EffectVideoEditingActivity.this, 2131231023)));
            mBeautySkinFilterList.add(new RenderModel(R.drawable.gpuimage_67, "Cocoa", new LookupRender64(EffectVideoEditingActivity.this, 2131231015)));
            mBeautySkinFilterList.add(new RenderModel(R.drawable.gpuimage_86, "Sophie", new LookupRender64(EffectVideoEditingActivity.this, 2131231026)));
            mBeautySkinFilterList.add(new RenderModel(R.drawable.gpuimage_79, "Noir", new LookupRender64(EffectVideoEditingActivity.this, 2131231021)));
            mBeautySkinFilterList.add(new RenderModel(R.drawable.gpuimage_88, "Dusk", new LookupRender64(EffectVideoEditingActivity.this, 2131231029)));


        }


        tv_type_apply_effect.setText(getString(R.string.beauty_effects));

        if (mBeautySkinFilterList.size() > 0) {
            // The adapter is given the current index so it can mark it selected, and this callback
            // replaces the skin filter in the pipeline when the user taps a filter.
            BeautySkinFilterAdapter mBeautyadapter = new BeautySkinFilterAdapter(mContext, true, true, currSelBeautyEffectNo, mBeautySkinFilterList, new ItemfilterclickInterface() {
                @Override
                public void onfilterClick(int filterNo, FilterRender filterRender) {
                    currSelBeautyEffectNo = filterNo;

                    // Tapping index 0 puts its NoFilterRender into the slot, while a swipe to
                    // index 0 leaves the slot null; both show the video unfiltered.
                    if (mAppliedSkinFilter != null) {
                        mRenderPipeline.removeFilterRender(mAppliedSkinFilter);
                    }
                    mAppliedSkinFilter = filterRender;
                    mRenderPipeline.addFilterRender(mAppliedSkinFilter);
                    // Re-seeks to the current position right after the chain changes.
                    changeSeek();

                }

                @Override
                public void onEffectSelect(int effectNo, FilterRender filterRender) {

                }

                @Override
                public void oneffctDeselect(int effectNo, FilterRender filterRender) {

                }
            });
            rcv_filter.setAdapter(mBeautyadapter);
            mBeautyadapter.notifyDataSetChanged();
            tv_no_effects_avl.setVisibility(View.GONE);

            // Scrolling to the stored index keeps the selected filter visible when the tab
            // reopens.
            rcv_filter.scrollToPosition(currSelBeautyEffectNo);
            rcv_filter.setVisibility(View.VISIBLE);
        } else {
            tv_no_effects_avl.setText(getString(R.string.no_mirrors));
            rcv_filter.setVisibility(View.GONE);
            tv_no_effects_avl.setVisibility(View.VISIBLE);
        }

    }


    /**
     * Shows the chosen filter's name for 500 ms and swaps the skin filter in the pipeline; it
     * expects a prepared pipeline, since it calls mRenderPipeline without a null check.
     */
    private void changeFilter(int currentFilterNo) {

        tv_filter_name.setText(mBeautySkinFilterList.get(currentFilterNo).getName());
        tv_filter_name.setVisibility(View.VISIBLE);

        Handler filterNameHandler = new Handler();
        filterNameHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                tv_filter_name.setVisibility(View.INVISIBLE);
            }
        }, 500);

        // The old skin filter always comes out first; a new one goes in only for indexes above 0,
        // so index 0 leaves the slot null.
        if (mAppliedSkinFilter != null) {
            mRenderPipeline.removeFilterRender(mAppliedSkinFilter);
        }
        mAppliedSkinFilter = null;
        if (currentFilterNo > 0) {
            mAppliedSkinFilter = mBeautySkinFilterList.get(currentFilterNo).getFilterRender();
            mRenderPipeline.addFilterRender(mAppliedSkinFilter);
            changeSeek();
        }
        // Keeps the skin list's highlight in step with a swipe, but only when that tab's adapter
        // is the one on screen.
        checkForSelectFilter();

    }

    private void checkForSelectFilter() {

        // The swipe can happen while another tab is showing; the instanceof check keeps the
        // highlight update away from the effect adapters.
        if (rcv_filter.getAdapter() instanceof BeautySkinFilterAdapter) {
            BeautySkinFilterAdapter mBeautyAdapter = (BeautySkinFilterAdapter) rcv_filter.getAdapter();
            mBeautyAdapter.notifyItemManualy(currSelBeautyEffectNo);
            rcv_filter.scrollToPosition(currSelBeautyEffectNo);
        }

    }

    /**
     * Seeks the input to the position the player already reports, so playback stays where it is;
     * it is called right after the skin filter changes.
     */
    private void changeSeek() {
        LogUtil.e("TAG", "**************CURENT SEEK===>" + mVideoInput.getMediaPlayer().getCurrentPosition());
        mVideoInput.seekTo(mVideoInput.getMediaPlayer().getCurrentPosition());
    }

    /**
     * Rebuilds the magic list from the download root when the list is empty. A sub-folder
     * qualifies when it holds an image file and a nested folder with more than five entries. For
     * example, root/Hearts with Hearts.jpg and a frames folder of 12 files becomes an entry named
     * "Hearts".
     */
    private void fillMagicEffect() {

        if (magicEffectList.size() == 0) {

            magicEffectList.clear();

            File rootDir = new File(FileUtils.getMagicEffectRootDir(mContext));
            // listFiles returns null if the root is missing or not a directory, and the loop below
            // reads its length directly.
            File[] children = rootDir.listFiles();

            for (int i = 0; i < children.length; i++) {

                if (children[i].isDirectory()) {

                    File[] subFiles = children[i].listFiles();
                    String imgPath = "";
                    String magicPath = "";

                    // If a folder holds several images or several large sub-folders, the last one
                    // listed wins for each path.
                    for (int j = 0; j < subFiles.length; j++) {
                        if (FileUtils.isImageFile(subFiles[j].getPath()))
                            imgPath = subFiles[j].getPath();
                        else if (subFiles[j].isDirectory() && subFiles[j].listFiles().length > 5)
                            magicPath = subFiles[j].getPath();
                    }


                    // The image must have non-zero length before it counts; the frame folder gets
                    // the same length check.
                    if (!imgPath.equals("") && !magicPath.equals("")) {
                        boolean isImgAvl = false, magicAvl = false;
                        File directory = new File(magicPath);
                        if (new File(imgPath).exists() && new File(imgPath).length() > 0) {
                            isImgAvl = true;
                        }

                        if (new File(magicPath).exists() && new File(magicPath).length() > 0) {
                            magicAvl = true;
                        }

                        if (isImgAvl && magicAvl) {
                            LogUtil.e("EffectVideoEditingActivity", "getAllMagicEffectOffline: imgPath==>" + imgPath +
                                    "  folderPath==>" + magicPath);

                            magicEffectList.add(new RenderModel(0, imgPath, children[i].getName(), "", children[i].getPath(), true, new RoseRendor(mContext, "file://" + directory.getParentFile().getPath() + "/", 10, directory.getName())));
                        }

                    }


                }


            }


        }
    }


    /**
     * The fallback used whenever the network path is unavailable or fails: scan the disk, then
     * show the result.
     */
    private void getAllMagicEffectOffline() {
        fillMagicEffect();
        displayMagicEffect();
    }


    /**
     * Prepares the added-audio player synchronously at the stored volume and places it at the
     * start; errors, including a missing file, are caught and leave no added audio.
     */
    private void setUpAudiioPlayerAdded() {

        try {
            // A previous player is released before a new one replaces it, so repeated pipeline
            // rebuilds do not leave extra MediaPlayer instances.
            if (!mAddedAudioPath.equals("") && new File(mAddedAudioPath).exists()) {
                if (mPlayerAdded != null) {
                    mPlayerAdded.release();
                }
                mPlayerAdded = new MediaPlayer();
                mPlayerAdded.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mPlayerAdded.setVolume(addedSoundVol, addedSoundVol);
                mPlayerAdded.setDataSource(mContext, Uri.parse(mAddedAudioPath));
                // prepare() blocks until the track is ready, so the listener set afterwards is not
                // needed for playback to start.
                mPlayerAdded.prepare();
                mPlayerAdded.seekTo(0);

                mPlayerAdded.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {

                    }
                });

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Refreshes the seek bar and time labels from the player roughly every 5 ms until cancelled;
     * any previous Timer is cancelled first, so only one runs.
     */
    private void startTimer() {

        isCancelTimer = false;
        int position = mVideoInput.getMediaPlayer().getCurrentPosition();
        LogUtil.w("SeekBarProgress", "startTimer----------- : " + position + "\tDiff : " + (position - tempCheckDiff));
        int incremental = 5;

        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    if (mVideoInput != null) {
                        // Position and duration are read on the Timer's thread, then handed to the
                        // UI thread for the view updates.
                        final int position = mVideoInput.getMediaPlayer().getCurrentPosition();
                        final int duration = mVideoInput.getMediaPlayer().getDuration();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // Ticks already queued when cancelTimer runs still arrive; the
                                // isCancelTimer check drops them so that a paused bar does not
                                // jump.
                                if (!isCancelTimer) {
                                    LogUtil.w("SeekBarProgress", "Runnningggggg----------- : " + mSeekBar.getProgress() + "\tposition : " + position);
                                    // After completion the bar and labels stay frozen at their
                                    // last values.
                                    if (!isCompleted) {
                                        mSeekBar.setProgress(position);
                                        mTvelapsedTime.setText(FileUtils.makeShortTimeString(EffectVideoEditingActivity.this, position / 1000));
                                        mTvtotalTime.setText(FileUtils.makeShortTimeString(EffectVideoEditingActivity.this, duration / 1000));
                                    }
                                } else {
                                    LogUtil.e("SeekBarProgress", "Timer Cancellllllllllllllllllllllllllllllllllllll----------- : " + mSeekBar.getProgress());
                                }

                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 0, incremental);

    }

    /**
     * Stops the refresh timer. Only the first cancel after a start records the position and sets
     * isCancelTimer; repeat cancels only log, so tempCheckDiff keeps the position of the actual
     * pause.
     */
    private void cancelTimer() {
        if (mTimer != null) {
            mTimer.cancel();
        }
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
     * Pauses only the video input and the progress timer; the added-audio player and the recorder
     * are left as they are.
     */
    private void pauseVideo() {
        LogUtil.e("TAG", "************CURENT PAUSE video SEEK===>" + mVideoInput.getMediaPlayer().getCurrentPosition());
        mVideoInput.pause();
        cancelTimer();
        showPlayButton();
    }


    /**
     * Pauses both players and then, while recording, calls onDrawFrame on the recorder once.
     */
    private void pauseRecording() {

        LogUtil.e("TAG", "************CURENT PAUSE recording SEEK===>" + mVideoInput.getMediaPlayer().getCurrentPosition());
        pauseMedia();
        if(mSupportRecord.isRecording()) {
            mSupportRecord.onDrawFrame();
            LogUtil.w("GetTimeFFmpeg", "PauseTime : " + GetTime(new Date().getTime()));
        }

    }

    /**
     * Pauses everything that can be playing; each player is checked before pausing, and any
     * exception is swallowed so lifecycle calls such as onPause cannot crash here.
     */
    private void pauseMedia() {
        try {
            if (mVideoInput != null && mVideoInput.isPlaying())
                mVideoInput.pause();
            if (mPlayerAdded != null && mPlayerAdded.isPlaying())
                mPlayerAdded.pause();
            // countDownTimer is only cancelled if it was ever created.
            if (countDownTimer != null) {
                countDownTimer.cancel();
                isOnAnim = false;
            }

            cancelTimer();
            showPlayButton();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Starts playback and, if needed, the recorder, then opens a new run. The first resume fixes
     * startMilli and startingDiff, which every later run offset and the join offset depend on.
     */
    private void resumeRecording() {
        LogUtil.e("TAG", "************CURENT resume rec SEEK===>" + mVideoInput.getMediaPlayer().getCurrentPosition());
        if (mVideoInput != null) {
            playMedia();
            // The recorder starts once per pipeline; later resumes after a pause reuse the running
            // recorder.
            if (!mSupportRecord.isRecording()) {
                mSupportRecord.startRecording();
            }
            long currMilli = new Date().getTime();

            // Only the first resume in a pipeline sets the baseline; resetMedia sets isFirstMilli
            // back to true.
            if (isFirstMilli) {
                isFirstMilli = false;
                startMilli = currMilli;
                startingDiff = mVideoInput.getMediaPlayer().getCurrentPosition();
                LogUtil.w("GetTimeFFmpeg", "Starting Values : " + mVideoInput.getMediaPlayer().getCurrentPosition() + "\tcurrMilli: " + currMilli);
            }
            // GetTime2 must run before prevMilli is updated: it closes the previous run using the
            // old prevMilli. For example, a previous resume at 10000 and this one at 13500 give
            // that run 3500 ms.
            LogUtil.w("GetTimeFFmpeg", "ResumeTime : " + GetTime2(currMilli));
            prevMilli = currMilli;

        }
    }//End of resumeRecording


    /**
     * Starts the video input and the added audio together, then the progress timer; any failure is
     * swallowed and the play button may stay visible.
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

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Stops the recorder and releases the added-audio player for good; only the next resetMedia
     * recreates it through onPrepared.
     */
    private void stopRecording() {
        try {

            if (mSupportRecord != null && mSupportRecord.isRecording()) {
                mSupportRecord.stopRecording();
            }
            if (mPlayerAdded != null) {
                mPlayerAdded.stop();
                mPlayerAdded.release();
                mPlayerAdded = null;
            }

            cancelTimer();

            LogUtil.w("SaveVideo", "Call Method................stopRecording");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen pauses playback, audio and the timer, but does not stop recording.
        pauseMedia();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The wake lock from onCreate is released here, after the players.
        releaseEveryThing();
        GlobalData.releaseWakeLock();
    }


    /**
     * Releases the timer, countdown and both players; an exception from any step is caught and
     * skips the steps after it.
     */
    private void releaseEveryThing() {
        try {
            cancelTimer();
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            if (mPlayerAdded != null) {
                mPlayerAdded.release();
            }
            if (mVideoInput != null) {
                mVideoInput.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The four list tabs swap the list in rcv_filter and highlight their tab; save and cancel each
     * go through a confirmation dialog.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_filter_skin:
                showUpSkincEffects();
                setSelectedEffectView(tv_filter_skin, v_filter_skin);
                break;
            case R.id.ll_magic_effect:
                showUpMagicEffects();
                setSelectedEffectView(tv_magic_effect, v_magic_effect);
                break;
            case R.id.ll_filter_effect:
                showUpFilterEffect();
                setSelectedEffectView(tv_filter_effect, v_filter_effect);
                break;
            case R.id.ll_time_effect:
                showUpMirrorEffect();
                setSelectedEffectView(tv_time_effect, v_time_effect);
                break;
            // Save has three outcomes: no recording yet returns the untouched source, recording in
            // progress plays on to the end and then processes, and a finished recording returns
            // the raw recording.
            case R.id.ll_save:
                DialogAlertConfirm dialogAlertConfirm = new DialogAlertConfirm(mContext, getString(R.string.do_you_want_to_save_randomvideo),
                        getString(R.string.dont_make_us_sad), getString(R.string.yes), new DialogAlertConfirm.OnDialogButtonClickListener() {
                    @Override
                    public void onPositiveClick() {
                        // Before completion the run is not over, so save either returns the source
                        // or lets playback finish.
                        if(!isCompleted){
                            isAlreadySave=true;

                            // No effect has ever started the recorder, so there is nothing to
                            // process and the original vidPath is returned.
                            if(!mSupportRecord.isRecording()){
                                isCompleted=true;
                                MoveToPreviousActivity(vidPath);
                            }else {
                                // Removing the current effect and resuming plays the rest of the
                                // clip without it. The completion listener then sees
                                // isAlreadySave, hides this dialog and starts segment processing.
                                mDialog = GlobalData.ShowLoading(EffectVideoEditingActivity.this);
                                if (mCurrentFilter != null) {
                                    mRenderPipeline.removeFilterRender(mCurrentFilter);
                                }
                                resumeRecording();
                            }

                        }else {
                            // After completion, the recording is stopped and the raw recordPath is
                            // returned after 200 ms, without splitting or joining.
                            mDialog = GlobalData.ShowLoading(EffectVideoEditingActivity.this);
                            isCompleted = true;
                            stopRecording();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    LogUtil.w("SaveVideo", "Call Method................Moveeeeeeeeee");
                                    MoveToPreviousActivity(recordPath);
                                }
                            }, 200);
                        }
                    }

                    @Override
                    public void onNegativeClick() {
                        // Declining rebuilds the pipeline and clears every logged run, as in the
                        // completion dialog.
                        resetMedia(false);
                    }
                });
                break;
            case R.id.ll_cancel:
                onBackPressed();
                break;
        }
    }


    /**
     * Returns RESULT_OK with the chosen file under "INTENT_VIDEO_FILE" and closes the screen;
     * depending on the path taken, the file is the source, the raw recording or the joined result.
     */
    private void MoveToPreviousActivity(String recordPath) {
        LogUtil.e("SaveVideo", "Call Method................MoveToPreviousActivity");
        Bundle conData = new Bundle();
        conData.putString("INTENT_VIDEO_FILE", recordPath);
        Intent intent = new Intent();
        intent.putExtras(conData);
        setResult(RESULT_OK, intent);
        finish();
    }


    /**
     * Resets all four tabs to white text and a transparent underline, then marks the chosen one
     * orange with the selected background, so exactly one tab looks active.
     */
    private void setSelectedEffectView(TextView tv_selected_effect, View v_selected_effect) {

        tv_filter_effect.setTextColor(getResources().getColor(R.color.white_color));
        tv_time_effect.setTextColor(getResources().getColor(R.color.white_color));
        tv_magic_effect.setTextColor(getResources().getColor(R.color.white_color));
        tv_filter_skin.setTextColor(getResources().getColor(R.color.white_color));

        v_filter_effect.setBackgroundColor(getResources().getColor(R.color.transparant));
        v_time_effect.setBackgroundColor(getResources().getColor(R.color.transparant));
        v_magic_effect.setBackgroundColor(getResources().getColor(R.color.transparant));
        v_filter_skin.setBackgroundColor(getResources().getColor(R.color.transparant));

        tv_selected_effect.setTextColor(getResources().getColor(R.color.orange_color));
        v_selected_effect.setBackground(getResources().getDrawable(R.drawable.ic_effect_song_selected_back));

    }


    /**
     * The short delays let the play button change after the player state change that triggered it;
     * hide waits 150 ms and show waits 100 ms.
     */
    private void hidePlayButton() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                iv_play.setVisibility(View.GONE);
            }
        }, 150);

    }

    private void showPlayButton() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                iv_play.setVisibility(View.VISIBLE);
            }
        }, 100);

    }
    /**
     * Back always asks first; confirming stops recording and returns RESULT_CANCELED, and
     * declining keeps editing.
     */
    @Override
    public void onBackPressed() {
        DialogAlertConfirm dialogAlertConfirm = new DialogAlertConfirm(mContext, getString(R.string.would_you_like_to_cancel_this_cut_magic),
                getString(R.string.dont_make_us_sad), getString(R.string.yes), new DialogAlertConfirm.OnDialogButtonClickListener() {
            @Override
            public void onPositiveClick() {
                cancelTask();
            }

            @Override
            public void onNegativeClick() {

            }
        });
    }

    private void cancelTask() {
        // Stopping first releases the added audio and finishes the recorder before the screen
        // closes.
        stopRecording();
        Intent intent = new Intent();
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    /**
     * Get magic effect data from api.
     */

    private void performGetMagicEffectCategory() {
        // The list is emptied before fetching, so the response rebuilds it from scratch rather
        // than appending to older entries.
        magicEffectList.clear();

        // Without a network connection, the screen falls back to effects already on disk.
        if (NetworkManager.isInternetConnected(getApplicationContext())) {
            final ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);

            Call<ResponseBody> call = apiService.callGetMagicEffectCategories();


            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                    if (response != null) {
                        try {
                            if (response.isSuccessful()) {
                                Gson gson = new GsonBuilder().create();
                                EffectModel effectModel = gson.fromJson(response.body().string(), EffectModel.class);

                                // Only the first category is used; its id selects the effects to
                                // fetch. An empty row list ends the flow here and shows nothing
                                // new.
                                if (effectModel.getRows().size() > 0) {
                                    EffectRowModel rowModel = effectModel.getRows().get(0);

                                    performGetMagicEffect(rowModel.getId(), effectModel.getPage(), effectModel.getPageSize());

                                }
                            } else {
                                LogUtil.e("TAG", "Error occured");
                                // An unsuccessful response, a parse error or a transport failure
                                // all fall back to the disk scan.
                                getAllMagicEffectOffline();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            getAllMagicEffectOffline();
                        }
                    }


                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    LogUtil.e("TAG", t.toString());
                    getAllMagicEffectOffline();
                }
            });
        } else {
            LogUtil.e("EffectVideoEditingActivity", "performGetMagicEffectCategory: Net not Avl");
            getAllMagicEffectOffline();
        }

    }


    /**
     * Builds the magic list from the server's rows. Each effect is reused from disk when its
     * version matches and its files are complete; otherwise its folder is wiped, its thumbnail is
     * downloaded again and it is listed as not yet available.
     */
    private void performGetMagicEffect(String id, final Integer page, final Integer pageSize) {

        if (NetworkManager.isInternetConnected(getApplicationContext())) {
            final ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);

            Call<ResponseBody> call = apiService.callGetMagicEffect(id);


            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try {
                        // Callbacks arrive on the main thread, so the list is built and displayed
                        // here without runOnUiThread.
                        if (response != null && response.isSuccessful()) {

                            Gson gson = new GsonBuilder().create();
                            EffectModel effectModel = gson.fromJson(response.body().string(), EffectModel.class);


                            ArrayList<EffectRowModel> effectRowsList = new ArrayList<>();
                            for (int i = 0; i < effectModel.getRows().size(); i++) {
                                EffectRowModel effectRowModel = effectModel.getRows().get(i);


                                // Each effect lives in its own folder named after the effect,
                                // which is also the name the offline scan shows.
                                String path = FileUtils.getMagicEffectDir(getApplicationContext(), effectRowModel.getName());
                                String imgPath = "";

                                // The version in the response is compared with the one stored in
                                // TinyDB under "magic_effect_version_" plus the effect name; any
                                // difference marks the folder as out of date.
                                if (effectRowModel.getVersion() != tinyDB.getInt("magic_effect_version_" + effectRowModel.getName())) {
                                    effectRowsList.add(effectRowModel);

                                    // The old folder is deleted before the new thumbnail is saved
                                    // into it, so old frames never mix with a new version.
                                    FileUtils.deleteFile(new File(path));
                                    imgPath = path + "/" + effectRowModel.getName() + ".jpg";

                                    // Thumbnails download one after another on the serial
                                    // executor; the entry is added right away with the path the
                                    // image will be saved to.
                                    new ImageDownloadAsync(effectRowModel.getThumbnail(), imgPath).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                                    addMagicEffectInList(effectRowModel.getVersion(), effectRowModel.getName(), effectRowModel.getMagicEffect(),
                                            path, imgPath, false);

                                } else {

                                    // Even with a matching version, the files are checked, so a
                                    // half-deleted folder still causes a new download.
                                    if (checkForMagicAlreadyAval(path)) {
                                        addMagicEffectInList(effectRowModel.getVersion(), effectRowModel.getName(), effectRowModel.getMagicEffect(),
                                                path, imgPath, true);
                                    } else {
                                        effectRowsList.add(effectRowModel);


                                        FileUtils.deleteFile(new File(path));
                                        imgPath = path + "/" + effectRowModel.getName() + ".jpg";
                                        new ImageDownloadAsync(effectRowModel.getThumbnail(), imgPath).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                                        addMagicEffectInList(effectRowModel.getVersion(), effectRowModel.getName(), effectRowModel.getMagicEffect(),
                                                path, imgPath, false);

                                    }

                                }

                            }

                            // The list is shown after all rows are processed, with thumbnails that
                            // may still be downloading.
                            displayMagicEffect();

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    LogUtil.e("TAG", t.toString());
                }
            });

        } else {
            getAllMagicEffectOffline();
        }


    }

    /**
     * Shows the magic list with an adapter that can download an effect and report it back; it also
     * hides mDialog in both the filled and empty cases.
     */
    private void displayMagicEffect() {
        tv_type_apply_effect.setText(getString(R.string.filter_effects));

        if (magicEffectList.size() > 0) {
            WholeMagicEffectAdapter mAdapter = new WholeMagicEffectAdapter(this, magicEffectList, itemfilterclickInterface, new EffectDownloadInterface() {
                @Override
                public void onDownLoadEffect(int position, RenderModel renderModel) {
                    // The replacement is skipped if the list has shrunk since the adapter was
                    // made, so a late download cannot write past the end.
                    if (magicEffectList.size() > position) {
                        magicEffectList.set(position, renderModel);
                    }
                }
            });
            rcv_filter.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
            tv_no_effects_avl.setVisibility(View.GONE);
            rcv_filter.setVisibility(View.VISIBLE);
        } else {
            tv_no_effects_avl.setText(getString(R.string.no_magic));
            rcv_filter.setVisibility(View.GONE);
            tv_no_effects_avl.setVisibility(View.VISIBLE);
        }
        GlobalData.HideDialog(mDialog);

    }

    /**
     * Uses the same rule as the offline scan: the folder must contain a non-empty image and a
     * nested folder with more than five entries. For example, a folder with only the thumbnail
     * returns false.
     */
    private boolean checkForMagicAlreadyAval(String path) {
        boolean avl = false, isImgAvl = false, magicAvl = false;

        File rootfile = new File(path);
        // A missing folder, or one reporting zero length, returns false without listing its
        // contents.
        if (rootfile.exists() && rootfile.length() > 0) {

            File[] subFiles = rootfile.listFiles();
            String imgPath = "";
            String magicPath = "";

            for (int j = 0; j < subFiles.length; j++) {
                if (FileUtils.isImageFile(subFiles[j].getPath()))
                    imgPath = subFiles[j].getPath();
                else if (subFiles[j].isDirectory() && subFiles[j].listFiles().length > 5)
                    magicPath = subFiles[j].getPath();
            }


            if (!imgPath.equals("") && !magicPath.equals("")) {

                if (new File(imgPath).exists() && new File(imgPath).length() > 0) {
                    isImgAvl = true;
                }

                if (new File(magicPath).exists() && new File(magicPath).length() > 0) {
                    magicAvl = true;
                }

                if (isImgAvl && magicAvl) {
                    avl = true;
                }

            }

        }

        return avl;
    }


    /**
     * Adds one magic entry. A folder that passes the disk check gets a working RoseRendor;
     * anything else gets a NoFilterRender placeholder marked not available, keeping the zip URL
     * and folder for a later download.
     */
    private void addMagicEffectInList(int effectVersion, String effectName, String zipSourceUrl, String directoryPath, String effectImgPath,
                                      boolean isOfflineAvl) {

        // Callers pass true only after checkForMagicAlreadyAval succeeded, but the folder is
        // scanned again here to find the actual image and frame paths.
        if (isOfflineAvl) {
            File rootDir = new File(directoryPath);
            boolean avl = false;
            String imgPath = "";
            String magicPath = "";
            if (rootDir.isDirectory()) {
                File[] subFiles = rootDir.listFiles();

                for (int j = 0; j < subFiles.length; j++) {
                    if (FileUtils.isImageFile(subFiles[j].getPath()))
                        imgPath = subFiles[j].getPath();
                    else if (subFiles[j].isDirectory() && subFiles[j].listFiles().length > 5)
                        magicPath = subFiles[j].getPath();
                }


                if (!imgPath.equals("") && !magicPath.equals("")) {
                    boolean isImgAvl = false, magicAvl = false;
                    if (new File(imgPath).exists() && new File(imgPath).length() > 0) {
                        isImgAvl = true;
                    }

                    if (new File(magicPath).exists() && new File(magicPath).length() > 0) {
                        magicAvl = true;
                    }

                    if (isImgAvl && magicAvl) {
                        LogUtil.e("EffectVideoEditingActivity", "getAllMagicEffectOffline: imgPath==>" + imgPath +
                                "  folderPath==>" + magicPath);
                        avl = true;
                    }

                }
            }


            if (avl) {
                File directory = new File(magicPath);
                magicEffectList.add(new RenderModel(effectVersion, imgPath, effectName, zipSourceUrl, directoryPath, true,
                        new RoseRendor(mContext, "file://" + directory.getParentFile().getPath() + "/", 10, directory.getName())));

            } else {
                // When the second scan fails, the entry falls back to the unavailable form, like a
                // fresh download.
                magicEffectList.add(new RenderModel(effectVersion, effectImgPath, effectName, zipSourceUrl, directoryPath, false, new NoFilterRender()));
            }

        } else
            magicEffectList.add(new RenderModel(effectVersion, effectImgPath, effectName, zipSourceUrl, directoryPath, false, new NoFilterRender()));


    }


    /**
     * Downloads one URL to a file on a background thread; any error is printed, and the result is
     * always an empty string, so callers cannot tell whether it succeeded.
     */
    public class ImageDownloadAsync extends AsyncTask<String, String, String> {
        String url = "", path = "";

        public ImageDownloadAsync(String url, String path) {
            this.url = url;
            this.path = path;
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                // Copies the whole response straight to the target path; a folder deleted just
                // before is recreated as needed for the file.
                org.apache.commons.io.FileUtils.copyURLToFile(new URL(url), new File(path));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }
    }

    /**
     * Closes the open run: its length is now minus prevMilli, and its end offset is the run's
     * start offset plus that length. The UTC formatter prints a millisecond span as a clock time,
     * so 1500 becomes "00:00:01.500".
     */
    private String GetTime(long milli) {
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss.SSS");
        // UTC is required: in a local time zone, Date(diff) would shift by the zone offset and the
        // printed span would be wrong.
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        long diff = milli - prevMilli;
        String diffStr = formatter.format(new Date(diff));

        // Results are recorded only when a run is open, so a second call cannot add a duration
        // twice; clearing isAfterResume closes the run.
        if (isAfterResume) {
            long endMilli = ResumeeMilli.get(ResumeeMilli.size() - 1) + diff;
            mEndTimeTime.add(formatter.format(new Date(endMilli)));
            mDurationTimeLong.add(endMilli);
            mDurationTime.add(diffStr);
            isAfterResume = false;
        }
        return diffStr;
    }

    /**
     * Opens a new run at the given time, first closing any open one. For example, resumes at 10000
     * and 13500 with completion at 15000 give start offsets 0 and 3500 and lengths 3500 and 1500.
     */
    private String GetTime2(long milli) {
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss.SSS");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Closing the previous run must happen before isAfterResume is set again below, or its
        // length would never be recorded.
        if (isAfterResume) {
            GetTime(milli);
        }
        // Offsets count from the first resume: at 13500 with startMilli 10000 this gives
        // "00:00:03.500".
        long diff = milli - startMilli;
        String diffStr = formatter.format(new Date(diff));
        isAfterResume = true;

        mFromTime.add(diffStr);
        mFromTimeLong.add(diff);
        // ResumeeMilli holds the start offset that GetTime adds the run's length to when it
        // computes the end offset.
        ResumeeMilli.add(diff);

        return diffStr;
    }

    /**
     * Shows a loading dialog and starts the split chain with the first run on a new thread; each
     * later step continues from EpEditor callbacks.
     */
    private void VideoProcessing(final String recordVideo) {
        mLoading = GlobalData.ShowLoading(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                SplitVideo(0, recordVideo);
            }
        }).start();
    }

    // Cuts the recorded video into segments with FFmpeg, then concatenates them with the original video.
    private int mCurrentVideoPos = 0;

    /**
     * Splits run i, then either moves on to the next run or, after the last one, joins the
     * segments. The first call must use index 0, because the chain advances through
     * mCurrentVideoPos, which resetMedia resets to 0.
     */
    private void SplitVideo(final int i, final String recordVideo) {
        // Segment files are numbered from 1, so run 0 is written to effect_1.mp4.
        String filePath = getEffectSegmentPath(EffectVideoEditingActivity.this, i + 1);
        // The command re-encodes one stretch of the recording: with recording R, start
        // "00:00:03.500" and length "00:00:01.500" it reads "-y -i R -ss 00:00:03.500 -t
        // 00:00:01.500 -vcodec libx264 …/effect_2.mp4".
        StringBuilder mCmdString = new StringBuilder();
        mCmdString.append("-y ");
        mCmdString.append("-i ");
        mCmdString.append(recordVideo);
        mCmdString.append(" -ss ");
        mCmdString.append(mFromTime.get(i));
        mCmdString.append(" -t ");
        mCmdString.append(mDurationTime.get(i));
        mCmdString.append(" -vcodec libx264 ");
        mCmdString.append(filePath);

        // The path is added before the command runs, so the list order matches the run order used
        // for the join.
        mSegmentVideo.add(filePath);
        LogUtil.w("VideoProcessing", "From : " + mFromTime.get(i) + "\tDuration : " + mDurationTime.get(i) + "\t EndTime: " + mEndTimeTime.get(i));
        LogUtil.e("VideoProcessing", "Split_Cmd: " + mCmdString);

        // The source video's duration is passed to EpEditor for progress reporting; the progress
        // callbacks here only log.
        EpEditor.execCmd(String.valueOf(mCmdString), VideoUitls.getDuration(vidPath), new OnEditorListener() {
            @Override
            public void onSuccess() {
                LogUtil.w("VideoProcessing", "********************************Split_THE_END***************************************");

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The shorter of the two lists sets the run count, so an open run without
                        // a length is not split.
                        int length = Math.min(mFromTime.size(), mDurationTime.size());
                        LogUtil.e("VideoProcessing", "Split_onSuccess:\t" + mCurrentVideoPos + " < " + length);
                        // With two runs, success at position 0 splits run 1; success at position 1
                        // is not below 1, so the join starts. With a single run, the join follows
                        // the first split directly.
                        if (mCurrentVideoPos < length - 1) {
                            mCurrentVideoPos++;
                            SplitVideo(mCurrentVideoPos, recordVideo);
                        } else {
                            // The segment paths go into contact.txt inside the segment folder, the
                            // list that the concat input reads.
                            Jni.FileUtils.writeTxtToFile(mSegmentVideo, getEffectContactFilePath(EffectVideoEditingActivity.this), "contact.txt");
                            String contactFile = getEffectContactFilePath(EffectVideoEditingActivity.this) + "contact.txt";
                            final String finalEffectVideo = getTempEffectRecordingPath(EffectVideoEditingActivity.this);

                            StringBuilder mContactString = new StringBuilder();
                            // "-safe 0" lets the concat list use absolute segment paths.
                            mContactString.append("-f concat -safe 0 ");
                            mContactString.append("-i ");
                            mContactString.append(contactFile);
                            // startingDiff is the player position in milliseconds when recording
                            // first started, written after "00:00:00." as the three-digit
                            // fraction. For example, 1 gives an offset of 00:00:00.001, applied to
                            // the original video input that follows.
                            mContactString.append(" -itsoffset 00:00:00.").append(String.format(Locale.US, "%03d", startingDiff));
                            mContactString.append(" -i ").append(vidPath);
                            // Both streams are copied without re-encoding, and the result goes to
                            // a new timestamped file outside the segment folder.
                            mContactString.append(" -acodec copy -vcodec copy -async 1 ");
                            mContactString.append(finalEffectVideo);

                            LogUtil.e("VideoProcessing", "Contact_Command : " + mContactString);

                            EpEditor.execCmd(String.valueOf(mContactString), VideoUitls.getDuration(vidPath), new OnEditorListener() {
                                @Override
                                public void onSuccess() {
                                    LogUtil.w("VideoProcessing", "********************************THE_END***************************************");
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            LogUtil.e("VideoProcessing", "Contact_onSuccess: " + finalEffectVideo);
                                            try {
                                                // Deleting the segment folder removes both the
                                                // segments and contact.txt, while the final file is
                                                // kept because it lives outside that folder.
                                                org.apache.commons.io.FileUtils.deleteDirectory(new File(getEffectContactFilePath(EffectVideoEditingActivity.this)));
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                            GlobalData.HideDialog(mLoading);
                                            MoveToPreviousActivity(finalEffectVideo);
                                        }
                                    });
                                }

                                @Override
                                public void onFailure() {
                                    LogUtil.w("VideoProcessing", "********************************THE_Failed***************************************");
                                    LogUtil.e("VideoProcessing", "Contact_onFailure: EpEditor");
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                org.apache.commons.io.FileUtils.deleteDirectory(new File(getEffectContactFilePath(EffectVideoEditingActivity.this)));
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                            Toast.makeText(EffectVideoEditingActivity.this, getString(R.string.failed_to_save_video), Toast.LENGTH_LONG).show();
                                            GlobalData.HideDialog(mLoading);
                                            // When the join fails, the caller gets the original
                                            // source video back with RESULT_OK, along with a
                                            // failure toast.
                                            MoveToPreviousActivity(vidPath);
                                        }
                                    });
                                }

                                @Override
                                public void onProgress(final float progress) {
                                    LogUtil.w("VideoProcessing", "**********THE_PROGRESS***************");
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            int mProgress = (int) (progress * 100);
                                            // The fraction is scaled to a percentage, and only
                                            // values in 0–100 are logged.
                                            if (mProgress >= 0 && mProgress <= 100) {
                                                LogUtil.e("VideoProcessing", "Contact_onProgress : " + (int) (progress * 100));
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    }
                });
            }

            @Override
            public void onFailure() {
                LogUtil.e("VideoProcessing", "Split_onFailure: EpEditor");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            org.apache.commons.io.FileUtils.deleteDirectory(new File(getEffectContactFilePath(EffectVideoEditingActivity.this)));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        Toast.makeText(EffectVideoEditingActivity.this, getString(R.string.failed_to_save_video), Toast.LENGTH_LONG).show();
                        GlobalData.HideDialog(mLoading);
                        // A failed split also returns the original source video, after removing
                        // any segments already written.
                        MoveToPreviousActivity(vidPath);
                    }
                });
            }

            @Override
            public void onProgress(final float progress) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int mProgress = (int) (progress * 100);
                        if (mProgress >= 0 && mProgress <= 100) {
                            LogUtil.e("VideoProcessing", "Split_onProgress : " + (int) (progress * 100));
                        }
                    }
                });

            }
        });
    }

    /**
     * Segment files share one hidden ".effectSegment" folder, which is created on first use; for
     * number 3 the path ends in "/effect_3.mp4".
     */
    public static String getEffectSegmentPath(Context context, int number) {

        final File mDir = new File(FileUtils.getTempHiddenDirectoryPath(context) + File.separator + ".effectSegment");
        if (!mDir.exists()) {
            mDir.mkdirs();
        }
        String mPath = mDir + "/effect_" + number + ".mp4";
        return mPath;
    }


    /**
     * Returns the segment folder with a trailing separator, so callers can append "contact.txt"
     * directly, and creates the folder if it is missing.
     */
    public static String getEffectContactFilePath(Context context) {
        final File mDir = new File(FileUtils.getTempHiddenDirectoryPath(context) + File.separator + ".effectSegment");
        if (!mDir.exists()) {
            mDir.mkdirs();
        }
        return mDir.getAbsolutePath() + File.separator;
    }

    /**
     * Each call gives a new name based on the current time, so repeated saves never overwrite an
     * earlier result.
     */
    public static String getTempEffectRecordingPath(Context context) {
        return FileUtils.getTempHiddenDirectoryPath(context) + "/finalEffectVideo_" + System.currentTimeMillis() + ".mp4";
    }
}
