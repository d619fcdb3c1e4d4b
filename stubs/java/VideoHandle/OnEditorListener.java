// Stands in for EpMedia's OnEditorListener (VideoHandle): how an ffmpeg run went.
package VideoHandle;

public interface OnEditorListener {

    void onSuccess();

    void onFailure();

    void onProgress(float progress);
}
