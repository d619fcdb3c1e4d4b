/*
 * Shows the signed-in user's profile: a header filled from the profile endpoint, plus two
 * three-column grids, one of the user's uploaded videos and one of their liked videos, switched by
 * two tabs. Each grid pages on its own: its scroll listener sets a loading flag, bumps its page
 * index and fetches the next page after a one-second delay, and the response handler works out the
 * page count and adds or drops the adapter's loading footer. Failed or offline fetches of later
 * pages undo the flag and the index. Tapping a video passes the grid's items and paging state to a
 * pager and records where RalleNiaApplication.mUpdateData ends, so onResume can apply later
 * entries to that grid. An edit-profile result coming back with request code 562 refreshes the
 * header through setUserData.
 */
package com.rallenia.bemixapp.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.rallenia.bemixapp.RalleNiaApplication;
import com.rallenia.bemixapp.R;
import com.rallenia.bemixapp.activity.EditProfileActivity;
import com.rallenia.bemixapp.activity.NewMainHomeActivity;
import com.rallenia.bemixapp.activity.PrivacyAndSettingsActivty;
import com.rallenia.bemixapp.activity.UserListActivity;
import com.rallenia.bemixapp.adapter.TagSoundAdapter;
import com.rallenia.bemixapp.api.ApiClient;
import com.rallenia.bemixapp.api.ApiInterface;
import com.rallenia.bemixapp.model.ErrorPojoClass;
import com.rallenia.bemixapp.model.Owner;
import com.rallenia.bemixapp.model.UpdateData;
import com.rallenia.bemixapp.model.VideoFeed;
import com.rallenia.bemixapp.model.VideoFeedModel;
import com.rallenia.bemixapp.util.FileUtils;
import com.rallenia.bemixapp.util.GlobalData;
import com.rallenia.bemixapp.util.LogUtil;
import com.rallenia.bemixapp.util.NavigationsUtil;
import com.rallenia.bemixapp.util.NetworkManager;
import com.rallenia.bemixapp.util.TinyDB;
import com.rallenia.bemixapp.widget.CircleImageView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One onClick handles every view registered in initViews, and one setSelected plus VisibleView
 * pair handles switching between the two grids.
 */
public class MyProfileFragment extends BaseFragment implements View.OnClickListener {
    private CircleImageView iv_user_profile;
    /**
     * The three tv_total_* views hold formatted counts; onClick reads the follower and following
     * texts back and compares them with "0".
     */
    private TextView tv_user_name, tv_total_followers, tv_edit_profile, tv_total_following, tv_videos, tv_likes, tv_total_likes, tv_header_user_name, tv_no_found, tv_bio;
    private View view;
    private Context mContext;
    /**
     * Tracks which tab is shown: true for uploaded videos, false for liked videos. It is set only
     * in onClick.
     */
    private boolean isVideoSel = true;
    /**
     * These start empty, so getUserName gives a single space until a profile arrives; the like
     * dialog trims that to nothing.
     */
    private String firstName = "", lastName = "";
    private RecyclerView mRecUploadedVid, mRecLikeVid;
    private TagSoundAdapter mUploadedVideoAdapter, mLikeVideoAdapter;
    /**
     * Because these are static, they belong to the class rather than to one fragment instance.
     * They are reset only when the grids are set up in initViews.
     */
    public static boolean isLastPageUploaded = false, isLastPageLike = false;
    /**
     * Page counts from the latest response of each feed; they are rounded up from totalRecords and
     * pageSize.
     */
    public static int TOTAL_PAGE_UPLOADED, TOTAL_PAGE_LIKE;
    public static boolean isLoadingUploaded, isLoadingLike;
    /**
     * One-based page numbers. Each is incremented before a later page is requested and decremented
     * again if that request fails.
     */
    private int indexPageUploaded = 1, indexPageLike = 1;
    /**
     * Each list holds only the most recently fetched page, because it is cleared before every
     * later-page request. The adapters hold everything loaded so far.
     */
    private ArrayList<VideoFeed> uploadedVideoList = new ArrayList<>(), likedVideoList = new ArrayList<>();
    private View v_likes, v_videos;
    private TinyDB tinyDB;
    private NewMainHomeActivity activity;
    // the grid whose video pager records the pending changes, from index mUpdateStart on
    private TagSoundAdapter mUpdateAdapter;
    private int mUpdateStart;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a NewMainHomeActivity; any other host makes this cast throw
        // ClassCastException. The reference is kept for dialogs, adapters and
        // startActivityForResult.
        activity = (NewMainHomeActivity) getActivity();
        // Passes the host's profile icon and these resource values to the host's setSelected as
        // soon as the fragment is created.
        activity.setSelected(activity.iv_profile, getResources().getColor(2131099878), getResources().getColor(2131099897), 2131230994);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // On KitKat and later this removes full-screen mode from the host window while the
            // profile is shown.
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // Keeps the inflated root in the view field; onViewCreated receives the same root and
        // wires it up.
        view = inflater.inflate(2131558512, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mContext = getContext();
        tinyDB = new TinyDB(mContext);
        // mContext and tinyDB must be assigned first, because initViews reaches setData and the
        // grid setup, which read both.
        initViews(view);
    }

    private void initViews(View view) {
        tv_bio = $(view, R.id.tv_bio);
        iv_user_profile = $(view, R.id.iv_user_profile);
        tv_user_name = $(view, R.id.tv_user_name);
        tv_no_found = $(view, R.id.tv_no_found);
        mRecUploadedVid = $(view, R.id.rcv_videos);
        mRecLikeVid = $(view, R.id.rcv_like_videos);
        tv_header_user_name = $(view, R.id.tv_header_user_name);
        v_likes = $(view, R.id.v_likes);
        v_videos = $(view, R.id.v_videos);
        tv_videos = $(view, R.id.tv_videos);
        tv_likes = $(view, R.id.tv_likes);
        tv_total_likes = $(view, R.id.tv_total_likes);
        tv_total_following = $(view, R.id.tv_total_following);
        tv_total_followers = $(view, R.id.tv_total_followers);
        tv_edit_profile = $(view, R.id.tv_edit_profile);
        $(view, R.id.tv_followers).setOnClickListener(this);
        $(view, R.id.tv_following).setOnClickListener(this);
        $(view, R.id.tv_likes1).setOnClickListener(this);
        tv_edit_profile.setOnClickListener(this);

        $(view, R.id.tv_download).setOnClickListener(this);
        $(view, R.id.ll_add_friend).setOnClickListener(this);
        $(view, R.id.ll_settings).setOnClickListener(this);
        $(view, R.id.layoutVideo).setOnClickListener(this);
        $(view, R.id.layoutLike).setOnClickListener(this);
        // The empty-state text and the edit button are styled here, before any data arrives, so
        // the no-video message is ready for VisibleView.
        tv_no_found.setText(getString(2131820868));
        tv_edit_profile.setText(getString(2131820700));
        tv_edit_profile.setBackgroundResource(2131230830);
        tv_edit_profile.setTextColor(ContextCompat.getColor(mContext, 2131099897));
        // Passing true always takes the network path: the profile is fetched when online, and an
        // alert is shown when offline.
        setData(true);
        // The uploaded-videos tab starts selected, which matches isVideoSel's initial true.
        setSelected(tv_videos, v_videos);
        InitRecycleUploadedView();
        // The liked grid is only prepared here; its first page is fetched the first time the likes
        // tab is tapped.
        InitRecycleLikeView();
    }

    private void InitRecycleUploadedView() {
        // Three columns. The span lookup below lets some rows stretch across all of them.
        final GridLayoutManager layoutManager = new GridLayoutManager(mContext, 3);
        mRecUploadedVid.setLayoutManager(layoutManager);
        mUploadedVideoAdapter = new TagSoundAdapter(activity);
        mRecUploadedVid.setAdapter(mUploadedVideoAdapter);
        mRecUploadedVid.scrollToPosition(0);
        // Items of view type 0 take one cell and items of type 1 take all three columns, so a
        // type-1 row sits alone on its line.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                switch (mUploadedVideoAdapter.getItemViewType(position)) {
                    case 0:
                        return 1;
                    case 1:
                        return 3; //number of columns of the grid
                    default:
                        return -1;
                }
            }
        });

        mRecUploadedVid.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

                LogUtil.w("VideoPostFeed", "OnSCrolled : " + visibleItemCount + "\t\t" + totalItemCount + "\t\t" + firstVisibleItemPosition + "\t\tisLoadingUploaded : " + isLoadingUploaded + "\t\tisLastPageUploaded: " + isLastPageUploaded);
                // Skips the check while a page is in flight or once the last page is known, so
                // fast scrolling fires only one request.
                if (!isLoadingUploaded && !isLastPageUploaded) {
                    LogUtil.w("VideoPostFeed", "In......................... 1 ");
                    // Fires when the last item is on screen. With 12 videos plus a footer,
                    // totalItemCount is 13; if the first visible position is 4 and 9 children are
                    // visible, 4 + 9 = 13 ≥ 13 and the next page is requested.
                    if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount && firstVisibleItemPosition >= 0) {
                        LogUtil.e("VideoPostFeed", "In......................... 2 ");
                        // The flag and the index change before the request starts; onFailure, the
                        // error branch and the offline branch undo both for non-first pages.
                        isLoadingUploaded = true;
                        indexPageUploaded++;
                        // Waits one second before fetching, on the main thread's Handler, so the
                        // adapter's footer stays visible meanwhile.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Empties the list so that, after the response, it holds only the
                                // new page. addAll then appends just those rows to the adapter.
                                uploadedVideoList.clear();
                                getUploadedVideos(false);
                            }
                        }, 1000);
                    }
                }

            }
        });

        mUploadedVideoAdapter.setOnItemClickListener(new TagSoundAdapter.UpdateDataClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                // Drops the loading footer so the item list handed to the pager holds only videos.
                if (mUploadedVideoAdapter.isLoadingAdded())
                    mUploadedVideoAdapter.removeLoadingFooter();

                // While a load is in flight the index already points at the page not yet shown.
                // For example, an index of 3 with isLoadingUploaded true passes page 2, the last
                // page actually in the grid.
                int mPageNo = indexPageUploaded;
                if (isLoadingUploaded) {
                    mPageNo = indexPageUploaded - 1;
                } else {
                    mPageNo = indexPageUploaded;
                }
                mUpdateAdapter = mUploadedVideoAdapter;
                // Records the current end of the shared update list; onResume applies only entries
                // added after this point, and applies them to this adapter.
                mUpdateStart = RalleNiaApplication.mUpdateData.size();
                NavigationsUtil.openTagSoundDetailActiivty(mContext, mUploadedVideoAdapter.getAllItem(), position, mPageNo, TOTAL_PAGE_UPLOADED, 1, "dip", "");
            }
        });

        // Resets paging for a fresh grid, then loads page 1 with the loading dialog.
        indexPageUploaded = 1;
        isLastPageUploaded = false;
        isLoadingUploaded = false;
        uploadedVideoList.clear();
        LogUtil.e("VideoPostFeed", "indexPageUploaded :" + indexPageUploaded);
        getUploadedVideos(true);
    }

    private void InitRecycleLikeView() {
        // Same setup as the uploaded grid, but it reads the Like fields, getLikeVideos and
        // mLikeVideoAdapter.
        final GridLayoutManager layoutManager = new GridLayoutManager(mContext, 3);
        mRecLikeVid.setLayoutManager(layoutManager);
        mLikeVideoAdapter = new TagSoundAdapter(activity);
        mRecLikeVid.setAdapter(mLikeVideoAdapter);
        mRecLikeVid.scrollToPosition(0);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                switch (mLikeVideoAdapter.getItemViewType(position)) {
                    case 0:
                        return 1;
                    case 1:
                        return 3; //number of columns of the grid
                    default:
                        return -1;
                }
            }
        });

        mRecLikeVid.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

                LogUtil.w("VideoPostFeed", "OnSCrolled : " + visibleItemCount + "\t\t" + totalItemCount + "\t\t" + firstVisibleItemPosition + "\t\tisLoadingLike : " + isLoadingLike + "\t\tisLastPageLike: " + isLastPageLike);
                if (!isLoadingLike && !isLastPageLike) {
                    LogUtil.w("VideoPostFeed", "In......................... 1 ");
                    if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount && firstVisibleItemPosition >= 0) {
                        LogUtil.e("VideoPostFeed", "In......................... 2 ");
                        isLoadingLike = true;
                        indexPageLike++;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                likedVideoList.clear();
                                getLikeVideos(false);
                            }
                        }, 1000);
                    }
                }

            }
        });

        mLikeVideoAdapter.setOnItemClickListener(new TagSoundAdapter.UpdateDataClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                if (mLikeVideoAdapter.isLoadingAdded())
                    mLikeVideoAdapter.removeLoadingFooter();

                int mPageNo = indexPageLike;
                if (isLoadingLike) {
                    mPageNo = indexPageLike - 1;
                } else {
                    mPageNo = indexPageLike;
                }

                mUpdateAdapter = mLikeVideoAdapter;
                mUpdateStart = RalleNiaApplication.mUpdateData.size();
                NavigationsUtil.openTagSoundDetailActiivty(mContext, mLikeVideoAdapter.getAllItem(), position, mPageNo, TOTAL_PAGE_LIKE, 2, "dip", "");

            }
        });

        // Unlike the uploaded grid, no fetch starts here; onClick's layoutLike case loads page 1
        // when the adapter is empty.
        indexPageLike = 1;
        isLastPageLike = false;
        isLoadingLike = false;
        likedVideoList.clear();
        LogUtil.e("VideoPostFeed", "indexPageLike :" + indexPageLike);
    }

    /**
     * Fetches page indexPageUploaded of the user's uploaded videos. With isFirstPage true it shows
     * the loading dialog and fills the empty adapter. With false it replaces the footer with the
     * new rows.
     */
    private void getUploadedVideos(final boolean isFirstPage) {
        // When offline, no request is sent; the rollback below and showNetworkError run instead.
        if (NetworkManager.isInternetConnected(mContext)) {
            if (isFirstPage) {
                mDialog = GlobalData.ShowLoading(activity);
            }
            ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
            // The stored user_token authenticates the call, and indexPageUploaded selects the
            // page.
            Call<ResponseBody> call = apiService.callgetLoginUserVideo(tinyDB.getString("user_token"), indexPageUploaded);
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                    // Every response hides the dialog, including responses for later pages that
                    // never showed one.
                    GlobalData.HideDialog(mDialog);
                    try {
                        final VideoFeedModel mTotalRow;
                        if (response != null) {
                            if (response.isSuccessful()) {
                                Gson gson = new GsonBuilder().create();
                                // string() reads the body once; a null body or bad JSON throws,
                                // and the outer catch only prints the exception.
                                mTotalRow = gson.fromJson(response.body().string(), VideoFeedModel.class);
                                // Rounds the page count up. For example, 25 records with a page
                                // size of 12 give 25 % 12 = 1, so 2 + 1 = 3 pages, while 24
                                // records give exactly 2. A page size of 0 throws
                                // ArithmeticException, which goes to the outer catch.
                                int mMod = mTotalRow.getTotalRecords() % mTotalRow.getPageSize();
                                if (mMod == 0) {
                                    TOTAL_PAGE_UPLOADED = mTotalRow.getTotalRecords() / mTotalRow.getPageSize();
                                } else {
                                    TOTAL_PAGE_UPLOADED = (mTotalRow.getTotalRecords() / mTotalRow.getPageSize()) + 1;
                                }
                                // Marks the end as soon as this page reaches the count, so the
                                // scroll listener stops asking for more.
                                if (indexPageUploaded >= TOTAL_PAGE_UPLOADED)
                                    isLastPageUploaded = true;

                                uploadedVideoList.addAll(mTotalRow.getRows());
                                if (isFirstPage) {
                                    // First page: adds the rows, then adds a footer only if more
                                    // pages exist; otherwise the end is marked.
                                    mUploadedVideoAdapter.addAll(uploadedVideoList);
                                    if (indexPageUploaded < TOTAL_PAGE_UPLOADED)

                                        mUploadedVideoAdapter.addLoadingFooter();
                                    else {
                                        isLastPageUploaded = true;
                                    }
                                    LogUtil.w("VideoPostFeed", "FirstPage...********* " + isLastPageUploaded + "\t\tTOTAL_PAGE_UPLOADED : " + TOTAL_PAGE_UPLOADED);
                                    // Shows the uploaded grid, or the empty text when this page
                                    // had no rows.
                                    VisibleView(true);
                                }
                                else {
                                    // Later page: removes the footer, clears the loading flag,
                                    // then appends the rows.
                                    if (mUploadedVideoAdapter.isLoadingAdded())
                                        mUploadedVideoAdapter.removeLoadingFooter();
                                    isLoadingUploaded = false;
                                    mUploadedVideoAdapter.addAll(uploadedVideoList);
                                    // A footer is added back unless this page is exactly the last
                                    // one.
                                    if (indexPageUploaded != TOTAL_PAGE_UPLOADED)
                                        mUploadedVideoAdapter.addLoadingFooter();
                                    else {
                                        isLastPageUploaded = true;
                                    }
                                }

                            } else {
                                Gson gson = new GsonBuilder().create();
                                // A non-2xx reply to a later page undoes the scroll listener's
                                // increment, so the same page is asked for again on the next
                                // scroll.
                                if (!isFirstPage) {
                                    isLoadingUploaded = false;
                                    indexPageUploaded--;
                                }
                                ErrorPojoClass mError;
                                try {
                                    // The server's error body is parsed as ErrorPojoClass and its
                                    // message is shown in an alert. An IOException while reading
                                    // the body is only printed.
                                    mError = gson.fromJson(response.errorBody().string(), ErrorPojoClass.class);
                                    GlobalData.showAlert(mContext, mError.getMessage());
                                } catch (IOException e) {
                                    // handle failure at error parse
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
                    // Transport failure: the dialog is hidden, the error is logged, and a later
                    // page's index and flag are rolled back.
                    GlobalData.HideDialog(mDialog);
                    LogUtil.e("TAG", t.toString());
                    if (!isFirstPage) {
                        isLoadingUploaded = false;
                        indexPageUploaded--;
                    }
                    // Only IOException failures show the toast; other throwables are just logged.
                    if (t instanceof IOException) {
                        Toast.makeText(mContext, getString(2131820842), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            // Offline: a later page's increment is undone here as well, before the grids are
            // hidden and the toast is shown.
            if (!isFirstPage) {
                isLoadingUploaded = false;
                indexPageUploaded--;
            }
            showNetworkError();
        }
    }

    /**
     * Same paging logic as getUploadedVideos, for liked videos. Here a response hides the dialog
     * only for the first page, and the first page switches the display to the liked grid.
     */
    private void getLikeVideos(final boolean isFirstPage) {
        if (NetworkManager.isInternetConnected(mContext)) {
            if (isFirstPage) {
                mDialog = GlobalData.ShowLoading(activity);
            }
            ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
            Call<ResponseBody> call = apiService.callgetLoginUserLikeVideo(tinyDB.getString("user_token"), indexPageLike);
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                    // Only the first-page request shows the dialog, so only that response hides
                    // it. onFailure hides it in every case.
                    if (isFirstPage) {
                        GlobalData.HideDialog(mDialog);
                    }
                    try {
                        final VideoFeedModel mTotalRow;
                        if (response != null) {
                            if (response.isSuccessful()) {
                                Gson gson = new GsonBuilder().create();
                                mTotalRow = gson.fromJson(response.body().string(), VideoFeedModel.class);

                                int mMod = mTotalRow.getTotalRecords() % mTotalRow.getPageSize();
                                if (mMod == 0) {
                                    TOTAL_PAGE_LIKE = mTotalRow.getTotalRecords() / mTotalRow.getPageSize();
                                } else {
                                    TOTAL_PAGE_LIKE = (mTotalRow.getTotalRecords() / mTotalRow.getPageSize()) + 1;
                                }
                                if (indexPageLike >= TOTAL_PAGE_LIKE) {
                                    isLastPageLike = true;
                                }
                                likedVideoList.addAll(mTotalRow.getRows());

                                if (isFirstPage) {
                                    mLikeVideoAdapter.addAll(likedVideoList);
                                    if (indexPageLike < TOTAL_PAGE_LIKE)
                                        mLikeVideoAdapter.addLoadingFooter();
                                    else {
                                        isLastPageLike = true;
                                    }
                                    LogUtil.w("VideoPostFeed", "FirstPage...********* " + isLastPageLike + "\t\tTOTAL_PAGE_LIKE : " + TOTAL_PAGE_LIKE);
                                    // The first liked page is fetched only from the likes tab tap,
                                    // so switching the display to the liked grid here matches the
                                    // selected tab.
                                    VisibleView(false);
                                } else {
                                    if (mLikeVideoAdapter.isLoadingAdded())
                                        mLikeVideoAdapter.removeLoadingFooter();
                                    isLoadingLike = false;
                                    mLikeVideoAdapter.addAll(likedVideoList);
                                    if (indexPageLike != TOTAL_PAGE_LIKE)
                                        mLikeVideoAdapter.addLoadingFooter();
                                    else {
                                        isLastPageLike = true;
                                    }
                                }

                            } else {
                                Gson gson = new GsonBuilder().create();
                                if (!isFirstPage) {
                                    isLoadingLike = false;
                                    indexPageLike--;
                                }
                                ErrorPojoClass mError;
                                try {
                                    mError = gson.fromJson(response.errorBody().string(), ErrorPojoClass.class);
                                    GlobalData.showAlert(mContext, mError.getMessage());
                                } catch (IOException e) {
                                    // handle failure at error parse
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
                    GlobalData.HideDialog(mDialog);
                    LogUtil.e("TAG", t.toString());
                    if (!isFirstPage) {
                        isLoadingLike = false;
                        indexPageLike--;
                    }
                    if (t instanceof IOException) {
                        Toast.makeText(mContext, getString(2131820842), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            if (!isFirstPage) {
                isLoadingLike = false;
                indexPageLike--;
            }
            showNetworkError();
        }
    }

    /**
     * Resets both tabs to one text color and hides both underlines, then highlights the chosen tab
     * and shows its underline with a drawable background.
     */
    private void setSelected(TextView tv_selected, View v_selected) {
        tv_videos.setTextColor(getResources().getColor(2131099803));
        tv_likes.setTextColor(getResources().getColor(2131099803));
        v_videos.setBackgroundColor(getResources().getColor(2131099803));
        v_likes.setBackgroundColor(getResources().getColor(2131099803));

        v_videos.setVisibility(View.INVISIBLE);
        v_likes.setVisibility(View.INVISIBLE);

        tv_selected.setTextColor(getResources().getColor(2131099700));
        v_selected.setBackground(getResources().getDrawable(2131231098));
        v_selected.setVisibility(View.VISIBLE);
    }

    /**
     * Shows a cancelable, untitled dialog with the like count. Tapping OK, tapping outside or
     * pressing back closes it.
     */
    private void openLikeDialog(String firstName, String lastName, String likes) {
        final Dialog mDialog = new Dialog(mContext);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(2131558493);
        TextView tv_show_like = (TextView) mDialog.findViewById(R.id.tv_show_like);
        TextView tv_ok = (TextView) mDialog.findViewById(R.id.tv_ok);

        // With both names empty, getUserName returns a single space, which trims to "", so the
        // text reads "Total got 5 Likes" without a quoted name.
        String userName = getUserName();
        if (userName.trim().equals(""))
            tv_show_like.setText("Total got " + likes + " Likes");
        else
            tv_show_like.setText("\"" + userName + "\" Total got " + likes + " Likes");

        tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
        mDialog.setCancelable(true);
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.show();
    }

    /**
     * Joins the names with one space; it is used for the header and the like dialog.
     */
    private String getUserName() {
        return (firstName + " " + lastName);
    }

    /**
     * Hides both grids and the empty text, so an offline screen shows only the toast.
     */
    private void showNetworkError() {
        mRecLikeVid.setVisibility(View.GONE);
        mRecUploadedVid.setVisibility(View.GONE);
        tv_no_found.setVisibility(View.GONE);
        Toast.makeText(mContext, getString(2131820842), Toast.LENGTH_SHORT).show();
    }

    /**
     * With true it always fetches the profile when online. With false it first tries the name
     * cached in TinyDB and fetches only when that name is empty.
     */
    private void setData(boolean isFirsttime) {
        if (isFirsttime) {
            if (NetworkManager.isInternetConnected(mContext)) {
                getProfileData();

            } else
                GlobalData.showAlert(mContext, getString(2131820723));

        } else {

            // The cached path fills only the names; counts, bio and picture come only from
            // setUserData.
            String name = tinyDB.getString("user_name");
            if (!name.equals("")) {
                firstName = tinyDB.getString("user_fname");
                lastName = tinyDB.getString("user_lname");

                tv_user_name.setText(name);
                tv_header_user_name.setText(getUserName());
            } else {
                if (NetworkManager.isInternetConnected(mContext)) {
                    getProfileData();
                } else
                    GlobalData.showAlert(mContext, getString(2131820723));
            }

        }
    }

    /**
     * Fetches the signed-in user's profile with the stored token. On success it caches the user
     * name and fills the header through setUserData.
     */
    private void getProfileData() {
        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        Call<ResponseBody> call = apiService.callGetProfileDetailsMe(tinyDB.getString("user_token"));
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                Gson gson;
                try {
                    Owner userProfile;
                    if (response != null) {
                        if (response.isSuccessful()) {
                            gson = new GsonBuilder().create();
                            userProfile = gson.fromJson(response.body().string(), Owner.class);
                            // A non-empty user name is cached under user_name, which
                            // setData(false) reads.
                            String name = String.valueOf(userProfile.getUserName());
                            if (!name.equals("")) {
                                tinyDB.putString("user_name", name);
                            }

                            setUserData(userProfile);

                        } else {

                            ErrorPojoClass mError;
                            try {
                                gson = new GsonBuilder().create();
                                mError = gson.fromJson(response.errorBody().string(), ErrorPojoClass.class);
                                GlobalData.showAlert(mContext, mError.getMessage());
                            } catch (IOException e) {
                                // handle failure at error parse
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
                // A transport failure is only logged; the header keeps whatever it showed before.
                LogUtil.e("TAG", t.toString());

            }
        });
    }

    /**
     * Fills the header from a profile, whether it comes from getProfileData or from the
     * edit-profile result in onActivityResult. It also updates firstName and lastName for the like
     * dialog.
     */
    private void setUserData(Owner userProfile) {

        firstName = userProfile.getFirstName();
        lastName = userProfile.getLastName();

        tv_header_user_name.setText(getUserName());
        tv_user_name.setText(userProfile.getUserName());
        // A missing count shows "0". onClick relies on that exact text to keep the follower and
        // following lists from opening.
        if (userProfile.getLikes() != null)
            tv_total_likes.setText(FileUtils.ApplyFormat(userProfile.getLikes()));
        else
            tv_total_likes.setText("0");

        if (userProfile.getNoOfFollowings() != null)
            tv_total_following.setText(FileUtils.ApplyFormat(userProfile.getNoOfFollowings()));
        else
            tv_total_following.setText("0");

        if (userProfile.getNoOfFollowers() != null)
            tv_total_followers.setText(FileUtils.ApplyFormat(userProfile.getNoOfFollowers()));
        else
            tv_total_followers.setText("0");

        // The bio is hidden when it is null, empty or the literal text "null" in any case.
        if (userProfile.getBioData() != null && !userProfile.getBioData().equals("") && !userProfile.getBioData().equalsIgnoreCase("null")) {
            tv_bio.setVisibility(View.VISIBLE);
            tv_bio.setText(userProfile.getBioData());
        } else
            tv_bio.setVisibility(View.GONE);
        LogUtil.w("ProfilePic", "Set This Url : " + userProfile.getImageUrl());
        // The signature changes on every call and both caches are skipped, so each call reloads
        // the picture instead of showing a cached copy, for example right after an edit.
        Glide.with(mContext).load(userProfile.getImageUrl()).override(200, 200).placeholder(2131231047).error(2131231047).centerCrop().thumbnail(0.6f).signature(new ObjectKey(String.valueOf(System.currentTimeMillis()))).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(iv_user_profile);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layoutLike:
                isVideoSel = false;
                setSelected(tv_likes, v_likes);
                VisibleView(isVideoSel);
                // The grid is fetched only while its adapter is empty; this is where the liked
                // grid gets its first page.
                if (mLikeVideoAdapter.getAllItem().size() == 0) {
                    getLikeVideos(true);
                }
                break;
            case R.id.layoutVideo:
                isVideoSel = true;
                setSelected(tv_videos, v_videos);
                VisibleView(isVideoSel);
                if (mUploadedVideoAdapter.getAllItem().size() == 0) {
                    getUploadedVideos(true);
                }
                break;

            case R.id.ll_add_friend:
                startActivity(new Intent(mContext, UserListActivity.class));
                break;
            case R.id.ll_settings:
                startActivity(new Intent(mContext, PrivacyAndSettingsActivty.class));
                break;
            case R.id.tv_edit_profile:
                Intent intent = new Intent(mContext, EditProfileActivity.class);
                // The host activity starts the edit screen, using the same 562 code that
                // onActivityResult checks.
                activity.startActivityForResult(intent, 562);
                break;
            case R.id.tv_followers:
                // The list opens only when the count text is not "0", so a null or zero follower
                // count shows nothing.
                if (!tv_total_followers.getText().toString().equals("0"))
                    NavigationsUtil.openFollowFollowingActiivty(mContext, tinyDB.getString("user_id"), true, getString(2131820789));
                break;
            case R.id.tv_following:
                if (!tv_total_following.getText().toString().equals("0"))
                    NavigationsUtil.openFollowFollowingActiivty(mContext, tinyDB.getString("user_id"), true, getString(2131820790));
                break;
            case R.id.tv_likes1:
                // The dialog shows the formatted like count exactly as the header displays it.
                openLikeDialog(firstName, lastName, tv_total_likes.getText().toString());
                break;

        }
    }


    /**
     * Sets the empty-state text for the chosen tab, then shows that tab's grid if its list has
     * rows and hides both grids otherwise.
     */
    private void VisibleView(boolean isVideo) {
        if (isVideo) {
            tv_no_found.setText(getString(2131820868));

            // uploadedVideoList holds only the latest fetched page, so this checks that page's
            // rows, not the adapter's full contents.
            if (uploadedVideoList.size() > 0) {
                tv_no_found.setVisibility(View.GONE);
                mRecUploadedVid.setVisibility(View.VISIBLE);
                mRecLikeVid.setVisibility(View.GONE);
            } else {
                tv_no_found.setVisibility(View.VISIBLE);
                mRecUploadedVid.setVisibility(View.GONE);
                mRecLikeVid.setVisibility(View.GONE);
            }
        } else {
            tv_no_found.setText(getString(2131820861));

            if (likedVideoList.size() > 0) {
                tv_no_found.setVisibility(View.GONE);
                mRecUploadedVid.setVisibility(View.GONE);
                mRecLikeVid.setVisibility(View.VISIBLE);
            } else {
                tv_no_found.setVisibility(View.VISIBLE);
                mRecUploadedVid.setVisibility(View.GONE);
                mRecLikeVid.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Drains the RalleNiaApplication.mUpdateData entries recorded since a grid item opened the
        // video pager: their positions are in that grid's list. Each entry either removes the video
        // at its stored position or updates that item's privacy, and is then removed. Positions
        // past the grid are videos of pages the pager loaded itself.
        for (int i = mUpdateStart; mUpdateAdapter != null && i < RalleNiaApplication.mUpdateData.size(); i++) {
            // Once drained, the list's size is back at mUpdateStart, so a later resume without a
            // new tap applies only entries added since, still to the same grid.
            UpdateData mData = RalleNiaApplication.mUpdateData.get(i);
            // For example, with 15 items in the grid, an entry for position 3 marked delete
            // removes that item, while an entry for position 20 is skipped but still removed from
            // the list.
            if (mData.getPosition() < mUpdateAdapter.getItemCount()) {
                VideoFeed mVideoFeed = mUpdateAdapter.getItem(mData.getPosition());
                if (mData.isDelete()) {
                    mUpdateAdapter.remove(mVideoFeed);
                } else {
                    mVideoFeed.setPrivacy(mData.getPrivacyStatus());
                    mUpdateAdapter.UpdateItem(mData.getPosition(), mVideoFeed);
                }
            }
            RalleNiaApplication.mUpdateData.remove(i);
            // the next entry has shifted into index i
            i--;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.w("Update_onActivityResult", "requestCode : " + requestCode + "\tresultCode : " + resultCode);
        // Only the 562 edit-profile request with RESULT_OK is handled; any other result leaves the
        // header as it is.
        if (requestCode == 562) {
            if (resultCode == Activity.RESULT_OK) {
                // The edited profile comes back as a serialized Owner under "model" and refills
                // the header without a network call.
                Owner mOwner = (Owner) data.getSerializableExtra("model");
                LogUtil.e("Update_onActivityResult", "\tName :" + mOwner.getFirstName() + "\t" + mOwner.getImageUrl());
                setUserData(mOwner);
            }
        }
    }
}
