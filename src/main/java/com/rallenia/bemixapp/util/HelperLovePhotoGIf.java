/*
 * Draws a view into a new bitmap and saves frames as numbered PNGs in the gif_photo folder under
 * the temp folder.
 */
package com.rallenia.bemixapp.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Captures the sticker layer frame by frame. All frames land in one folder as
 * gif_photo_<index>.png, the pattern the ffmpeg overlay reads (gif_photo_%01d.png).
 */
public class HelperLovePhotoGIf {

    public static Bitmap getScreenshot(View view) {
        // At least 1x1, since createBitmap rejects a zero size, which a view not yet laid out has.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static String saveCurrentScreenShot(Context context, Bitmap bitmap, int index) {
        File folder = new File(FileUtils.getTempHiddenDirectoryPath(context), "gif_photo");
        folder.mkdirs();
        // A repeated index overwrites its earlier frame.
        File file = new File(folder, "gif_photo_" + index + ".png");
        try {
            FileOutputStream out = new FileOutputStream(file);
            // PNG keeps the capture's alpha, and the quality value has no effect for PNG.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The path is returned even when writing failed.
        return file.getAbsolutePath();
    }
}
