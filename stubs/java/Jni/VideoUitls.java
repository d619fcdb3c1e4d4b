// Stands in for EpMedia's VideoUitls (Jni): a media file's duration from Debian's ffprobe.
package Jni;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class VideoUitls {

    /** Microseconds: the video track's duration, else the audio track's, else 0. */
    public static long getDuration(String path) {
        long video = 0, audio = 0;
        try {
            Process process = new ProcessBuilder("/usr/bin/ffprobe", "-v", "error", "-show_entries",
                    "stream=codec_type,duration", "-of", "csv=p=0", path).redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.trim().split(",");
                if (fields.length < 2 || !fields[1].matches("[0-9.]+")) {
                    continue;
                }
                long us = (long) (Double.parseDouble(fields[1]) * 1e6);
                if ("video".equals(fields[0]) && video == 0) {
                    video = us;
                } else if ("audio".equals(fields[0]) && audio == 0) {
                    audio = us;
                }
            }
            process.waitFor();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
        return video > 0 ? video : audio;
    }
}
