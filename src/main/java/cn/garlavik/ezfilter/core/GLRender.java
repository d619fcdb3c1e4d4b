/*
 * Draws an input texture as a full-frame quad through one shader program, either into whatever
 * target is bound (drawTexture) or into its own frame buffer, whose texture it returns
 * (drawToTexture). Both paths start with prepareGL, which compiles and links the program the first
 * time the render runs on a thread, and again after a thread change. Subclasses replace the shader
 * strings before the first draw and extend initShaderHandles and bindShaderValues for extra
 * uniforms. onDraw runs each frame between glUseProgram and binding. The frame buffer is rebuilt
 * whenever the requested size changes.
 */
package cn.garlavik.ezfilter.core;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import cn.garlavik.ezfilter.core.environment.FitViewHelper;

/**
 * One GL program drawing a full-frame quad from an input texture. All GL work happens on the
 * view's GL thread; each GL thread owns one context, so a render seen on a new thread builds its
 * program (and its frame buffer) again.
 */
public class GLRender {

    /**
     * Passes each corner through unchanged and forwards its texture coordinate; subclasses that
     * need a matrix replace this source.
     */
    protected static final String DEFAULT_VERTEX_SHADER = "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "varying vec2 textureCoordinate;\n" +
            "void main() {\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "}";

    protected static final String DEFAULT_FRAGMENT_SHADER = "precision mediump float;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "varying vec2 textureCoordinate;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}";

    /**
     * Two floats per vertex in triangle-strip order: bottom-left, bottom-right, top-left,
     * top-right, covering clip space from -1 to 1.
     */
    private static final FloatBuffer VERTICES = floatBuffer(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f);
    /**
     * Same corner order as VERTICES, so texture (0,0) pairs with the bottom-left vertex and the
     * whole 0..1 texture fills the quad.
     */
    private static final FloatBuffer TEXTURE_COORDINATES = floatBuffer(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f);

    protected String mVertexShader = DEFAULT_VERTEX_SHADER;
    protected String mFragmentShader = DEFAULT_FRAGMENT_SHADER;
    /**
     * 0 while the program is not built on the current thread or failed to build.
     */
    protected int mProgramHandle;
    protected int mInputTexture;
    protected int mInputTarget = GLES20.GL_TEXTURE_2D;
    protected int mWidth;
    protected int mHeight;
    // The view environment whose GL thread last drew this render (null until then, e.g. on the host).
    protected FitViewHelper mEnvironment;

    private int mPositionHandle;
    private int mTextureCoordinateHandle;
    private int mInputTextureHandle;
    /**
     * The thread whose context owns mProgramHandle; any other current thread triggers a rebuild.
     */
    private Thread mGLThread;
    private final int[] mFrameBuffer = new int[1];
    private final int[] mOutputTexture = new int[1];
    /**
     * 0 means no frame buffer exists in the current context yet.
     */
    private int mBufferWidth;
    private int mBufferHeight;

    /**
     * Builds the program when this render is first drawn on the current GL thread.
     */
    protected boolean prepareGL() {
        if (mGLThread != Thread.currentThread()) {
            // Resetting the buffer size makes drawToTexture allocate in this thread's context, and
            // skip deleting the old handles, which belong to the other context.
            mGLThread = Thread.currentThread();
            mBufferWidth = 0;
            mBufferHeight = 0;
            // A failed compile or link leaves 0 with mGLThread already set, so it is not retried
            // on this thread and every later draw here returns early.
            mProgramHandle = createProgram(mVertexShader, mFragmentShader);
            if (mProgramHandle != 0) {
                // Runs only after a successful link; subclasses hook in here to look up extra
                // uniforms and make per-context objects.
                initShaderHandles();
            }
        }
        return mProgramHandle != 0;
    }

    protected void initShaderHandles() {
        // These names must match the vertex shader's attributes; a name the program does not use
        // gives -1.
        mPositionHandle = GLES20.glGetAttribLocation(mProgramHandle, "position");
        mTextureCoordinateHandle = GLES20.glGetAttribLocation(mProgramHandle, "inputTextureCoordinate");
        mInputTextureHandle = GLES20.glGetUniformLocation(mProgramHandle, "inputImageTexture");
    }

    protected void bindShaderValues() {
        GLES20.glEnableVertexAttribArray(mPositionHandle);
        // Two components per vertex, tightly packed (stride 0).
        GLES20.glVertexAttribPointer(mPositionHandle, 2, GLES20.GL_FLOAT, false, 0, VERTICES);
        GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);
        GLES20.glVertexAttribPointer(mTextureCoordinateHandle, 2, GLES20.GL_FLOAT, false, 0, TEXTURE_COORDINATES);
        // The input always goes through texture unit 0, matching the 0 written to the sampler
        // uniform below.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // mInputTarget stays GL_TEXTURE_2D unless a subclass switches it, as SurfaceTextureInput
        // does for the external texture.
        GLES20.glBindTexture(mInputTarget, mInputTexture);
        GLES20.glUniform1i(mInputTextureHandle, 0);
    }

    /**
     * Per-frame hook, called before bindShaderValues; no GL here.
     */
    protected void onDraw() {
    }

    /**
     * Called on the GL thread when the context this render was drawn in goes away or the render
     * leaves the view.
     */
    protected void releaseGL() {
    }

    /**
     * Draws the texture into whatever frame buffer and surface are bound now.
     */
    protected void drawTexture(int texture, int width, int height) {
        if (!prepareGL()) {
            return;
        }
        // Stored before onDraw so subclasses can read the current input and size there.
        mInputTexture = texture;
        mWidth = width;
        mHeight = height;
        // The viewport covers the whole target, so the quad fills it unless a subclass transforms
        // the positions.
        GLES20.glViewport(0, 0, width, height);
        GLES20.glUseProgram(mProgramHandle);
        onDraw();
        bindShaderValues();
        // Four vertices as a triangle strip form the two triangles of the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(mPositionHandle);
        GLES20.glDisableVertexAttribArray(mTextureCoordinateHandle);
    }

    /**
     * Draws the texture into this render's own frame buffer and returns its texture. A render
     * whose program does not build passes the input on.
     */
    protected int drawToTexture(int texture, int width, int height) {
        if (!prepareGL()) {
            // Passing the input through drops a broken filter out of the chain instead of blanking
            // the frame.
            return texture;
        }
        // For example, the first 720x1280 frame allocates, later 720x1280 frames reuse the buffer,
        // and a switch to 1280x720 deletes and reallocates.
        if (mBufferWidth != width || mBufferHeight != height) {
            if (mBufferWidth != 0) {
                GLES20.glDeleteFramebuffers(1, mFrameBuffer, 0);
                GLES20.glDeleteTextures(1, mOutputTexture, 0);
            }
            mOutputTexture[0] = createTexture(GLES20.GL_TEXTURE_2D);
            // Null data allocates width x height RGBA storage without uploading pixels.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glGenFramebuffers(1, mFrameBuffer, 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffer[0]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, mOutputTexture[0], 0);
            mBufferWidth = width;
            mBufferHeight = height;
        }
        // Rebound every frame because the previous stage left its own buffer bound or reset the
        // binding to 0.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffer[0]);
        drawTexture(texture, width, height);
        // Leaves the default frame buffer bound for whoever draws next.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        // This texture belongs to the render and is drawn over on its next frame.
        return mOutputTexture[0];
    }

    /**
     * Leaves the new texture bound to target. Linear filtering with edge clamping and no mipmaps
     * is what ES 2.0 allows for non-power-of-two sizes.
     */
    protected static int createTexture(int target) {
        int[] texture = new int[1];
        GLES20.glGenTextures(1, texture, 0);
        GLES20.glBindTexture(target, texture[0]);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return texture[0];
    }

    private static int createProgram(String vertexShader, String fragmentShader) {
        int vertex = loadShader(GLES20.GL_VERTEX_SHADER, vertexShader);
        int fragment = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
        if (vertex == 0 || fragment == 0) {
            return 0;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        // Deleting attached shaders only marks them; they are freed together with the program.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // A link failure is logged and returns 0, like a compile failure, and prepareGL treats 0
        // as not drawable.
        if (status[0] == 0) {
            Log.e("GLRender", "link: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e("GLRender", "compile: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    private static FloatBuffer floatBuffer(float... values) {
        // Four bytes per float in native order, as GL expects for client-side arrays; the position
        // is reset to 0 so GL reads from the first value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
