/*
 * Static helpers that return a MediaCodec input or output ByteBuffer for a buffer index. On
 * Lollipop and later they call the per-index accessor. On older versions they index into the whole
 * buffer array. The class also keeps a list of two YUV 420 color formats.
 */
package cn.garlavik.ezfilter.media.util;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.os.Build;

import java.nio.ByteBuffer;

public class CodecUtil {

    // YUV 420 color formats recognized for codec input buffers.
    private static int[] sRecognizedFormats = new int[] {
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
    };

    public static ByteBuffer getInputBuffer(MediaCodec codec, int index) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return codec.getInputBuffer(index);
        } else {
            // Before API 21 the index selects from the array that getInputBuffers returns, so an
            // index outside it throws ArrayIndexOutOfBoundsException.
            return codec.getInputBuffers()[index];
        }
    }

    public static ByteBuffer getOutputBuffer(MediaCodec codec, int index) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return codec.getOutputBuffer(index);
        } else {
            return codec.getOutputBuffers()[index];
        }
    }
}
