/*
 * Lets the user pick a start and end point in an audio file and returns the trimmed clip to the
 * calling screen as an activity result. Positions are kept in milliseconds in startTime and
 * endTime, while the range seekbar works in whole seconds. Values are divided by 1000 going into
 * the widget and multiplied by 1000 coming back. The first range and the allowed window come from
 * the shared music models in GlobalData and the 'from' extra. Done writes the chosen range back
 * into those models, then copyAudio either returns the original path or cuts a new file with
 * FFmpeg.
 */
package com.rallenia.bemixapp.activity;

import Jni.FFmpegCmd;
import Jni.VideoUitls;

import VideoHandle.OnEditorListener;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.rallenia.bemixapp.R;
import com.rallenia.bemixapp.util.DialogAlertConfirm;
import com.rallenia.bemixapp.util.FileUtils;
import com.rallenia.bemixapp.util.GlobalData;
import com.rallenia.bemixapp.util.LogUtil;
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarFinalValueListener;
import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;

public class AudioTrimmerActivity extends BaseActivity {
    private CrystalRangeSeekbar rangeSeekbar;
    private TextView tvMin, tvMax, tv_start_main_range, tv_main_range, tv_end_main_range;
    private ImageView iv_play_pause;
    private MediaPlayer mPlayer;
    private String audio_path = "";
    private String intentFrom = "";
    /**
     * Selected range in milliseconds. It is set from the shared models in initViews and changes
     * only when the user releases a seekbar thumb.
     */
    private long startTime = 0, endTime = 0;
    /**
     * Audio length in milliseconds. It is first read from the 'duration' extra and replaced by a
     * music model's total duration when one is used. copyAudio compares against it to detect an
     * untouched full range.
     */
    private long totalDuration = 0;
    /**
     * Posted with a delay equal to the selected length, so preview playback pauses at endTime
     * instead of running to the end of the file.
     */
    private Runnable stopPlayerTask = new Runnable() {
        @Override
        public void run() {
            pausePlayer();
        }
    };
    /**
     * Created on the thread that builds the activity, so stopPlayerTask runs on that thread's
     * looper. pausePlayer removes any pending post.
     */
    private Handler handlerStopTrack = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131558428);
        // The 'from' extra must be present because initViews calls equals on it. 'duration'
        // defaults to 0 when absent.
        audio_path = getIntent().getStringExtra("audio_path");
        totalDuration = getIntent().getLongExtra("duration", 0);
        intentFrom = getIntent().getStringExtra("from");
        initViews();
    }

    private void initViews() {
        rangeSeekbar = (CrystalRangeSeekbar) findViewById(R.id.rangeSeekbar);
        tvMin = (TextView) findViewById(R.id.textMin);
        tvMax = (TextView) findViewById(R.id.textMax);
        iv_play_pause = (ImageView) findViewById(R.id.iv_play_pause);
        tv_start_main_range = (TextView) findViewById(R.id.tv_start_main_range);
        tv_end_main_range = (TextView) findViewById(R.id.tv_end_main_range);
        tv_main_range = (TextView) findViewById(R.id.tv_main_range);

        rangeSeekbar.setMinValue(0);
        // Music mode fixes the gap between the thumbs to the video length in seconds, so the user
        // slides a window matching the video. For example, a 15000 ms video gives a fixed gap of
        // 15.
        if (intentFrom.equals("Music")) {
            LogUtil.e("TAG", "initViews: GlobalData.videoDuration==>" + GlobalData.videoDuration);

            rangeSeekbar.setFixGap(GlobalData.videoDuration / 1000);
            tv_main_range.setText(FileUtils.makeShortTimeString(this, GlobalData.videoDuration / 1000));
            endTime = GlobalData.videoDuration;
            startTime = 0;
            endTime = totalDuration;

            // The original model is preferred when it refers to this same file, so an earlier trim
            // is restored. Otherwise the selected model supplies the starting values.
            if (GlobalData.originalMusicModel != null && GlobalData.originalMusicModel.getOriginalFilePath().equals(audio_path)) {
                totalDuration = GlobalData.originalMusicModel.getTotalDuration();
                audio_path = GlobalData.originalMusicModel.getOriginalFilePath();
                // Seekbar values are seconds, so fractions are truncated. A model with a 95500 ms
                // total and a 30500 ms end gives max 95 and right thumb 30.
                rangeSeekbar.setMaxValue(totalDuration / 1000);
                rangeSeekbar.setMinStartValue(GlobalData.originalMusicModel.getStartDuration() / 1000);
                rangeSeekbar.setMaxStartValue(GlobalData.originalMusicModel.getEndDuration() / 1000);
                startTime = GlobalData.originalMusicModel.getStartDuration();
                endTime = GlobalData.originalMusicModel.getEndDuration();
            } else {
                if (GlobalData.selectedMusicModel != null) {
                    totalDuration = GlobalData.selectedMusicModel.getTotalDuration();
                    audio_path = GlobalData.selectedMusicModel.getOriginalFilePath();
                    rangeSeekbar.setMaxValue(totalDuration / 1000);
                    rangeSeekbar.setMinStartValue(GlobalData.selectedMusicModel.getStartDuration() / 1000);
                    rangeSeekbar.setMaxStartValue(GlobalData.selectedMusicModel.getEndDuration() / 1000);
                    startTime = GlobalData.selectedMusicModel.getStartDuration();
                    endTime = GlobalData.selectedMusicModel.getEndDuration();
                }
            }
        } else {
            // Any other source defaults to the whole file with a minimum 5 second gap between
            // thumbs, unless the original model holds an earlier trim to restore.
            startTime = 0;
            endTime = totalDuration;
            if (GlobalData.originalMusicModel != null) {
                totalDuration = GlobalData.originalMusicModel.getTotalDuration();
                audio_path = GlobalData.originalMusicModel.getOriginalFilePath();
                LogUtil.e("TAG", "totalDuration==>" + totalDuration);
                LogUtil.e("TAG", "audio_path==>" + audio_path);

                rangeSeekbar.setMaxValue(totalDuration / 1000);
                LogUtil.w("RangeBar", "2_setMinStartValue : " + GlobalData.originalMusicModel.getStartDuration());
                LogUtil.e("RangeBar", "2_setMaxStartValue : " + GlobalData.originalMusicModel.getEndDuration());
                rangeSeekbar.setMinStartValue(GlobalData.originalMusicModel.getStartDuration() / 1000);
                rangeSeekbar.setMaxStartValue(GlobalData.originalMusicModel.getEndDuration() / 1000);
                tv_main_range.setText(FileUtils.makeShortTimeString(this, (GlobalData.originalMusicModel.getEndDuration() - GlobalData.originalMusicModel.getStartDuration()) / 1000));
                startTime = GlobalData.originalMusicModel.getStartDuration();
                endTime = GlobalData.originalMusicModel.getEndDuration();
            } else {
                rangeSeekbar.setMaxValue(totalDuration / 1000);
                tv_main_range.setText(FileUtils.makeShortTimeString(this, totalDuration / 1000));
            }

            rangeSeekbar.setGap(5);
        }
        // Pushes the values configured above into the widget, so it comes after every setter.
        rangeSeekbar.apply();
        tvMin.setText(FileUtils.makeShortTimeString(this, 0));
        // The outer labels always show 0 to the full length. The inner start and end labels start
        // the same way until a thumb moves.
        tvMax.setText(FileUtils.makeShortTimeString(this, totalDuration / 1000));
        tv_start_main_range.setText(FileUtils.makeShortTimeString(this, 0));
        tv_end_main_range.setText(FileUtils.makeShortTimeString(this, totalDuration / 1000));

        iv_play_pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap while playing pauses. Otherwise the icon switches and a fresh player
                // starts from startTime.
                if (mPlayer != null && mPlayer.isPlaying()) {
                    pausePlayer();
                } else {
                    iv_play_pause.setImageResource(2131231128);
                    setUpAudiioPlayer();
                }
            }
        });

        findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel leaves without calling setResult, so the caller gets no data back.
                releasePlayer();
                finish();
            }
        });

        findViewById(R.id.tv_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playback is paused first so no preview keeps running while the range is stored
                // and the clip is produced.
                pausePlayer();
                if (intentFrom.equals("Camera")) {
                    if (GlobalData.originalMusicModel != null) {
                        LogUtil.e("TAG", "onClick:startTime==> " + startTime);
                        LogUtil.e("TAG", "onClick:endTime==> " + endTime);
                        GlobalData.originalMusicModel.setStartDuration(startTime);
                        GlobalData.originalMusicModel.setEndDuration(endTime);
                    }
                    copyAudio();
                } else {
                    //Music
                    if ((endTime - startTime) > GlobalData.videoDuration) {
                        // Reached when the selected span exceeds the video length, for example
                        // 20000 ms against a 15000 ms video. The screen stays open.
                        Toast.makeText(AudioTrimmerActivity.this, getString(2131820934), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The range goes to the original model when it holds this same file, otherwise
                    // to the selected model, mirroring how initViews chose the starting values.
                    if (GlobalData.originalMusicModel != null) {
                        if (GlobalData.originalMusicModel.getOriginalFilePath().equals(audio_path)) {
                            GlobalData.originalMusicModel.setStartDuration(startTime);
                            GlobalData.originalMusicModel.setEndDuration(endTime);
                        } else {
                            if (GlobalData.selectedMusicModel != null) {
                                GlobalData.selectedMusicModel.setStartDuration(startTime);
                                GlobalData.selectedMusicModel.setEndDuration(endTime);
                            }
                        }
                    } else {
                        if (GlobalData.selectedMusicModel != null) {
                            GlobalData.selectedMusicModel.setStartDuration(startTime);
                            GlobalData.selectedMusicModel.setEndDuration(endTime);
                        }

                    }

                    copyAudio();
                }
            }
        });

        rangeSeekbar.setOnRangeSeekbarChangeListener(new OnRangeSeekbarChangeListener() {
            @Override
            public void valueChanged(Number minValue, Number maxValue) {
                pausePlayer();
                // Dragging only updates the labels with second values. startTime and endTime
                // change in finalValue below, so a drag in progress does not affect playback or
                // Done.
                tv_main_range.setText(FileUtils.makeShortTimeString(AudioTrimmerActivity.this, maxValue.intValue() - minValue.intValue()));
                tv_start_main_range.setText(FileUtils.makeShortTimeString(AudioTrimmerActivity.this, minValue.intValue()));
                tv_end_main_range.setText(FileUtils.makeShortTimeString(AudioTrimmerActivity.this, maxValue.intValue()));
            }
        });
        rangeSeekbar.setOnRangeSeekbarFinalValueListener(new OnRangeSeekbarFinalValueListener() {
            @Override
            public void finalValue(Number minValue, Number maxValue) {
                pausePlayer();
                // Converts seconds back to milliseconds. Fractions dropped on the way in are not
                // recovered, so 30500 ms comes back as 30000.
                startTime = minValue.intValue() * 1000;
                endTime = maxValue.intValue() * 1000;
            }
        });
    }

    private void pausePlayer() {
        // Works with no player or a paused one: the icon is reset and any pending stop task is
        // removed, so an old timer cannot cut a later playback short.
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.pause();
        }
        iv_play_pause.setImageResource(2131231134);
        handlerStopTrack.removeCallbacks(stopPlayerTask);
    }

    private void setUpAudiioPlayer() {
        LogUtil.e("TAG", "setUpAudiioPlayer: ");
        try {
            // Each play builds a new MediaPlayer, so the earlier playback position is discarded
            // and playback restarts at startTime.
            if (mPlayer != null && mPlayer.isPlaying()) {
                mPlayer.stop();
            }
            releasePlayer();
            mPlayer = new MediaPlayer();
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mPlayer.setDataSource(AudioTrimmerActivity.this, Uri.parse(audio_path));
            mPlayer.prepare();
            // Moves playback to the start of the range. startTime is in milliseconds, the unit
            // MediaPlayer.seekTo takes.
            mPlayer.seekTo((int) startTime);
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Starts playback and arms stopPlayerTask for endTime minus startTime
                    // milliseconds. For example, a 5000 to 20000 ms range pauses after 15000 ms.
                    mPlayer.start();
                    //Call the runnable for the amount of time you want to play the track in milliseconds
                    handlerStopTrack.postDelayed(stopPlayerTask, (endTime - startTime));
                }
            });
        } catch (Exception e) {
            // Any setup error, such as an unreadable path, drops the player and restores the play
            // icon, so the next tap starts over.
            e.printStackTrace();
            releasePlayer();
            iv_play_pause.setImageResource(2131231134);
        }
    }

    private void copyAudio() {
        // An untouched full range skips FFmpeg and returns the source path directly.
        if (startTime == 0 && endTime == totalDuration) {
            MoveToPreviousActivity(audio_path);
        } else {
            mDialog = GlobalData.ShowProgress(this);
            // The output path depends on the source: 0 is passed for Music and 1 for any other
            // value of 'from'.
            String finalAudioPath = FileUtils.getTempCropAudioPath(this, intentFrom.equals("Music") ? 0 : 1);

            // -ss sets the start and -t the length, both from whole seconds. -map 0:a keeps only
            // the input's audio streams, and -y overwrites an earlier crop. For example, 5000 to
            // 20000 ms gives a 5 s start and a 15 s length.
            String[] command = {"ffmpeg", "-ss", FileUtils.makeShortTimeString(this, startTime / 1000), "-t", FileUtils.makeShortTimeString(this, (endTime - startTime) / 1000),
                    "-i", audio_path, "-map", "0:a", "-shortest", "-y", finalAudioPath};

            // Each callback below does its UI work through runOnUiThread.
            FFmpegCmd.exec(command, VideoUitls.getDuration(audio_path), new OnEditorListener() {
                @Override
                public void onSuccess() {
                    AudioTrimmerActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            GlobalData.HideDialog(mDialog);

                            MoveToPreviousActivity(finalAudioPath);
                        }
                    });
                }

                @Override
                public void onFailure() {
                    LogUtil.e("TAG", "onFailure: EpEditor");
                    AudioTrimmerActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            GlobalData.HideDialog(mDialog);
                            // A failed cut still finishes with RESULT_OK. It returns the untrimmed
                            // source path together with the chosen START and END.
                            MoveToPreviousActivity(audio_path);
                        }
                    });
                }

                @Override
                public void onProgress(float progress) {
                    AudioTrimmerActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Progress is scaled to a percentage, and values outside 0 to 100 are
                            // not passed to the dialog.
                            int percent = (int) (progress * 100);
                            if ((percent >= 0 && percent <= 100)) {
                                AudioTrimmerActivity.this.runOnUiThread(new Runnable() {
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

    private void MoveToPreviousActivity(String finalAudioPath) {
        // Releases the player before finishing so no audio keeps playing after the result is set.
        releasePlayer();
        Bundle conData = new Bundle();
        conData.putString("INTENT_AUDIO_FILE", finalAudioPath);
        conData.putBoolean("IS_EDITED", true);
        // START and END are in milliseconds, the same values Done saved into the music model.
        conData.putLong("START", startTime);
        conData.putLong("END", endTime);

        Intent intent = new Intent();
        intent.putExtras(conData);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Portrait is forced only below Android 8.0. On 8.0 and later the requested orientation is
        // left unchanged here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen stops and frees the player, so play must be tapped again after
        // returning. onDestroy and releasePlayer then find it null.
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releasePlayer();
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation instead of closing. Only the positive button releases the
        // player and finishes, and the negative one leaves everything as it was.
        new DialogAlertConfirm(this, getString(2131820586), getString(2131820849), getString(2131820992),
                new DialogAlertConfirm.OnDialogButtonClickListener() {
                    @Override
                    public void onPositiveClick() {
                        releasePlayer();
                        finish();
                    }

                    @Override
                    public void onNegativeClick() {
                    }
                });
    }

    private void releasePlayer() {
        // The null check lets this run repeatedly without releasing twice: from Cancel, back,
        // onDestroy and before each new player.
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }
}
