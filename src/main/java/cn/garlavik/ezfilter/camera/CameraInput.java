package cn.garlavik.ezfilter.camera;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;

import cn.garlavik.ezfilter.core.SurfaceTextureInput;

/**
 * Start point of a camera pipeline. The caller opens and sets up the camera (display orientation
 * included); this starts its preview into the pipeline's SurfaceTexture on the GL thread. When
 * the caller set a quarter-turn "rotation" parameter (portrait), the frame is the preview size
 * turned: a 1280x720 preview gives 720x1280 frames.
 */
public class CameraInput extends SurfaceTextureInput {

    private final Camera mCamera;
    private final int mWidth;
    private final int mHeight;

    public CameraInput(Camera camera, Camera.Size previewSize) {
        mCamera = camera;
        int rotation = 0;
        try {
            rotation = Integer.parseInt(camera.getParameters().get("rotation"));
        } catch (RuntimeException ignored) {
        }
        boolean turned = rotation % 180 != 0;
        mWidth = turned ? previewSize.height : previewSize.width;
        mHeight = turned ? previewSize.width : previewSize.height;
    }

    @Override
    protected void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture) {
        try {
            // A preview still running into an earlier SurfaceTexture must stop before the switch.
            mCamera.stopPreview();
            mCamera.setPreviewTexture(surfaceTexture);
            mCamera.startPreview();
        } catch (Exception e) {
            // The camera may have been released before the GL thread got here.
            Log.w("CameraInput", "preview", e);
        }
    }

    @Override
    public int getWidth() {
        return mWidth;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }
}
