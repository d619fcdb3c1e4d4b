/*
 * Does for a TextureView what the SurfaceView variant does, with the view acting as its own
 * SurfaceTextureListener. The SurfaceTexture itself is handed to the FitViewHelper when it becomes
 * available, size changes are forwarded, and destruction is reported. Only the pipeline can be set
 * here; there are no scale-type or rotation setters.
 */
package cn.garlavik.ezfilter.core.environment;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

import cn.garlavik.ezfilter.core.RenderPipeline;

/**
 * A TextureView showing a pipeline, the whole frame inside the view. Its GL thread runs only
 * while the view's SurfaceTexture exists.
 */
public class TextureFitView extends TextureView implements TextureView.SurfaceTextureListener {

    private final FitViewHelper mHelper = new FitViewHelper();

    public TextureFitView(Context context) {
        this(context, null);
    }

    public TextureFitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void setRenderPipeline(RenderPipeline pipeline) {
        mHelper.setRenderPipeline(pipeline);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The first size comes only in this callback, so it is forwarded straight after the
        // surface, in that order.
        mHelper.onSurfaceCreated(surface);
        mHelper.onSurfaceChanged(width, height);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        mHelper.onSurfaceChanged(width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        mHelper.onSurfaceDestroyed();
        // Returning true lets TextureView release the SurfaceTexture itself once this returns.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
