// Stands in for EpMedia's EpEditor (VideoHandle): runs Debian's ffmpeg (/usr/bin/ffmpeg) on the calling
// thread with the command split at spaces, reports progress from ffmpeg's "time=" against the given
// duration (in microseconds), then onSuccess on exit 0, else onFailure.
package VideoHandle;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import Jni.FileUtils;
import Jni.VideoUitls;

public class EpEditor {

    static final String FFMPEG = "/usr/bin/ffmpeg";
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");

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
        List<String> command = new ArrayList<>();
        command.add(FFMPEG);
        command.addAll(Arrays.asList(cmd.trim().split(" +")));
        boolean success;
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            process.getOutputStream().close();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                Matcher m = TIME.matcher(line);
                if (m.find() && duration > 0) {
                    double seconds = Integer.parseInt(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60
                            + Double.parseDouble(m.group(3));
                    onEditorListener.onProgress((float) (seconds * 1e6 / duration));
                }
            }
            success = process.waitFor() == 0;
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
            success = false;
        }
        if (success) {
            onEditorListener.onProgress(1);
            onEditorListener.onSuccess();
        } else {
            onEditorListener.onFailure();
        }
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
