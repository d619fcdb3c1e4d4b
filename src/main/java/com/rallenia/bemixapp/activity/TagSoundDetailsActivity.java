/*
 * Shows a vertically paged video feed that snaps to one item at a time. It either continues a list
 * passed in the Intent or, when From is 7 or 8, reloads from page 1. onCreate reads the source
 * (From, mSongIdnTag, userId) and the paging state from the extras. InitRecycleView sets up the
 * Container and a scroll listener that asks GetVideoPost for the next page near the end of the
 * list. GetVideoPost picks an ApiInterface call by the From value, parses the reply into
 * mTagSoundList as a buffer for the newest page, and appends it to VideoFeedAdapter. isLoading and
 * indexPage are shared by the listener and the callback, so the listener does not start a second
 * page request while one is pending.
 */
package com.rallenia.bemixapp.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SnapHelper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.rallenia.bemixapp.RalleNiaApplication;
import com.rallenia.bemixapp.R;
import com.rallenia.bemixapp.adapter.VideoFeedAdapter;
import com.rallenia.bemixapp.api.ApiClient;
import com.rallenia.bemixapp.api.ApiInterface;
import com.rallenia.bemixapp.model.ErrorPojoClass;
import com.rallenia.bemixapp.model.MainModel;
import com.rallenia.bemixapp.model.UpdateData;
import com.rallenia.bemixapp.model.VideoFeed;
import com.rallenia.bemixapp.util.DialogAlertConfirm;
import com.rallenia.bemixapp.util.GlobalData;
import com.rallenia.bemixapp.util.LogUtil;
import com.rallenia.bemixapp.util.NetworkManager;
import com.rallenia.bemixapp.util.TinyDB;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import im.ene.toro.widget.Container;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TagSoundDetailsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Last page loaded so far, counted from 1; the scroll listener advances it before a fetch.
     */
    private int indexPage = 1;
    /**
     * Page count worked out from the server's record totals in GetVideoPost, or forced to 1 for a
     * single video.
     */
    public int TOTAL_PAGE;
    /**
     * Set by the scroll listener when it schedules a fetch and cleared by the response callback;
     * while true, no further page is scheduled.
     */
    public boolean isLoading;
    public boolean isLastPage = false;
    private Container mContainer;
    private LinearLayout layoutNetworkTimeOut;
    /**
     * Chooses the endpoint in GetVideoPost; 7 and 8 also force a reload on open, and 8 returns to
     * NewMainHomeActivity on back.
     */
    private int from = 0;
    private String userId = "";
    private AppCompatButton btnRetry;
    private ImageView imgClose;

    private TinyDB mTinyDb;
    private VideoFeedAdapter mVideoFeedAdapter;
    private Dialog mLoadingDialog;

    /**
     * Starts as the full list handed over by the caller, but is cleared before each fetch, so
     * afterwards it holds only the most recently received page.
     */
    private ArrayList<VideoFeed> mTagSoundList;

    private String mSongId;
    /**
     * Adapter row to scroll to once the handed-over list, or the first page for From 7, is shown.
     */
    private int mPosition;
    // mUpdateData entries before this index belong to other lists or are applied already
    private int mUpdateApplied;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag_sound_details);
        mTinyDb = new TinyDB(this);
        mTagSoundList = (ArrayList<VideoFeed>) getIntent().getSerializableExtra("mTagSoundList");
        mPosition = getIntent().getExtras().getInt("mPosition");
        indexPage = getIntent().getExtras().getInt("indexPageUploaded");
        TOTAL_PAGE = getIntent().getExtras().getInt("TOTAL_PAGE_UPLOADED");
        from = getIntent().getExtras().getInt("From", 0);
        mSongId = getIntent().getExtras().getString("mSongIdnTag");
        userId = getIntent().getExtras().getString("userId");
        // Taking the size now means onResume's first pass only sees updates recorded after this
        // screen opened.
        mUpdateApplied = RalleNiaApplication.mUpdateData.size();
        LogUtil.w("mTagSoundListDetails", "mTagSoundList : " + mTagSoundList.size() + "\tmPosition: " + mPosition + "\tindexPage : " + indexPage + "\tTOTAL_PAGE : " + TOTAL_PAGE + "\t" + "mSongId" + mSongId);
        InitRecycleView();
    }

    private void InitRecycleView() {
        layoutNetworkTimeOut = $(R.id.layoutNetworkTimeOut);
        btnRetry = $(R.id.btnRetry);
        imgClose = $(R.id.imgClose);

        btnRetry.setOnClickListener(this);
        imgClose.setOnClickListener(this);
        mContainer = $(R.id.player_container);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mContainer.setLayoutManager(layoutManager);
        mVideoFeedAdapter = new VideoFeedAdapter(this);
        // PagerSnapHelper makes a fling settle on a single row instead of stopping between rows.
        SnapHelper song = new PagerSnapHelper();
        song.attachToRecyclerView(mContainer);
        mContainer.setAdapter(mVideoFeedAdapter);
        mContainer.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                int findLastCompletelyVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition();
                // Recomputed on every scroll because a response can change TOTAL_PAGE.
                isLastPage = indexPage >= TOTAL_PAGE;

                LogUtil.w("VideoPostFeed", "OnSCrolled : " + visibleItemCount + "\t\t" + totalItemCount + "\t\t" + firstVisibleItemPosition + "\t\tisLoading : " + isLoading + "\t\tisLastPage: " + isLastPage);
                if (!isLoading && !isLastPage) {

                    LogUtil.w("VideoPostFeed", "In......................... 1\tLast  ===>>>>" + findLastCompletelyVisibleItemPosition);
                    int mTotalItemCount;
                    // Converts the item count into the index of the last real video. For example,
                    // 20 videos plus the loading footer give a count of 21, so mTotalItemCount is
                    // 19.
                    if (mVideoFeedAdapter.isLoadingAdded()) {
                        mTotalItemCount = totalItemCount - 2;
                    } else {
                        mTotalItemCount = totalItemCount - 1;
                    }
                    LogUtil.w("VideoPostFeedsScroll", "findLastCompletelyVisibleItemPosition" + "\t>=\t" + "mTotalItemCount" + "\t&&\t" + "firstVisibleItemPosition" + "\t>=\t" + "0");
                    LogUtil.w("VideoPostFeedsScroll", findLastCompletelyVisibleItemPosition + "\t>=\t" + mTotalItemCount + "\t&&\t" + firstVisibleItemPosition + "\t>=\t" + "0");
                    // Fires once the last fully visible row is within three of the last video;
                    // with mTotalItemCount 19, that happens from position 16.
                    if (findLastCompletelyVisibleItemPosition >= mTotalItemCount - 3 && firstVisibleItemPosition >= 0) {

                        LogUtil.e("VideoPostFeed", "In......................... 2 ");
                        // Set before the one-second delay, so scroll events during the wait don't
                        // schedule a second fetch. An error response rolls indexPage back.
                        isLoading = true;
                        indexPage = indexPage + 1;
                        Handler mHandler = new Handler();
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Emptying the buffer first lets the response add only the new
                                // page, and the adapter appends that page rather than re-adding
                                // rows it already has.
                                mTagSoundList.clear();
                                GetVideoPost(false);
                            }
                        }, 1000);
                    }
                }
            }
        });
        // From 7 and 8 discard the handed-over list and load page 1, showing the loading dialog.
        if (from == 7 || from == 8) {
            indexPage = 1;
            isLastPage = false;
            mTagSoundList.clear();
            mVideoFeedAdapter.clear();
            LogUtil.e("VideoPostFeed", "indexPage :" + indexPage);
            GetVideoPost(true);
        } else {
            // Other sources display the caller's list as-is, keeping the caller's indexPage and
            // TOTAL_PAGE for later paging.
            mVideoFeedAdapter.addAll(mTagSoundList);
            mContainer.scrollToPosition(mPosition);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // From 8 opens NewMainHomeActivity before closing this screen.
        if (from == 8) {
            Intent intent = new Intent(this, NewMainHomeActivity.class);
            startActivity(intent);
            finish();
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnRetry:
                layoutNetworkTimeOut.setVisibility(View.GONE);
                // Retries with the current indexPage, so the page that failed to load is requested
                // again.
                GetVideoPost(false);
                break;
            case R.id.imgClose:
                onBackPressed();
                break;
        }

    }

    private void GetVideoPost(final boolean isFirstPage) {
        if (NetworkManager.isInternetConnected(this)) {
            // Only the first page shows a blocking dialog; later pages are signalled by the
            // adapter's loading footer.
            if (isFirstPage)
                mLoadingDialog = GlobalData.ShowLoading(this);
            ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);

            boolean isLogin = mTinyDb.getBoolean("is_login");
            Call<ResponseBody> call = null;
            // Any From value without a case leaves call null, and no request is sent.
            switch (from) {
                case 1:
                    call = apiService.callgetLoginUserVideo(mTinyDb.getString("user_token"), indexPage);
                    break;
                case 2:
                    call = apiService.callgetLoginUserLikeVideo(mTinyDb.getString("user_token"), indexPage);
                    break;
                case 3:
                    // A logged-in user's token is passed through the token-taking overload;
                    // otherwise only userId and the page go out.
                    if (isLogin) {
                        call = apiService.getOtherUserVideos(mTinyDb.getString("user_token"), userId, indexPage);
                    } else {
                        call = apiService.getOtherUserVideos(userId, indexPage);
                    }
                    break;
                case 4:
                    if (isLogin) {
                        call = apiService.getOtherUserLikeVideos(mTinyDb.getString("user_token"), userId, indexPage);
                    } else {
                        call = apiService.getOtherUserLikeVideos(userId, indexPage);
                    }
                    break;
                case 5:
                    call = apiService.callGetTagList(mTinyDb.getString("user_token"), mSongId, indexPage);
                    break;
                case 6:
                    call = apiService.callGetSoundList(mTinyDb.getString("user_token"), mSongId, indexPage);
                    break;
                case 7:
                    call = apiService.callGetTagList(mTinyDb.getString("user_token"), mSongId, indexPage);
                    break;
                case 8:
                    // From 8 fetches one video by mSongId, with no page number.
                    call = apiService.callGetVideoDetails(mTinyDb.getString("user_token"), mSongId);
                    break;
            }
            if (call != null) {
                call.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (isFirstPage)
                            GlobalData.HideDialog(mLoadingDialog);
                        try {
                            if (response != null) {
                                if (response.isSuccessful()) {
                                    Gson gson = new GsonBuilder().create();

                                    // A single-video reply is one VideoFeed object rather than a
                                    // paged MainModel, so paging ends here.
                                    if (from == 8) {
                                        TOTAL_PAGE = 1;
                                        isLastPage = true;
                                        VideoFeed mTotalRow = gson.fromJson(response.body().string(),
                                                VideoFeed.class);
                                        mTagSoundList.add(mTotalRow);
                                    } else {
                                        MainModel mTotalRow = gson.fromJson(response.body().string(),
                                                MainModel.class);
                                        // Rounds the page count up. For example, 45 records at 10
                                        // per page leave a remainder of 5, giving 4 + 1 = 5 pages,
                                        // while 40 records give exactly 4. A page size of 0 throws
                                        // here, and the outer catch only prints it.
                                        int mMod = mTotalRow.getTotalRecords() % mTotalRow.getPageSize();
                                        if (mMod == 0) {
                                            TOTAL_PAGE = mTotalRow.getTotalRecords() / mTotalRow.getPageSize();
                                        } else {
                                            TOTAL_PAGE = mTotalRow.getTotalRecords() / mTotalRow.getPageSize() + 1;
                                        }
                                        if (indexPage >= TOTAL_PAGE)
                                            isLastPage = true;
                                        mTagSoundList.addAll(mTotalRow.getRowsVideoFeed());
                                    }
                                    // The footer is taken off before the new rows are appended, so
                                    // they follow the last real video; it is added back below only
                                    // if more pages remain.
                                    if (mVideoFeedAdapter.isLoadingAdded()) {
                                        mVideoFeedAdapter.removeLoadingFooter();
                                    }
                                    isLoading = false;


                                    // mTagSoundList holds only this page at this point (see the
                                    // clear before each fetch), so the adapter receives just the
                                    // new rows.
                                    mVideoFeedAdapter.addAll(mTagSoundList);
                                    if (indexPage < TOTAL_PAGE) {
                                        mVideoFeedAdapter.addLoadingFooter();
                                    } else {
                                        isLastPage = true;
                                    }
                                    // For From 7, the first page is where the caller's mPosition
                                    // applies, so the view jumps there once it arrives.
                                    if (from == 7 && indexPage == 1) {
                                        mContainer.scrollToPosition(mPosition);

                                    }
                                } else {
                                    // Undoes the increment made by the scroll listener, so the
                                    // next scroll or a retry asks for the same page again.
                                    if (isLoading) {
                                        isLoading = false;
                                        indexPage = indexPage - 1;
                                    }
                                    Gson gson = new GsonBuilder().create();
                                    try {
                                        // Shows the message from the error body in an alert; an
                                        // IOException while reading it is only printed.
                                        ErrorPojoClass mError = gson.fromJson(response.errorBody().string(), ErrorPojoClass.class);
                                        GlobalData.showAlert(TagSoundDetailsActivity.this, mError.getMessage());
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // Hides the dialog for every failure. Only IOException failures, such as
                        // timeouts or no connection, reveal the retry layout.
                        GlobalData.HideDialog(mLoadingDialog);
                        LogUtil.e("TAG", t.toString());

                        if (t instanceof IOException) {
                            layoutNetworkTimeOut.setVisibility(View.VISIBLE);
                        }
                    }
                });

            }
        } else {
            // With no connection, no request is made and the retry layout is shown at once.
            layoutNetworkTimeOut.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // 253 is the request code used by showMessageOKCancel, so this branch handles that
            // request's result.
            case 253:

                if (grantResults.length > 0) {

                    boolean WriteStorage;
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        WriteStorage = true;
                    } else {
                        WriteStorage = false;
                    }
                    boolean ReadStorage;
                    // Index 0 is write storage and index 1 is read storage, in the order the
                    // permissions are requested.
                    if (grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        ReadStorage = true;
                    } else {
                        ReadStorage = false;
                    }


                    if (ReadStorage && WriteStorage) {

                        LogUtil.w("Permission", "Permission Granted, Now you can access Read State Permission Data.");

                    } else {

                        LogUtil.e("Permission", "Permission Denied, You cannot access Read State Permission Data.");

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // Android returns true here only while the user can still be asked, so
                            // the explanation dialog is skipped once they chose not to be asked
                            // again.
                            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                                    shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                showMessageOKCancel();
                            }
                        }
                    }
                }

                break;
        }
    }

    private void showMessageOKCancel() {

        DialogAlertConfirm mDialogAlert = new DialogAlertConfirm(this, getString(R.string.update_app_name), getString(R.string.permission_body), getString(R.string.retry_btn), new DialogAlertConfirm.OnDialogButtonClickListener() {
            @Override
            public void onPositiveClick() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Asks again with the same code 253, which sends the result back into
                    // onRequestPermissionsResult.
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 253);
                }
            }

            @Override
            public void onNegativeClick() {
            }
        });
        mDialogAlert.setTouchDisable(false);

    }

    /**
     * Applies the privacy changes made from this screen's rows (PrivacySelectionActivity records
     * them) to items by their adapter position, each once. Deletes were already removed by the
     * adapter itself.
     */
    @Override
    public void onResume() {
        super.onResume();
        RalleNiaApplication.activityResumed();
        // Each recorded position is used directly as the adapter index, and the privacy value is
        // written onto that row's VideoFeed before the row is refreshed.
        for (int i = mUpdateApplied; i < RalleNiaApplication.mUpdateData.size(); i++) {
            UpdateData mData = RalleNiaApplication.mUpdateData.get(i);
            if (!mData.isDelete()) {
                VideoFeed mVideoFeed = mVideoFeedAdapter.getItem(mData.getPosition());
                mVideoFeed.setPrivacy(mData.getPrivacyStatus());
                mVideoFeedAdapter.UpdateItem(mData.getPosition(), mVideoFeed);
            }
        }
        // Moving the mark to the end means each update is applied only once, even across repeated
        // resumes.
        mUpdateApplied = RalleNiaApplication.mUpdateData.size();

    }

    @Override
    public void onPause() {
        super.onPause();
        RalleNiaApplication.activityPaused();
    }
}
