/*
 * Lets the user pick a cover frame from the video whose path arrives in the "vidPath" extra.
 * Dragging the thumbnail timeline seeks the VideoView preview to the same percentage of the video.
 * Save takes the nearest sync frame at the chosen progress and writes it as a JPEG on a background
 * task. On success the file path goes back to the caller under "COVER_PATH" with RESULT_OK; on
 * failure a toast is shown and the screen stays open.
 */
package com.rallenia.bemixapp.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.rallenia.bemixapp.R;
import com.rallenia.bemixapp.util.FileUtils;
import com.rallenia.bemixapp.util.GlobalData;
import com.rallenia.bemixapp.util.LogUtil;
import com.rallenia.bemixapp.videothumbselector.ThumbnailTimeline;
import com.rallenia.bemixapp.videothumbselector.listener.SeekListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class NewCoverSelectionActivity extends BaseActivity implements View.OnClickListener {

    private String mVidPath = "";
    private Context mContext;
    private TextView tv_save;
    private VideoView view_thumbnail;
    private RelativeLayout rl_main;
    private ThumbnailTimeline thumbs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cover_selection);
        mContext = this;
        mVidPath = getIntent().getStringExtra("vidPath");
        initViews();

    }

    private void initViews() {
        rl_main = $(R.id.rl_main);
        tv_save = $(R.id.tv_save);
        view_thumbnail = $(R.id.view_thumbnail);
        thumbs = $(R.id.thumbs);
        tv_save.setOnClickListener(this);

        setupVideoContent();
    }

    private void setupVideoContent() {
        view_thumbnail.setVideoURI(Uri.parse(mVidPath));


        view_thumbnail.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Once the player is ready, moves the preview to 1 ms so it starts at the
                // beginning before any scrubbing.
                view_thumbnail.seekTo(1);
            }
        });

        thumbs.setSeekListener(new SeekListener() {
            @Override
            public void onVideoSeeked(double percentage) {
                // Maps the timeline percentage to milliseconds: 25.0 on an 8000 ms video seeks to
                // 2000 ms.
                view_thumbnail.seekTo((int) (percentage * view_thumbnail.getDuration() / 100));
            }
        });

        thumbs.setCurrentProgress(0);

        ViewTreeObserver vto = thumbs.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                // Removed first so the callback runs only on the first layout pass; the timeline
                // gets the video URI only after it has been laid out.
                thumbs.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                thumbs.setUri(Uri.parse(mVidPath));
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_save:


                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                mediaMetadataRetriever.setDataSource(mContext, Uri.parse(mVidPath));


                // Turns progress into microseconds for getFrameAtTime: a 12345 ms video at
                // progress 40 gives 12345/100 = 123 by integer division, then 123 * 40 * 1000 =
                // 4,920,000 µs.
                long mediaMetadataRetrieverTime = (long)(view_thumbnail.getDuration()/100) * (long)thumbs.getCurrentProgress() * 1000;

                // OPTION_CLOSEST_SYNC returns the key frame nearest that time, which can differ
                // from the frame the preview shows.
                Bitmap bitmap = mediaMetadataRetriever.getFrameAtTime(mediaMetadataRetrieverTime,
                        MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                try {
                    mediaMetadataRetriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }


                // Only the frame grab runs on the main thread; compressing and writing the file
                // happen on the task's background thread.
                SaveAsync async = new SaveAsync(bitmap);
                async.execute();

                break;

        }
    }

    /**
     * Its parameter and result strings carry nothing; the outcome passes from doInBackground to
     * onPostExecute through the path and isSuccess fields.
     */
    public class SaveAsync extends AsyncTask<String, String, String> {


        private Bitmap lBitmap;
        private String path = "";
        private boolean isSuccess = true;

        public SaveAsync(Bitmap lBitmap) {
            this.lBitmap = lBitmap;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mDialog = GlobalData.ShowLoading(NewCoverSelectionActivity.this);
        }

        @Override
        protected String doInBackground(String... strings) {

            // The cover always goes to the same path from FileUtils, and any existing file is
            // deleted first, so each save replaces the last cover.
            path = FileUtils.getVideoCoverPath(mContext);

            File pictureFile = new File(path);

            if (pictureFile.exists())
                pictureFile.delete();

            if (pictureFile == null) {
                LogUtil.d("TAG", "Error creating media file, check storage permissions: ");
                isSuccess = false;
            } else {

                try {
                    pictureFile.createNewFile();
                    FileOutputStream fos = new FileOutputStream(pictureFile);
                    try {
                        // Writes at JPEG quality 100; the finally block closes the stream even if
                        // compress or flush throws.
                        lBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.flush();
                    } finally {
                        fos.close();
                    }
                } catch (FileNotFoundException e) {
                    LogUtil.d("TAG", "File not found: " + e.getMessage());
                    isSuccess = false;
                } catch (IOException e) {
                    LogUtil.d("TAG", "Error accessing file: " + e.getMessage());
                    isSuccess = false;
                } catch (Exception e) {
                    e.printStackTrace();
                    isSuccess = false;
                }
            }
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // The loading dialog is hidden on both outcomes; on success the screen finishes with
            // the path, otherwise it stays open so the user can save again.
            GlobalData.HideDialog(mDialog);
            if (isSuccess) {
                Bundle conData = new Bundle();
                conData.putString("COVER_PATH", path);
                Intent intent = new Intent();
                intent.putExtras(conData);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                Toast.makeText(mContext, "faild to set cover..please try again", Toast.LENGTH_SHORT).show();
            }
        }
    }

}
