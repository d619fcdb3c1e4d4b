// Stands in for EpMedia's FFmpegCmd (Jni): runs Debian's ffmpeg (/usr/bin/ffmpeg) on the calling thread
// with an argument list whose first entry names the program, so a path with spaces stays one argument.
// Progress comes from ffmpeg's "time=" against the given duration (in microseconds), then onSuccess on
// exit 0, else onFailure.
package Jni;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import VideoHandle.OnEditorListener;

public class FFmpegCmd {

    private static final String FFMPEG = "/usr/bin/ffmpeg";
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");

    public static void exec(String[] cmds, long duration, OnEditorListener onEditorListener) {
        List<String> command = new ArrayList<>();
        command.add(FFMPEG);
        command.addAll(Arrays.asList(cmds).subList(1, cmds.length));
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
}
