package cn.garlavik.ezfilter.media.record;

/**
 * onStart and onStop come on the thread calling startRecording/stopRecording; onFinish, once the
 * file is complete, comes on a recording thread.
 */
public interface IRecordListener {

    void onStart();

    void onStop();

    void onFinish();
}
