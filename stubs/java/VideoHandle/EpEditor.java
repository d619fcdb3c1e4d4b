// Stands in for EpMedia's EpEditor (VideoHandle): splits the command at spaces and hands it to
// FFmpegCmd, which runs Debian's ffmpeg.
package VideoHandle;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import Jni.FFmpegCmd;
import Jni.FileUtils;
import Jni.VideoUitls;

public class EpEditor {

    public enum PTS {
        VIDEO,
        AUDIO,
        ALL
    }

    public static class OutputOption {

        String outPath;

        public OutputOption(String outPath) {
            this.outPath = outPath;
        }
    }

    public static void execCmd(String cmd, long duration, OnEditorListener onEditorListener) {
        FFmpegCmd.exec(("ffmpeg " + cmd.trim()).split(" +"), duration, onEditorListener);
    }

    /** Joins the clips one after another (ffmpeg's concat demuxer, streams copied). */
    public static void mergeByLc(Context context, List<EpVideo> epVideos, OutputOption outputOption, OnEditorListener onEditorListener) {
        List<String> paths = new ArrayList<>();
        long duration = 0;
        for (EpVideo video : epVideos) {
            paths.add(video.getVideoPath());
            duration += VideoUitls.getDuration(video.getVideoPath());
        }
        String dir = context.getCacheDir().getAbsolutePath() + File.separator;
        FileUtils.writeTxtToFile(paths, dir, "mergeList.txt");
        execCmd("-y -f concat -safe 0 -i " + dir + "mergeList.txt -c copy " + outputOption.outPath, duration, onEditorListener);
    }

    /** Plays the video and/or audio times faster (times below 1: slower). */
    public static void changePTS(String videoin, String out, float times, PTS pts, OnEditorListener onEditorListener) {
        StringBuilder atempo = new StringBuilder();
        float rest = times;
        while (rest > 2f) {
            atempo.append("atempo=2.0,");
            rest /= 2f;
        }
        while (rest < 0.5f) {
            atempo.append("atempo=0.5,");
            rest /= 0.5f;
        }
        atempo.append("atempo=").append(rest);
        String cmd;
        if (pts == PTS.VIDEO) {
            cmd = "-y -i " + videoin + " -filter_complex [0:v]setpts=PTS/" + times + "[v] -map [v] -map 0:a? -c:a copy " + out;
        } else if (pts == PTS.AUDIO) {
            cmd = "-y -i " + videoin + " -filter_complex [0:a]" + atempo + "[a] -map 0:v? -map [a] -c:v copy " + out;
        } else {
            cmd = "-y -i " + videoin + " -filter_complex [0:v]setpts=PTS/" + times + "[v];[0:a]" + atempo + "[a] -map [v] -map [a] " + out;
        }
        execCmd(cmd, (long) (VideoUitls.getDuration(videoin) / times), onEditorListener);
    }
}
