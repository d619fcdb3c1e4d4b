// Stands in for EpMedia's FileUtils (Jni): writes a concat list for ffmpeg.
package Jni;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.List;

public class FileUtils {

    /** Replaces dir + fileName with one "file <path>" line per path. */
    public static void writeTxtToFile(List<String> strcontent, String filePath, String fileName) {
        File file = new File(filePath + fileName);
        try {
            new File(filePath).mkdirs();
            file.delete();
            Writer writer = new FileWriter(file);
            for (String path : strcontent) {
                writer.write("file " + path + "\r\n");
            }
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
