/*
 * Overlays a folder of image files on the video as a looping animation. The constructor lists and
 * orders the files, picks a decode sample size from the first one and installs a blending shader.
 * initShaderHandles creates the overlay texture, and onDraw turns elapsed time into mFrameIndex.
 * bindShaderValues compares mFrameIndex with mLoadedIndex and uploads a new frame only when they
 * differ. With no files the shader is never replaced, and every GL step here is skipped.
 */
package com.rallenia.bemixapp.render.particle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Comparator;

import cn.garlavik.ezfilter.core.FilterRender;

/**
 * Magic effect: the image frames in <baseUri>/<framesFolderName>/ play in a loop at frameRate
 * frames a second, drawn over the video with their transparency. Frames are decoded one at a time
 * on the GL thread when they are due.
 */
public class RoseRendor extends FilterRender {

    private final File[] mFrames;
    private final int mFrameRate;
    /**
     * Shared by every decode. After the constructor it holds the sample size for all frames, with
     * inJustDecodeBounds off.
     */
    private final BitmapFactory.Options mOptions = new BitmapFactory.Options();
    private final long mStartTime;
    private int mFrameIndex;
    /**
     * −1 never equals a real index, so the first bind always decodes a frame.
     */
    private int mLoadedIndex = -1;
    private int mOverlayTexture;
    private int mOverlayHandle;

    public RoseRendor(Context context, String baseUri, int frameRate, String framesFolderName) {
        // listFiles returns null when the path is not a readable directory. That case becomes an
        // empty array, so later code needs only length checks.
        File[] frames = new File(Uri.parse(baseUri).getPath(), framesFolderName).listFiles();
        mFrames = frames != null ? frames : new File[0];
        // frame_2 before frame_10: shorter names first, then by name
        Arrays.sort(mFrames, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                int byLength = a.getName().length() - b.getName().length();
                return byLength != 0 ? byLength : a.getName().compareTo(b.getName());
            }
        });
        // Rates below 1 become 1; a zero rate would freeze the index at 0, and a negative one
        // would make it negative.
        mFrameRate = Math.max(1, frameRate);
        mStartTime = System.currentTimeMillis();
        // With no frames, the base shader is left in place.
        if (mFrames.length == 0) {
            return;
        }
        // Large frames are decoded at most about 720 pixels wide.
        mOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mFrames[0].getPath(), mOptions);
        mOptions.inJustDecodeBounds = false;
        mOptions.inSampleSize = 1;
        // Only powers of two are tried. Width 3000 gives 4 (decoded 750), 1440 gives 2 (decoded
        // 720), and 1000 stays 1. A first frame whose bounds cannot be read leaves the size at 1.
        while (mOptions.outWidth / (mOptions.inSampleSize * 2) >= 720) {
            mOptions.inSampleSize *= 2;
        }
        // With a premultiplied overlay of alpha 0.25 and rgb (0.25, 0, 0) over a base of 0.8 gray,
        // the result is (0.85, 0.6, 0.6), with the base's alpha kept.
        setFragmentShader("precision mediump float;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform sampler2D overlayTexture;\n" +
                "varying vec2 textureCoordinate;\n" +
                "void main() {\n" +
                "    vec4 base = texture2D(inputImageTexture, textureCoordinate);\n" +
                "    // bitmaps are uploaded top row first, and their colours come premultiplied\n" +
                "    vec4 overlay = texture2D(overlayTexture, vec2(textureCoordinate.x, 1.0 - textureCoordinate.y));\n" +
                "    gl_FragColor = vec4(base.rgb * (1.0 - overlay.a) + overlay.rgb, base.a);\n" +
                "}");
    }

    @Override
    protected void initShaderHandles() {
        super.initShaderHandles();
        if (mFrames.length == 0) {
            return;
        }
        mOverlayHandle = GLES20.glGetUniformLocation(mProgramHandle, "overlayTexture");
        mOverlayTexture = createTexture(GLES20.GL_TEXTURE_2D);
        // Transparent until the first frame is decoded.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, 1, 1, 0, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, ByteBuffer.allocateDirect(4));
        // Reset so that, if this runs again, the new texture gets the current frame uploaded at
        // the next bind.
        mLoadedIndex = -1;
    }

    @Override
    protected void onDraw() {
        super.onDraw();
        if (mFrames.length > 0) {
            // Elapsed milliseconds times the rate, divided by 1000 in long arithmetic, wraps round
            // the frame count. 2500 ms at 24 fps with 30 frames gives 60 % 30 = frame 0.
            mFrameIndex = (int) ((System.currentTimeMillis() - mStartTime) * mFrameRate / 1000 % mFrames.length);
        }
    }

    @Override
    protected void bindShaderValues() {
        super.bindShaderValues();
        if (mFrames.length == 0) {
            return;
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mOverlayTexture);
        // Decoding happens only when the frame changes, so draws between frame changes reuse the
        // uploaded texture.
        if (mFrameIndex != mLoadedIndex) {
            Bitmap frame = BitmapFactory.decodeFile(mFrames[mFrameIndex].getPath(), mOptions);
            // A file that fails to decode leaves the previous frame in the texture.
            if (frame != null) {
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, frame, 0);
                // texImage2D has already copied the pixels into GL, so the bitmap is freed at once
                // rather than left to garbage collection.
                frame.recycle();
            }
            // Set even when decoding failed, so a bad file is retried only when its index comes
            // round again, not on every draw.
            mLoadedIndex = mFrameIndex;
        }
        // The sampler is pointed at unit 1, the unit activated above for the overlay texture.
        GLES20.glUniform1i(mOverlayHandle, 1);
    }
}
