/*
 * Lets the user trim a picked video and choose a playback speed, then hands the result to
 * VideoEditingActivity. The trimmer view's length bounds are rescaled from the intent's maximum
 * and a fixed 5000 base for the selected speed, and are rebuilt whenever the user picks another
 * speed. When the trimmer reports a result, SaveThread either forwards the trimmed file as is
 * (speed 1.0) or runs an EpEditor command that writes a speed-changed copy first. The inherited
 * mDialog is shared by the loading and progress dialogs and is hidden on success, failure, error
 * or exit.
 */
package com.rallenia.bemixapp.activity;

import Jni.VideoUitls;

import VideoHandle.EpEditor;
import VideoHandle.OnEditorListener;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Toast;

import com.rallenia.bemixapp.R;
import com.rallenia.bemixapp.adapter.SpeedSelectorAdpater;
import com.rallenia.bemixapp.util.DialogAlertConfirm;
import com.rallenia.bemixapp.util.DisplayMetricsHandler;
import com.rallenia.bemixapp.util.EqualSpacingItemDecoration;
import com.rallenia.bemixapp.util.FileUtils;
import com.rallenia.bemixapp.util.GlobalData;
import com.rallenia.bemixapp.util.LogUtil;
import com.rallenia.bemixapp.videoTrimmer.HgLVideoTrimmer;
import com.rallenia.bemixapp.videoTrimmer.interfaces.OnHgLVideoListener;
import com.rallenia.bemixapp.videoTrimmer.interfaces.OnTrimVideoListener;

import java.io.File;
import java.util.ArrayList;

public class NewVideoTrimmerActivity extends BaseActivity implements OnHgLVideoListener, OnTrimVideoListener {
    private String                   path                      = "";
    private HgLVideoTrimmer          mVideoTrimmer;
    private String                   isFrom                    = "";
    private String                   fromKey                   = "";
    private String                   fromValue                 = "";
    /**
     * Fallback when the intent lacks VIDEO_MAX_DURATION; it is rescaled per speed by
     * getCalculatedMaxSpeed before reaching the trimmer.
     */
    private int                      maxDuration               = 10;
    private String                   trmmedVideoPath;
    private int                      mSelectedspeedPos         = 2; // by default 3rd position
    private int                      videoTotalDuration        = 0;
    /**
     * Starts at 1.0 to match the default list position 2, whose entry is "1.0", so the first
     * resetVideoTrimmer call uses unscaled bounds.
     */
    private float                    selectedSpeed             = 1.0f;
    private RecyclerView             rvSpeedList;
    private ArrayList<String>        speedList                 = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_video_trimmer);
        trmmedVideoPath = FileUtils.getCroppedVideoPath(this);
        Intent extraIntent = getIntent();
        if (extraIntent != null) {
            isFrom = getIntent().getStringExtra("isFrom");
            fromKey = getIntent().getStringExtra("fromKey");
            fromValue = getIntent().getStringExtra("fromValue");
            path = extraIntent.getStringExtra("EXTRA_VIDEO_PATH");
            maxDuration = extraIntent.getIntExtra("VIDEO_MAX_DURATION", 10);
            videoTotalDuration = extraIntent.getIntExtra("VIDEO_TOTAL_DURATION", 10);
            LogUtil.w("onSaveClicked", "*************maxDuration :" + maxDuration + "\t" + "videoTotalDuration: " + videoTotalDuration);
        }

        mVideoTrimmer = findViewById(R.id.timeLine);

        // Runs before the speed list exists, so the bounds are computed with selectedSpeed 1.0.
        resetVideoTrimmer(true);

        rvSpeedList = findViewById(R.id.rvSpeedList);
        rvSpeedList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        rvSpeedList.addItemDecoration(new EqualSpacingItemDecoration(DisplayMetricsHandler.dp2Px((int) getResources().getDimension(R.dimen.dp6)), 0));

        speedList.add("0.1");
        speedList.add("0.5");
        speedList.add("1.0");
        // Faster speeds are offered only for long enough sources, so that the scaled bounds fit;
        // videoTotalDuration is compared here against 10000 and 15000.
        if (videoTotalDuration >= 10000) {
            speedList.add("2.0");
        }
        if (videoTotalDuration >= 15000) {
            // The trailing space is harmless because Float.parseFloat trims whitespace, so this
            // entry parses to 3.0f and matches the 3.0f branches.
            speedList.add("3.0 ");
        }
        SpeedSelectorAdpater mAdapter = new SpeedSelectorAdpater(this, mSelectedspeedPos, speedList, new SpeedSelectorAdpater.OnSpeedSelectorListener() {
            @Override
            public void onSelectspeed(String speed, int pos) {
                // Parsing the list text gives exactly the float literals the speed branches
                // compare with, for example "0.5" becomes 0.5f, so the == checks match.
                selectedSpeed = Float.parseFloat(speedList.get(pos));
                // Picking the already selected position leaves the trimmer untouched; any other
                // pick rebuilds its bounds with the new speed.
                if (mSelectedspeedPos != pos) {
                    mSelectedspeedPos = pos;
                    resetVideoTrimmer(false);
                }
            }
        });
        rvSpeedList.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Reapplies every trimmer setting from the current fields. Only a repeat call (isFirstTime
     * false) also calls resetMetaData on the view, after the new bounds are set.
     */
    private void resetVideoTrimmer(boolean isFirstTime) {
        if (mVideoTrimmer != null) {

            int calMaxDuration = (int) getCalculatedMaxSpeed(maxDuration);
            mVideoTrimmer.setMaxDuration(calMaxDuration);

            // Example: at speed 0.5 the base 5000 becomes 2500, is raised to 3000, and becomes
            // 3100 after the +100, unless the video is shorter.
            int calMinDuration = (int) getCalculatedMinSpeed(5000);
            LogUtil.e("TAG", "RESET maxDuration = " + maxDuration + "\t calMaxDuration=>" + calMaxDuration + "\t calMinDuration=>" + calMinDuration);
            mVideoTrimmer.setMinDuration(calMinDuration);
            mVideoTrimmer.setOnTrimVideoListener(this);
            mVideoTrimmer.setOnHgLVideoListener(this);
            mVideoTrimmer.setDestinationPath(trmmedVideoPath);
            mVideoTrimmer.setVideoURI(Uri.parse(path));
            mVideoTrimmer.setVideoInformationVisibility(true);
            if (!isFirstTime) {
                mVideoTrimmer.resetMetaData();
            }
        }
    }

    @Override
    public void onTrimStarted() {
        // The dialog stored here is hidden in getResult before SaveThread replaces mDialog with a
        // progress dialog.
        mDialog = GlobalData.ShowLoading(this);
    }

    @Override
    public void getResult(final Uri contentUri) {
        // The one-second delay runs on the UI thread; it hides the loading dialog, then builds
        // SaveThread, whose constructor shows the progress dialog, and runs it on the same thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        GlobalData.HideDialog(mDialog);
                        runOnUiThread(new SaveThread(contentUri.getPath()));
                    }
                }, 1000);
            }
        });
    }

    /**
     * Every successful path ends here, for both the unchanged and the speed-changed file, so the
     * progress dialog is hidden before the next screen starts.
     */
    private void openNextActiivty(String videoPath) {
        GlobalData.HideDialog(mDialog);
        Intent intent = new Intent(NewVideoTrimmerActivity.this, VideoEditingActivity.class);
        intent.putExtra("path", videoPath);
        intent.putExtra("isFrom", isFrom);
        intent.putExtra("fromKey", fromKey);
        intent.putExtra("fromValue", fromValue);
        // audiofile carries fromValue only when isFrom equals the Rallenia string; otherwise it is
        // empty.
        if (isFrom.equals(getString(R.string.Rallenia))) {
            intent.putExtra("audiofile", fromValue);
        } else {
            intent.putExtra("audiofile", "");
        }
        startActivity(intent);
    }

    /**
     * Runnable that owns the hand-off after trimming; originalVideo starts as the trimmed file and
     * is overwritten with the speed-changed output path if a command is run.
     */
    public class SaveThread implements Runnable {

        NewVideoTrimmerActivity activity;
        SaveThread              saveThread;
        /**
         * Read by openNextActiivty as the file to forward, so videospeedManag must set it to the
         * output path before the command starts.
         */
        String                  originalVideo = "";
        /**
         * Keeps the trimmed input path after originalVideo is repointed to the output.
         */
        String                  tempVideoPath = "";
        File                    noSoundVideoFile;
        File                    extractedAudioFile;

        public SaveThread(String originalVideo) {
            LogUtil.e("TAG", "SaveThread2: run  ");
            this.activity = NewVideoTrimmerActivity.this;
            this.saveThread = this;
            this.originalVideo = originalVideo;
            this.tempVideoPath = originalVideo;
            this.noSoundVideoFile = new File(FileUtils.getMutedvideoPath(NewVideoTrimmerActivity.this));
            this.extractedAudioFile = new File(FileUtils.getExtractedAudioPath(NewVideoTrimmerActivity.this));
            // Constructing a SaveThread replaces the shared mDialog, so later HideDialog calls
            // close this progress dialog.
            mDialog = GlobalData.ShowProgress(NewVideoTrimmerActivity.this);
        }

        @Override
        public void run() {
            // selectedSpeed always comes from parsing a list entry, so 1.0f compares exactly and
            // skips re-encoding.
            if (selectedSpeed == 1.0f) {
                openNextActiivty(originalVideo);
            } else {
                runOnUiThread(new videospeedManag(tempVideoPath));
            }

        }

        /**
         * Builds and runs one EpEditor command that reads videoPath and writes to the managed
         * speed path; all outcomes are reported through OnEditorListener.
         */
        class videospeedManag implements Runnable {
            String videoPath = "";

            public videospeedManag(String path) {
                this.videoPath = path;
            }

            @Override
            public void run() {
                originalVideo = FileUtils.getManagedSpeedVideoPath(NewVideoTrimmerActivity.this);
                String cmd = "";
                // One branch per offered speed; the final else covers 1.0 and any other value with
                // a pass-through filter.
                if (selectedSpeed == 0.1f) {
                    cmd = "-i " + videoPath + " -vf setpts=3.0*PTS -af atempo=0.5,atempo=0.65 -max_muxing_queue_size 1024 -y -preset ultrafast " + originalVideo;
                } else if (selectedSpeed == 0.5f) {
                    cmd = "-i " + videoPath + " -filter_complex [0:v]setpts=PTS/0.5[v];[0:a]atempo=0.5[a] -map [v] -map [a] -y -preset ultrafast " + originalVideo;
                } else if (selectedSpeed == 2f) {
                    cmd = "-i " + videoPath + " -filter_complex [0:v]setpts=PTS/2.0[v];[0:a]atempo=2.0[a] -map [v] -map [a] -y -preset ultrafast " + originalVideo;
                } else if (selectedSpeed == 3.0f) {
                    cmd = "-i " + videoPath + " -vf setpts=PTS/3.0 -af atempo=2,atempo=1.5 -y -preset ultrafast " + originalVideo;
                } else {
                    cmd = "-i " + videoPath + " -filter_complex [0:v]setpts=PTS/1.0[v];[0:a]atempo=1.0[a] -map [v] -map [a] -y -preset ultrafast " + originalVideo;
                }

                LogUtil.e("CMD", "Command==>" + cmd);
                // The source duration is passed along with the command; the progress value
                // received in onProgress is treated as a fraction.
                EpEditor.execCmd(cmd, VideoUitls.getDuration(videoPath), new OnEditorListener() {
                    @Override
                    public void onSuccess() {
                        // originalVideo now holds the output path set at the top of run, so the
                        // next screen gets the speed-changed file.
                        openNextActiivty(originalVideo);
                    }

                    @Override
                    public void onFailure() {
                        LogUtil.e("TAG", "run: video speeded fail==>");
                        // On failure only the dialog is closed; the user stays on this screen and
                        // can pick again.
                        GlobalData.HideDialog(mDialog);
                    }

                    @Override
                    public void onProgress(final float progress) {
                        LogUtil.e("TAG", "onProgress:==>" + progress);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Example: progress 0.42 gives 42, which is forwarded; values
                                // outside 0 to 100 are dropped.
                                final int percent = (int) (progress * 100);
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
        }
    }

    @Override
    public void onVideoPrepared() {
    }

    /**
     * Scales maximumTimeOut by the speed, adds 50 and caps at videoTotalDuration. The divisions
     * are integer divisions done before widening to float. Example: 10 at speed 0.1 gives 10/3 =
     * 3, then 53, or less if the video is shorter.
     */
    private float getCalculatedMaxSpeed(int maximumTimeOut) {
        float value = maximumTimeOut;
        if (selectedSpeed == 0.1f) {
            value = maximumTimeOut / 3;
        } else if (selectedSpeed == 0.5f) {
            value = maximumTimeOut / 2;
        } else if (selectedSpeed == 2f) {
            value = maximumTimeOut * 2;
        } else if (selectedSpeed == 3.0f) {
            value = maximumTimeOut * 3;
        }
        value = value + 50;
        if (value > videoTotalDuration) {
            value = videoTotalDuration;
        }
        LogUtil.e("TAG", "getCalculatedMaxSpeed  videoTotalDuration =>" + videoTotalDuration + "\tselectedSpeed==>" + selectedSpeed + "      maximumTimeOut: ==>" + maximumTimeOut + "  value==>" + value);
        return value;
    }

    /**
     * Scales the base, rounds it up to the next of 2000, 3000 or 5000 when it is below 5000, adds
     * 100 and caps at the video length. Example: speed 0.1 gives 5000/3 = 1666, raised to 2000,
     * giving 2100. Speed 2 gives 10000, left as is, giving 10100, capped to 10000 for a 10000-long
     * video.
     */
    private float getCalculatedMinSpeed(int maximumTimeOut) {
        float value = maximumTimeOut;
        if (selectedSpeed == 0.1f) {
            value = maximumTimeOut / 3;
        } else if (selectedSpeed == 0.5f) {
            value = maximumTimeOut / 2;
        } else if (selectedSpeed == 2f) {
            value = maximumTimeOut * 2;
        } else if (selectedSpeed == 3.0f) {
            value = maximumTimeOut * 3;
        }
        if (value < 2000) {
            value = 2000;
        } else if (value < 3000) {
            value = 3000;
        } else if (value < 5000) {
            value = 5000;
        }
        value = value + 100;
        if (value > videoTotalDuration) {
            value = videoTotalDuration;
        }
        LogUtil.e("TAG", "getCalculatedMinSpeed selectedSpeed==>" + selectedSpeed + "      maximumTimeOut: ==>" + maximumTimeOut + "  value==>" + value);
        return value;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.e("tg", "resultCode = " + resultCode + " data " + data);
    }

    @Override
    public void cancelAction() {
        // Routes the trimmer's cancel through the same confirmation dialog as the back key.
        onBackPressed();
    }

    @Override
    public void onError(final String message) {
        // Hidden on the caller's thread; only the toast is posted to the UI thread.
        GlobalData.HideDialog(mDialog);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(NewVideoTrimmerActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so leaving happens only through the positive button,
        // which also destroys the trimmer view before finishing.
        new DialogAlertConfirm(this, getString(R.string.Warning), getString(R.string.give_up), getString(R.string.cancel), new DialogAlertConfirm.OnDialogButtonClickListener() {
            @Override
            public void onPositiveClick() {
                GlobalData.HideDialog(mDialog);
                mVideoTrimmer.destroy();
                finish();
            }

            @Override
            public void onNegativeClick() {
            }
        });
    }
}
