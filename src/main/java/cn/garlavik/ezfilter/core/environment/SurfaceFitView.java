/*
 * Forwards this SurfaceView's settings and its surface lifecycle to one FitViewHelper that lives
 * as long as the view. The constructor registers the view as its own holder callback. The holder's
 * created, changed and destroyed events then reach the helper in that order: the holder's Surface
 * is passed on creation, and only the new size on each change.
 */
package cn.garlavik.ezfilter.core.environment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cn.garlavik.ezfilter.core.RenderPipeline;

/**
 * A SurfaceView showing a pipeline. Its GL thread runs only while the surface exists.
 */
public class SurfaceFitView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Made with the view, so the setters can reach the helper before any surface exists.
     */
    private final FitViewHelper mHelper = new FitViewHelper();

    public SurfaceFitView(Context context) {
        this(context, null);
    }

    public SurfaceFitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without this registration none of the three callbacks below would run, and the helper
        // would never get a surface.
        getHolder().addCallback(this);
    }

    public void setScaleType(FitViewHelper.ScaleType scaleType) {
        mHelper.setScaleType(scaleType);
    }

    /**
     * Turns the shown frame by that many quarter turns.
     */
    public void setRotate90Degrees(int times) {
        mHelper.setRotate90Degrees(times);
    }

    public void setRenderPipeline(RenderPipeline pipeline) {
        mHelper.setRenderPipeline(pipeline);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHelper.onSurfaceCreated(holder.getSurface());
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The pixel format is not passed on; the helper gets only the size.
        mHelper.onSurfaceChanged(width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHelper.onSurfaceDestroyed();
    }
}
