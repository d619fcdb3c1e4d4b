/*
 * Encodes what the pipeline draws into an H.264 track and, when asked, microphone sound into an
 * AAC track, and muxes both into one mp4. startRecording sets a volatile flag and asks for a
 * frame. On the GL thread, onDrawFrame builds the Muxer and its tracks on first use, renders the
 * input texture into the encoder's input surface and drains the encoder. stopRecording runs finish
 * on the GL thread, which tells the AudioThread to stop and ends the video track. The Muxer counts
 * tracks, so the file starts once every track has a format and is closed by whichever track ends
 * last, on either thread.
 */
package cn.garlavik.ezfilter.media.record;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.opengl.EGLSurface;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import cn.garlavik.ezfilter.core.FilterRender;
import cn.garlavik.ezfilter.media.util.CodecUtil;

/**
 * End point of a pipeline that records its output (and the microphone when asked) to an mp4 with
 * MediaCodec and MediaMuxer. startRecording only turns recording on: the encoders and the file
 * are made on the GL thread with the first frame drawn after it, so no file exists before a frame
 * has been recorded.
 */
public class RecordableRender extends FilterRender {

    private static final String TAG = "RecordableRender";
    /**
     * 44.1 kHz mono 16-bit PCM; the same rate is given to the AAC format so the encoder matches
     * the recorder.
     */
    private static final int SAMPLE_RATE = 44100;

    private final String mOutputPath;
    private final boolean mRecordVideo;
    private final boolean mRecordAudio;
    /**
     * Volatile because start and stop may be called on another thread than the GL thread that
     * reads it in onDrawFrame.
     */
    private volatile boolean mRecording;
    private IRecordListener mRecordListener;
    /**
     * Zero or less means the pipeline's own frame size is used when the encoder is made.
     */
    private int mRecordWidth;
    private int mRecordHeight;

    // The file being written; made and ended on the GL thread (or the caller's when there is none).
    private Muxer mMuxer;
    /**
     * Set by setUp and cleared by finish; a non-null mMuxer with a null track means an audio-only
     * recording, for which onDrawFrame returns before drawing.
     */
    private Track mVideoTrack;
    private Surface mInputSurface;
    /**
     * EGL window surface around mInputSurface, made on the first recorded frame and destroyed in
     * releaseGL.
     */
    private EGLSurface mEglSurface;
    /**
     * The even sizes actually configured in the encoder, also passed to drawTexture for every
     * frame.
     */
    private int mVideoWidth;
    private int mVideoHeight;
    /**
     * Null when sound was not asked for or the microphone or AAC encoder could not be opened.
     */
    private AudioThread mAudioThread;

    public RecordableRender(String outputPath, boolean recordVideo, boolean recordAudio) {
        mOutputPath = outputPath;
        mRecordVideo = recordVideo;
        mRecordAudio = recordAudio;
    }

    public void setRecordListener(IRecordListener recordListener) {
        mRecordListener = recordListener;
    }

    /**
     * Size of the recorded video; without it the pipeline's frame size is used.
     */
    public void setRecordSize(int width, int height) {
        mRecordWidth = width;
        mRecordHeight = height;
    }

    public boolean isRecording() {
        return mRecording;
    }

    /**
     * Returns true when already recording, and false, with no listener call, when there is no path
     * or neither video nor audio is asked for. Otherwise onStart runs on the calling thread before
     * any file exists.
     */
    public boolean startRecording() {
        if (mRecording) {
            return true;
        }
        if (mOutputPath == null || (!mRecordVideo && !mRecordAudio)) {
            return false;
        }
        mRecording = true;
        if (mRecordListener != null) {
            mRecordListener.onStart();
        }
        // Without an environment only the flag is set; the file is made when a later onDrawFrame
        // runs on a GL thread.
        if (mEnvironment != null) {
            mEnvironment.requestRender();
        }
        return true;
    }

    /**
     * Ends the file; a second call, or a call while not recording, does nothing.
     */
    public void stopRecording() {
        if (!mRecording) {
            return;
        }
        // Cleared before finish is scheduled, so a frame drawn in between is not encoded, since
        // onDrawFrame checks the flag first.
        mRecording = false;
        if (mRecordListener != null) {
            mRecordListener.onStop();
        }
        Runnable finish = new Runnable() {
            @Override
            public void run() {
                finish();
            }
        };
        // finish touches the EGL surface and the video encoder, so it runs on the GL thread when
        // there is one.
        if (mEnvironment != null) {
            mEnvironment.queueEvent(finish);
        } else {
            finish.run();
        }
    }

    /**
     * On the GL thread: encodes the frame the pipeline has just drawn. From any other thread: asks
     * the view for one more frame.
     */
    public void onDrawFrame() {
        // Off the GL thread nothing is encoded; the call only asks for a render.
        if (mEnvironment == null || !mEnvironment.isGLThread()) {
            if (mEnvironment != null) {
                mEnvironment.requestRender();
            }
            return;
        }
        // Any one of these stops the frame: not recording, no input texture yet, setUp failing
        // (which also clears mRecording), or an audio-only recording with no video track. setUp
        // runs only while mMuxer is null, so once per recording.
        if (!mRecording || mInputTexture == 0 || (mMuxer == null && !setUp()) || mVideoTrack == null) {
            return;
        }
        if (mEglSurface == null) {
            mEglSurface = mEnvironment.createWindowSurface(mInputSurface);
        }
        mEnvironment.makeCurrent(mEglSurface);
        drawTexture(mInputTexture, mVideoWidth, mVideoHeight);
        // Timestamps count nanoseconds since the Muxer was made, the same zero the audio thread
        // uses in microseconds, so a frame drawn 2.5 s after setUp gets 2,500,000,000.
        mEnvironment.swapBuffers(mEglSurface, System.nanoTime() - mMuxer.mStartNanos);
        mEnvironment.makeCurrent(null);
        // A drain that does not wait: it hands on only the output that is ready, so the GL thread
        // is not held up by the encoder.
        mVideoTrack.drain(false);
    }

    @Override
    protected void releaseGL() {
        // The EGL surface can only be destroyed on the GL thread; elsewhere the reference is just
        // dropped.
        if (mEglSurface != null) {
            if (mEnvironment != null && mEnvironment.isGLThread()) {
                mEnvironment.destroySurface(mEglSurface);
            }
            mEglSurface = null;
        }
    }

    /**
     * Makes the parent folder, the MediaMuxer, the video encoder and the audio thread, in that
     * order. Each Track raises muxer.mTracks when it is made, and both are made before any drain
     * runs, so the count is final before either track calls addTrack and the muxer cannot start
     * with a track missing.
     */
    private boolean setUp() {
        Muxer muxer = null;
        try {
            File parent = new File(mOutputPath).getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            muxer = new Muxer(new MediaMuxer(mOutputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4));
            if (mRecordVideo) {
                // Clearing the lowest bit rounds down to even, as 4:2:0 video needs, so 721 x 1281
                // becomes 720 x 1280.
                mVideoWidth = (mRecordWidth > 0 ? mRecordWidth : mWidth) & ~1;
                mVideoHeight = (mRecordHeight > 0 ? mRecordHeight : mHeight) & ~1;
                MediaFormat format = MediaFormat.createVideoFormat("video/avc", mVideoWidth, mVideoHeight);
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                // Four bits per pixel per second, so 1280 x 720 gives 3,686,400 bit/s; with an
                // interval of 1 there is a key frame every second.
                format.setInteger(MediaFormat.KEY_BIT_RATE, mVideoWidth * mVideoHeight * 4);
                format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
                format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
                MediaCodec codec = MediaCodec.createEncoderByType("video/avc");
                // The Track is made before configure so that if configure or start throws, the
                // catch below can still release the codec through mVideoTrack.
                mVideoTrack = new Track(codec, muxer);
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                mInputSurface = codec.createInputSurface();
                codec.start();
            }
            // A microphone that fails to open leaves mAudioThread null and the recording goes on
            // without sound; its Track is never counted, because open makes it last.
            if (mRecordAudio) {
                AudioThread audioThread = new AudioThread();
                if (audioThread.open(muxer)) {
                    mAudioThread = audioThread;
                    audioThread.start();
                }
            }
            // Reached only when sound alone was asked for and the microphone failed.
            if (muxer.mTracks == 0) {
                throw new IllegalStateException("nothing to record");
            }
            mMuxer = muxer;
            return true;
        } catch (Exception e) {
            Log.e(TAG, "cannot record " + mOutputPath, e);
            mRecording = false;
            if (mVideoTrack != null) {
                mVideoTrack.mCodec.release();
                mVideoTrack = null;
            }
            if (muxer != null) {
                muxer.mMediaMuxer.release();
                new File(mOutputPath).delete();
            }
            if (mRecordListener != null) {
                mRecordListener.onStop();
                mRecordListener.onFinish();
            }
            return false;
        }
    }

    /**
     * Ends one recording. The audio thread only gets its stop flag and later ends its own track on
     * its own thread, while the video track is drained and ended here; whichever of the two calls
     * Muxer.end last closes the file and calls onFinish.
     */
    private void finish() {
        if (mMuxer == null) {
            // Nothing was drawn while recording, so there is no file.
            if (mRecordListener != null) {
                mRecordListener.onFinish();
            }
            return;
        }
        if (mAudioThread != null) {
            // The flag makes the thread queue an end-of-stream buffer on its next free input
            // buffer; nothing here waits for it.
            mAudioThread.mStop = true;
            mAudioThread = null;
        }
        if (mVideoTrack != null) {
            try {
                // Marks the end of the surface-fed stream; drain(true) then waits, for up to 100
                // empty polls of 10 ms (about one second), for the last buffer.
                mVideoTrack.mCodec.signalEndOfInputStream();
                mVideoTrack.drain(true);
            } catch (RuntimeException e) {
                Log.w(TAG, "video end", e);
            }
            // The EGL surface is destroyed before the Surface it wraps is released.
            releaseGL();
            mInputSurface.release();
            // Stops and releases the codec, then counts this track as ended in the Muxer.
            mVideoTrack.end();
            mVideoTrack = null;
        }
        // Cleared so the next startRecording builds a new Muxer and file on its first frame.
        mMuxer = null;
    }

    /**
     * One output file. It starts once every track has its format; samples coming before that are
     * kept, and the last track to end closes the file.
     */
    private class Muxer {
        /**
         * mTracks is raised by each Track constructor, mAdded counts formats received, mEnded
         * counts tracks ended, and mPending holds samples written before start as {track index,
         * copied buffer, info}.
         */
        final MediaMuxer mMediaMuxer;
        /**
         * Time zero for both tracks' timestamps.
         */
        final long mStartNanos = System.nanoTime();
        final List<Object[]> mPending = new ArrayList<>();
        int mTracks;
        int mAdded;
        int mEnded;
        boolean mStarted;

        Muxer(MediaMuxer mediaMuxer) {
            mMediaMuxer = mediaMuxer;
        }

        /**
         * Synchronized because the video and audio drains call it from different threads. When the
         * last expected format arrives, the muxer starts and held samples are written in arrival
         * order: with two tracks, video's format gives mAdded 1 and its samples wait, then audio's
         * gives 2 and the file starts.
         */
        synchronized int addTrack(MediaFormat format) {
            int index = mMediaMuxer.addTrack(format);
            if (++mAdded == mTracks) {
                mMediaMuxer.start();
                mStarted = true;
                for (Object[] sample : mPending) {
                    mMediaMuxer.writeSampleData((Integer) sample[0], (ByteBuffer) sample[1], (MediaCodec.BufferInfo) sample[2]);
                }
                mPending.clear();
            }
            return index;
        }

        synchronized void write(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
            // Narrows the buffer to this sample's bytes, which both writeSampleData and the copy
            // below rely on.
            data.position(info.offset);
            data.limit(info.offset + info.size);
            if (mStarted) {
                mMediaMuxer.writeSampleData(track, data, info);
                return;
            }
            // The codec gets its buffer back right after this call, so a held sample must be
            // copied; the copy starts at offset 0, hence the new BufferInfo.
            ByteBuffer copy = ByteBuffer.allocateDirect(info.size);
            copy.put(data).flip();
            MediaCodec.BufferInfo copyInfo = new MediaCodec.BufferInfo();
            copyInfo.set(0, info.size, info.presentationTimeUs, info.flags);
            mPending.add(new Object[]{track, copy, copyInfo});
        }

        /**
         * Each track calls this once, and only the call that brings mEnded up to mTracks stops and
         * releases the MediaMuxer. A muxer that never started never had every format, so its file
         * is deleted. onFinish is called outside the lock, on the thread of the last track to end.
         */
        void end() {
            synchronized (this) {
                if (++mEnded < mTracks) {
                    return;
                }
                try {
                    if (mStarted) {
                        mMediaMuxer.stop();
                    }
                } catch (RuntimeException e) {
                    Log.w(TAG, "muxer stop", e);
                }
                mMediaMuxer.release();
                if (!mStarted) {
                    new File(mOutputPath).delete();
                }
            }
            if (mRecordListener != null) {
                mRecordListener.onFinish();
            }
        }
    }

    /**
     * Pairs one encoder with the Muxer and counts itself as an expected track when made, so each
     * Track must later be drained and ended; mIndex stays -1 until the encoder reports its output
     * format.
     */
    private static class Track {
        final MediaCodec mCodec;
        final Muxer mMuxer;
        int mIndex = -1;

        Track(MediaCodec codec, Muxer muxer) {
            mCodec = codec;
            mMuxer = muxer;
            muxer.mTracks++;
        }

        /**
         * Hands encoded output to the muxer; at the end of the stream waits for the last buffer.
         */
        void drain(boolean endOfStream) {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int waits = 0;
            while (true) {
                // Without end of stream the dequeue does not wait; at the end each try waits 10
                // ms.
                int index = mCodec.dequeueOutputBuffer(info, endOfStream ? 10000 : 0);
                if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // Returns when nothing is ready, or at the end of stream after more than 100
                    // empty tries.
                    if (!endOfStream || ++waits > 100) {
                        return;
                    }
                } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // Comes once, before the first data; adding it may start the file.
                    mIndex = mMuxer.addTrack(mCodec.getOutputFormat());
                } else if (index >= 0) {
                    // Codec-config buffers are skipped because that data already travels in the
                    // format given to addTrack; empty buffers, and any that come before the index
                    // is known, are dropped.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && mIndex >= 0) {
                        mMuxer.write(mIndex, CodecUtil.getOutputBuffer(mCodec, index), info);
                    }
                    // Released whether written or not, since the codec cannot reuse the buffer
                    // otherwise.
                    mCodec.releaseOutputBuffer(index, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        return;
                    }
                }
            }
        }

        /**
         * A failing stop is only logged, so release and the Muxer's count still go ahead.
         */
        void end() {
            try {
                mCodec.stop();
            } catch (RuntimeException e) {
                Log.w(TAG, "codec stop", e);
            }
            mCodec.release();
            mMuxer.end();
        }
    }

    /**
     * Reads the microphone into an AAC encoder until mStop, then ends its track.
     */
    private static class AudioThread extends Thread {
        /**
         * Written by finish on the GL thread and read here; volatile so the write is seen.
         */
        volatile boolean mStop;
        private AudioRecord mAudioRecord;
        private Track mTrack;
        private int mBufferSize;

        /**
         * The Track is made last, once the recorder and encoder have both started, so a failure
         * leaves the Muxer's count unchanged and releases whatever was made. mBufferSize is at
         * least 4096 bytes, also when getMinBufferSize returns a negative error, and the
         * recorder's buffer is twice that: a minimum of 3584 gives 4096 and 8192.
         */
        boolean open(Muxer muxer) {
            MediaCodec codec = null;
            try {
                mBufferSize = Math.max(4096, AudioRecord.getMinBufferSize(SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
                mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, mBufferSize * 2);
                if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                    throw new IllegalStateException("no microphone");
                }
                MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", SAMPLE_RATE, 1);
                format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                format.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
                // One read in run is at most mBufferSize bytes, so no input buffer is handed more
                // than this.
                format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, mBufferSize);
                codec = MediaCodec.createEncoderByType("audio/mp4a-latm");
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                codec.start();
                mAudioRecord.startRecording();
                mTrack = new Track(codec, muxer);
                return true;
            } catch (Exception e) {
                Log.w(TAG, "recording without sound", e);
                if (codec != null) {
                    codec.release();
                }
                if (mAudioRecord != null) {
                    mAudioRecord.release();
                }
                return false;
            }
        }

        @Override
        public void run() {
            // Each loop fills one free input buffer with microphone PCM, stamps it against the
            // Muxer's start, then drains. Once mStop is seen, that buffer is queued empty with the
            // end-of-stream flag, and the final drain waits for the last output.
            MediaCodec codec = mTrack.mCodec;
            boolean endOfStream = false;
            try {
                while (!endOfStream) {
                    int index = codec.dequeueInputBuffer(10000);
                    if (index >= 0) {
                        // The flag is read only once a buffer is free, so the end-of-stream mark
                        // goes into a buffer that is actually queued.
                        endOfStream = mStop;
                        ByteBuffer buffer = CodecUtil.getInputBuffer(codec, index);
                        buffer.clear();
                        // A failed read returns a negative code, which the max below turns into an
                        // empty buffer.
                        int read = endOfStream ? 0 : mAudioRecord.read(buffer, Math.min(buffer.capacity(), mBufferSize));
                        // Microseconds since the Muxer was made: 1,234,567,000 ns gives 1,234,567.
                        long presentationTimeUs = (System.nanoTime() - mTrack.mMuxer.mStartNanos) / 1000;
                        codec.queueInputBuffer(index, 0, Math.max(read, 0), presentationTimeUs,
                                endOfStream ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    }
                    mTrack.drain(endOfStream);
                }
            } catch (RuntimeException e) {
                Log.w(TAG, "audio", e);
            }
            mAudioRecord.stop();
            mAudioRecord.release();
            // If this is the last track to end, the file is closed and onFinish runs on this
            // thread.
            mTrack.end();
        }
    }
}
