/*
 * Runs a camera screen that previews through a chain of GPU filters, records video in segments
 * with optional background music and a chosen speed, and hands the result to an editing or
 * trimming screen. Every openCamera call opens the camera, increments numOfSegment and appends a
 * segment file path, a render pipeline and any recordable end-point render to three lists that are
 * read by that same index, so deleteVideo resets the index to -1 and clears all three together.
 * While recording, a Timer ticking every 35 ms counts elapsed milliseconds against a limit scaled
 * by the chosen speed, and from API 23 the music plays at the inverse rate. Saving merges the
 * segment files, then either combines the music with a speed-adjusted video or retimes video and
 * sound together, before the editor opens. Glitch, magic, colour and skin effect lists are built
 * in code or from zip packages fetched through Retrofit, checked against stored version numbers
 * and unpacked on background tasks.
 */
package com.rallenia.bemixapp.activity;

import Jni.VideoUitls;

import VideoHandle.EpEditor;
import VideoHandle.EpVideo;
import VideoHandle.OnEditorListener;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.garlavik.ezfilter.EZFilter;
import cn.garlavik.ezfilter.core.FilterRender;
import cn.garlavik.ezfilter.core.GLRender;
import cn.garlavik.ezfilter.core.RenderPipeline;
import cn.garlavik.ezfilter.core.environment.FitViewHelper;
import cn.garlavik.ezfilter.core.environment.SurfaceFitView;
import cn.garlavik.ezfilter.media.record.IRecordListener;
import cn.garlavik.ezfilter.media.record.RecordableRender;

import com.rallenia.bemixapp.R;
import com.rallenia.bemixapp.adapter.BeautySkinFilterAdapter;
import com.rallenia.bemixapp.adapter.ColorEffctAdapter;
import com.rallenia.bemixapp.adapter.EffectNameListAdapter;
import com.rallenia.bemixapp.adapter.GlitchEffectAdapter;
import com.rallenia.bemixapp.adapter.MagicEffectAdapter;
import com.rallenia.bemixapp.adapter.SpeedSelectorAdpater;
import com.rallenia.bemixapp.api.ApiClient;
import com.rallenia.bemixapp.api.ApiInterface;
import com.rallenia.bemixapp.interfaces.EffectDownloadInterface;
import com.rallenia.bemixapp.interfaces.ItemfilterclickInterface;
import com.rallenia.bemixapp.model.EffectModel;
import com.rallenia.bemixapp.model.EffectRowModel;
import com.rallenia.bemixapp.model.ErrorPojoClass;
import com.rallenia.bemixapp.model.MusicTrimModel;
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
import com.rallenia.bemixapp.render.particle.LookupRender;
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
import com.rallenia.bemixapp.util.DisplayMetricsHandler;
import com.rallenia.bemixapp.util.EqualSpacingItemDecoration;
import com.rallenia.bemixapp.util.FileUtils;
import com.rallenia.bemixapp.util.GlobalData;
import com.rallenia.bemixapp.util.GridSpacingItemDecoration;
import com.rallenia.bemixapp.util.LogUtil;
import com.rallenia.bemixapp.util.NetworkManager;
import com.rallenia.bemixapp.util.TinyDB;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.PicassoEngine;
import com.zhihu.matisse.listener.OnVideoSelectListener;

import ir.mahdi.mzip.zip.ZipArchive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * State lives in fields shared by UI-thread click handlers, the Timer thread in startTimer,
 * Retrofit callbacks and AsyncTask background work. Every filter change in this class goes to
 * mRenderPipeline.get(numOfSegment), the pipeline of the newest segment, so older pipelines keep
 * whatever filters they had.
 */
public class BeautyCameraActivity extends BaseActivity implements View.OnClickListener {

    // Normal
    private LinearLayout llBottomPanel;
    private RecyclerView mRecyclerColorFilter, mRecyclerViewName;
    private LinearLayout lout_top_effect_list,ll_save_media;
    private FrameLayout fram_swipe_gesture;
    private ImageView iv_camera_capture,iv_save_video;
    private TextView tvMusicName,tv_filter_name,tv_no_effects_avl;
    private Context mContext;
    private TinyDB tinyDB;
    private ImageView iv_trim_music;
    private Camera mCamera = null;
    private LinearLayout ll_upload, ll_timer,ll_progress_timeline,ll_top_menu,ll_speed,ll_beauty,ll_filter,ll_filter_menu;
    private RecyclerView mRecyclerView;
    private ProgressBar progress_timeliner;
    private ProgressBar progressBar;
    private Timer mTimer;
    private MediaPlayer mPlayer;
    /**
     * Output path of the segment merge in SaveVideo; SaveAsync later passes it to
     * manageMutedVideoSpeed, and SaveThread receives it as its input video.
     */
    private String recordPath = "";
    /**
     * The one effect from the glitch, magic or colour lists that is active. A pick in any of those
     * lists removes it from the current pipeline before adding the new one, and openCamera feeds
     * it as the first filter of each new pipeline, so the effect carries over when the camera is
     * reopened.
     */
    private FilterRender mCurrentFilter;
    private String TAG = "BeautyCameraActivity";
    private String mCurrentFlashMode = Camera.Parameters.FLASH_MODE_OFF;
    private GlitchEffectAdapter mGlitchAdapter;
    private ColorEffctAdapter mColorAdapter;
    private String selectedMusicPath = "";
    private String isFrom = "", fromKey = "";
    private String fromValue = "";
    /**
     * Recording limit in seconds when no music is added; the time picker's result replaces it in
     * onActivityResult and getMaximumTimeOut multiplies it by 1000.
     */
    private int maxCaptureTimeOutSec = 60;
    /**
     * Adapter position of the chosen speed in openSpeedSelector's list; 2 is the "1.0" entry,
     * which matches selectedSpeed's starting value of 1.0.
     */
    private int mSelectedspeedPos=2;
    /**
     * Id passed to Camera.open; switchCamera cycles it, and it is compared with
     * CAMERA_FACING_FRONT to decide flash handling and capture rotation.
     */
    private int mCurrentCameraId = 0;
    /**
     * Tab position last picked in the effect-name list; openEffectPanel reopens the same category
     * from it, and its values 0 to 3 follow the order in which initView adds the names.
     */
    private int lastSelectedEffectCategory = 0;

    // Beauty
    private ImageView iv_beauty;
    /**
     * Beauty lookup filter kept on top of each pipeline while isBeautyOn is true; openCamera
     * creates a fresh one for every new pipeline, and the ll_beauty toggle removes it from the
     * current one.
     */
    private FilterRender mBeautyFilter;
    /**
     * Skin filter chosen by swipe or in the filter panel. A null value means the "Original" entry
     * at index 0 was picked by swipe, and then openCamera adds no skin filter to later pipelines;
     * any other value is re-added to each new pipeline.
     */
    private FilterRender mAppliedSkinFilter;

    //Gesture
    private float x1,x2,y1, y2;
    /**
     * Minimum horizontal travel, in the pixel units that MotionEvent.getX reports, between finger
     * down and finger up for a swipe to change the skin filter.
     */
    private int MIN_HORI_DISTANCE = 150;
    /**
     * Index into mBeautySkinFilterList of the skin filter in use, kept in step by changeFilter and
     * by clicks in the adapter built in openBeautyFilter.
     */
    private int currSelBeautyEffectNo = 0;

    //Magic
    private MagicEffectAdapter mMagicAdapter;
    //for TimeSelector
    private int mediaFileDuration = 0;
    /**
     * Request codes that route results in onActivityResult; REQUEST_CODE_CHOOSE_VIDEO is instead
     * closed directly from the gallery picker's selection callback.
     */
    private int REQUEST_CODE_TRIM_AUDIO = 101, REQUEST_CODE_CHOOSE_VIDEO = 105;
    private int REQUEST_CODE_PICK_AUDIO = 104;
    private int REQUEST_CODE_PICK_TIME = 106;

    /**
     * List positions last selected in each effect adapter, handed back when an adapter is rebuilt
     * so it can mark that entry. A pick in one list sets the other two to -1, and -1 means nothing
     * is selected.
     */
    private int mLastSelectedGlitchPos = -1, mLastSelectedMagicPos = -1,mLastSelectedColorPos=-1;

    /**
     * Set when a recording starts or a song is picked; from then on onBackPressed asks for
     * confirmation before leaving instead of finishing at once.
     */
    private boolean isNeedToShowBackExit = false;
    /**
     * isRecordingOver is set when the time limit or the end of the song stops recording. While it
     * holds, the capture button does not start another segment; a new limit from the time picker
     * clears it.
     */
    private boolean isPrepaerdMp = true, isRecordingOver = false;
    /**
     * isRecordingVideo marks that recording began in this take and stays true between segments,
     * blocking song selection and raising the time picker's minimum; isSavedVideo blocks a second
     * save until deleteVideo clears it.
     */
    private boolean isRecordingVideo = false, isSavedVideo = false;
    private boolean isTrimMusic = false;
    private boolean isRecording = false;
    private boolean isBeautyOn = true;
    private boolean isFromSoundId = false;
    private boolean isAddedMusic = false;
    private long selectedMusicDuration = 0;
    /**
     * Elapsed recording time in milliseconds despite the name, summed over all segments by the
     * timer's 35 ms ticks; only deleteVideo sets it back to 0.
     */
    private long videoSeconds = 0;
    /**
     * Speed picked in openSpeedSelector. Only the exact values 0.1, 0.5, 2 and 3 change timing and
     * ffmpeg factors in the methods below; any other value is treated as normal speed.
     */
    private float selectedSpeed = 1.0f;
    private ArrayList<RenderModel> renderEffectList = new ArrayList<>();

    private ArrayList<RenderModel> magicEffectList = new ArrayList<>();
    private ArrayList<RenderModel> colorEffectList = new ArrayList<>();

    private ArrayList<RenderModel> mBeautySkinFilterList = new ArrayList<>();

    private Animation blinkAnimation;

    private ArrayList<String> mEffectNameList = new ArrayList<>();

    private SurfaceFitView mRenderView;

    private MyOrientationEventListener mOrientationEventListener;
    private int mOrientation;

    /**
     * Index of the newest segment in recordPathSegment, mRenderPipeline and mSupportRecord; -1
     * before the first openCamera and again right after deleteVideo.
     */
    private int numOfSegment = -1;
    /**
     * Segment output files, one added per openCamera call whether or not anything is recorded into
     * it; at merge time only paths whose file exists are used.
     */
    private ArrayList<String> recordPathSegment = new ArrayList<>();
    /**
     * Recordable end-point renders collected from each pipeline; looking one up by numOfSegment
     * stays aligned with the other two lists only while each pipeline contributes exactly one.
     */
    private ArrayList<RecordableRender> mSupportRecord = new ArrayList<>();
    private ArrayList<RenderPipeline> mRenderPipeline = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131558429);
        mContext = BeautyCameraActivity.this;
        tinyDB = new TinyDB(mContext);

        // The segment folder is emptied before any segment of this session is created, so no file
        // from an earlier session remains for SaveVideo's existence check to pick up.
        try {
            org.apache.commons.io.FileUtils.deleteDirectory(new File(FileUtils.getCameraSegmentFolder(this)));
        }catch (IOException e){
            e.printStackTrace();
        }
        GlobalData.isMoreDownloadMagic = false;
        // setUpData reads the intent extras and then calls initView, which opens the camera and
        // creates segment 0; the wake lock taken next is released in onDestroy.
        GlobalData.releaseResource();
        setUpData();
        GlobalData.stratWakeLock(this);

        // Sticker packages download quietly in the background only when both storage permissions
        // are already granted; this screen does not request them.
        if (checkPermissionsForDownload())
            performGetStickerCategory();

    }

    /**
     * Returns true only when both write and read external storage permissions are granted; if
     * either is missing it returns false.
     */
    private boolean checkPermissionsForDownload() {
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }

    /**
     * When isFrom equals a particular string resource, fromValue is taken as a music file path:
     * the song is marked as added, its duration read from the file and the trim window in
     * GlobalData.originalMusicModel set up, all before initView builds the views and prepares the
     * player.
     */
    private void setUpData() {
        isFrom = getIntent().getStringExtra("isFrom");
        fromKey = getIntent().getStringExtra("fromKey");
        fromValue = getIntent().getStringExtra("fromValue");
        if (isFrom.equals(getString(2131820946))) {
            isFromSoundId = true;
            isAddedMusic = true;
            selectedMusicPath = fromValue;
            selectedMusicDuration = FileUtils.getDurationFromFilePath(this, selectedMusicPath);
            setUpSelectedPath();
            GlobalData.originalMusicModel.setOriginalFilePath(selectedMusicPath);
        }
        initView();
    }

    /**
     * Binds views, sets up the effect lists, the swipe handler and click listeners, then opens the
     * camera. mAppliedSkinFilter starts as a NoFilterRender, so the first pipeline already carries
     * a pass-through skin filter that a later skin pick removes.
     */
    private void initView() {


        mAppliedSkinFilter = new NoFilterRender();
        lout_top_effect_list = $(R.id.lout_top_effect_list);
        llBottomPanel = $(R.id.ll_bottom_panel);
        mRecyclerView = $(R.id.rvList);
        mRecyclerViewName = $(R.id.rvNameList);

        mRecyclerColorFilter = $(R.id.rvColorList);
        ll_save_media=$(R.id.ll_save_media);
        iv_save_video=$(R.id.iv_save_video);
        iv_beauty=$(R.id.iv_beauty);
        ll_upload = $(R.id.ll_upload);
        ll_progress_timeline=$(R.id.ll_progress_timeline);
        ll_top_menu=$(R.id.ll_top_menu);
        ll_filter_menu=$(R.id.ll_filter_menu);
        ll_speed=$(R.id.ll_speed);
        ll_timer=$(R.id.ll_timer);
        ll_beauty=$(R.id.ll_beauty);
        ll_filter=$(R.id.ll_filter);

        fram_swipe_gesture=$(R.id.fram_swipe_gesture);
        mRenderView = $(R.id.render_view);

        iv_camera_capture = $(R.id.iv_camera_capture);
        iv_trim_music = $(R.id.iv_trim_music);

        tvMusicName = $(R.id.tv_music_name);
        tv_filter_name = $(R.id.tv_filter_name);
        tv_no_effects_avl = $(R.id.tv_no_effects_avl);


        progressBar = $(R.id.progressBar);

        if (mRecyclerColorFilter != null) {
            mRecyclerColorFilter.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
            mRecyclerColorFilter.addItemDecoration(new EqualSpacingItemDecoration(DisplayMetricsHandler.dp2Px((int) getResources().getDimension(2131165671)), 0));
        }
        // Effect grids use six columns, and the glitch, magic, colour and skin adapters are each
        // loaded into this one RecyclerView in turn, replacing whichever adapter was there.
        mRecyclerView.setLayoutManager(new GridLayoutManager(mContext, 6, LinearLayoutManager.VERTICAL, false));


        mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(6,
                DisplayMetricsHandler.dp2Px((int)getResources().getDimension(2131165427)), true));

        if(mRecyclerViewName!=null){
            mRecyclerViewName.setLayoutManager(new LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,false));
            mEffectNameList.clear();
            // The order of these four names defines the category index, 0 glitch, 1 magic, 2 skin
            // filters and 3 colour, which openEffectPanel's switch relies on through
            // lastSelectedEffectCategory.
            mEffectNameList.add(getString(2131820803));
            mEffectNameList.add(getString(2131820826));
            mEffectNameList.add(getString(2131820607));
            mEffectNameList.add(getString(2131820627));
            EffectNameListAdapter effectNameListAdapter=new EffectNameListAdapter(mContext, mEffectNameList, new EffectNameListAdapter.OnEffectNameSelectListener() {
                @Override
                public void onSelectEffectName(String effectNAme, int position) {
                   // Categories are matched by the visible name rather than position, while the
                   // position is still stored so openEffectPanel can reopen the same tab later.
                   if(effectNAme.equals(getString(2131820803))){
                       openGlitchEffectList();
                    }else if(effectNAme.equals(getString(2131820826))){
                       openMagicEffectList();
                   }else if(effectNAme.equals(getString(2131820607))){
                       openBeautyFilter(false);
                   }else if(effectNAme.equals(getString(2131820627))){
                       openColorEffctList();
                   }
                   lastSelectedEffectCategory=position;
                }
            });
            mRecyclerViewName.setAdapter(effectNameListAdapter);
        }

        fillBeautyEffctList();
        tvMusicName.setSelected(true);
        mCurrentFilter = new NoFilterRender();

        mRenderView.setScaleType(FitViewHelper.ScaleType.CENTER_CROP);
        mOrientationEventListener = new MyOrientationEventListener(this);


        progress_timeliner= (ProgressBar) findViewById(R.id.progress_timeliner);
        // This bar keeps a fixed 60000 ms scale, while progressBar's maximum is recomputed from
        // the speed and limit each time recording starts; startTimer sets both to the same
        // videoSeconds value.
        progress_timeliner.setMax(60*1000);
        //Set Touch Listner
        fram_swipe_gesture.setOnTouchListener(new View.OnTouchListener(){
            public boolean onTouch(View v, MotionEvent touchevent){
                switch (touchevent.getAction()) {
                    // when user first touches the screen we get x and y coordinate
                    case MotionEvent.ACTION_DOWN:{
                        x1 = touchevent.getX();
                        y1 = touchevent.getY();
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        x2 = touchevent.getX();
                        y2 = touchevent.getY();

                        // a long enough horizontal swipe switches the skin filter
                        if (Math.abs(x2-x1)>MIN_HORI_DISTANCE ){
                            // A right swipe steps to the previous skin filter and a left swipe to
                            // the next, clamped at 0 and the last index. At an end changeFilter
                            // still runs but only flashes the name; for example a right swipe at
                            // index 0 stays at 0.
                            int tempNo=currSelBeautyEffectNo;
                            if (x2 > x1)
                            {
                                if(tempNo>0)tempNo--;
                                changeFilter(tempNo);
                            }
                            else{
                                if(tempNo<mBeautySkinFilterList.size()-1)tempNo++;
                                changeFilter(tempNo);
                            }

                        }
                        break;
                    }
                }
                // Consuming every event, including ACTION_DOWN, keeps the gesture with this view
                // so the matching ACTION_UP is delivered here.
                return true;
            }
        });

        ll_save_media.setVisibility(View.GONE);

        initCliks();

        // resumeRecording only changes the music rate from API 23, so the speed option is shown
        // only on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ll_speed.setVisibility(View.VISIBLE);

        } else {
            ll_speed.setVisibility(View.GONE);
        }
        // When music came in through the intent, its name is shown and the player prepared;
        // setUpMediaPlayer also opens the camera, so the openCamera call just below releases that
        // camera again and adds another segment.
        if (isFromSoundId) {
            iv_trim_music.setVisibility(View.VISIBLE);
            tvMusicName.setText(GlobalData.songName);
            setUpMediaPlayer(selectedMusicPath);
        }
        progress_timeliner.setProgress(0);
        progressBar.setProgress(0);
        LogUtil.w("OpenCamera","From initView..................");
        openCamera(mCurrentCameraId);
    }

    /**
     * Hides the effect panel and plays a slide-out animation on it; the same panel is shown again
     * by showBottomPanel with the opposite animation.
     */
    private void hideBottomPanel(){
        llBottomPanel.setVisibility(View.GONE);
        Animation bottom_down = AnimationUtils.loadAnimation(getApplicationContext(), 2130771981);
        llBottomPanel.startAnimation(bottom_down);
    }
    private  void showBottomPanel(){

        llBottomPanel.setVisibility(View.VISIBLE);
        Animation bottom_up = AnimationUtils.loadAnimation(getApplicationContext(), 2130771983);
        llBottomPanel.startAnimation(bottom_up);
    }

    private void initCliks() {

        $(R.id.ll_close_bottom_panel).setOnClickListener(this);
        $(R.id.switch_camera).setOnClickListener(this);
        $(R.id.switch_flash).setOnClickListener(this);
        $(R.id.iv_add_music).setOnClickListener(this);
        $(R.id.tv_music_name).setOnClickListener(this);
        $(R.id.iv_trim_music).setOnClickListener(this);
        $(R.id.iv_camera_capture).setOnClickListener(this);
        $(R.id.ll_upload).setOnClickListener(this);
        $(R.id.ll_effect).setOnClickListener(this);
        $(R.id.ll_close).setOnClickListener(this);
        $(R.id.ll_speed).setOnClickListener(this);
        $(R.id.ll_timer).setOnClickListener(this);
        $(R.id.ll_beauty).setOnClickListener(this);
        $(R.id.ll_filter).setOnClickListener(this);
        $(R.id.iv_none).setOnClickListener(this);
        $(R.id.iv_close).setOnClickListener(this);
        $(R.id.iv_delete_video).setOnClickListener(this);
        $(R.id.iv_save_video).setOnClickListener(this);
    }

    /**
     * Shows the chosen skin filter's name for 500 ms and, only when the index differs from
     * currSelBeautyEffectNo, swaps the skin filter in the current pipeline. Index 0 leaves
     * mAppliedSkinFilter null instead of adding the "Original" entry's render, so openCamera adds
     * no skin filter to later pipelines.
     */
    private void changeFilter(int currentFilterNo){

        tv_filter_name.setText(mBeautySkinFilterList.get(currentFilterNo).getName());
        tv_filter_name.setVisibility(View.VISIBLE);
        Handler filterNameHandler = new Handler();
        filterNameHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                tv_filter_name.setVisibility(View.INVISIBLE);
            }
        }, 500);

        LogUtil.e("TAG", "ChangeFilter : currentFilterNo=>"+currentFilterNo+"\t currSelBeautyEffectNo=>"+currSelBeautyEffectNo);
        if(currentFilterNo!=currSelBeautyEffectNo){
            currSelBeautyEffectNo=currentFilterNo;
            if (mAppliedSkinFilter != null) {
                mRenderPipeline.get(numOfSegment).removeFilterRender(mAppliedSkinFilter);
            }

            if(currentFilterNo>0) {
                mAppliedSkinFilter =mBeautySkinFilterList.get(currentFilterNo).getFilterRender();
                mRenderPipeline.get(numOfSegment).addFilterRender(mAppliedSkinFilter);
            } else {
                mAppliedSkinFilter = null;
            }
        }

    }

    /**
     * Limit in milliseconds before speed scaling. With music it is the prepared song's length
     * capped at 60000, e.g. a 45000 ms song gives 45000 and a 90000 ms song 60000; without music
     * it is maxCaptureTimeOutSec * 1000, e.g. 15 gives 15000. Before any player has been prepared
     * mediaFileDuration is still 0, and so is the limit with music.
     */
    private int getMaximumTimeOut(){
        int timeout;
        if (isAddedMusic) {
            long maxfTimeOut = 60 * 1000;
            if (mediaFileDuration > maxfTimeOut) {
                timeout = (int) maxfTimeOut;
            } else {
                timeout = mediaFileDuration;
            }
        } else {
            timeout = maxCaptureTimeOutSec * 1000;
        }
        return timeout;
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_add_music:
            case R.id.tv_music_name:
                LogUtil.e("TAG", "isRecordingVideo====>" + isRecordingVideo);
                if (!isRecordingVideo) {
                    Intent songIntent = new Intent(BeautyCameraActivity.this, SongActivity.class);
                    startActivityForResult(songIntent, REQUEST_CODE_PICK_AUDIO);
                }
                break;
            case R.id.iv_camera_capture:
                // The capture button toggles: while recording it ends the segment through
                // SaveVideo(true), which also reopens the camera for the next segment; otherwise
                // it starts or resumes recording unless the limit was already reached.
                if(mSupportRecord.get(numOfSegment)!=null) {
                    if (isRecording) {
                        LogUtil.e("CameraCapture", "isRecording==> true");
                        SaveVideo(true);
                    } else {
                        LogUtil.e("CameraCapture", "isRecording==> false   isRecordingOver==>" + isRecordingOver);
                        if (!isRecordingOver) {
                            resumeRecording();
                        }
                    }
                }else{
                    LogUtil.e("TAG", "mSupportRecord.get(numOfSegment)==> Null");
                }
                break;

            case R.id.iv_close:
             hideBottomPanel();

            break;
            case R.id.iv_delete_video:
                new DialogAlertConfirm(mContext, getString(2131820681), getString(2131820849), getString(2131820992), new DialogAlertConfirm.OnDialogButtonClickListener() {
                    @Override
                    public void onPositiveClick() {
                        deleteVideo();
                    }

                    @Override
                    public void onNegativeClick() {

                    }
                });

                break;
            // Removes the active effect from the current pipeline and parks a NoFilterRender in
            // mCurrentFilter without adding it, so later pipelines start with a pass-through
            // effect; all three effect adapters drop their selection and the panel closes.
            case R.id.iv_none: {

                if (mCurrentFilter != null) {
                    mRenderPipeline.get(numOfSegment).removeFilterRender(mCurrentFilter);
                    mCurrentFilter = new NoFilterRender();
                }
                mLastSelectedGlitchPos = -1;
                mLastSelectedColorPos = -1;
                mLastSelectedMagicPos = -1;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mMagicAdapter != null)
                            mMagicAdapter.removeSelectedPos();

                        if (mGlitchAdapter != null)
                            mGlitchAdapter.removeSelectedPos();

                        if (mColorAdapter != null)
                            mColorAdapter.removeSelectedPos();

                        hideBottomPanel();
                    }
                });
            }
            break;
            case R.id.iv_save_video:

                // Saving needs at least 5 s of output, compared against recorded milliseconds
                // scaled by speed: 2166 at 0.1, 3000 at 0.5, 5000 at 1, 10000 at 2 and 15000 at 3.
                // isSavedVideo is set before SaveVideo runs so a second tap cannot start another
                // merge.
                if ( videoSeconds >= (int) getCalculatedSpeed(5000) && !isSavedVideo) {
                    isSavedVideo=true;
                    SaveVideo(false);
                } else {
                    LogUtil.e("TAG", "Video Second==>" + videoSeconds + "\t condition==>" + (videoSeconds >= (int) getCalculatedSpeed(5000)) + "\t isSavedVideo==>" + isSavedVideo+"\t Final condition==>"+(( videoSeconds >= (int) getCalculatedSpeed(5000) && !isSavedVideo)));
                }
                break;
            case R.id.iv_trim_music:

                // Trimming is offered only while the current segment is not recording and a song
                // is chosen; the trimmer gets the current path and duration, and its output comes
                // back under REQUEST_CODE_TRIM_AUDIO.
                if (mSupportRecord.get(numOfSegment) != null && !mSupportRecord.get(numOfSegment).isRecording() && !selectedMusicPath.equals("")) {
                    LogUtil.e("TAG", "selectedMusicPath===>" + selectedMusicPath + "\t selectedMusicDuration==>" + selectedMusicDuration);
                    Intent intent = new Intent(BeautyCameraActivity.this, AudioTrimmerActivity.class);

                    intent.putExtra("audio_path", selectedMusicPath);
                    intent.putExtra("duration", selectedMusicDuration);
                    intent.putExtra("from", "Camera");
                    startActivityForResult(intent, REQUEST_CODE_TRIM_AUDIO);
                }
                break;

            // Toggles the beauty lookup filter in the current pipeline only; the flag also decides
            // whether openCamera adds one to later pipelines. Turning it on creates a new filter
            // object each time rather than reusing the removed one.
            case R.id.ll_beauty:{
                if(!isBeautyOn){

                    isBeautyOn=true;
                    iv_beauty.setImageResource(2131231071);

                    mBeautyFilter = new LookupRender64(BeautyCameraActivity.this,2131231017);
                    mRenderPipeline.get(numOfSegment).addFilterRender(mBeautyFilter);
                    tv_filter_name.setText(getString(2131820609));
                    tv_filter_name.setVisibility(View.VISIBLE);
                    Handler filterNameHandler = new Handler();
                    filterNameHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tv_filter_name.setVisibility(View.INVISIBLE);
                        }
                    }, 500);


                }else{

                    isBeautyOn=false;
                    iv_beauty.setImageResource(2131231207);

                    if (mBeautyFilter != null) {
                        mRenderPipeline.get(numOfSegment).removeFilterRender(mBeautyFilter);
                    }

                    tv_filter_name.setText(getString(2131820608));
                    tv_filter_name.setVisibility(View.VISIBLE);
                    Handler filterNameHandler = new Handler();
                    filterNameHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tv_filter_name.setVisibility(View.INVISIBLE);
                        }
                    }, 500);
                }


            }
            break;
            case R.id.ll_close:
                onBackPressed();
                break;
            case R.id.ll_close_bottom_panel:
                if(llBottomPanel.getVisibility()==View.VISIBLE){
                    hideBottomPanel();
                }
                break;
            case R.id.ll_effect:
                openEffectPanel(false);
                break;
            case R.id.ll_filter:
                openEffectPanel(true);
                break;

            case R.id.ll_speed:

                openSpeedSelector();
                break;
            case R.id.ll_timer: {

                // The time picker gets a lower bound of the recorded seconds rounded up and
                // clamped to 5..60, so the new limit cannot fall below what is already recorded.
                // Example: 12350 ms gives 12, raised to 13 because 12000 < 12350; 3000 ms gives 3,
                // raised to 5; before recording the bound is 5.
                int minDefValue = 5;
                if (isRecordingVideo) {
                    minDefValue = (int) videoSeconds / 1000 ;
                    if (videoSeconds > (minDefValue * 1000)) {
                        minDefValue = minDefValue + 1;

                    }
                    if (minDefValue < 5) minDefValue = 5;
                    else if (minDefValue > 60) minDefValue = 60;
                }
                Intent intent = new Intent(BeautyCameraActivity.this, TimeSelectorActivity.class);
                intent.putExtra("selectedSecond", maxCaptureTimeOutSec);
                intent.putExtra("defautMin", minDefValue);
                startActivityForResult(intent, REQUEST_CODE_PICK_TIME);
            }
            break;
            // Lets the user pick one video from the gallery; the selection callback closes the
            // picker itself with finishActivity and passes the first path to UploadVideo.
            case R.id.ll_upload:
                //  choose video
                Matisse.from(this).choose(MimeType.ofVideo(), false).showSingleMediaType(true).maxSelectable(1).countable(false)
                        .gridExpectedSize(getResources().getDimensionPixelSize(2131166100)).restrictOrientation(-1).thumbnailScale(0.85f)
                        .imageEngine(new PicassoEngine()).theme(com.zhihu.matisse.R.style.Matisse_App).setSelectVideoListener(new OnVideoSelectListener() {
                    @Override
                    public void onSelected(List<Uri> uriList, List<String> pathList) {
                        LogUtil.w("MatissePath", uriList.size() + "==" + pathList.size()
                                + "\nUri : " + uriList.get(0).toString() + "\nPath: " + pathList.get(0));

                        finishActivity(REQUEST_CODE_CHOOSE_VIDEO);
                        UploadVideo(pathList.get(0));
                    }
                }).forResult(REQUEST_CODE_CHOOSE_VIDEO);
                break;
           case R.id.switch_camera:
                switchCamera();
                break;
             case R.id.switch_flash:
                switchFlash();
                break;
        }
    }

    /**
     * Discards the whole take: resets the segment index and the three segment lists, progress,
     * flags and the elapsed count, rewinds or rebuilds the music player, deletes the segment
     * folder and reopens the camera. numOfSegment must be -1 and the lists empty before
     * openCamera, which increments it to 0 and appends the first new entries.
     */
    private void deleteVideo() {

        numOfSegment=-1;

        progress_timeliner.setProgress(0);
        progressBar.setProgress(0);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ShowViewsForREcording();
                iv_camera_capture.setImageResource(2131231213);
                blinkAnimation = AnimationUtils.loadAnimation(BeautyCameraActivity.this, 2130771980);
                iv_camera_capture.setAnimation(blinkAnimation);
                blinkAnimation.start();
            }
        });

        isRecording = false;
        isRecordingOver = false;
        isSavedVideo = false;
        isRecordingVideo = false;
        videoSeconds = 0;
        if (mPlayer != null) {
            // With a player present the song is only sought back to its start, so the next
            // recording begins the song from the beginning; without a player but with a song path,
            // a new one is prepared.
            mPlayer.seekTo(1);
        } else if (!selectedMusicPath.equals("")) {
            setUpMediaPlayer(selectedMusicPath);
        }
        if (GlobalData.selectedMusicModel != null) {
            GlobalData.selectedMusicModel = null;
        }

        recordPathSegment.clear();
        mSupportRecord.clear();
        mRenderPipeline.clear();
        // A stored song title is kept, set to the shown music name, only while music is added;
        // otherwise it is blanked.
        if (GlobalData.mSongData != null && GlobalData.mSongData.getSongTitle() != null && !GlobalData.mSongData.getSongTitle().equals("")) {
            if (isAddedMusic) {
                GlobalData.mSongData.setSongTitle(tvMusicName.getText().toString());
            } else {
                GlobalData.mSongData.setSongTitle("");
            }
        }

        try {
            org.apache.commons.io.FileUtils.deleteDirectory(new File(FileUtils.getCameraSegmentFolder(this)));
        }catch (IOException e){
            e.printStackTrace();
        }

        releaseCamera();
        LogUtil.w("OpenCamera","From deleteVideo..................");
        openCamera(mCurrentCameraId);

    }

    /**
     * Ends the current segment, switches the torch off and reopens the camera, which appends a
     * fresh segment ready for the next recording. With isSegmentSave false it also shows a loading
     * dialog and, after a 7000 ms delay, merges all existing segment files into recordPath, then
     * adds music through SaveAsync or retimes the video with its own sound through SaveThread.
     */
    private void SaveVideo(boolean isSegmentSave) {
        stopRecording(false);

        if(mSupportRecord.get(numOfSegment) != null){
            mSupportRecord.get(numOfSegment).stopRecording();
        }
        // checkForFlashOff(false) only switches the torch off on the open camera and leaves the
        // take intact, unlike the true form used when leaving for another screen.
        checkForFlashOff(false);
        releaseCamera();
        LogUtil.w("OpenCamera","From SaveVideo..................");
        openCamera(mCurrentCameraId);

        if(!isSegmentSave){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    mDialog= GlobalData.ShowLoading((Activity) mContext);

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                ArrayList<EpVideo> epVideos = new ArrayList<>();
                                // The reopen above always adds a path that has not been recorded
                                // into yet, and earlier reopens may have added others, so only
                                // paths whose file exists are merged, in the order the segments
                                // were made.
                                for(String mPath : recordPathSegment){
                                    if(new File(mPath).exists()){
                                        epVideos.add(new EpVideo(mPath));
                                        LogUtil.e("DemoActivity","List of Segment====> "+mPath);
                                    }else{
                                        LogUtil.w("DemoActivity","Outtt of Segment====> "+mPath);
                                    }
                                }
                                recordPath = FileUtils.getCameraRecordFilePath(BeautyCameraActivity.this, true);


                            EpEditor.mergeByLc(BeautyCameraActivity.this,epVideos, new EpEditor.OutputOption(recordPath), new OnEditorListener() {
                                @Override
                                public void onSuccess() {

                                    LogUtil.e("DemoActivity","onSuccess====>"+new File(FileUtils.getCameraSegmentFolder(BeautyCameraActivity.this)).getAbsolutePath());
                                    try {
                                        org.apache.commons.io.FileUtils.deleteDirectory(new File(FileUtils.getCameraSegmentFolder(BeautyCameraActivity.this)));
                                    }catch (IOException e){
                                        e.printStackTrace();
                                    }
                                    GlobalData.HideDialog(mDialog);
                                    // With music the song is copied and combined with a
                                    // speed-adjusted video; without music the recorded sound is
                                    // retimed together with the picture.
                                    if (isAddedMusic) {
                                        new SaveAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    } else {
                                        runOnUiThread(new SaveThread(BeautyCameraActivity.this, recordPath));
                                    }
                                }

                                @Override
                                public void onFailure() {
                                    try {
                                        org.apache.commons.io.FileUtils.deleteDirectory(new File(FileUtils.getCameraSegmentFolder(BeautyCameraActivity.this)));
                                    }catch (IOException e){
                                        e.printStackTrace();
                                    }
                                    LogUtil.e("DemoActivity","onFailure====>");
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            GlobalData.HideDialog(mDialog);
                                            // A failed merge discards the take through
                                            // deleteVideo, since the segment folder has already
                                            // been deleted and nothing is left to retry with.
                                            deleteVideo();
                                        }
                                    });
                                }

                                @Override
                                public void onProgress(float progress) {
                                    LogUtil.e("DemoActivity","progress====>"+progress);
                                }
                            });

                            }
                        }, 7000);
                }
            });
        }
    }


    private void releaseMediaPlayer() {
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * The flash toggles between off and torch only when the current id is not CAMERA_FACING_FRONT.
     * The mode is applied by reopening the camera, because setCameraParameters reads
     * mCurrentFlashMode, and this reopen starts a new segment.
     */
    private void switchFlash() {
        if (mCurrentCameraId != Camera.CameraInfo.CAMERA_FACING_FRONT) {
            if (mCurrentFlashMode.equals(Camera.Parameters.FLASH_MODE_OFF)) {
                mCurrentFlashMode = Camera.Parameters.FLASH_MODE_TORCH;
                ((ImageView) $(R.id.switch_flash)).setImageResource(2131231081);
            } else {
                mCurrentFlashMode = Camera.Parameters.FLASH_MODE_OFF;
                ((ImageView) $(R.id.switch_flash)).setImageResource(2131231080);
            }
            releaseCamera();
            LogUtil.w("OpenCamera","From switchFlash..................");
            openCamera(mCurrentCameraId);
        }
    }

    /**
     * 计算方向
     */
    private int roundOrientation(int orientation, int orientationHistory) {
        // Snaps a sensor angle to 0, 90, 180 or 270 with hysteresis: the stored value changes only
        // when the new reading is at least 50 degrees from it, measured the short way round.
        // Example: stored 0 and reading 60 gives (60+45)/90*90 = 90; reading 40 keeps 0; reading
        // 350 is only 10 away from 0 and keeps 0.
        boolean changeOrientation = false;
        if (orientationHistory == OrientationEventListener.ORIENTATION_UNKNOWN) {
            changeOrientation = true;
        } else {
            int dist = Math.abs(orientation - orientationHistory);
            dist = Math.min(dist, 360 - dist);
            changeOrientation = (dist >= 50);
        }
        if (changeOrientation) {
            return ((orientation + 45) / 90 * 90) % 360;
        }
        return orientationHistory;
    }

    /**
     * Prepares the song asynchronously, reusing an existing player through reset; isPrepaerdMp is
     * false until onPrepared runs. Failures while setting up are only printed, and the camera is
     * reopened at the end either way, which starts a new segment.
     */
    private void setUpMediaPlayer(String audioPath) {
        try {

            isPrepaerdMp = false;
            if (mPlayer == null) {
                mPlayer = new MediaPlayer();
            } else {
                mPlayer.reset();
            }
            mPlayer.setDataSource(audioPath);
            mPlayer.setLooping(false);

            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mPlayer = mp;

                    mPlayer.setLooping(false);
                    isPrepaerdMp = true;
                    // mediaFileDuration feeds getMaximumTimeOut, so the limit follows the song
                    // only once preparation has finished; start followed by pause leaves the
                    // player paused at the beginning, ready for recordingStarted to start it.
                    mediaFileDuration = mPlayer.getDuration();
                    mp.start();
                    mp.pause();
                    LogUtil.e("TAG", "mPlayer onPrepare complete");
                }
            });

            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {

                    // When the song ends during a recording, the take is marked over and the
                    // progress bar filled, just as the time-limit branch in startTimer does.
                    if (mSupportRecord.get(numOfSegment) != null && mSupportRecord.get(numOfSegment).isRecording()) {
                        isRecordingOver = true;
                        stopRecording(true);
                    }
                }
            });
            mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    LogUtil.e("TAG", "mPlayer onError Media Player==>what" + what + "\t extra" + extra);
                    return false;
                }
            });

            mPlayer.prepareAsync();

        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtil.w("OpenCamera","From setUpMediaPlayer..................");
        openCamera(mCurrentCameraId);
    }

    private void pauseMediaPlayer() {
        LogUtil.e("TAG", "PauseMediaPlayer");
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.pause();
        }
    }

    /**
     * Scales a time in milliseconds by the selected speed for use as a recording length: slow
     * speeds need less recording, fast speeds more. Integer division comes first, so 5000 gives
     * 5000/3 + 500 = 2166 at 0.1, 2500 + 500 = 3000 at 0.5, 10000 at 2 and 15000 at 3; other
     * speeds return the input.
     */
    private float getCalculatedSpeed(int maximumTimeOut) {
        float value = maximumTimeOut;
        if (selectedSpeed == .1f) {
            value = maximumTimeOut  / 3 +500.0f;
        } else if (selectedSpeed == .5f) {
            value = maximumTimeOut  / 2 +500.0f;
        } else if (selectedSpeed == 2f) {
            value = maximumTimeOut  * 2;
        } else if (selectedSpeed == 3f) {
            value = maximumTimeOut  * 3;
        }
        return value;
    }

    /**
     * Music rate during recording, the inverse of the chosen speed: a 0.1 choice plays the song at
     * 3x and 3.0 at 0.33x. Example: 5 s recorded at 0.1 covers 15 s of song, and getFfmpegValue's
     * factor 3 later stretches the video to 15 s, matching the song at normal rate.
     */
    private float getPlaybackSpeed() {
        float speed = 1.0f;

        if (selectedSpeed == .1f) {
            speed = 3.0f;
        } else if (selectedSpeed == .5f) {
            speed = 2.0f;
        } else if (selectedSpeed == 2f) {
            speed = .5f;
        } else if (selectedSpeed == 3f) {
            speed = 0.33f;
        }

        LogUtil.e(TAG, "getPlaybackSpeed selectedSpeed==>" + selectedSpeed+"      getPlaybackSpeed: ==>" + speed);

        return speed;
    }

    /**
     * Multiplier for ffmpeg's setpts in manageMutedVideoSpeed; above 1 stretches the clip and
     * below 1 shortens it. Example: 5 s recorded at 0.1 becomes 15 s, and 10 s recorded at 2.0
     * becomes 5 s.
     */
    private float getFfmpegValue() {
        float value = 1.0f;

        if (selectedSpeed == .1f) {
            value = 3.0f;
        } else if (selectedSpeed == .5f) {
            value = 2.0f;
        } else if (selectedSpeed == 2f) {
            value = .5f;
        } else if (selectedSpeed == 3f) {
            value = 0.33f;
        }

        LogUtil.e(TAG, "getFfmpegValue selectedSpeed==>" + selectedSpeed + "  value: ==>" + value);

        return value;
    }
    /**
     * Factor passed to EpEditor.changePTS in SaveThread for takes without added music; it follows
     * the chosen speed directly, 0.33 for 0.1 up to 3.0 for 3.0, the inverse of getFfmpegValue.
     */
    private float getFfmpegValueWithAudio() {
        float value = 1.0f;

        if (selectedSpeed == .1f) {

                value = 0.33f;

        } else if (selectedSpeed == .5f) {

                value = 0.5f;

        } else if (selectedSpeed == 2f) {

                value = 2.0f;

        } else if (selectedSpeed == 3f) {

                value = 3.0f;

        }

        LogUtil.e(TAG, "getFfmpegValue selectedSpeed==>" + selectedSpeed + "  value: ==>" + value);

        return value;
    }
    /**
     * Layout between segments: the camera and flash switches return, while music, speed and upload
     * are hidden during the take (the timer too when music is added). The save button is dimmed to
     * 0.5 until the speed-scaled 5 s minimum is reached.
     */
    private void ShowViewsForPauseRecording() {


        $(R.id.switch_camera).setVisibility(View.VISIBLE);
        $(R.id.switch_flash).setVisibility(View.VISIBLE);
        $(R.id.iv_trim_music).setVisibility(View.GONE);
        $(R.id.layoutMusic).setVisibility(View.GONE);
        ll_speed.setVisibility(View.GONE);
        if(isAddedMusic){
            ll_timer.setVisibility(View.GONE);
        }
        ll_upload.setVisibility(View.GONE);
        ll_top_menu.setVisibility(View.VISIBLE);
        ll_filter_menu.setVisibility(View.VISIBLE);
        ll_save_media.setVisibility(View.VISIBLE);

        if (videoSeconds >= (int) getCalculatedSpeed(5000))
            iv_save_video.setAlpha(1.0f);
        else
            iv_save_video.setAlpha(0.5f);
    }

    /**
     * While a segment records, the save row goes GONE and the upload, top and filter menus become
     * INVISIBLE, which keeps their space in the layout.
     */
    private void hideViewsForREcording() {

        ll_save_media.setVisibility(View.GONE);
        ll_upload.setVisibility(View.INVISIBLE);
        ll_top_menu.setVisibility(View.INVISIBLE);
        ll_filter_menu.setVisibility(View.INVISIBLE);

    }
    /**
     * Restores the idle layout after deleteVideo; trim shows only when music is added and speed
     * only from API 23, as in initView.
     */
    private void ShowViewsForREcording() {

        ll_save_media.setVisibility(View.GONE);
        ll_upload.setVisibility(View.VISIBLE);
        ll_top_menu.setVisibility(View.VISIBLE);
        ll_filter_menu.setVisibility(View.VISIBLE);
        ll_timer.setVisibility(View.VISIBLE);
        ll_upload.setVisibility(View.VISIBLE);
        $(R.id.layoutMusic).setVisibility(View.VISIBLE);
        $(R.id.switch_camera).setVisibility(View.VISIBLE);
        $(R.id.switch_flash).setVisibility(View.VISIBLE);
        if (isAddedMusic)
        iv_trim_music.setVisibility(View.VISIBLE);
        else
        iv_trim_music.setVisibility(View.GONE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ll_speed.setVisibility(View.VISIBLE);

        } else {
            ll_speed.setVisibility(View.GONE);
        }
    }

    /**
     * Starts recording into the current segment. If its render already reports recording, only the
     * UI and timer side runs. Otherwise progressBar's maximum is set to the speed-scaled limit,
     * the music rate is set, and startRecording is tried up to twice; recordingStarted runs only
     * if a try succeeds, so after two failures no timer runs.
     */
    private void resumeRecording() {
        LogUtil.e("TAG", "resumeRecording");
        if(mSupportRecord.get(numOfSegment)==null){

            return;
        }
        if (mSupportRecord.get(numOfSegment).isRecording()) {
            recordingStarted();
        } else {
            isRecordingVideo = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Example: no music with a 15 s limit at speed 2 gives a maximum of 30000, and
                    // at speed 0.1 gives 15000/3 + 500 = 5500.
                    progressBar.setMax((int) getCalculatedSpeed(getMaximumTimeOut()));
                }
            });

            try {
                // The rate can only be set from API 23; the player is paused straight after so the
                // song begins only when recordingStarted calls start.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mPlayer != null) {
                    PlaybackParams playbackParams = new PlaybackParams();
                    playbackParams.setSpeed(getPlaybackSpeed());
                    mPlayer.setPlaybackParams(playbackParams);
                    pauseMediaPlayer();

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            boolean isStart = mSupportRecord.get(numOfSegment).startRecording();
            if (!isStart) {

                isStart = mSupportRecord.get(numOfSegment).startRecording();
            }
            if (isStart) {
                recordingStarted();

            }

        }

    }

    /**
     * Switches the UI to the recording state: the blink stops, the capture icon changes, menus
     * hide, the song resumes from where it paused and the timer starts; from now on back asks
     * before leaving.
     */
    private void recordingStarted() {
        isNeedToShowBackExit = true;
        isRecording = true;
        if(blinkAnimation!=null)
            blinkAnimation.cancel();
        iv_camera_capture.clearAnimation();
        iv_camera_capture.setImageResource(2131231127);
        hideViewsForREcording();
        if (mPlayer != null)
            mPlayer.start();
        startTimer();
    }

    /**
     * Stops the current segment's render, pauses the song, restores the between-segments layout on
     * the UI thread and cancels the timer. isCompleteTotal fills the progress bar, used when the
     * song ran out.
     */
    private void stopRecording(boolean isCompleteTotal) {
        isRecording = false;
        if(mSupportRecord.get(numOfSegment)!=null){
            mSupportRecord.get(numOfSegment).stopRecording();
        }
        pauseMediaPlayer();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(isCompleteTotal){
                    progressBar.setProgress(progressBar.getMax());
                }
                ShowViewsForPauseRecording();
                iv_camera_capture.setImageResource(2131231213);
            }
        });
        cancelTimer();
    }

    /**
     * Two ffmpeg passes with a progress dialog: first the merged video's timestamps are scaled by
     * getFfmpegValue into newPath, then that video stream is copied without re-encoding, combined
     * with the song encoded as AAC, into a new record path. The editor opens only after the second
     * pass succeeds; a failure in either pass just hides the dialog.
     */
    private void manageMutedVideoSpeed(final String recordPath, final String selectedMusicPath) {
        mDialog = GlobalData.ShowProgress(this);
        String newPath = FileUtils.getManagedSpeedVideoPath(mContext);

        String cmd="-i " + recordPath + " -filter:v setpts=" + getFfmpegValue() + "*PTS -y -preset ultrafast " + newPath;
        LogUtil.e("CMD", "Command==>" + cmd + "\nselectedMusicPath : " + selectedMusicPath);
        EpEditor.execCmd(cmd, VideoUitls.getDuration(recordPath), new OnEditorListener() {
            @Override
            public void onSuccess() {

                LogUtil.e("TAG", "run: video speeded success==>");


                    String recordPathWithMusic= FileUtils.getCameraRecordFilePath(BeautyCameraActivity.this, true);

                    // -shortest ends the output with whichever stream ends first, so a song longer
                    // than the retimed video is cut where the video ends.
                    EpEditor.execCmd("-i " + newPath + " -i " + selectedMusicPath + " -c:v copy -c:a aac -strict experimental -shortest -y -preset ultrafast " + recordPathWithMusic, VideoUitls.getDuration(newPath), new OnEditorListener() {
                        @Override
                        public void onSuccess() {
                            LogUtil.w("DemoActivity", "2.....onSuccess====>");

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    openNextActiivty(recordPathWithMusic,selectedMusicPath);
                                    GlobalData.HideDialog(mDialog);
                                }
                            });
                        }

                        @Override
                        public void onFailure() {

                            LogUtil.w("DemoActivity", "2.....onFailure====>");
                            GlobalData.HideDialog(mDialog);
                        }

                        @Override
                        public void onProgress(float progress) {
                            LogUtil.w("DemoActivity", "2.....progress====>" + progress);
                        }
                    });




            }

            @Override
            public void onFailure() {
                LogUtil.e("TAG", "run: video speeded fail==>");

                GlobalData.HideDialog(mDialog);

            }

            @Override
            public void onProgress(final float progress) {
                LogUtil.e("TAG", "onProgress:==>" + progress);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Progress arrives as a fraction; only values that map to 0..100 percent
                        // are passed on to the dialog.
                        int percent = ((int) (progress * 100));
                        if (percent >= 0 && percent <= 100) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    GlobalData.SetProgress((int) (progress * 100));
                                }
                            });
                        }
                    }
                });
            }
        });


    }

    /**
     * In portrait the capture rotation is 270 for the front id and 90 otherwise, and the preview
     * is turned by the sensor's mounting angle, or 360 minus it for the front id; in landscape the
     * display is not rotated and the render view rotates instead. Preview and picture size come
     * from GlobalData; flash and continuous focus are set only when the device lists them as
     * supported.
     */
    private void setCameraParameters(Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(mCurrentCameraId, info);
            parameters.set("orientation", "portrait");
            if (mCurrentCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                parameters.set("rotation", 270);
            } else {
                parameters.set("rotation", 90);
            }
            camera.setDisplayOrientation(mCurrentCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT ? 360 - info.orientation : info.orientation);
            mRenderView.setRotate90Degrees(0);
        } else {
            parameters.set("orientation", "landscape");
            camera.setDisplayOrientation(0);
            mRenderView.setRotate90Degrees(1);
        }
        parameters.setPreviewSize(GlobalData.VIDEO_WIDTH, GlobalData.VIDEO_HEIGHT);
        parameters.setPictureSize(GlobalData.VIDEO_WIDTH, GlobalData.VIDEO_HEIGHT);

        parameters.setJpegQuality(100); // 设置 JPEG 照片的质量
        List<String> flashModes = parameters.getSupportedFlashModes();
        if (flashModes != null && flashModes.contains(mCurrentFlashMode)) {
            parameters.setFlashMode(mCurrentFlashMode);
        }
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        camera.setParameters(parameters);
    }

    /**
     * Cycles camera ids modulo the camera count, e.g. with 2 cameras 0 -> 1 -> 0. On the id equal
     * to CAMERA_FACING_FRONT a lit torch is switched off. The reopen adds a new segment, so
     * switching mid-take continues in a fresh file.
     */
    private void switchCamera() {
        mCurrentCameraId = (mCurrentCameraId + 1) % Camera.getNumberOfCameras();
        if (mCurrentCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            if (mCurrentFlashMode.equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                mCurrentFlashMode=Camera.Parameters.FLASH_MODE_OFF;
                ((ImageView) $(R.id.switch_flash)).setImageResource(2131231080);
            }
        }
        releaseCamera();
        LogUtil.w("OpenCamera","From switchCamera..................");
        openCamera(mCurrentCameraId);
    }

    /**
     * Builds a new pipeline for a new segment: the camera feeds the active effect, recording goes
     * into the next segment path, and the beauty filter (when on) and skin filter (when set) are
     * added after it. The last enableRecord flag is true only when no music was added. The
     * pipeline's recordable end point is collected and given a listener with empty callbacks.
     */
    private void openCamera(final int id) {

        LogUtil.w("OpenCamera", "Calling Open camera Methods.........................................");
        // A camera still open here (setUpMediaPlayer reopens without releasing) must be released
        // first: a second Camera.open of the same id fails on a device.
        releaseCamera();
        mCamera=Camera.open(id);
        setCameraParameters(mCamera);
            // Increment before use, so the index names the entries appended just below; e.g. -1
            // after deleteVideo becomes 0 for the first new pipeline.
            numOfSegment++;
            recordPathSegment.add(FileUtils.getCameraRecordFilePath(this, numOfSegment));
       mRenderPipeline.add(EZFilter.input(mCamera, mCamera.getParameters().getPreviewSize())
                .addFilter(mCurrentFilter)
                .enableRecord(recordPathSegment.get(numOfSegment), true, !(isAddedMusic))
                .into(mRenderView));
        // A new beauty filter object is made for every pipeline, while the same mAppliedSkinFilter
        // object is handed to each new pipeline.
        if(isBeautyOn && mRenderPipeline.get(numOfSegment)!=null) {
            mBeautyFilter = new LookupRender64(this, 2131231017);
            mRenderPipeline.get(numOfSegment).addFilterRender(mBeautyFilter);
        }

        if (mAppliedSkinFilter != null && mRenderPipeline.get(numOfSegment) != null) {
            mRenderPipeline.get(numOfSegment).addFilterRender(mAppliedSkinFilter);
        }


        for (GLRender render : mRenderPipeline.get(numOfSegment).getEndPointRenders()) {
            if (render instanceof RecordableRender) {
               mSupportRecord.add((RecordableRender)render);
            }
        }

        // Reads the render just appended by the same index, which matches only while this pipeline
        // contributed exactly one recordable render.
        mSupportRecord.get(numOfSegment).setRecordListener(new IRecordListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onStop() {
            }

            @Override
            public void onFinish() {
                BeautyCameraActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                    }
                });
            }
        });


        // Every reopen resets the capture icon to its idle image with the blink animation;
        // recordingStarted cancels the blink when recording begins.
        BeautyCameraActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                iv_camera_capture.setImageResource(2131231213);
                blinkAnimation = AnimationUtils.loadAnimation(BeautyCameraActivity.this, 2130771980);
                iv_camera_capture.setAnimation(blinkAnimation);
                blinkAnimation.start();
            }
        });

    }

    /**
     * Stops the preview and frees the device, and also cancels the timer, so every camera release
     * stops the elapsed-time count.
     */
    private void releaseCamera() {

        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera=null;
        }
        cancelTimer();
    }

    /**
     * Every 35 ms, on the Timer's own thread, adds 35 to videoSeconds and posts the value to both
     * bars on the UI thread. The take ends when the count minus one tick reaches the speed-scaled
     * limit. Example: a 15000 ms limit at speed 1 ends at the tick where videoSeconds is 15035,
     * since 15000 >= 15000.
     */
    private void startTimer() {

        int incremental = 35;
        if (mTimer != null)
            mTimer.cancel();
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {

                    videoSeconds += incremental;

                    int TimeOut= (int) getCalculatedSpeed(getMaximumTimeOut());

                    final  long tempTimeOut = videoSeconds - incremental;

                    BeautyCameraActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setProgress((int) videoSeconds);
                            progress_timeliner.setProgress((int) videoSeconds);
                        }
                    });
                    if ( tempTimeOut >= TimeOut) {

                        LogUtil.e("TAG", "TIME UP#######################################");
                        LogUtil.e("TAG", "run: stopRecording"+"   tempTimeOut==>" + tempTimeOut+"  videoSeconds==>"+videoSeconds+"    TimeOut==>" + TimeOut);
                        isRecordingOver = true;
                        BeautyCameraActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setProgress(progressBar.getMax());
                            }
                        });

                        // Ends the segment the same way a tap on the capture button does.
                        // isRecordingOver, set above, stops the button from starting another
                        // segment. This task is cancelled so later ticks do not end it again.
                        cancel();
                        BeautyCameraActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                SaveVideo(true);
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
     * mTimer is set to null after cancelling, so a later call finds nothing to cancel and
     * startTimer always schedules a new Timer.
     */
    private void cancelTimer() {
        if (mTimer != null)
            mTimer.cancel();
        mTimer = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        LogUtil.w("TAG", "onActivityResult==>" + requestCode + "\t\t" + requestCode);
        // Picked song: name, duration and path are read from GlobalData.mSongData, the trim window
        // is reset for a new path, a warning shows above 60 s, and any sound-id origin is dropped
        // by switching isFrom to another string and clearing fromKey and fromValue.
        if (requestCode == REQUEST_CODE_PICK_AUDIO) {

            if (resultCode == RESULT_OK) {
                isNeedToShowBackExit = true;
                isAddedMusic = true;
                tvMusicName.setText(GlobalData.mSongData.getSongTitle());
                selectedMusicDuration = GlobalData.mSongData.getSongDuration();
                selectedMusicPath = GlobalData.mSongData.getSongData();

                iv_trim_music.setVisibility(View.VISIBLE);
                setUpSelectedPath();
                checkSelectedMusicDuration(selectedMusicDuration);
                if (isFromSoundId) {
                    isFromSoundId = false;
                    isFrom = getString(2131820814);
                    fromKey = "";
                    fromValue = "";
                }

                // The song is copied to a fixed name in the hidden temp folder, replacing any
                // earlier copy. If the copy fails or is empty, the original path is kept.
                String newPath = FileUtils.getTempHiddenDirectoryPath(this) + "/selected_aud_camera" + FileUtils.getExtensionFromPath(selectedMusicPath);
                File sourceFile = new File(selectedMusicPath);
                File destFile = new File(newPath);
                boolean isCopied = false;
                if (sourceFile.exists()) {
                    try {
                        InputStream is = new FileInputStream(sourceFile);
                        OutputStream os = new FileOutputStream(destFile);
                        byte[] buffer = new byte[1024];
                        int length;
                        while ((length = is.read(buffer)) > 0) {
                            os.write(buffer, 0, length);
                        }
                        is.close();
                        os.close();
                        isCopied = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (isCopied && destFile.exists() && destFile.length() > 0) {
                    selectedMusicPath = destFile.getAbsolutePath();
                }
                // The player is prepared from whichever path ends up chosen, which also reopens
                // the camera and starts a new segment.
                GlobalData.originalMusicModel.setOriginalFilePath(selectedMusicPath);
                setUpMediaPlayer(selectedMusicPath);
            }
        } else if (requestCode == REQUEST_CODE_TRIM_AUDIO) {
            // Trim result: the returned file replaces the song path and its duration is read from
            // the file; isTrimMusic later decides whether the editor receives this path as
            // fromValue.
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    isTrimMusic = true;
                    selectedMusicPath = data.getExtras().getString("INTENT_AUDIO_FILE");
                    selectedMusicDuration = FileUtils.getDurationFromFilePath(this, selectedMusicPath);
                    checkSelectedMusicDuration(selectedMusicDuration);
                    setUpMediaPlayer(selectedMusicPath);
                }
            }
        } else if (requestCode == REQUEST_CODE_PICK_TIME) {
            // New limit from the time picker: clearing isRecordingOver lets a take that hit the
            // old limit continue, and the bar maximum is rescaled with the current speed.
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    maxCaptureTimeOutSec = data.getExtras().getInt("INTENT_SECOND");
                    isRecordingOver = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setMax((int) getCalculatedSpeed(getMaximumTimeOut()));
                        }
                    });
                }
            }
        }
    }

    /**
     * Only warns; the 60000 ms cap itself is applied in getMaximumTimeOut.
     */
    private void checkSelectedMusicDuration(long selectedMusicDuration) {
        if (selectedMusicDuration > 60 * 1000) {
            Toast.makeText(mContext, "You can shoot maximum 60 seconds using this song", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts a gallery video only when its duration reaches the same speed-scaled 5 s minimum as
     * saving, e.g. 10000 ms at speed 2, and then copies it in MoveVideoTask; shorter clips get a
     * toast and an empty path does nothing.
     */
    private void UploadVideo(String path) {

        LogUtil.w("TAG", "onActivityResult: path==>" + path);

        if (!path.isEmpty()) {
            long duration = FileUtils.getDurationFromFilePath(mContext, path);
            if (duration >= (int) getCalculatedSpeed(5000)) {

                LogUtil.e("TAG", "onActivityResult: path==>" + path);
                new MoveVideoTask(path, (int) FileUtils.getDurationFromFilePath(mContext, path)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                Toast.makeText(mContext, "Please select minimum " + FileUtils.makeShortTimeString(mContext, (long) (getCalculatedSpeed(5000) / 1000.0f)) + " second video", Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Opens the editor with the video path and the origin extras; fromValue becomes the trimmed
     * song path only when the screen was entered with a sound and that song was then trimmed. The
     * checkForFlashOff(true) call leaves this screen with an empty take for when the user returns.
     */
    private void openNextActiivty(String videoPath, String AudioPath) {

        GlobalData.isMoreDownloadMagic = false;
        GlobalData.HideDialog(mDialog);
        Intent intent = new Intent(BeautyCameraActivity.this, VideoEditingActivity.class);
        intent.putExtra("path", videoPath);
        intent.putExtra("audiofile", "");
        intent.putExtra("isFrom", isFrom);
        intent.putExtra("fromKey", fromKey);
        if (isFromSoundId && isTrimMusic) {
            LogUtil.e("TAG", "isFromSoundId and change from value");
            intent.putExtra("fromValue", selectedMusicPath);
        } else {
            LogUtil.e("TAG", "not isFromSoundId and  not change from value");
            intent.putExtra("fromValue", fromValue);
        }
        startActivity(intent);
        checkForFlashOff(true);
    }

    /**
     * Switches the torch off on mCamera, or on the default camera from Camera.open() when mCamera
     * is not open. With isReleaseCamera true, it releases a camera it opened and wipes the session
     * through deleteVideo.
     */
    private void checkForFlashOff(boolean isReleaseCamera) {

        // Nothing is switched when the torch is already off; the reset through deleteVideo below
        // still runs whenever isReleaseCamera is true.
        if (!mCurrentFlashMode.equals(Camera.Parameters.FLASH_MODE_OFF)) {
            Camera cam = mCamera != null ? mCamera : Camera.open();
            Camera.Parameters p = cam.getParameters();
            p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            cam.setParameters(p);
            if (isReleaseCamera && cam != mCamera) {
                cam.stopPreview();
                cam.release();
            }

            mCurrentFlashMode = Camera.Parameters.FLASH_MODE_OFF;
            ((ImageView) $(R.id.switch_flash)).setImageResource(2131231080);
        }
        if (isReleaseCamera) {
            deleteVideo();

        }

    }

    /**
     * Keeps GlobalData.originalMusicModel's trim window for the same song: start and end are reset
     * to 0 and the full duration only on first use or when the path changes, and the path and
     * total duration are stored either way.
     */
    private void setUpSelectedPath() {
        if(GlobalData.originalMusicModel == null){
            GlobalData.originalMusicModel = new MusicTrimModel();
        }
        if(GlobalData.originalMusicModel.getSelectedPath().equals("")){
            GlobalData.originalMusicModel.setStartDuration(0);
            GlobalData.originalMusicModel.setEndDuration(selectedMusicDuration);
        }else{
            if(!GlobalData.originalMusicModel.getSelectedPath().equals(selectedMusicPath)){
                GlobalData.originalMusicModel.setStartDuration(0);
                GlobalData.originalMusicModel.setEndDuration(selectedMusicDuration);
            }
        }
        GlobalData.originalMusicModel.setSelectedPath(selectedMusicPath);
        GlobalData.originalMusicModel.setTotalDuration(selectedMusicDuration);
    }

    /**
     * Built once; entry 0, "Original", holds a NoFilterRender and is the index changeFilter treats
     * as no skin filter. The other entries are lookup filters, in the order swipes step through
     * them.
     */
    private void fillBeautyEffctList() {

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
    }

    /**
     * Builds the built-in effect list once and shows it; the same render objects are reused each
     * time an entry is picked. A pick replaces mCurrentFilter in the current pipeline and clears
     * the magic and colour selections, since only one effect is active at a time.
     */
    private void openGlitchEffectList() {

        if (renderEffectList.size() == 0) {
            renderEffectList.clear();

            renderEffectList.add(new RenderModel(2131230942, 2131231155, getString(2131820694), new DrunkenRender()));
            renderEffectList.add(new RenderModel(2131230943, 2131231156, getString(2131820695), new DrunkRender2()));
            renderEffectList.add(new RenderModel(2131230944, 2131231157, getString(2131820698), new DynamicRender()));
            renderEffectList.add(new RenderModel(2131230945, 2131231158, getString(2131820879), new OldMoveRender()));
            renderEffectList.add(new RenderModel(2131230974, 2131231175, getString(2131820798), new GPUImageGrayToColorFilter(0)));
            renderEffectList.add(new RenderModel(2131230970, 2131231173, getString(2131820611), new BWRender(this)));
            renderEffectList.add(new RenderModel(2131230977, 2131231176, getString(2131820706), new EndlessRender(2)));
            renderEffectList.add(new RenderModel(2131230979, 2131231178, getString(2131820910), new RainerMoodRender()));
            renderEffectList.add(new RenderModel(2131230980, 2131231179, getString(2131820912), new RippleRender1()));
            renderEffectList.add(new RenderModel(2131230981, 2131231180, getString(2131820943), new SnowRender()));
            renderEffectList.add(new RenderModel(2131230982, 2131231181, getString(2131820989), new WaterDropRender()));
            renderEffectList.add(new RenderModel(2131230971, 2131231174, getString(2131820591), new AllMirrorsRender(2)));
             renderEffectList.add(new RenderModel(2131230978, 2131231177, getString(2131820833), new MirrorRender()));

            renderEffectList.add(new RenderModel(2131230947, 2131231160, getString(2131820628)+" 4",new ColorCollageFilter2()));
            renderEffectList.add(new RenderModel(2131230946, 2131231159, getString(2131820628)+" 9", new ColorCollageFilter3(mContext)));

            renderEffectList.add(new RenderModel(2131230948, 2131231161, getString(2131820833)+" 1",new GPUImageMirror2Filter(1)));
            renderEffectList.add(new RenderModel(2131230949, 2131231162, getString(2131820833)+" 2",new GPUImageMirror2Filter(2)));
            renderEffectList.add(new RenderModel(2131230950, 2131231163, getString(2131820833)+" 3",new GPUImageMirror2Filter(3)));

            renderEffectList.add(new RenderModel(2131230953, 2131231165, getString(2131820833)+" 4",new GPUImageMirror2Filter(4)));
            renderEffectList.add(new RenderModel(2131230956, 2131231166, getString(2131820833)+" 5",new GPUImageMirror2Filter(5)));
            renderEffectList.add(new RenderModel(2131230958, 2131231167, getString(2131820833)+" 6",new GPUImageMirror2Filter(6)));


            renderEffectList.add(new RenderModel(2131230960, 2131231168, getString(2131820833)+" 3-1",new GPUImageMirrorFilter(1)));
            renderEffectList.add(new RenderModel(2131230962, 2131231169, getString(2131820833)+" 3-2",new GPUImageMirrorFilter(2)));
            renderEffectList.add(new RenderModel(2131230964, 2131231170, getString(2131820833)+" 3-3",new GPUImageMirrorFilter(3)));
            renderEffectList.add(new RenderModel(2131230966, 2131231171, getString(2131820833)+" 3-4",new GPUImageMirrorFilter(4)));
            renderEffectList.add(new RenderModel(2131230968, 2131231172, getString(2131820833)+" 3-5",new GPUImageMirrorFilter(5)));



        }
        if (renderEffectList.size() > 0) {
            tv_no_effects_avl.setVisibility(View.GONE);
            mGlitchAdapter = new GlitchEffectAdapter(this, mLastSelectedGlitchPos, renderEffectList, new ItemfilterclickInterface() {
                @Override
                public void onfilterClick(int i, FilterRender filterRender) {
                    if (mCurrentFilter != null) {
                        mRenderPipeline.get(numOfSegment).removeFilterRender(mCurrentFilter);

                    }

                    mCurrentFilter = filterRender;
                    mRenderPipeline.get(numOfSegment).addFilterRender(mCurrentFilter);
                    mLastSelectedGlitchPos = i;
                    mLastSelectedColorPos=-1;
                    mLastSelectedMagicPos=-1;


                }
                @Override
                public void onEffectSelect(int pos, FilterRender filterRender) {
                }
                @Override
                public void oneffctDeselect(int previous_pos, FilterRender filterRender) {
                }
            });
            mRecyclerView.setAdapter(mGlitchAdapter);
            mGlitchAdapter.notifyDataSetChanged();
            mRecyclerView.setVisibility(View.VISIBLE);
        } else {

            String onlineGlitch = getResources().getString(2131820858);
            tv_no_effects_avl.setText(onlineGlitch);
            mRecyclerView.setVisibility(View.GONE);
            tv_no_effects_avl.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With a list already in memory, entries are rechecked for newly finished downloads and shown;
     * otherwise the categories are fetched, falling back to effects already on disk.
     */
    public void openMagicEffectList() {
        if (magicEffectList.size() > 0) {

            updateMagicEffectList(true);

        } else {
            performGetMagicEffectCategory(true);
        }





    }

    /**
     * Two modes share the bottom panel: isFilter shows the skin filters in the horizontal list
     * with no category tabs; otherwise the tabs and grid show, reopening the last picked category,
     * with glitch as the fallback.
     */
    public void openEffectPanel(boolean isFilter) {

        showBottomPanel();

        if (isFilter) {


            lout_top_effect_list.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.GONE);

            mRecyclerColorFilter.setVisibility(View.VISIBLE);

            openBeautyFilter(isFilter);

        }else{

            lout_top_effect_list.setVisibility(View.VISIBLE);

            mRecyclerColorFilter.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);

            switch (lastSelectedEffectCategory) {
                case 0:
                    openGlitchEffectList();
                    break;
                case 1:
                    openMagicEffectList();
                    break;
                case 2:
                    openBeautyFilter(isFilter);
                    break;
                case 3:
                    openColorEffctList();
                    break;

                default:
                    openGlitchEffectList();
                    break;
            }

        }
    }

    public void openColorEffctList() {
        if (colorEffectList.size() > 0) {
            getAllColorEffectOffline(true);
        } else {
            performGetColorEffects(true);
        }
    }


    /**
     * The adapter goes into the horizontal list for the filter panel or into the grid for the
     * effects tab. A click records the index and swaps mAppliedSkinFilter in the current pipeline;
     * unlike changeFilter, index 0 installs its NoFilterRender rather than leaving null.
     */
    public void openBeautyFilter(boolean isFilter) {

        if (mBeautySkinFilterList.size() > 0) {
            tv_no_effects_avl.setVisibility(View.GONE);
            BeautySkinFilterAdapter mBeautyAdapter = new BeautySkinFilterAdapter(mContext, false, isFilter, currSelBeautyEffectNo, mBeautySkinFilterList, new ItemfilterclickInterface() {
                @Override
                public void onfilterClick(int i, FilterRender filterRender) {
                    currSelBeautyEffectNo = i;
                    if (mAppliedSkinFilter != null) {
                        mRenderPipeline.get(numOfSegment).removeFilterRender(mAppliedSkinFilter);
                    }
                    mAppliedSkinFilter = filterRender;
                    mRenderPipeline.get(numOfSegment).addFilterRender(mAppliedSkinFilter);
                }

                @Override
                public void onEffectSelect(int pos, FilterRender filterRender) { }
                @Override
                public void oneffctDeselect(int previous_pos, FilterRender filterRender) { }
            });

            if (isFilter) {
                mRecyclerColorFilter.setAdapter(mBeautyAdapter);
                mRecyclerColorFilter.setVisibility(View.VISIBLE);
            } else {
                mRecyclerView.setAdapter(mBeautyAdapter);
                mRecyclerView.setVisibility(View.VISIBLE);
            }
            mBeautyAdapter.notifyDataSetChanged();
        } else {

            if (isFilter) {
                mRecyclerColorFilter.setVisibility(View.GONE);
            } else {
                mRecyclerView.setVisibility(View.GONE);
            }
            String onlineText = getResources().getString(2131820850);
            tv_no_effects_avl.setText(onlineText);
            tv_no_effects_avl.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Offers five speeds; Float.parseFloat ignores surrounding whitespace, so the "3.0 " entry
     * yields 3.0 and matches the 3f checks elsewhere. The choice takes effect at the next
     * recording start and at save time.
     */
    public void openSpeedSelector() {

        ArrayList<String> speedList = new ArrayList<>();
        speedList.add("0.1");
        speedList.add("0.5");
        speedList.add("1.0");
        speedList.add("2.0");
        speedList.add("3.0 ");

        showBottomPanel();

        lout_top_effect_list.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.GONE);
        tv_no_effects_avl.setVisibility(View.GONE);

        mRecyclerColorFilter.setVisibility(View.VISIBLE);
        SpeedSelectorAdpater mAdapter = new SpeedSelectorAdpater(mContext, mSelectedspeedPos, speedList, new SpeedSelectorAdpater.OnSpeedSelectorListener() {
            @Override
            public void onSelectspeed(String speed, int pos) {

                mSelectedspeedPos=pos;
                selectedSpeed = Float.parseFloat(speed);

            }
        });

        mRecyclerColorFilter.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Fetches the colour package data and downloads only when the first row's version differs from
     * the stored "color_effect_version" or the local folder is missing or empty; otherwise the
     * list is built from disk. Without a network the disk copy is used directly. With isShowInList
     * false no dialog or alert is shown and the sticker fetch follows.
     */
    private void performGetColorEffects(boolean isShowInList) {

        if (NetworkManager.isInternetConnected(mContext)) {
            if (isShowInList) {
                mDialog = GlobalData.ShowLoading((Activity) mContext);
            }
            // create api service
            ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
            Call<ResponseBody> call = apiService.callGetColorEffect();
            call.enqueue(new Callback<ResponseBody>() {
                @Override

                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response == null) {
                        GlobalData.HideDialog(mDialog);
                        if (!isShowInList) {
                            performGetStickerCategory();
                        }
                        return;
                    }
                    try {
                        if (response.isSuccessful()) {

                            Gson gson = new GsonBuilder().create();
                            EffectModel colorEffectModel = gson.fromJson(response.body().string(), EffectModel.class);
                            boolean isNeedToDownload = false;

                            // An empty row list leaves isNeedToDownload false, so whatever is on
                            // disk is shown.
                            if (colorEffectModel.getRows().size() > 0) {
                                EffectRowModel colorRowModel = colorEffectModel.getRows().get(0);
                                if (colorRowModel.getVersion() == tinyDB.getInt("color_effect_version")) {
                                    File file = new File(FileUtils.getColorEffectDirPath(mContext));
                                    if (file.exists() && file.listFiles().length > 0 && file.length() > 0) {
                                        isNeedToDownload = false;
                                    } else {
                                        isNeedToDownload = true;
                                    }
                                } else {
                                    isNeedToDownload = true;
                                }
                            } else {
                                GlobalData.HideDialog(mDialog);
                            }

                            if (isNeedToDownload) {

                                new DownloadAndUnZipAsync(isShowInList, colorEffectModel, "color_effect_version", true).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                            } else {

                                getAllColorEffectOffline(isShowInList);
                                if (!isShowInList) {
                                    performGetStickerCategory();
                                }
                            }
                        } else {
                            GlobalData.HideDialog(mDialog);
                            try {
                                Gson gson = new GsonBuilder().create();
                                String errorMessage = response.errorBody().string();

                                ErrorPojoClass mError = gson.fromJson(errorMessage, ErrorPojoClass.class);
                                if (isShowInList) {
                                    GlobalData.showAlert(mContext, mError.getMessage());
                                } else {
                                    LogUtil.e("TAG", mError.getMessage());
                                }

                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            if (!isShowInList) {
                                performGetStickerCategory();
                            }
                        }

                    } catch (Exception e) {

                        e.printStackTrace();
                        GlobalData.HideDialog(mDialog);
                    }




                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    GlobalData.HideDialog(mDialog);
                    LogUtil.e("TAG", t.toString());

                }
            });


        } else {
            getAllColorEffectOffline(isShowInList);
        }
    }

    /**
     * Only the first category row is used; its id and the page data go to performGetMagicEffect.
     * Server errors, parse failures and network failures all fall back to the effects already on
     * disk.
     */
    private void performGetMagicEffectCategory(boolean isShowinList) {
        if (NetworkManager.isInternetConnected(mContext)) {
            if (isShowinList) {
                mDialog = GlobalData.ShowLoading(this);
            }
            // create api service
            ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);

            tinyDB = new TinyDB(mContext);

            Call<ResponseBody> call = apiService.callGetMagicEffectCategories();
            call.enqueue(new Callback<ResponseBody>() {
                @Override

                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response == null) {
                        GlobalData.HideDialog(mDialog);
                        return;
                    }
                    try {
                        if (response.isSuccessful()) {
                            Gson gson = new GsonBuilder().create();
                            EffectModel effectModel = gson.fromJson(response.body().string(), EffectModel.class);
                            if (effectModel.getRows().size() > 0) {


                                EffectRowModel rowModel = effectModel.getRows().get(0);
                                performGetMagicEffect(isShowinList, rowModel.getId(), effectModel.getPage(), effectModel.getPageSize());
                            } else {
                                GlobalData.HideDialog(mDialog);
                            }
                        } else {
                            GlobalData.HideDialog(mDialog);
                            try {
                                Gson gson = new GsonBuilder().create();
                                String errorMessage = response.errorBody().string();

                                ErrorPojoClass mError = gson.fromJson(errorMessage, ErrorPojoClass.class);
                                if (isShowinList) {
                                    GlobalData.showAlert(mContext, mError.getMessage());
                                } else {
                                    LogUtil.e("TAG", mError.getMessage());
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            getAllMagicEffectOffline(isShowinList);

                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                        GlobalData.HideDialog(mDialog);
                        getAllMagicEffectOffline(isShowinList);
                    }


                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    GlobalData.HideDialog(mDialog);
                    LogUtil.e("TAG", t.toString());
                    getAllMagicEffectOffline(isShowinList);

                }
            });


        } else {
            LogUtil.e(TAG, "performGetMagicEffectCategory: Net not Avl");

            getAllMagicEffectOffline(isShowinList);
        }
    }

    /**
     * Builds magicEffectList from the server rows: an effect with the stored version and a
     * complete folder is added ready to use; any other gets its folder deleted, its thumbnail
     * downloaded and a placeholder entry with a NoFilterRender, and up to five of those are queued
     * for the zip download. The list is shown at once and entries turn ready as downloads finish.
     */
    private void performGetMagicEffect(final boolean isShowInList, String id, Integer page, Integer pageSize) {
        if (NetworkManager.isInternetConnected(mContext)) {

            magicEffectList.clear();
            // create api service
            ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);

            tinyDB = new TinyDB(mContext);

            Call<ResponseBody> call = apiService.callGetMagicEffect(id);
            call.enqueue(new Callback<ResponseBody>() {
                @Override

                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response == null) {
                        GlobalData.HideDialog(mDialog);
                        return;
                    }
                    try {
                        if (response.isSuccessful()) {

                            magicEffectList.clear();

                            Gson gson = new GsonBuilder().create();
                            EffectModel effectModel = gson.fromJson(response.body().string(), EffectModel.class);

                            String path = "";
                            String imgPath = "";
                            ArrayList<EffectRowModel> effectRowsList = new ArrayList<>();
                            for (int i = 0; i < effectModel.getRows().size(); i++) {
                                EffectRowModel effectRowModel = effectModel.getRows().get(i);

                                path = FileUtils.getMagicEffectDir(mContext, effectRowModel.getName());
                                // A name that would resolve outside the magic root is skipped,
                                // because that name becomes a folder that is deleted and filled
                                // below.
                                if (!isInsideDir(FileUtils.getMagicEffectRootDir(mContext), path)) {
                                    LogUtil.e(TAG, "performGetMagicEffect: invalid effect name==>" + effectRowModel.getName());
                                    continue;
                                }
                                imgPath = "";
                                if (effectRowModel.getVersion() != tinyDB.getInt("magic_effect_version_" + effectRowModel.getName())) {
                                    // Only the first five outdated or incomplete effects are
                                    // queued for download in this pass; e.g. with eight, three
                                    // stay placeholders here.
                                    if (effectRowsList.size() < 5) {
                                        effectRowsList.add(effectRowModel);
                                    }
                                    FileUtils.deleteFile(new File(path));
                                    imgPath = path + "/" + effectRowModel.getName() + ".jpg";
                                    // Thumbnail and zip tasks share the serial executor, which
                                    // runs them one at a time in submission order, so these
                                    // thumbnails are written before the zip task starts unpacking
                                    // into the same folders.
                                    new ImageDownloadAsync(effectRowModel.getThumbnail(), imgPath).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                                    addMagicEffectInList(effectRowModel.getVersion(), effectRowModel.getName(), effectRowModel.getMagicEffect(), path, imgPath, false);

                                } else {

                                    if (checkForMagicAlreadyAval(path))
                                        addMagicEffectInList(effectRowModel.getVersion(), effectRowModel.getName(), effectRowModel.getMagicEffect(), path, imgPath, true);
                                    else {
                                        if (effectRowsList.size() < 5) {
                                            effectRowsList.add(effectRowModel);
                                        }
                                        FileUtils.deleteFile(new File(path));
                                        imgPath = path + "/" + effectRowModel.getName() + ".jpg";
                                        new ImageDownloadAsync(effectRowModel.getThumbnail(), imgPath).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                                        addMagicEffectInList(effectRowModel.getVersion(), effectRowModel.getName(), effectRowModel.getMagicEffect(), path, imgPath, false);
                                    }

                                }
                            }
                            // The row list is replaced by the queued rows so the zip task sees
                            // only those.
                            effectModel.setRows(effectRowsList);
                            if (effectModel.getRows().size() > 0) {
                                new DownloadAndUnZipAsync(isShowInList, effectModel, "magic_effect_version_", true).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                            }

                            if (isShowInList) {
                                displayMagicEffect();
                            }

                        } else {
                            GlobalData.HideDialog(mDialog);
                            try {
                                Gson gson = new GsonBuilder().create();
                                String errorMessage = response.errorBody().string();

                                ErrorPojoClass mError = gson.fromJson(errorMessage, ErrorPojoClass.class);
                                if (isShowInList) {
                                    GlobalData.showAlert(mContext, mError.getMessage());
                                } else {
                                    LogUtil.e("TAG", mError.getMessage());
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        GlobalData.HideDialog(mDialog);
                    }




                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    GlobalData.HideDialog(mDialog);
                    LogUtil.e("TAG", t.toString());

                }
            });


        } else {
            getAllMagicEffectOffline(isShowInList);
        }
    }

    /**
     * Compares canonical paths, so ".." parts and symbolic links are resolved first; the separator
     * appended to the base stops a sibling such as "effects2" from matching base "effects". Any
     * IOException counts as outside.
     */
    private static boolean isInsideDir(String baseDir, String path) {
        try {
            String base = new File(baseDir).getCanonicalPath() + File.separator;
            return new File(path).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Resolves every entry name against destDir before anything is unpacked and returns false at
     * the first one landing outside it, e.g. an entry named "../x". The zip is closed in finally
     * on every path, including the early return.
     */
    private static boolean zipEntriesInsideDir(String zipPath, String destDir) throws IOException {
        String base = new File(destDir).getCanonicalPath() + File.separator;
        ZipFile zip = new ZipFile(zipPath);
        try {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (!new File(destDir, entry.getName()).getCanonicalPath().startsWith(base)) {
                    return false;
                }
            }
        } finally {
            zip.close();
        }
        return true;
    }

    /**
     * A folder counts as complete when it holds an image file and a subfolder with more than five
     * files, each reporting a length above 0; when several qualify, the last one in listing order
     * is the one checked.
     */
    private boolean checkForMagicAlreadyAval(String path) {
        boolean avl = false;
        File rootfile = new File(path);
        if (rootfile.exists() && rootfile.length() > 0) {
            File subFiles[] = rootfile.listFiles();
            boolean isImgAvl, magicFolderAvl;
            String imgPath = "", magicPath = "";
            for (int j = 0; j < subFiles.length; j++) {
                if (FileUtils.isImageFile(subFiles[j].getPath())) {
                    imgPath = subFiles[j].getPath();
                } else if (subFiles[j].isDirectory() && subFiles[j].listFiles().length > 5) {
                    magicPath = subFiles[j].getPath();
                }
            }
            if (!imgPath.equals("") && !magicPath.equals("")) {

                if (new File(imgPath).exists() && new File(imgPath).length() > 0) {
                    isImgAvl = true;
                } else {
                    isImgAvl = false;
                }
                if (new File(magicPath).exists() && new File(magicPath).length() > 0) {
                    magicFolderAvl = true;
                } else {
                    magicFolderAvl = false;
                }
                if (isImgAvl && magicFolderAvl) {
                    avl = true;
                }
            }

        }
        return avl;
    }

    private void addMagicEffectInList(int effectVersion, String magicEffectName, String magicEffectUrl, String path, String imgPath, boolean isOfflineAvl) {
        if (isOfflineAvl) {
            File rootDir = new File(path);
            boolean avl = false;
            String imgPath1 = "";
            String magicPath = "";
            if (rootDir.isDirectory()) {
                File subFiles[] = rootDir.listFiles();
                boolean isImgAvl, magicFolderAvl;
                for (int j = 0; j < subFiles.length; j++) {
                    if (FileUtils.isImageFile(subFiles[j].getPath())) {
                        imgPath1 = subFiles[j].getPath();
                    } else if (subFiles[j].isDirectory() && subFiles[j].listFiles().length > 5) {
                        magicPath = subFiles[j].getPath();
                    }
                }
                if (imgPath1.equals("") || magicPath.equals("")) {
                } else {
                    if (new File(imgPath1).exists() && new File(imgPath1).length() > 0) {
                        isImgAvl = true;
                    } else {
                        isImgAvl = false;
                    }
                    if (new File(magicPath).exists() && new File(magicPath).length() > 0) {
                        magicFolderAvl = true;
                    } else {
                        magicFolderAvl = false;
                    }
                    if (isImgAvl && magicFolderAvl) {

                        LogUtil.e(TAG, "getAllMagicEffectOffline: imgPath==>" + imgPath1 + "  folderPath==>" + magicPath);
                        avl = true;
                    }
                }

            }


            if (avl) {

                File directory = new File(magicPath);

                magicEffectList.add(new RenderModel(effectVersion, imgPath1, magicEffectName, magicEffectUrl, path, true, new RoseRendor(mContext, "file://" + directory.getParentFile().getPath() + "/", 10, directory.getName())));

            } else {
                magicEffectList.add(new RenderModel(effectVersion, imgPath, magicEffectName, magicEffectUrl, path, false, new NoFilterRender()));
            }
        } else {

            magicEffectList.add(new RenderModel(effectVersion, imgPath, magicEffectName, magicEffectUrl, path, false, new NoFilterRender()));

        }

    }

    /**
     * Called from DownloadAndUnZipAsync's background thread after each magic zip is unpacked:
     * matching entries, compared ignoring case, that are not yet ready are rescanned and given a
     * new RoseRendor, and only the adapter refresh is posted to the UI thread.
     */
    private void updateMagicEffectByName(String updateEffectName) {

        if (magicEffectList.size() > 0) {
            for (int i = 0; i < magicEffectList.size(); i++) {
                if (magicEffectList.get(i).getName().equalsIgnoreCase(updateEffectName)) {
                    if (!magicEffectList.get(i).isOfflineAvl()) {

                        File rootDir = new File(magicEffectList.get(i).getDirectoryPath());
                        boolean avl = false;
                        String imgPath1 = "";
                        String magicPath = "";
                        if (rootDir.isDirectory()) {
                            File subFiles[] = rootDir.listFiles();
                            boolean isImgAvl, magicFolderAvl;
                            for (int j = 0; j < subFiles.length; j++) {
                                if (FileUtils.isImageFile(subFiles[j].getPath())) {
                                    imgPath1 = subFiles[j].getPath();
                                } else if (subFiles[j].isDirectory() && subFiles[j].listFiles().length > 5) {
                                    magicPath = subFiles[j].getPath();
                                }
                            }
                            if (imgPath1.equals("") || magicPath.equals("")) {
                            } else {
                                if (new File(imgPath1).exists() && new File(imgPath1).length() > 0) {
                                    isImgAvl = true;
                                } else {
                                    isImgAvl = false;
                                }
                                if (new File(magicPath).exists() && new File(magicPath).length() > 0) {
                                    magicFolderAvl = true;
                                } else {
                                    magicFolderAvl = false;
                                }
                                if (isImgAvl && magicFolderAvl) {
                                    avl = true;
                                }
                            }

                        }


                        if (avl) {

                            File directory = new File(magicPath);
                            RenderModel renderModel = magicEffectList.get(i);
                            renderModel.setOfflineAvl(true);
                            renderModel.setFilterRender(new RoseRendor(mContext, "file://" + directory.getParentFile().getPath() + "/", 10, directory.getName()));
                            magicEffectList.set(i, renderModel);
                            final int finalI = i;
                            ((BeautyCameraActivity)mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mMagicAdapter != null) {
                                        mMagicAdapter.notifyItemChanged(finalI);
                                    }
                                }
                            });

                        }
                    }
                }
            }
        }
    }


    /**
     * Builds the colour list from disk only when it is empty: files inside each subfolder, and
     * image files directly in the colour folder, each become a LookupRender on that path. The
     * dialog is hidden at the end in every case, which closes any loading dialog shown by
     * performGetColorEffects.
     */
    private void getAllColorEffectOffline(boolean isShowInList) {

        if (colorEffectList.size() == 0) {
            colorEffectList.clear();
            File colorDirectory = new File(FileUtils.getColorEffectDirPath(mContext));
            if (colorDirectory.exists()) {
                File dirs[] = colorDirectory.listFiles();
                File files[];
                for (int j = 0; j < dirs.length; j++) {


                    if (dirs[j].isDirectory()) {
                        files = dirs[j].listFiles();
                        if (files != null && files.length > 0) {

                            for (int i = 0; i < files.length; i++) {
                                colorEffectList.add(new RenderModel(files[i].getPath(), files[i].getName(), new LookupRender(this, files[i].getPath())));
                            }
                        }
                    } else if(FileUtils.isImageFile(dirs[j].getAbsolutePath())){
                        colorEffectList.add(new RenderModel(dirs[j].getPath(), dirs[j].getName(), new LookupRender(this, dirs[j].getPath())));
                    }
                }
            }
        }

        if (isShowInList) {
            if (colorEffectList.size() > 0) {
                LogUtil.e(TAG, "getAllColorEffectOffline: SIZE==>" + colorEffectList.size());
                mColorAdapter = new ColorEffctAdapter(this, mLastSelectedColorPos, colorEffectList, new ItemfilterclickInterface() {
                    @Override
                    public void onfilterClick(int i, FilterRender filterRender) {
                        // Position 0 always applies a fresh BWRender instead of the entry's own
                        // lookup. Colour effects are added with position 2, unlike the other
                        // lists, which use the one-argument form.
                        if (i == 0) {
                            if (mCurrentFilter != null)
                                mRenderPipeline.get(numOfSegment).removeFilterRender(mCurrentFilter);
                            mCurrentFilter = new BWRender(mContext);
                            mRenderPipeline.get(numOfSegment).addFilterRender(2, mCurrentFilter);
                        } else {
                            if (mCurrentFilter != null) {
                                mRenderPipeline.get(numOfSegment).removeFilterRender(mCurrentFilter);
                            }
                            mCurrentFilter = filterRender;
                            mRenderPipeline.get(numOfSegment).addFilterRender(2, mCurrentFilter);
                        }
                        mLastSelectedColorPos = i;
                        mLastSelectedMagicPos=-1;
                        mLastSelectedGlitchPos=-1;

                    }
                    @Override
                    public void onEffectSelect(int pos, FilterRender filterRender) {
                    }
                    @Override
                    public void oneffctDeselect(int previous_pos, FilterRender filterRender) {
                    }
                });
                mRecyclerView.setAdapter(mColorAdapter);
                mColorAdapter.notifyDataSetChanged();
                tv_no_effects_avl.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
            } else {
                String onlineColor = getResources().getString(2131820852);
                tv_no_effects_avl.setText(onlineColor);
                mRecyclerView.setVisibility(View.GONE);
                tv_no_effects_avl.setVisibility(View.VISIBLE);
            }
        }
        GlobalData.HideDialog(mDialog);
    }

    /**
     * Rebuilds the magic list from disk when it is empty, one entry per subfolder of the magic
     * root that passes the same image-plus-frames check; such entries carry version 0 and an empty
     * download URL.
     */
    private void getAllMagicEffectOffline(boolean isShowInList) {
        if (magicEffectList.size() == 0) {
            magicEffectList.clear();
            File files[] = new File(FileUtils.getMagicEffectRootDir(mContext)).listFiles();
            File subFiles[];
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {

                    subFiles = files[i].listFiles();
                    String imgPath = "";
                    String magicPath = "";
                    File directory;
                    for (int j = 0; j < subFiles.length; j++) {
                        if (FileUtils.isImageFile(subFiles[j].getPath())) {
                            imgPath = subFiles[j].getPath();
                        } else if (subFiles[j].isDirectory() && subFiles[j].listFiles().length > 5) {
                            magicPath = subFiles[j].getPath();
                        }
                    }
                    if (imgPath.equals("") || magicPath.equals("")) {

                    } else {
                        directory = new File(magicPath);
                        boolean isImgAvl, magicFolderAvl;
                        if (new File(imgPath).exists() && new File(imgPath).length() > 0) {
                            isImgAvl = true;
                        } else {
                            isImgAvl = false;
                        }
                        if (new File(magicPath).exists() && new File(magicPath).length() > 0) {
                            magicFolderAvl = true;
                        } else {
                            magicFolderAvl = false;
                        }
                        if (isImgAvl && magicFolderAvl) {
                            LogUtil.e(TAG, "getAllMagicEffectOffline: imgPath==>" + imgPath + "  folderPath==>" + magicPath);
                            magicEffectList.add(new RenderModel(0, imgPath, files[i].getName(), "", files[i].getPath(), true, new RoseRendor(mContext, "file://" + directory.getParentFile().getPath() + "/", 10, directory.getName())));

                        }
                    }

                }
            }
        }
        if (isShowInList) {
            displayMagicEffect();
        }
        GlobalData.HideDialog(mDialog);
    }

    /**
     * A pick swaps mCurrentFilter as in the other lists, and a placeholder's NoFilterRender is
     * applied the same way. The second callback lets the adapter put an updated entry back into
     * the list, ignoring positions past its end.
     */
    private void displayMagicEffect() {
        if (magicEffectList.size() > 0) {
            mMagicAdapter = new MagicEffectAdapter(this, mLastSelectedMagicPos, magicEffectList, new ItemfilterclickInterface() {
                @Override
                public void onfilterClick(int i, FilterRender filterRender) {
                    if (mCurrentFilter != null) {
                        mRenderPipeline.get(numOfSegment).removeFilterRender(mCurrentFilter);
                    }
                    mCurrentFilter = filterRender;
                    mRenderPipeline.get(numOfSegment).addFilterRender(mCurrentFilter);
                    mLastSelectedMagicPos = i;
                    mLastSelectedGlitchPos=-1;
                    mLastSelectedColorPos=-1;
                }

                @Override
                public void onEffectSelect(int pos, FilterRender filterRender) {
                }

                @Override
                public void oneffctDeselect(int previous_pos, FilterRender filterRender) {
                }
            }, new EffectDownloadInterface() {
                @Override
                public void onDownLoadEffect(int position, RenderModel renderModel) {
                    if (magicEffectList.size() > position) {
                        magicEffectList.set(position, renderModel);
                    }
                }

            });
            mRecyclerView.setAdapter(mMagicAdapter);
            mMagicAdapter.notifyDataSetChanged();
            tv_no_effects_avl.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        } else {

            mRecyclerView.setVisibility(View.GONE);

            String onlineMagic = getResources().getString(2131820862);
            tv_no_effects_avl.setText(onlineMagic);
            tv_no_effects_avl.setVisibility(View.VISIBLE);

        }
        GlobalData.HideDialog(mDialog);
    }

    /**
     * Turns placeholders into ready entries when their folders have since been filled, shows the
     * list if asked, and clears GlobalData.isMoreDownloadMagic, the flag onResume checks to
     * trigger this refresh.
     */
    private void updateMagicEffectList(final boolean isShowList) {
        if (magicEffectList.size() > 0) {

            boolean isImgAvl, magicFolderAvl;
            for(int i=0;i<magicEffectList.size();i++) {
                if(!magicEffectList.get(i).isOfflineAvl()) {
                    File rootDir = new File(magicEffectList.get(i).getDirectoryPath());
                    boolean avl = false;
                    String imgPath1 = "";
                    String magicPath = "";
                    if (rootDir.isDirectory()) {
                        File subFiles[] = rootDir.listFiles();

                        for (int j = 0; j < subFiles.length; j++) {
                            if (FileUtils.isImageFile(subFiles[j].getPath())) {
                                imgPath1 = subFiles[j].getPath();
                            } else if (subFiles[j].isDirectory() && subFiles[j].listFiles().length > 5) {
                                magicPath = subFiles[j].getPath();
                            }
                        }
                        if (imgPath1.equals("") || magicPath.equals("")) {
                        } else {
                            if (new File(imgPath1).exists() && new File(imgPath1).length() > 0) {
                                isImgAvl = true;
                            } else {
                                isImgAvl = false;
                            }
                            if (new File(magicPath).exists() && new File(magicPath).length() > 0) {
                                magicFolderAvl = true;
                            } else {
                                magicFolderAvl = false;
                            }
                            if (isImgAvl && magicFolderAvl) {
                                LogUtil.e(TAG, "getAllMagicEffectOffline: imgPath==>" + imgPath1 + "  folderPath==>" + magicPath);
                                avl = true;
                            }
                        }

                    }
                    if (avl) {

                        File directory = new File(magicPath);
                        RenderModel renderModel = magicEffectList.get(i);
                        FilterRender filterRender= new RoseRendor(mContext, "file://" + directory.getParentFile().getPath() + "/", 10, directory.getName());
                        renderModel.setFilterRender(filterRender);
                        renderModel.setOfflineAvl(true);
                        magicEffectList.set(i,renderModel);
                    }
                }

            }

        }
        if (isShowList) {
            displayMagicEffect();
        }
        GlobalData.isMoreDownloadMagic = false;
    }


    /**
     * Runs without any dialog or alert: each category row starts its own sticker fetch, and every
     * failure is only logged.
     */
    private void performGetStickerCategory() {
        if (NetworkManager.isInternetConnected(mContext)) {


            // create api service
            ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);

            Call<ResponseBody> call = apiService.callGetStickerCategories();
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response == null) {
                        return;
                    }
                    try {
                        if (response.isSuccessful()) {

                            Gson gson = new GsonBuilder().create();
                            EffectModel effectModel = gson.fromJson(response.body().string(), EffectModel.class);
                            if (effectModel.getRows().size() > 0) {
                                for (int i = 0; i < effectModel.getRows().size(); i++) {
                                    EffectRowModel rowModel = effectModel.getRows().get(i);
                                    performGetSticker(rowModel.getId(), effectModel.getPage(), effectModel.getPageSize());
                                }
                            }
                        } else {
                            try {
                                Gson gson = new GsonBuilder().create();
                                String errorMessage = response.errorBody().string();

                                ErrorPojoClass mError = gson.fromJson(errorMessage, ErrorPojoClass.class);

                                LogUtil.e("TAG", "Error==>" + mError.getMessage());

                            } catch (IOException e) {
                                e.printStackTrace();
                            }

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


        }
    }

    /**
     * A sticker package is queued when its stored "sticker_version"+name differs; with a matching
     * version only GIFS and EMOJIS are rechecked for a missing or empty folder, and other names
     * are skipped. Queued packages download with no dialog.
     */
    private void performGetSticker(String id, Integer page, Integer pageSize) {
        if (NetworkManager.isInternetConnected(mContext)) {
            // create api service
            ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);

            Call<ResponseBody> call = apiService.callGetSticker(id);
            call.enqueue(new Callback<ResponseBody>() {
                @Override

                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response == null) {
                        return;
                    }
                    try {
                        if (response.isSuccessful()) {

                            Gson gson = new GsonBuilder().create();
                            EffectModel effectModel = gson.fromJson(response.body().string(), EffectModel.class);
                            ArrayList<EffectRowModel> effectRowsList = new ArrayList<>();
                            for (int i = 0; i < effectModel.getRows().size(); i++) {
                                EffectRowModel effectRowModel = effectModel.getRows().get(i);

                                if (effectRowModel.getVersion() != tinyDB.getInt("sticker_version" + effectRowModel.getName())) {
                                    effectRowsList.add(effectRowModel);

                                } else {
                                    if (effectRowModel.getName().equals("GIFS")) {
                                        File file = new File(FileUtils.getGIFStickerDir(mContext));
                                        if (file.exists() && file.listFiles().length > 0) {

                                        } else {
                                            effectRowsList.add(effectRowModel);
                                        }
                                    } else if (effectRowModel.getName().equals("EMOJIS")) {
                                        File file = new File(FileUtils.getEmojiStickerDir(mContext));
                                        if (file.exists() && file.listFiles().length > 0) {

                                        } else {
                                            effectRowsList.add(effectRowModel);
                                        }

                                    }
                                }

                            }
                            effectModel.setRows(effectRowsList);
                            if (effectModel.getRows().size() > 0) {
                                new DownloadAndUnZipAsync(false, effectModel, "sticker_version", false).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                            }
                        } else {
                            try {
                                Gson gson = new GsonBuilder().create();
                                String errorMessage = response.errorBody().string();

                                ErrorPojoClass mError = gson.fromJson(errorMessage, ErrorPojoClass.class);


                                LogUtil.e("TAG", "Error==>" + mError.getMessage());

                            } catch (IOException e) {
                                e.printStackTrace();
                            }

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
        }
    }

    /**
     * Downloads and unpacks each row's zip in turn; type chooses the URL field, target folder and
     * version key: "sticker_version", "magic_effect_version_", or any other value for the colour
     * package, which uses type itself as the key.
     */
    public class DownloadAndUnZipAsync extends AsyncTask<String, String, String> {

        private boolean isShowInList;
        private EffectRowModel effectRowModel;
        private EffectModel effectModel;
        private String destinationPath = "", type;
        private long start = 0;
        private int counter = 0;

        /**
         * Shows a loading dialog only when both flags are set and none is already visible, so a
         * chain of requests shares one dialog; onPostExecute hides it.
         */
        public DownloadAndUnZipAsync(boolean isShowInList, EffectModel effectModel, String type, boolean isShowDialog) {
            if (mDialog == null || !mDialog.isShowing()) {
                if (isShowDialog && isShowInList) {
                    mDialog = GlobalData.ShowLoading(BeautyCameraActivity.this);
                }
            }
            this.effectModel = effectModel;
            this.type = type;
            this.isShowInList = isShowInList;
            start = System.currentTimeMillis();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {

            for (int i = 0; i < effectModel.getRows().size(); i++) {
                effectRowModel = (EffectRowModel) effectModel.getRows().get(i);
                if (type.equals("magic_effect_version_")) {
                    // A magic row whose version already matches and whose folder is complete is
                    // skipped, so a repeated request does not download it again.
                    if (effectRowModel.getVersion() == tinyDB.getInt("magic_effect_version_" + effectRowModel.getName())) {
                        if (checkForMagicAlreadyAval(FileUtils.getMagicEffectDir(mContext, effectRowModel.getName()))) {
                            continue;
                        }
                    }
                }

                destinationPath = FileUtils.getDownloadZipPath(mContext) + "/" + effectRowModel.getName() + ".zip";
                // A name that would place the zip outside the download folder skips the row.
                if (!isInsideDir(FileUtils.getDownloadZipPath(mContext), destinationPath)) {
                    LogUtil.e(TAG, "doInBackground: invalid name==>" + effectRowModel.getName());
                    continue;
                }
                FileUtils.deleteFile(new File(destinationPath));

                try {
                    File file = new File(destinationPath);
                    String temp;
                    String dest;
                    String key;
                    if (type.equals("sticker_version")) {
                        temp = effectRowModel.getSticker();
                        dest = FileUtils.getStickerDir(mContext, effectRowModel.getName());
                        key = "sticker_version" + effectRowModel.getName();
                    } else if (type.equals("magic_effect_version_")) {
                        temp = effectRowModel.getMagicEffect();
                        dest = FileUtils.getMagicEffectDir(mContext, effectRowModel.getName());
                        key = "magic_effect_version_" + effectRowModel.getName();
                    } else {
                        temp = effectRowModel.getEffect();
                        dest = FileUtils.getColorEffectDirPath(mContext);
                        key = type;
                    }
                    LogUtil.e(TAG, "doInBackground: temp==>" + temp +"   Sorce==>"+file.getPath());


                    // Steps run as download, entry check, unpack, zip delete, then version store,
                    // so the version key is written only after everything before it succeeded and
                    // a failed row is fetched again on a later request. An exception ends just
                    // this row; the loop continues with the next.
                    org.apache.commons.io.FileUtils.copyURLToFile(new URL(temp),file);

                    if (!zipEntriesInsideDir(destinationPath, dest)) {
                        throw new IOException("Invalid zip entry in " + destinationPath);
                    }

                    ZipArchive zipArchive = new ZipArchive();
                    String zipPassword = GlobalData.getPwd();
                    zipArchive.unzip(destinationPath, dest, zipPassword);
                    FileUtils.deleteFile(file);

                    tinyDB.putInt(key, effectRowModel.getVersion());
                    if (type.equals("magic_effect_version_")) {
                        updateMagicEffectByName(effectRowModel.getName());
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            LogUtil.e(TAG, "DownloadAndUnZipAsync: Completed =>" + (System.currentTimeMillis() - start) + "ms");
            // Each zip is deleted once unzipped: the folder is shared with the downloads still running.
            // Magic entries were already updated one by one in doInBackground, so nothing is
            // needed here for them.
            if (type.equals("magic_effect_version_")) {

            } else if (type.equals("color_effect_version")) {
                // Reached from openColorEffctList the list is still empty here, so
                // getAllColorEffectOffline scans the freshly unpacked files and shows them.
                getAllColorEffectOffline(isShowInList);
                if (!isShowInList) {
                    performGetStickerCategory();
                }
            }
            GlobalData.HideDialog(mDialog);
        }
    }


    /**
     * Reopens the camera released in onPause, which appends a new segment, and refreshes the magic
     * list when GlobalData.isMoreDownloadMagic is set.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mOrientationEventListener.enable();
        LogUtil.e("TAG", " onResume =>BeautyCamera");
        if (GlobalData.isMoreDownloadMagic) {
            updateMagicEffectList(false);
        }
        if (mCamera == null) {
            LogUtil.w("OpenCamera","From onResume..................");
            openCamera(mCurrentCameraId);
        }

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        LogUtil.e("TAG", " onRestart =>BeautyCamera");
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtil.e("TAG", " onStop =>BeautyCamera");

    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.e("TAG", " onPause =>BeautyCamera");
        mOrientationEventListener.disable();
        // A running segment is ended and the camera released when the screen leaves the
        // foreground; onResume opens it again.
        if (isRecording)
            SaveVideo(true);
        releaseCamera();
    }

    /**
     * Releases the music player, the camera and the timer, and the wake lock taken in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.e("TAG", "onDestroy =>BeautyCamera");
        stopAllPlayer();
        releaseCamera();
        GlobalData.releaseWakeLock();
    }

    private void stopAllPlayer() {
        LogUtil.e("MediaPlayer", "stopAllPlayer..");
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer=null;
        }
        if (mSupportRecord.get(numOfSegment)!= null && mSupportRecord.get(numOfSegment).isRecording()) {
        }
        cancelTimer();
    }

    /**
     * Back first closes an open bottom panel. After recording or choosing a song it asks before
     * leaving; either way leaving releases the player and GlobalData resources and finishes.
     */
    @Override
    public void onBackPressed() {

        if (llBottomPanel.getVisibility() == View.VISIBLE) {
            hideBottomPanel();
            return;
        }

        if (isNeedToShowBackExit) {
            new DialogAlertConfirm(mContext, getString(2131820587), getString(2131820849), getString(2131820738), new DialogAlertConfirm.OnDialogButtonClickListener() {
                @Override
                public void onPositiveClick() {
                    releaseMediaPlayer();
                    GlobalData.releaseResource();
                    finish();

                }

                @Override
                public void onNegativeClick() {

                }
            });

        } else {
            releaseMediaPlayer();
            GlobalData.releaseResource();
            finish();
        }

    }

    /**
     * Enabled in onResume and disabled in onPause; each valid sensor angle is passed through
     * roundOrientation against the last stored value.
     */
    private class MyOrientationEventListener
            extends OrientationEventListener {

        MyOrientationEventListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // We keep the last known orientation. So if the user first orient
            // the camera then point the camera to floor or sky, we still have
            // the correct orientation.
            if (orientation == ORIENTATION_UNKNOWN) return;
            mOrientation = roundOrientation(orientation, mOrientation);
        }
    }

    /**
     * Copies the URL's content to the given file on a background thread; errors are only printed,
     * so the task always completes normally.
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
                org.apache.commons.io.FileUtils.copyURLToFile(new URL(url),new File(path));

            } catch (Exception e) {
                e.printStackTrace();

            }

            return "";
        }
    }

    /**
     * Copies the picked video to a fixed name in the hidden temp folder, deleting any earlier
     * copy, then opens the trimmer with the unscaled limit from getMaximumTimeOut and the clip's
     * duration. Setting isSavedVideo blocks a save from this screen, and checkForFlashOff(true)
     * resets the take afterwards.
     */
    public class MoveVideoTask extends AsyncTask<String, String, String> {

        String oldPath = "", newPath = "";
        int duration = 0;

        public MoveVideoTask(String oldPath, int duration) {
            this.oldPath = oldPath;
            this.duration=duration;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mDialog = GlobalData.ShowLoading((Activity) mContext);
        }

        @Override
        protected String doInBackground(String... strings) {
            try {

                newPath = FileUtils.getTempHiddenDirectoryPath(BeautyCameraActivity.this) + "/selected_vid" + FileUtils.getExtensionFromPath(oldPath);
                File sourceLocation = new File(oldPath);
                if (sourceLocation.exists()) {

                    File targetLocation = new File(newPath);
                    if (targetLocation.exists()) {
                        targetLocation.delete();
                    }
                    InputStream is = null;
                    OutputStream os = null;
                    try {
                        is = new FileInputStream(sourceLocation);
                        os = new FileOutputStream(targetLocation);
                        byte[] buffer = new byte[1024];
                        int length;
                        while ((length = is.read(buffer)) > 0) {
                            os.write(buffer, 0, length);
                        }
                    } finally {
                        is.close();
                        os.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            isSavedVideo = true;
            GlobalData.HideDialog(mDialog);

            Intent intent = new Intent(mContext, NewVideoTrimmerActivity.class);
            intent.putExtra("EXTRA_VIDEO_PATH", newPath);
            intent.putExtra("VIDEO_MAX_DURATION",getMaximumTimeOut());
            intent.putExtra("VIDEO_TOTAL_DURATION",duration);
            intent.putExtra("isFrom", isFrom);
            intent.putExtra("fromKey", fromKey);
            // Same fromValue rule as openNextActiivty; in the other case a stored song title is
            // also cleared unless the screen was entered with a sound.
            if (isFromSoundId && isTrimMusic) {
                intent.putExtra("fromValue", selectedMusicPath);
            } else {
                if (!isFromSoundId && GlobalData.mSongData != null) {
                    GlobalData.mSongData.setSongTitle("");
                }
                intent.putExtra("fromValue", fromValue);
            }

            startActivity(intent);
            checkForFlashOff(true);
        }
    }

    /**
     * Retiming step for takes without added music: the constructor shows a progress dialog on the
     * UI thread, and run, itself posted to the UI thread by SaveVideo, posts videospeedManag. The
     * merged video's picture and sound are retimed together, and the editor opens with an empty
     * audio argument on success.
     */
    public class SaveThread implements Runnable {

        File noSoundVideoFile, extractedAudioFile;
        String originalVideo = "";
        Activity activity;
        SaveThread saveThread;
        String tempVideoPath = "";


        public SaveThread(Activity activity, String videoPath) {
            this.activity = activity;
            this.saveThread = this;
            this.originalVideo = videoPath;
            tempVideoPath = videoPath;
            noSoundVideoFile = new File(FileUtils.getMutedvideoPath(activity));
            extractedAudioFile = new File(FileUtils.getExtractedAudioPath(activity));


            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mDialog = GlobalData.ShowProgress(activity);
                    LogUtil.e("TAG", "SaveThread2: show progress dialog.........  ");
                }
            });
        }

        @Override
        public void run() {
            LogUtil.e("TAG", "SaveThread2: run  ");
            activity.runOnUiThread(new videospeedManag(tempVideoPath));

        }

        class videospeedManag implements Runnable {
            String videoPath = "";

            public videospeedManag(String videoPath) {
                LogUtil.e("TAG", "videospeedManag()");
                this.videoPath = videoPath;
            }

            @Override
            public void run() {
                LogUtil.e("TAG", "videospeedManag() runnn...............");
                // originalVideo is overwritten with the output path, which onSuccess then hands to
                // openNextActiivty.
                originalVideo = FileUtils.getManagedSpeedVideoPath(mContext);

             String cmd = "";

                if (selectedSpeed == .1f) {
                    cmd = "-i " + videoPath + " -vf setpts=3.0*PTS -af atempo=0.5,atempo=0.65 -max_muxing_queue_size 1024 -y -preset ultrafast " + originalVideo;

                } else if (selectedSpeed == .5f) {
                    cmd = "-i " + videoPath + " -filter_complex [0:v]setpts=PTS/0.5[v];[0:a]atempo=0.5[a] -map [v] -map [a] -y -preset ultrafast " + originalVideo;

                } else if (selectedSpeed == 2f) {
                    cmd = "-i " + videoPath + " -filter_complex [0:v]setpts=PTS/2.0[v];[0:a]atempo=2.0[a] -map [v] -map [a] -y -preset ultrafast " + originalVideo;
                } else if (selectedSpeed == 3f) {
                    cmd = "-i " + videoPath + " -vf setpts=PTS/3.0 -af atempo=2,atempo=1.5 -y -preset ultrafast " + originalVideo;
                } else {
                    cmd = "-i " + videoPath + " -filter_complex [0:v]setpts=PTS/1.0[v];[0:a]atempo=1.0[a] -map [v] -map [a] -y -preset ultrafast " + originalVideo;
                }

                // changePTS covers both streams through PTS.ALL with getFfmpegValueWithAudio's
                // factor; a failure only hides the dialog and the user stays on this screen.
                EpEditor.changePTS(videoPath, originalVideo, getFfmpegValueWithAudio(), EpEditor.PTS.ALL, new OnEditorListener() {
                    @Override
                    public void onSuccess() {

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                GlobalData.HideDialog(mDialog);
                                openNextActiivty(originalVideo, "");
                            }
                        });
                    }

                    @Override
                    public void onFailure() {
                        LogUtil.e("TAG", "run: video speeded fail==>");

                        GlobalData.HideDialog(mDialog);


                    }

                    @Override
                    public void onProgress(final float progress) {
                        LogUtil.e("TAG", "onProgress:==>" + progress);

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                int percent = ((int) (progress * 100));
                                if (percent >= 0 && percent <= 100)
                                    GlobalData.SetProgress((int) (progress * 100));

                            }
                        });
                    }
                });

            }
        }
    }

    /**
     * Prepares the song path for manageMutedVideoSpeed: a song picked on this screen is copied to
     * the temp audio record path and used only if the copy exists and is non-empty, while a
     * sound-id song is used as it is. When the copy fails, only the dialog is hidden and nothing
     * further runs.
     */
    public class SaveAsync extends AsyncTask<String, String, String> {

        private String targetPath = "";
        boolean isSuccess = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    mDialog = GlobalData.ShowLoading((Activity) mContext);
                }
            });
        }

        @Override
        protected String doInBackground(String... strings) {
            if (isAddedMusic && !isFromSoundId) {

                File targetLocation = null;
                try {
                    String newPath = FileUtils.getTempAudioRecordPath(BeautyCameraActivity.this);
                    File sourceLocation = new File(selectedMusicPath);
                    LogUtil.e(TAG, "sourceLocation==>" + sourceLocation + "\t isExist==>" + sourceLocation.exists() + "\t length==>" + sourceLocation.length());
                    if (sourceLocation.exists()) {

                        targetLocation = new File(newPath);
                        if (targetLocation.exists()) {
                            targetLocation.delete();
                        }

                        InputStream is = null;
                        OutputStream os = null;
                        is = new FileInputStream(sourceLocation);
                        os = new FileOutputStream(targetLocation);
                        byte[] buffer = new byte[1024];
                        int length;
                        while ((length = is.read(buffer)) > 0) {
                            os.write(buffer, 0, length);
                        }
                        is.close();
                        os.close();
                    } else {
                        LogUtil.e("TAG", "sourceLocation not exist");
                    }
                } catch (Exception e) {
                    LogUtil.e("TAG", "Error==>" + e.getMessage());
                    e.printStackTrace();

                }
                LogUtil.e(TAG, "targetLocation==>" + targetLocation + "\t isExist==>" + (targetLocation != null && targetLocation.exists()) + "\t length==>" + (targetLocation != null ? targetLocation.length() : 0));
                if (targetLocation == null || !targetLocation.exists() || targetLocation.length() <= 0) {
                    LogUtil.e(TAG, "doInBackground: faild to copy");

                } else {
                    isSuccess = true;
                    targetPath = targetLocation.getPath();
                }
            } else {
                isSuccess = true;
                targetPath = selectedMusicPath;
            }

            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            GlobalData.HideDialog(mDialog);
            if (isSuccess) {
                manageMutedVideoSpeed(recordPath, targetPath);
            }
        }
    }
}
