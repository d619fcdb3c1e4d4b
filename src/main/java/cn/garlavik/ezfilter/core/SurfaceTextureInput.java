package cn.garlavik.ezfilter.core;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

/**
 * Start point of a pipeline fed through a SurfaceTexture (camera preview or decoded video). On
 * the GL thread it makes the external texture and the SurfaceTexture, hands the latter to its
 * source, and copies each new frame into a 2D texture of getWidth() x getHeight(). The
 * SurfaceTexture's transform (which includes the camera's display orientation) turns it upright.
 */
public abstract class SurfaceTextureInput extends GLRender implements SurfaceTexture.OnFrameAvailableListener {

    private final float[] mTextureMatrix = new float[16];
    private int mTextureMatrixHandle;
    private int mExternalTexture;
    private SurfaceTexture mSurfaceTexture;

    protected SurfaceTextureInput() {
        mInputTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
        mVertexShader = "attribute vec4 position;\n" +
                "attribute vec4 inputTextureCoordinate;\n" +
                "uniform mat4 textureMatrix;\n" +
                "varying vec2 textureCoordinate;\n" +
                "void main() {\n" +
                "    gl_Position = position;\n" +
                "    textureCoordinate = (textureMatrix * inputTextureCoordinate).xy;\n" +
                "}";
        mFragmentShader = "#extension GL_OES_EGL_image_external : require\n" +
                "precision mediump float;\n" +
                "uniform samplerExternalOES inputImageTexture;\n" +
                "varying vec2 textureCoordinate;\n" +
                "void main() {\n" +
                "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                "}";
    }

    public abstract int getWidth();

    public abstract int getHeight();

    /**
     * Called on the GL thread each time a new SurfaceTexture is made (once per GL context).
     */
    protected abstract void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture);

    @Override
    protected void initShaderHandles() {
        super.initShaderHandles();
        mTextureMatrixHandle = GLES20.glGetUniformLocation(mProgramHandle, "textureMatrix");
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
        }
        mExternalTexture = createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        mSurfaceTexture = new SurfaceTexture(mExternalTexture);
        mSurfaceTexture.setOnFrameAvailableListener(this);
        onSurfaceTextureAvailable(mSurfaceTexture);
    }

    @Override
    protected void bindShaderValues() {
        super.bindShaderValues();
        GLES20.glUniformMatrix4fv(mTextureMatrixHandle, 1, false, mTextureMatrix, 0);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        if (mEnvironment != null) {
            mEnvironment.requestRender();
        }
    }

    /**
     * Latches the newest frame and copies it; returns 0 while there is no frame size yet.
     */
    int drawFrame() {
        if (!prepareGL() || mSurfaceTexture == null || getWidth() <= 0 || getHeight() <= 0) {
            return 0;
        }
        try {
            mSurfaceTexture.updateTexImage();
        } catch (RuntimeException e) {
            return 0;
        }
        mSurfaceTexture.getTransformMatrix(mTextureMatrix);
        return drawToTexture(mExternalTexture, getWidth(), getHeight());
    }

    @Override
    protected void releaseGL() {
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
            GLES20.glDeleteTextures(1, new int[]{mExternalTexture}, 0);
        }
    }
}
