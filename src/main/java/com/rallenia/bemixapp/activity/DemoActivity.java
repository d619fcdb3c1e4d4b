/*
 * A demo screen that mixes a background audio track into a video with FFmpeg-style command strings
 * as soon as it is created. onCreate reads media durations, builds the command, and passes it to
 * EpEditor.execCmd, whose listener logs success, failure and progress. GetTime turns a millisecond
 * count into the timestamp used to trim the audio input.
 */
package com.rallenia.bemixapp.activity;

import Jni.VideoUitls;

import VideoHandle.EpEditor;
import VideoHandle.OnEditorListener;

import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;

import cn.garlavik.ezfilter.media.util.MediaUtil;

import com.rallenia.bemixapp.R;
import com.rallenia.bemixapp.util.LogUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DemoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demo);

        // The raw duration is divided by 1,000,000 and truncated to an int, and is only logged.
        int endLength = (int) (VideoUitls.getDuration("/storage/emulated/0/RalleNia/.tmp/finalEffectVideo_1561980400329.mp4") / 1000000);
        LogUtil.w("VideoLength", ">>" + endLength);

        String amix = "amerge,pan=stereo|c0<c0+c2|c1<c1+c3";
        // When the video is longer than the audio, amix with duration=first is chosen; otherwise
        // the two stereo streams are merged into four channels and panned back down to two.
        if (VideoUitls.getDuration("/storage/emulated/0/RalleNia/.tmp/finalEffectVideo_1561980400329.mp4") > VideoUitls.getDuration("/storage/emulated/0/RalleNia/.tmp/audio.mp3")) {
            amix = "amix=inputs=2:duration=first";
        }

        String musicCmd = "-y -i /storage/emulated/0/RalleNia/.tmp/finalEffectVideo_1561980400329.mp4 -i /storage/emulated/0/RalleNia/.tmp/audio.mp3 -filter_complex [0:a]aformat=sample_fmts=fltp:sample_rates=44100:channel_layouts=stereo,volume=1.0[a0];[1:a]aformat=sample_fmts=fltp:sample_rates=44100:channel_layouts=stereo,volume=1.0[a1];[a0][a1]" + amix + "[a] -map [a] -ac 2 -c:v copy -map 0:v:0 /storage/emulated/0/RalleNia/.tmp/final.mp4";

        final String filePath = "/storage/emulated/0/SideSync/OrignalEffect.mp4";
        final String audioPath = "/storage/emulated/0/SideSync/krissh.mp3";
        final String dest = "/storage/emulated/0/SideSync/finalWithLarge1.mp4";

        LogUtil.e("VideoProcessing", MediaUtil.getMetadata(filePath).duration + " V > A " + MediaUtil.getMetadata(audioPath).duration);

        boolean mp4GreaterThanMp3 = MediaUtil.getMetadata(filePath).duration > MediaUtil.getMetadata(audioPath).duration;

        // Example: a 10000 ms video gives 10000 - 1250 = 8750, so the string is "-ss 00:00:00.000
        // -t 00:00:08.750 ".
        String time = "-ss 00:00:00.000 -t " + GetTime(MediaUtil.getMetadata(filePath).duration - 1250) + " ";

        // The audio input is cut to the video length when it is not shorter than the video
        String isGreater = "";

        // The trim string is placed just before the second -i, so it acts as an input option on
        // the audio file only.
        if (!mp4GreaterThanMp3)
            isGreater = time;

        // The scale filter uses width 576 with -1, which keeps the aspect ratio. The maps take the
        // video stream of input 0 and the mixed [a] label.
        String mixure = "-vf scale=576:-1 -map 0:v:0 -map [a] -b 1250k -minrate 1250k -maxrate 1500k -bufsize 2048k -preset superfast ";

        String input = "-i ";
        // The video's sound is mixed at 0.5 and the music at 0.8. With duration=first, the mix
        // ends when the video's audio ends.
        String filterComplex = "-filter_complex [0:a]volume=0.5[a1];[1:a]volume=0.8[a2];[a1][a2]amix=inputs=2:duration=first[a] ";

        String finalCmd = "-y " + input + filePath + " " + isGreater + input + audioPath + " " +
                filterComplex + mixure + dest;

        LogUtil.w("VideoLength", ">>" + finalCmd + "\n" + MediaUtil.getMetadata(filePath).duration);
        // Success and progress are posted to the UI thread, while failure is logged on whatever
        // thread calls the listener.
        EpEditor.execCmd(String.valueOf(finalCmd), VideoUitls.getDuration(filePath), new OnEditorListener() {
            @Override
            public void onSuccess() {
                DemoActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        LogUtil.e("VideoProcessing", "Added_onSuccess: ");
                    }
                });
            }

            @Override
            public void onFailure() {
                LogUtil.e("VideoProcessing", "Added_onFailure");
            }

            @Override
            public void onProgress(final float progress) {
                DemoActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Example: a progress of 0.42 gives 42. Values outside 0 to 100 are not
                        // logged.
                        int per = (int) (progress * 100);
                        if (per >= 0 && per <= 100) {
                            LogUtil.e("VideoProcessing", "Contact_onProgress : " + (int) (progress * 100));
                        }
                    }

                });
            }
        });

        String temp = Environment.getExternalStorageDirectory().getPath() + "/123";

        File file = new File(temp);
    }

    private String GetTime(long ms) {
        // UTC keeps the local zone offset out of the hour field, so the millisecond count reads as
        // an elapsed time.
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss.SSS");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(new Date(ms));
    }

}
