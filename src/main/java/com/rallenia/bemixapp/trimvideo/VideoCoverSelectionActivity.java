/*
 * Lets the user pick a cover frame for a video and returns the saved cover image path to the
 * calling activity. init reads the video length on a background thread, rounds it to whole seconds
 * and starts ExtractFrameWorkThread, which sends thumbnails through MainHandler into the
 * horizontal RecyclerView adapter. The first thumbnail that arrives also becomes the preview.
 * Tapping a thumbnail updates the preview and selectedTime. Next grabs the frame at selectedTime,
 * and SaveAsync scales it, writes it as a JPEG and finishes with RESULT_OK and a COVER_PATH extra.
 * onDestroy stops extraction and deletes the thumbnail and trimmed-video directories.
 */
package com.rallenia.bemixapp.trimvideo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import butterknife.BindView;

import com.rallenia.bemixapp.R;
import com.rallenia.bemixapp.adapter.VideoCoverSelectionAdapter;
import com.rallenia.bemixapp.model.VideoEditInfo;
import com.rallenia.bemixapp.util.DialogAlertConfirm;
import com.rallenia.bemixapp.util.DisplayMetricsHandler;
import com.rallenia.bemixapp.util.FileUtils;
import com.rallenia.bemixapp.util.GlobalData;
import com.rallenia.bemixapp.util.LogUtil;
import com.bumptech.glide.Glide;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;

public class VideoCoverSelectionActivity extends BaseActivity2 {

    /**
     * Path from the "vidPath" intent extra; it feeds the length lookup, the extraction thread, the
     * first preview and the final frame grab.
     */
    private String mVideoPath;
    /**
     * Thumbnail output directory; it is set only when extraction starts, so onDestroy skips
     * deleting it while it is still null.
     */
    private String OutPutFileDirPath;
    private long startPos = 1;
    /**
     * Time reported by the adapter for the tapped thumbnail; it stays 1 until the user taps one,
     * even though the first thumbnail is already shown as the preview.
     */
    private long selectedTime = 1;
    /**
     * Divisor that turns the rounded duration into a thumbnail count, e.g. 12000 / 1000 = 12.
     */
    private int mFrameRange = 1000;
    private long duration;
    private ExtractVideoInfoUtil mExtractVideoInfoUtil;
    private ExtractFrameWorkThread mExtractFrameWorkThread;
    @BindView(R.id.iv_video)
    ImageView iv_video;
    @BindView(R.id.recycler_view)
    RecyclerView mRecyclerView;
    private VideoCoverSelectionAdapter videoEditAdapter;
    /**
     * Set by the first thumbnail delivered, so later thumbnails are added to the list without
     * replacing the preview.
     */
    private boolean isSetImage = false;
    private String selectedImgPath = "";
    /**
     * Built with the activity so that extraction can post to it; MainHandler keeps the activity
     * only through a weak reference.
     */
    private final MainHandler mUIHandler = new MainHandler(this);

    @Override
    protected int getLayoutId() {
        return R.layout.activity_select_video_cover;
    }

    @Override
    protected void init() {
        mVideoPath = getIntent().getStringExtra("vidPath");
        mExtractVideoInfoUtil = new ExtractVideoInfoUtil(mVideoPath);

        // The length lookup runs on a new thread, and the result is observed on the main thread
        // because onNext touches views and starts the extraction.
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) {
                e.onNext(mExtractVideoInfoUtil.getVideoLength());
                e.onComplete();
            }
        }).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        subscribe(d);
                    }

                    @Override
                    public void onNext(String s) {
                        // Example: 12480 ms gives 12.48, which rounds to 12 and becomes 12000;
                        // 12500 ms rounds half up to 13 and becomes 13000.
                        duration = Long.valueOf(mExtractVideoInfoUtil.getVideoLength());
                        float tempDuration = duration / 1000f;
                        // round to whole seconds, kept in milliseconds
                        duration = new BigDecimal(tempDuration).setScale(0, BigDecimal.ROUND_HALF_UP).intValue() * 1000;

                        // Runs only after duration is rounded, because the thumbnail count and
                        // extraction range depend on it.
                        initEditVideo();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure the user only sees a toast; no thumbnails are extracted and
                        // the list stays empty.
                        LogUtil.e("TAG", "getVideoLength failed: " + e.getMessage());
                        Toast.makeText(VideoCoverSelectionActivity.this, "failed to read video..please try again", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    private void setImage(String path) {
        // Skips loading when the view is not bound.
        if (iv_video != null)
            Glide.with(this)
                    .load(new File(path))
                    .thumbnail(0.8f)
                    .into(iv_video);
    }

    @Override
    protected void initView() {
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // Each tap replaces both the saved image path and the time used later by trimmerVideo.
        videoEditAdapter = new VideoCoverSelectionAdapter(this, new VideoCoverSelectionAdapter.OnFrameSelectorListener() {
            @Override
            public void onFrameSelect(int position, long time, String path) {
                selectedImgPath = path;
                selectedTime = time;
                LogUtil.e("TAG", "position==>" + position + "   FilePath: ==>" + path + "  time==>" + selectedTime);
                setImage(path);
            }
        });
        mRecyclerView.setAdapter(videoEditAdapter);

        $(R.id.ll_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        $(R.id.tv_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                trimmerVideo();
            }
        });
        // Shows the video file itself as the preview until the first extracted thumbnail replaces
        // it.
        setImage(mVideoPath);
    }

    private void initEditVideo() {
        // The cast applies before the division, so 12000 gives 12 thumbnails; a video shorter than
        // half a second rounds to 0 and gives 0.
        int thumbnailsCount = (int) duration / mFrameRange;
        LogUtil.e("TAG", "initEditVideo:  duration==>" + duration + "   thumbnailsCount==>" + thumbnailsCount);
        OutPutFileDirPath = FileUtils.getSaveEditThumbnailDir(this);
        // Thumbnails are extracted at 100 dp square, converted to pixels for the current screen
        // density.
        int extractW = DisplayMetricsHandler.dp2Px(100);
        int extractH = DisplayMetricsHandler.dp2Px(100);
        mExtractFrameWorkThread = new ExtractFrameWorkThread(extractW, extractH, mUIHandler, mVideoPath, OutPutFileDirPath, startPos, duration, thumbnailsCount);
        mExtractFrameWorkThread.start();
    }

    /**
     * Runs thumbnail messages on the main thread. The weak reference means a pending message does
     * not keep a finished activity alive, and such messages are dropped.
     */
    private static class MainHandler extends Handler {

        private final WeakReference<VideoCoverSelectionActivity> mActivity;

        MainHandler(VideoCoverSelectionActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            VideoCoverSelectionActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }
            // Messages with what 0 carry one VideoEditInfo; other codes are ignored.
            if (msg.what == 0) {
                if (activity.videoEditAdapter != null) {
                    VideoEditInfo info = (VideoEditInfo) msg.obj;
                    activity.videoEditAdapter.addItemVideoInfo(info);
                    // Only the first thumbnail becomes the default preview and cover path;
                    // selectedTime is not changed here.
                    if (!activity.isSetImage) {
                        activity.isSetImage = true;
                        activity.selectedImgPath = info.path;
                        activity.setImage(info.path);
                    }
                }
            }
        }
    }

    /**
     * Grabs the chosen frame from the video and starts SaveAsync on it.
     */
    private void trimmerVideo() {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        Bitmap bitmap;
        try {
            mediaMetadataRetriever.setDataSource(VideoCoverSelectionActivity.this, Uri.parse(mVideoPath));
            // selectedTime is multiplied by 1000 because getFrameAtTime takes microseconds.
            // OPTION_CLOSEST_SYNC returns the nearest sync frame, which can differ from the exact
            // instant chosen.
            long timeInMillisec = selectedTime * 1000;
            bitmap = mediaMetadataRetriever.getFrameAtTime(timeInMillisec, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        } finally {
            try {
                // The retriever is released in finally, so it is freed even when setDataSource or
                // the frame grab throws.
                mediaMetadataRetriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Uses the thread pool executor, so the save does not wait behind other AsyncTasks on the
        // default serial executor.
        new SaveAsync(bitmap).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Scales the grabbed frame, writes it as the cover JPEG off the main thread and returns its
     * path as the activity result. isSuccess and path are written in doInBackground and read in
     * onPostExecute.
     */
    public class SaveAsync extends AsyncTask<String, String, String> {
        private boolean isSuccess = true;
        private String path = "";
        private Bitmap lBitmap;
        String newPath = "", oldPath = "";

        public SaveAsync(Bitmap bitmap) {
            this.lBitmap = bitmap;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading dialog stays up until onPostExecute hides it, whatever the outcome.
            mDialog = GlobalData.ShowLoading(VideoCoverSelectionActivity.this);
        }

        @Override
        protected String doInBackground(String... strings) {

            path = FileUtils.getVideoCoverPath(VideoCoverSelectionActivity.this);
            File pictureFile = new File(path);
            // Any earlier cover file is deleted first, so the file is created fresh for this save.
            if (pictureFile.exists()) {
                pictureFile.delete();
            }
            if (pictureFile == null) {
                LogUtil.d("TAG", "Error creating media file, check storage permissions: ");
                isSuccess = false;
            } else {
                FileOutputStream fos = null;
                try {
                    pictureFile.createNewFile();
                    fos = new FileOutputStream(pictureFile);

                    int width = lBitmap.getWidth();
                    int height = lBitmap.getHeight();
                    // Example: a 1080x1920 frame has ratio 0.5625, which exceeds 447/1280 ≈ 0.349,
                    // so the height becomes 447 / 0.5625 = 794 and the result is 447x794. A
                    // 720x2560 frame (ratio 0.28125) is height-limited instead and becomes
                    // 360x1280.
                    final float ratioBitmap = (float) width / (float) height;
                    final float ratioMax = (float) 447 / (float) 1280;

                    // fit the frame into 447x1280 keeping its aspect ratio
                    int finalWidth = 447;
                    int finalHeight = 1280;
                    if (ratioMax > ratioBitmap) {
                        finalWidth = (int) ((float) finalHeight * ratioBitmap);
                    } else {
                        finalHeight = (int) ((float) finalWidth / ratioBitmap);
                    }
                    Bitmap image = Bitmap.createScaledBitmap(lBitmap, finalWidth, finalHeight, true);
                    lBitmap = image;
                    // Saved as JPEG at quality 80.
                    lBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                    fos.flush();
                    fos.close();
                    // The scan broadcast and scanFile both ask the media scanner to index the new
                    // file so that gallery apps can find it.
                    sendBroadcast(
                            new Intent(
                                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                    Uri.fromFile(pictureFile)));
                    MediaScannerConnection.scanFile(
                            VideoCoverSelectionActivity.this,
                            new String[]{pictureFile.toString()},
                            null, new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String path, Uri uri) {
                                }
                            });

                } catch (FileNotFoundException e) {
                    LogUtil.d("TAG", "File not found: " + e.getMessage());
                    isSuccess = false;
                } catch (IOException e) {
                    LogUtil.d("TAG", "Error accessing file: " + e.getMessage());
                    isSuccess = false;
                } catch (Exception e) {
                    e.printStackTrace();
                    isSuccess = false;
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }

            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            GlobalData.HideDialog(mDialog);
            // On success the caller receives the cover path under "COVER_PATH". On failure the
            // activity stays open so the user can try again.
            if (isSuccess) {
                Bundle conData = new Bundle();
                conData.putString("COVER_PATH", path);
                Intent intent = new Intent();
                intent.putExtras(conData);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                Toast.makeText(VideoCoverSelectionActivity.this, "faild to set cover..please try again", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Stops extraction and clears pending messages before deleting files, so no thumbnail arrives
     * for a directory that is being removed.
     */
    @Override
    protected void onDestroy() {
        if (mExtractVideoInfoUtil != null) {
            mExtractVideoInfoUtil.release();
        }

        if (mExtractFrameWorkThread != null) {
            mExtractFrameWorkThread.stopExtract();
        }
        mUIHandler.removeCallbacksAndMessages(null);
        handler.removeCallbacksAndMessages(null);
        if (!TextUtils.isEmpty(OutPutFileDirPath)) {
            FileUtils.deleteFile(new File(OutPutFileDirPath));
        }
        //deleted exporting file
        String trimmedDirPath = FileUtils.getTrimmedVideoDir(this);
        if (!TextUtils.isEmpty(trimmedDirPath)) {
            FileUtils.deleteFile(new File(trimmedDirPath));
        }
        super.onDestroy();
    }

    private Handler handler = new Handler();
    /**
     * Reschedules itself every 1000 ms on handler once posted; onDestroy clears handler's queue.
     */
    private Runnable run = new Runnable() {
        @Override
        public void run() {
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public void onBackPressed() {
        // Asks for confirmation; "yes" finishes without setResult, so the caller gets
        // RESULT_CANCELED and no cover path.
        new DialogAlertConfirm(this, getString(R.string.exit_app_msg), getString(R.string.no), getString(R.string.yes), new DialogAlertConfirm.OnDialogButtonClickListener() {
            @Override
            public void onPositiveClick() {
                finish();
            }

            @Override
            public void onNegativeClick() {
            }
        });
    }
}
