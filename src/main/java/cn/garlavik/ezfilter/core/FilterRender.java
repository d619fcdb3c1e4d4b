package cn.garlavik.ezfilter.core;

/**
 * A filter in a pipeline: draws its input texture through its fragment shader into its own
 * frame buffer. The shader reads {@code inputImageTexture} at {@code textureCoordinate}.
 */
public class FilterRender extends GLRender {

    /**
     * Only stores the source; it is compiled on the GL thread when the filter is first drawn there.
     */
    protected void setFragmentShader(String fragmentShader) {
        mFragmentShader = fragmentShader;
    }
}
