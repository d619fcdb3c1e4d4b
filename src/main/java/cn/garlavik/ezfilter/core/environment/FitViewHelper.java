/*
 * Runs a HandlerThread as the GL thread for a view. onSurfaceCreated starts it and posts EGL setup
 * for the view's native window, onSurfaceChanged records the size, and onSurfaceDestroyed posts
 * EGL teardown and then quits and joins the thread. Frames are drawn on demand: requestRender
 * posts one shared draw runnable at most once until it runs, and that runnable draws the current
 * RenderPipeline, which calls back into drawScreen to fit its output to the view. Settings and the
 * pipeline are volatile fields any thread may write; the EGL objects and mDrawnPipeline are used
 * on the GL thread.
 */
package cn.garlavik.ezfilter.core.environment;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import cn.garlavik.ezfilter.core.GLRender;
import cn.garlavik.ezfilter.core.RenderPipeline;

/**
 * What SurfaceFitView and TextureFitView share: the GL thread with its EGL context, started only
 * once the view has a real surface, the pipeline it draws, and how a frame fits the view (scale
 * type, quarter turns).
 */
public class FitViewHelper {

    /**
     * In drawScreen, CENTER_INSIDE shrinks one axis so the whole frame shows, CENTER_CROP enlarges
     * one axis so the view is filled and the overflow is cut, and FIT_XY stretches to the view.
     */
    public enum ScaleType {
        CENTER_INSIDE, CENTER_CROP, FIT_XY
    }

    /**
     * Asked for with value 1 when choosing the config, so window surfaces made from it can feed a
     * video encoder.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private volatile ScaleType mScaleType = ScaleType.CENTER_INSIDE;
    /**
     * Quarter turns shown on screen; odd values swap width and height when fitting.
     */
    private volatile int mRotate90;
    private volatile RenderPipeline mPipeline;
    private volatile int mSurfaceWidth;
    private volatile int mSurfaceHeight;
    private volatile Handler mHandler;
    private HandlerThread mThread;
    /**
     * Guarded by this; true while a draw is queued, so repeated requests collapse into one frame.
     */
    private boolean mRenderRequested;

    // Owned by the GL thread; null until it has set up EGL (so the host never touches EGL).
    private RenderPipeline mDrawnPipeline;
    private EGLDisplay mDisplay;
    private EGLConfig mConfig;
    private EGLContext mContext;
    private EGLSurface mScreenSurface;
    /**
     * Null until initEGL succeeds; the draw runnable skips frames while it is null.
     */
    private ScreenRender mScreenRender;

    public void setScaleType(ScaleType scaleType) {
        mScaleType = scaleType;
        requestRender();
    }

    public void setRotate90Degrees(int times) {
        mRotate90 = times;
        requestRender();
    }

    /**
     * Replaces the pipeline drawn by this view; the earlier one is released on the GL thread.
     */
    public void setRenderPipeline(RenderPipeline pipeline) {
        // The next draw picks up the change, and releases the previous pipeline's GL objects
        // before drawing this one.
        mPipeline = pipeline;
        requestRender();
    }

    public void onSurfaceCreated(final Object nativeWindow) {
        // A new thread per surface means a new EGL context, so every GLRender rebuilds its program
        // when first drawn there.
        HandlerThread thread = new HandlerThread("EZFilter-GL");
        thread.start();
        Handler handler = new Handler(thread.getLooper());
        // Posted before any draw request, and a Handler runs posts in order, so EGL setup comes
        // before the first draw.
        handler.post(new Runnable() {
            @Override
            public void run() {
                initEGL(nativeWindow);
            }
        });
        mThread = thread;
        // Resets the coalescing flag for the new thread so a stale true value cannot block its
        // first request.
        synchronized (this) {
            mRenderRequested = false;
        }
        // Published only after setup is queued, so requests reach this thread behind the EGL
        // setup.
        mHandler = handler;
        // Nothing is drawn until onSurfaceChanged gives a non-zero size; the draw runnable returns
        // early until then.
        requestRender();
    }

    public void onSurfaceChanged(int width, int height) {
        mSurfaceWidth = width;
        mSurfaceHeight = height;
        requestRender();
    }

    /**
     * Ends the GL thread and waits for it, so the surface is no longer used when this returns.
     */
    public void onSurfaceDestroyed() {
        Handler handler = mHandler;
        if (handler == null) {
            return;
        }
        // Cleared first so requestRender stops posting and queueEvent runs tasks on the caller's
        // thread instead.
        mHandler = null;
        // Teardown is queued behind any draw already posted, and quitSafely still runs it because
        // it is already due.
        handler.post(new Runnable() {
            @Override
            public void run() {
                releaseEGL();
            }
        });
        mThread.quitSafely();
        try {
            // The caller blocks until EGL is gone; if interrupted, the interrupt flag is restored
            // and the method returns without waiting further.
            mThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        mThread = null;
    }

    public void requestRender() {
        Handler handler = mHandler;
        if (handler == null) {
            return;
        }
        synchronized (this) {
            // A draw is already queued and will see the newest settings, so another post is not
            // needed.
            if (mRenderRequested) {
                return;
            }
            mRenderRequested = true;
        }
        // A post fails once the looper has quit; clearing the flag keeps it from blocking later
        // requests.
        if (!handler.post(mDrawRunnable)) {
            synchronized (this) {
                mRenderRequested = false;
            }
        }
    }

    /**
     * Runs the task on the GL thread, or right here when the view has no GL thread.
     */
    public void queueEvent(Runnable task) {
        Handler handler = mHandler;
        // A post that fails because the looper is quitting also falls back to running the task on
        // the caller's thread.
        if (handler == null || !handler.post(task)) {
            task.run();
        }
    }

    public boolean isGLThread() {
        return mThread != null && Thread.currentThread() == mThread;
    }

    public EGLSurface createWindowSurface(Object nativeWindow) {
        // Uses the config chosen in initEGL, so the surface is recordable and matches mContext; it
        // only works after initEGL succeeded.
        return EGL14.eglCreateWindowSurface(mDisplay, mConfig, nativeWindow, new int[]{EGL14.EGL_NONE}, 0);
    }

    /**
     * Makes the surface current; null goes back to the view's surface.
     */
    public void makeCurrent(EGLSurface surface) {
        EGLSurface target = surface != null ? surface : mScreenSurface;
        EGL14.eglMakeCurrent(mDisplay, target, target, mContext);
    }

    public void swapBuffers(EGLSurface surface, long presentationTimeNanos) {
        // Stamps the frame's time before the swap, which matters for surfaces that feed an
        // encoder.
        EGLExt.eglPresentationTimeANDROID(mDisplay, surface, presentationTimeNanos);
        EGL14.eglSwapBuffers(mDisplay, surface);
    }

    public void destroySurface(EGLSurface surface) {
        EGL14.eglDestroySurface(mDisplay, surface);
    }

    /**
     * Draws the pipeline's output on the view's surface and shows it.
     */
    public void drawScreen(int texture, int width, int height) {
        // Each value is read once, so a change on another thread cannot mix old and new values
        // within one frame.
        int viewWidth = mSurfaceWidth;
        int viewHeight = mSurfaceHeight;
        int turns = mRotate90;
        // For example, 720x1280 content with one quarter turn is fitted as 1280x720.
        if (turns % 2 != 0) {
            int swap = width;
            width = height;
            height = swap;
        }
        // Example: 1280x720 content (ratio 1.778) in a 1080x1920 view (ratio 0.5625).
        // CENTER_INSIDE gives scaleY = 0.5625 / 1.778 = 0.316, so the frame spans the full width
        // and about a third of the height. CENTER_CROP gives scaleX = 1.778 / 0.5625 = 3.16, which
        // overflows the width. FIT_XY keeps 1 and 1.
        float contentRatio = (float) width / height;
        float viewRatio = (float) viewWidth / viewHeight;
        float scaleX = 1f;
        float scaleY = 1f;
        if (mScaleType == ScaleType.CENTER_CROP) {
            if (contentRatio > viewRatio) {
                scaleX = contentRatio / viewRatio;
            } else {
                scaleY = viewRatio / contentRatio;
            }
        } else if (mScaleType == ScaleType.CENTER_INSIDE) {
            if (contentRatio > viewRatio) {
                scaleY = viewRatio / contentRatio;
            } else {
                scaleX = contentRatio / viewRatio;
            }
        }
        Matrix.setIdentityM(mScreenRender.mMatrix, 0);
        Matrix.scaleM(mScreenRender.mMatrix, 0, scaleX, scaleY, 1f);
        // With scaleM applied first and rotateM after, the matrix is scale times rotation, so each
        // vertex is turned before it is scaled; the negative angle turns clockwise, 90 degrees per
        // turn.
        Matrix.rotateM(mScreenRender.mMatrix, 0, -90f * turns, 0f, 0f, 1f);
        // Switches back to the view's surface in case another EGL surface was made current since
        // the last frame.
        makeCurrent(null);
        // Draws to the window rather than to the last filter's frame buffer.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        // Clearing to black fills the bars that CENTER_INSIDE leaves around the frame.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // The viewport is the whole view; the matrix, not the viewport, does the fitting.
        mScreenRender.draw(texture, viewWidth, viewHeight);
        EGL14.eglSwapBuffers(mDisplay, mScreenSurface);
    }

    private final Runnable mDrawRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (FitViewHelper.this) {
                // Cleared before drawing, so a request that arrives during this frame queues one
                // more.
                mRenderRequested = false;
            }
            RenderPipeline pipeline = mPipeline;
            // Nothing is drawn until EGL setup has succeeded and the view has a non-zero size;
            // onSurfaceChanged requests again once it does.
            if (mScreenRender == null || mSurfaceWidth <= 0 || mSurfaceHeight <= 0) {
                return;
            }
            if (mDrawnPipeline != null && mDrawnPipeline != pipeline) {
                // A replaced pipeline is released here, on the GL thread whose context holds its
                // GL objects.
                mDrawnPipeline.releaseGL();
            }
            mDrawnPipeline = pipeline;
            if (pipeline != null) {
                pipeline.draw(FitViewHelper.this);
            }
        }
    };

    private void initEGL(Object nativeWindow) {
        // Any failure below returns early with mScreenRender left null, so the draw runnable keeps
        // skipping frames.
        mDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        EGL14.eglInitialize(mDisplay, version, 0, version, 1);
        // RGBA 8888, an ES 2.0 renderable type, and recordable.
        int[] attributes = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // Only the first matching config is requested.
        if (!EGL14.eglChooseConfig(mDisplay, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            Log.e("FitViewHelper", "no EGL config");
            return;
        }
        mConfig = configs[0];
        mContext = EGL14.eglCreateContext(mDisplay, mConfig, EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        mScreenSurface = createWindowSurface(nativeWindow);
        if (mScreenSurface == null || mScreenSurface.equals(EGL14.EGL_NO_SURFACE)) {
            Log.e("FitViewHelper", "no window surface: " + EGL14.eglGetError());
            mScreenSurface = null;
            return;
        }
        // The context stays current on this thread; drawScreen makes it current again each frame.
        makeCurrent(null);
        // Created after the context is current; its program is built on the first drawScreen.
        mScreenRender = new ScreenRender();
    }

    private void releaseEGL() {
        // The pipeline's GL objects are freed while the context is still current, before it is
        // destroyed.
        if (mDrawnPipeline != null) {
            mDrawnPipeline.releaseGL();
            mDrawnPipeline = null;
        }
        // mDisplay is set at the start of initEGL, so null here means setup never ran.
        if (mDisplay == null) {
            return;
        }
        // The surface and context must not be current on this thread when they are destroyed.
        EGL14.eglMakeCurrent(mDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        if (mScreenSurface != null) {
            EGL14.eglDestroySurface(mDisplay, mScreenSurface);
        }
        if (mContext != null) {
            EGL14.eglDestroyContext(mDisplay, mContext);
        }
        EGL14.eglReleaseThread();
        EGL14.eglTerminate(mDisplay);
        mScreenRender = null;
        mScreenSurface = null;
        mContext = null;
        mDisplay = null;
    }

    /**
     * Draws the final texture turned and scaled by mMatrix.
     */
    private static class ScreenRender extends GLRender {
        /**
         * Rebuilt by drawScreen each frame just before draw; column-major, as
         * android.opengl.Matrix produces.
         */
        private final float[] mMatrix = new float[16];
        private int mMatrixHandle;

        /**
         * Keeps the default 2D fragment shader, so the pipeline's final texture must be a
         * GL_TEXTURE_2D texture, which every drawToTexture output is.
         */
        ScreenRender() {
            mVertexShader = "attribute vec4 position;\n" +
                    "attribute vec4 inputTextureCoordinate;\n" +
                    "uniform mat4 positionMatrix;\n" +
                    "varying vec2 textureCoordinate;\n" +
                    "void main() {\n" +
                    "    gl_Position = positionMatrix * position;\n" +
                    "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                    "}";
        }

        @Override
        protected void initShaderHandles() {
            super.initShaderHandles();
            mMatrixHandle = GLES20.glGetUniformLocation(mProgramHandle, "positionMatrix");
        }

        @Override
        protected void bindShaderValues() {
            super.bindShaderValues();
            GLES20.glUniformMatrix4fv(mMatrixHandle, 1, false, mMatrix, 0);
        }

        void draw(int texture, int width, int height) {
            // The size passed is the view's, so the viewport covers the whole window surface.
            drawTexture(texture, width, height);
        }
    }
}
