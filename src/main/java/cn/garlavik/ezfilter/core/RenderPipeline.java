package cn.garlavik.ezfilter.core;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import cn.garlavik.ezfilter.core.environment.FitViewHelper;
import cn.garlavik.ezfilter.media.record.RecordableRender;

/**
 * input -> filters (in order) -> [screen, recorder]. The filter list may change from any thread
 * while the GL thread draws: the GL thread reads a snapshot, and a newly added filter builds its
 * program there when first drawn.
 */
public class RenderPipeline {

    private final SurfaceTextureInput mStartPointRender;
    private final List<FilterRender> mFilterRenders = new CopyOnWriteArrayList<>();
    private final List<GLRender> mEndPointRenders = new ArrayList<>();
    private FitViewHelper mEnvironment;

    public RenderPipeline(SurfaceTextureInput startPointRender, List<FilterRender> filterRenders,
                          RecordableRender recordableRender) {
        mStartPointRender = startPointRender;
        mFilterRenders.addAll(filterRenders);
        if (recordableRender != null) {
            mEndPointRenders.add(recordableRender);
        }
    }

    public void addFilterRender(FilterRender filterRender) {
        addFilterRender(Integer.MAX_VALUE, filterRender);
    }

    /**
     * The index is clamped to 0..size, so inserting past the end appends.
     */
    public void addFilterRender(int index, FilterRender filterRender) {
        if (filterRender == null) {
            return;
        }
        synchronized (mFilterRenders) {
            mFilterRenders.add(Math.max(0, Math.min(index, mFilterRenders.size())), filterRender);
        }
        requestRender();
    }

    /**
     * Does nothing when the filter is not in the pipeline.
     */
    public void removeFilterRender(FilterRender filterRender) {
        boolean removed;
        synchronized (mFilterRenders) {
            removed = mFilterRenders.remove(filterRender);
        }
        if (removed) {
            requestRender();
        }
    }

    public List<GLRender> getEndPointRenders() {
        return mEndPointRenders;
    }

    public GLRender getStartPointRender() {
        return mStartPointRender;
    }

    /**
     * Draws one frame on the environment's GL thread: the screen first, then the recorder.
     */
    public void draw(FitViewHelper environment) {
        mEnvironment = environment;
        mStartPointRender.mEnvironment = environment;
        for (GLRender render : mEndPointRenders) {
            render.mEnvironment = environment;
        }
        int texture = mStartPointRender.drawFrame();
        if (texture == 0) {
            return;
        }
        int width = mStartPointRender.getWidth();
        int height = mStartPointRender.getHeight();
        for (FilterRender filterRender : mFilterRenders) {
            texture = filterRender.drawToTexture(texture, width, height);
        }
        environment.drawScreen(texture, width, height);
        for (GLRender render : mEndPointRenders) {
            render.mInputTexture = texture;
            render.mWidth = width;
            render.mHeight = height;
            ((RecordableRender) render).onDrawFrame();
        }
    }

    /**
     * Called on the GL thread when this pipeline leaves the view or its GL context ends.
     */
    public void releaseGL() {
        mStartPointRender.releaseGL();
        for (FilterRender filterRender : mFilterRenders) {
            filterRender.releaseGL();
        }
        for (GLRender render : mEndPointRenders) {
            render.releaseGL();
        }
    }

    private void requestRender() {
        if (mEnvironment != null) {
            mEnvironment.requestRender();
        }
    }
}
