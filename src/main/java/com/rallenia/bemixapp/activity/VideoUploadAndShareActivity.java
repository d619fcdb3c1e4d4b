/*
 * Lets the user finish a recorded clip and post it. The launching intent supplies the video, cover
 * and audio paths and the origin, and the screen shows the cover and collects a caption and a
 * privacy choice. Posting needs the stored login flag. The video and cover are then sent as a
 * multipart upload, together with a sound id, an audio file or neither, and success clears a
 * temporary directory and restarts at the home screen. Other buttons preview the clip, copy it on
 * a background task, or pass its path to a share helper. Both the upload and the copy show and
 * hide the inherited mDialog loading dialog.
 */
package com.rallenia.bemixapp.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.rallenia.bemixapp.R;
import com.rallenia.bemixapp.api.ApiClient;
import com.rallenia.bemixapp.api.ApiInterface;
import com.rallenia.bemixapp.model.ErrorPojoClass;
import com.rallenia.bemixapp.util.DialogAlertConfirm;
import com.rallenia.bemixapp.util.FileUtils;
import com.rallenia.bemixapp.util.GlobalData;
import com.rallenia.bemixapp.util.LogUtil;
import com.rallenia.bemixapp.util.NavigationsUtil;
import com.rallenia.bemixapp.util.NetworkManager;
import com.rallenia.bemixapp.util.TinyDB;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VideoUploadAndShareActivity extends BaseActivity implements View.OnClickListener {

    private Context mContext;
    private Switch mSwitchComments, mSwitchAutoShare;
    private ImageView mIvVideo;
    private TextView mTvLocationName,mTvPrivacy;
    private EditText mEdtCaption;
    /**
     * Both defaults are replaced in setUpData by intent extras, and getStringExtra returns null
     * for an extra that is absent.
     */
    private String mVideoPath = "", mCoverPath = "";
    /**
     * Starts as "PUBLIC" and is replaced by the privacy screen's result in onActivityResult; the
     * post button treats "" as no choice made.
     */
    private String mSelectedPrivacy = "PUBLIC", mAudioPath = "";
    /**
     * Request code that onActivityResult matches to recognise a result coming back from the
     * privacy selection screen.
     */
    private int PRIVACY_SELECTION_CODE = 101;
    /**
     * Set when the origin extra equals the SOUND_MODULE string, which makes callUploadVideo send
     * fromKey as the sound reference instead of an audio file.
     */
    private boolean isFromSoundId = false;
    private TinyDB mTinyDb;
    /**
     * isFrom names the launching flow; fromKey is sent as the sound reference in the sound flow,
     * and fromValue seeds the caption in the hashtag search flow.
     */
    private String isFrom = "",fromKey = "",fromValue = "";
    private LinearLayout lout_hashtaglist, lout_progress;
    private TextView tv_no_found;
    private RecyclerView rv_hashtag_list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_upload_and_share);
        mContext = this;
        mTinyDb = new TinyDB(this);
        // Must run before initviews, because initviews reads isFrom, fromValue and mCoverPath.
        setUpData();
        initviews();
    }

    private void setUpData() {
        mVideoPath = getIntent().getStringExtra("path");
        mCoverPath = getIntent().getStringExtra("mCoverPath");
        mAudioPath = getIntent().getStringExtra("audioPath");
        isFrom = getIntent().getStringExtra("isFrom");
        fromKey = getIntent().getStringExtra("fromKey");
        fromValue = getIntent().getStringExtra("fromValue");

        // Compared against a string resource, so the sender must put exactly that resource's text
        // into the "isFrom" extra.
        if (isFrom.equals(getString(R.string.SOUND_MODULE)))
            isFromSoundId = true;

    }

    private void initviews() {
        mSwitchComments = $(R.id.switch_comments);
        mSwitchAutoShare = $(R.id.switch_auto_share);
        mTvLocationName = $(R.id.tv_location_name);
        mTvPrivacy = $(R.id.tv_privacy_name);
        mEdtCaption = $(R.id.edt_caption);
        mIvVideo = $(R.id.iv_video);
        lout_hashtaglist = $(R.id.lout_hashtaglist);
        lout_progress = $(R.id.lout_progress);
        tv_no_found = $(R.id.tv_no_found);
        rv_hashtag_list = $(R.id.rv_hashtag_list);

        // Changes only the keyboard's input type, not how the field shows text; with
        // IME_ACTION_DONE the keyboard offers a Done key carrying the done label.
        mEdtCaption.setRawInputType(InputType.TYPE_CLASS_TEXT);
        mEdtCaption.setImeActionLabel(getResources().getString(R.string.done), EditorInfo.IME_ACTION_DONE);
        mEdtCaption.setImeOptions(EditorInfo.IME_ACTION_DONE);

        rv_hashtag_list.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));

        mSwitchComments.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {@Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) { }
        });

        mSwitchAutoShare.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {@Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) { }
        });

        // Every view registered here is dispatched by its id in onClick.
        $(R.id.iv_video).setOnClickListener(this);
        $(R.id.ll_back).setOnClickListener(this);
        $(R.id.tv_hashtag).setOnClickListener(this);
        $(R.id.tv_friend).setOnClickListener(this);
        $(R.id.ll_add_location).setOnClickListener(this);
        $(R.id.iv_remove_location).setOnClickListener(this);
        $(R.id.ll_privacy).setOnClickListener(this);
        $(R.id.iv_download).setOnClickListener(this);
        $(R.id.iv_share_wapp).setOnClickListener(this);
        $(R.id.iv_share_fb).setOnClickListener(this);
        $(R.id.iv_share_insta).setOnClickListener(this);
        $(R.id.iv_share_insta_stories).setOnClickListener(this);
        $(R.id.iv_share_other).setOnClickListener(this);
        $(R.id.tv_post_video).setOnClickListener(this);

        LogUtil.e("TAG", "initviews: mCoverPath==>" + mCoverPath);

        if (isFrom.equals(getString(R.string.HASHTAG_SEARCH))){
            // Prefixes a missing "#": "dance" becomes "#dance", while "#dance" and "" are shown
            // unchanged.
            if (!fromValue.equals("") && !fromValue.startsWith("#")) {
                mEdtCaption.setText("#" + fromValue);
            } else {
                mEdtCaption.setText(fromValue);
            }
        }

        mEdtCaption.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int j) {
                LogUtil.w("TextChanged", "String LEng: " + charSequence.length() + "\tCount : " + j);

                // Only warns and does not block input: the toast shows on every change while the
                // length is 100 or more, so the 100th and 101st characters each trigger it.
                if (charSequence.length() >= 100) {
                    Toast.makeText(VideoUploadAndShareActivity.this, R.string.you_reached_character_limit, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) { }
        });

        File imgFile = new File(mCoverPath);
        // The cover is set only when its file exists; otherwise the image view keeps whatever the
        // layout gives it.
        if (imgFile.exists()) {
            mIvVideo.setImageURI(Uri.fromFile(imgFile));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_back:
                onBackPressed();
                break;

            case R.id.iv_video:
                Intent intent = new Intent(mContext, FinalPreviewActivity.class);
                intent.putExtra("path", mVideoPath);
                startActivity(intent);
                break;

            case R.id.tv_hashtag:
                // Appends "#" at the end no matter where the cursor is; setText puts the cursor
                // back at the start, which is why the selection is moved to the end afterwards.
                mEdtCaption.setText(mEdtCaption.getText().toString() + "#");
                lout_hashtaglist.setVisibility(View.VISIBLE);
                mEdtCaption.setSelection(mEdtCaption.getText().length());
                break;

            case R.id.ll_privacy:
                Intent intentPrivacy = new Intent(mContext, PrivacySelectionActivity.class);
                // Passes the current choice as the default, with isUpdate false and an empty video
                // id, because no posted video exists yet.
                intentPrivacy.putExtra("DEF_PRIVACY", mSelectedPrivacy);
                intentPrivacy.putExtra("isUpdate", false);
                intentPrivacy.putExtra("mVideoId", "");
                startActivityForResult(intentPrivacy, PRIVACY_SELECTION_CODE);
                break;

            case R.id.tv_post_video:
                // The "is_login" flag in TinyDB gates posting; without it the sign-in screen opens
                // and nothing is uploaded.
                if (mTinyDb.getBoolean("is_login")) {
                    // An empty privacy, for example one returned empty by the privacy screen, asks
                    // first: OK sets "PUBLIC" and uploads, and Cancel only closes the dialog.
                    if (mSelectedPrivacy.equals("")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setCancelable(false);
                        builder.setMessage(getString(R.string.privacy_not_selected))
                                .setPositiveButton(getText(R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        mSelectedPrivacy = "PUBLIC";
                                        uploadVideo();
                                    }
                                })
                                .setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                }).create().show();
                        return;

                    } else {
                        uploadVideo();
                    }

                } else {
                    NavigationsUtil.openSignInActivity(this, true);
                }
                break;
            case R.id.iv_download:
                // The serial executor queues the copies, so repeated taps run one after another
                // rather than writing the target file at the same time.
                new MoveVideoTask(mVideoPath).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                break;

            case R.id.iv_share_wapp:
                shareOnSelectedAapp("com.whatsapp");
                break;

            case R.id.iv_share_fb:
                shareOnSelectedAapp("com.facebook.katana");
                break;

            case R.id.iv_share_insta:
                shareOnSelectedAapp("com.instagram.android");
                break;

            case R.id.iv_share_insta_stories:
                shareOnSelectedAapp("com.instagram.share.ADD_TO_STORY");
                break;

            case R.id.iv_share_other:
                shareOnSelectedAapp("NA");
                break;
        }
    }

    private void uploadVideo() {
        // Connectivity is checked before the loading dialog appears, so offline users get only the
        // alert.
        if (NetworkManager.isInternetConnected(mContext)) {
            callUploadVideo();
        } else {
            GlobalData.showAlert(mContext, getString(R.string.i_network_error));
        }
    }

    private void callUploadVideo() {
        // Shown before the request; both onResponse and onFailure hide it.
        mDialog = GlobalData.ShowLoading(this);
        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        Call<ResponseBody> call = null;

        File videoFile = new File(mVideoPath);
        File thumbFile = new File(mCoverPath);
        // Each file is wrapped with the multipart/form-data type; "video", "thumbnail" and "sound"
        // are the form field names the server receives.
        RequestBody requestFileVideo = RequestBody.create(MediaType.parse("multipart/form-data"), videoFile);
        RequestBody requestFileThumb = RequestBody.create(MediaType.parse("multipart/form-data"), thumbFile);
        MultipartBody.Part videoBody = MultipartBody.Part.createFormData("video", videoFile.getName(), requestFileVideo);
        MultipartBody.Part thumbBody = MultipartBody.Part.createFormData("thumbnail", thumbFile.getName(), requestFileThumb);

        // Videos made with an existing sound reference it by id; otherwise the audio file is uploaded too
        if (isFromSoundId) {
            // The caption is trimmed first, so "  #dance " is sent as "#dance".
            call = apiService.callUploadVideo(mTinyDb.getString("user_token"), videoBody, thumbBody, mEdtCaption.getText().toString().trim(), mSelectedPrivacy, fromKey);
        } else if (!new File(mAudioPath).isFile()) {
            // No audio was extracted (the clip's sound muted and no song): no sound part is sent.
            call = apiService.callUploadVideo(mTinyDb.getString("user_token"), videoBody, thumbBody, mEdtCaption.getText().toString().trim(), mSelectedPrivacy, (String) null);
        } else {
            File audioFile = new File(mAudioPath);
            RequestBody requestFileSound = RequestBody.create(MediaType.parse("multipart/form-data"), audioFile);
            MultipartBody.Part soundBody = MultipartBody.Part.createFormData("sound", audioFile.getName(), requestFileSound);
            call = apiService.callUploadVideo(mTinyDb.getString("user_token"), videoBody, thumbBody, soundBody, mEdtCaption.getText().toString().trim(), mSelectedPrivacy);
        }

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                GlobalData.HideDialog(mDialog);
                if (response != null) {
                    try {
                        if (response.isSuccessful()) {

                            Toast.makeText(mContext, getString(R.string.video_upload_success), Toast.LENGTH_LONG).show();

                            // On success the temporary hidden directory is deleted and
                            // GlobalData's resources are released before leaving, so the
                            // intermediate files do not outlive the post.
                            FileUtils.deleteFile(new File(FileUtils.getTempHiddenDirectoryPath(mContext)));
                            GlobalData.releaseResource();

                            Intent intent = new Intent(mContext, NewMainHomeActivity.class);
                            // NEW_TASK with CLEAR_TASK empties the back stack, so Back from home
                            // cannot return to this already posted screen.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        } else {
                            try {
                                Gson gson = new GsonBuilder().create();
                                // A non-2xx reply is parsed as JSON into ErrorPojoClass and its
                                // message is shown; the outer catch keeps any other exception in
                                // this callback from crashing the app.
                                ErrorPojoClass mError = gson.fromJson(response.errorBody().string(), ErrorPojoClass.class);
                                GlobalData.showAlert(mContext, mError.getMessage());
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // On a transport failure the dialog is hidden and the error is only logged; the
                // user sees no alert.
                GlobalData.HideDialog(mDialog);
                LogUtil.e("TAG", t.toString());
            }
        });

    }

    private void shareOnSelectedAapp(String flag) {
        File mFile = new File(mVideoPath);
        // The video's absolute path and the flag are passed to GlobalData.ShareVideo, which uses
        // the flag to choose the target; "NA" is passed for the generic share button.
        GlobalData.ShareVideo(VideoUploadAndShareActivity.this, flag, mFile.getAbsolutePath());
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open hashtag list; only a second press asks to confirm, where
        // "leave" finishes the screen and cancel stays.
        if (lout_hashtaglist.getVisibility() == View.VISIBLE) {
            lout_hashtaglist.setVisibility(View.GONE);
        } else {
            new DialogAlertConfirm(mContext, getString(R.string.do_you_realy_want_to_leave), getString(R.string.cancel), getString(R.string.leave), new DialogAlertConfirm.OnDialogButtonClickListener() {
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


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == PRIVACY_SELECTION_CODE) {
                if (data != null) {
                    // The privacy screen returns its choice in the "PRIVACY" extra.
                    mSelectedPrivacy = data.getExtras().getString("PRIVACY");
                    LogUtil.w("REsultAcrovir", "Data :" + mSelectedPrivacy);

                    // Capitalises only the first letter for display, so "FRIENDS" shows as
                    // "Friends"; an empty value shows as empty.
                    String cap = mSelectedPrivacy.isEmpty() ? "" : mSelectedPrivacy.substring(0, 1).toUpperCase() + mSelectedPrivacy.substring(1).toLowerCase();
                    mTvPrivacy.setText(cap);

                }
            }

        }
    }

    // Copies the recorded video to the download save path
    public class MoveVideoTask extends AsyncTask<String, String, String> {
        /**
         * Filled in by doInBackground from FileUtils.getDownloadVideoSavePath.
         */
        String oldPath = "";
        String newPath = "";

        public MoveVideoTask(String oldPath) {
            this.oldPath = oldPath;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the background copy starts.
            mDialog = GlobalData.ShowLoading(VideoUploadAndShareActivity.this);
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                newPath = FileUtils.getDownloadVideoSavePath(VideoUploadAndShareActivity.this, true, false);
                File sourceLocation = new File(oldPath);

                if (sourceLocation.exists()) {
                    File targetLocation = new File(newPath);
                    InputStream is = null;
                    OutputStream os = null;
                    try {
                        is = new FileInputStream(sourceLocation);
                        os = new FileOutputStream(targetLocation);
                        // Copies in 1024-byte chunks until read returns -1 at end of stream; the
                        // source file is left in place.
                        byte[] buffer = new byte[1024];
                        int length;
                        while ((length = is.read(buffer)) > 0) {
                            os.write(buffer, 0, length);
                        }
                    } finally {
                        is.close();
                        os.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            // Yields "" when the source still exists, which means a copy was attempted, and null
            // when it is missing or the copy threw, so onPostExecute shows the saved toast only
            // for a non-null result.
            return new File(oldPath).exists() ? "" : null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            GlobalData.HideDialog(mDialog);
            if (s != null)
                Toast.makeText(VideoUploadAndShareActivity.this, getString(R.string.video_saved_in_your_gallery), Toast.LENGTH_SHORT).show();
        }
    }
}
