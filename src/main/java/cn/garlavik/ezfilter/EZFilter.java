/*
 * Turns a chained description of a source, filters and an optional recorder into a RenderPipeline
 * that a view draws. input() picks CameraBuilder or VideoBuilder. addFilter and enableRecord store
 * their settings in the shared Builder. into() calls build(), which asks the subclass for the
 * start point and wraps the record settings in a RecordableRender only when a path was given.
 * build() then hands the pipeline to the view. The self-typed generic T lets the shared setters
 * return the concrete builder, so video-only setters can still follow them in one chain.
 */
package cn.garlavik.ezfilter;

import android.content.Context;
import android.hardware.Camera;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import cn.garlavik.ezfilter.camera.CameraInput;
import cn.garlavik.ezfilter.core.FilterRender;
import cn.garlavik.ezfilter.core.RenderPipeline;
import cn.garlavik.ezfilter.core.SurfaceTextureInput;
import cn.garlavik.ezfilter.core.environment.SurfaceFitView;
import cn.garlavik.ezfilter.core.environment.TextureFitView;
import cn.garlavik.ezfilter.media.record.RecordableRender;
import cn.garlavik.ezfilter.video.VideoInput;
import cn.garlavik.ezfilter.video.player.DefaultMediaPlayer;
import cn.garlavik.ezfilter.video.player.IMediaPlayer;

/**
 * Builds a pipeline: EZFilter.input(source).addFilter(..).enableRecord(..).into(view). into() may
 * be called from any thread; it touches no GL and no view state directly.
 */
public class EZFilter {

    /**
     * The camera must already be open and configured. CameraInput reads its "rotation" parameter
     * to decide whether frames keep the preview size or swap width and height.
     */
    public static CameraBuilder input(Camera camera, Camera.Size previewSize) {
        return new CameraBuilder(camera, previewSize);
    }

    public static VideoBuilder input(Uri video) {
        return new VideoBuilder(video);
    }

    public abstract static class Builder<T extends Builder<T>> {
        private final List<FilterRender> mFilterRenders = new ArrayList<>();
        private String mRecordPath;
        private boolean mRecordVideo;
        private boolean mRecordAudio;

        /**
         * A null filter is skipped, so the chain goes on without adding a stage; filters are drawn
         * in the order they were added.
         */
        public T addFilter(FilterRender filterRender) {
            if (filterRender != null) {
                mFilterRenders.add(filterRender);
            }
            return self();
        }

        /**
         * Adds a recorder end point writing to outputPath; nothing is written before startRecording.
         */
        public T enableRecord(String outputPath, boolean recordVideo, boolean recordAudio) {
            // A later call overwrites these settings, so at most one recorder is attached. A null
            // outputPath leaves recording off, because build() tests only the path.
            mRecordPath = outputPath;
            mRecordVideo = recordVideo;
            mRecordAudio = recordAudio;
            return self();
        }

        /**
         * Each into() call, for either view type, builds a separate pipeline with a new start
         * point but the same FilterRender instances.
         */
        public RenderPipeline into(SurfaceFitView view) {
            RenderPipeline pipeline = build(view.getContext());
            view.setRenderPipeline(pipeline);
            return pipeline;
        }

        public RenderPipeline into(TextureFitView view) {
            RenderPipeline pipeline = build(view.getContext());
            view.setRenderPipeline(pipeline);
            return pipeline;
        }

        protected abstract SurfaceTextureInput createStartPointRender(Context context);

        private RenderPipeline build(Context context) {
            // The record flags are ignored unless a path was set.
            RecordableRender recordableRender = mRecordPath == null ? null
                    : new RecordableRender(mRecordPath, mRecordVideo, mRecordAudio);
            // RenderPipeline copies the list into its own, so filters added to this builder after
            // into() do not reach the built pipeline.
            return new RenderPipeline(createStartPointRender(context), mFilterRenders, recordableRender);
        }

        @SuppressWarnings("unchecked")
        private T self() {
            // The unchecked cast holds as long as each subclass names itself as T, as
            // CameraBuilder and VideoBuilder do.
            return (T) this;
        }
    }

    public static class CameraBuilder extends Builder<CameraBuilder> {
        private final Camera mCamera;
        private final Camera.Size mPreviewSize;

        CameraBuilder(Camera camera, Camera.Size previewSize) {
            mCamera = camera;
            mPreviewSize = previewSize;
        }

        @Override
        protected SurfaceTextureInput createStartPointRender(Context context) {
            // Runs once per build; the preview itself is started later, on the GL thread, once the
            // pipeline's SurfaceTexture exists.
            return new CameraInput(mCamera, mPreviewSize);
        }
    }

    public static class VideoBuilder extends Builder<VideoBuilder> {
        private final Uri mVideo;
        private boolean mLoop;
        private float mVolume = 1f;
        private IMediaPlayer.OnPreparedListener mPreparedListener;
        private IMediaPlayer.OnCompletionListener mCompletionListener;
        private IMediaPlayer.OnErrorListener mErrorListener;

        VideoBuilder(Uri video) {
            mVideo = video;
        }

        public VideoBuilder setLoop(boolean loop) {
            mLoop = loop;
            return this;
        }

        public VideoBuilder setVolume(float volume) {
            mVolume = volume;
            return this;
        }

        public VideoBuilder setPreparedListener(IMediaPlayer.OnPreparedListener listener) {
            mPreparedListener = listener;
            return this;
        }

        public VideoBuilder setCompletionListener(IMediaPlayer.OnCompletionListener listener) {
            mCompletionListener = listener;
            return this;
        }

        public VideoBuilder setErrorListener(IMediaPlayer.OnErrorListener listener) {
            mErrorListener = listener;
            return this;
        }

        @Override
        protected SurfaceTextureInput createStartPointRender(Context context) {
            // The player is configured from the builder's settings. The Uri and the prepared
            // listener go to VideoInput together with the player rather than being set on it here.
            IMediaPlayer player = new DefaultMediaPlayer();
            player.setLooping(mLoop);
            player.setVolume(mVolume, mVolume);
            player.setOnCompletionListener(mCompletionListener);
            player.setOnErrorListener(mErrorListener);
            return new VideoInput(context, mVideo, player, mPreparedListener);
        }
    }
}
