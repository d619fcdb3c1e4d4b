/*
 * Shows a vertically paged video feed with two tabs, each backed by its own API call, and loads
 * further pages as the user nears the end of the list. Picking a tab resets the paging state and
 * requests page one behind a loading dialog. The scroll listener then raises the page index and,
 * after a one-second delay, requests the next page, whose rows the callback appends to the
 * adapter, with a loading footer while more pages remain. The listener, the request callbacks and
 * releaseNextPage share indexPage, isLoading, isLastPage and TOTAL_PAGE; releaseNextPage rolls
 * back a later page that failed. A retry layout appears when there is no connection or a request
 * fails with an IOException.
 */
package com.rallenia.bemixapp.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SnapHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallenia.bemixapp.RalleNiaApplication;
import com.rallenia.bemixapp.R;
import com.rallenia.bemixapp.activity.NewMainHomeActivity;
import com.rallenia.bemixapp.adapter.VideoFeedAdapter;
import com.rallenia.bemixapp.api.ApiClient;
import com.rallenia.bemixapp.api.ApiInterface;
import com.rallenia.bemixapp.model.ErrorPojoClass;
import com.rallenia.bemixapp.model.MainModel;
import com.rallenia.bemixapp.model.Owner;
import com.rallenia.bemixapp.model.VideoFeed;
import com.rallenia.bemixapp.util.GlobalData;
import com.rallenia.bemixapp.util.LogUtil;
import com.rallenia.bemixapp.util.NavigationsUtil;
import com.rallenia.bemixapp.util.NetworkManager;
import com.rallenia.bemixapp.util.TinyDB;
import com.rallenia.bemixapp.widget.GradientAppThemeTextView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import im.ene.toro.widget.Container;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements the click listener so that both tab labels and the retry button are handled in
 * onClick.
 */
public class HomeFragment extends BaseFragment implements View.OnClickListener {

    private View view;
    private TinyDB mTinyDB;
    private Container mContainer;
    private LinearLayout layoutNetworkTimeOut;
    private AppCompatButton btnRetry;
    private NewMainHomeActivity activity;
    private GradientAppThemeTextView tv_following, tv_for_u;
    /**
     * Chooses which endpoint GetVideoPost calls; it starts true and only onClick changes it.
     */
    private boolean isForYou = true;
    private TextView tv_no_found;
    /**
     * Holds only the page most recently received, not the whole feed: it is cleared before each
     * next-page request and on every tab reset, while the adapter keeps the earlier pages.
     */
    private ArrayList<VideoFeed> mVideoFeedList = new ArrayList<>();
    private VideoFeedAdapter mVideoFeedAdapter;
    /**
     * One-based number of the latest page requested; it is raised before the request is sent and
     * lowered again by releaseNextPage if that page fails.
     */
    private int indexPage = 1;
    /**
     * Runs the delayed next-page loads; setSelectedView removes its pending callbacks so a load
     * queued for the old tab cannot run after a switch.
     */
    private final Handler mLoadHandler = new Handler();
    /**
     * These three are static, so every instance of this fragment class shares them; TOTAL_PAGE is
     * recomputed from each successful response.
     */
    public static int TOTAL_PAGE;
    public static boolean isLastPage = false;
    public static boolean isLoading = false;
    private TinyDB mTinyDb;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a NewMainHomeActivity or this cast throws; the activity is needed here
        // because onViewCreated and every request use it.
        activity = (NewMainHomeActivity) getActivity();
        activity.setSelected(activity.iv_home, ContextCompat.getColor(activity, 2131099897), ContextCompat.getColor(activity, 2131099879), 2131230993);
        mTinyDB = new TinyDB(activity);
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The full-screen flag is added on API 19 and above and is never cleared in this
            // class.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        view = inflater.inflate(2131558510, container, false);
        return view;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This second store supplies the user token for requests, while mTinyDB answers the login
        // check in onClick.
        mTinyDb = new TinyDB(activity);
        initViews();
    }

    /**
     * Builds a new adapter, snap helper and scroll listener on the same container each time it is
     * called, from initViews and from retry, and finishes by loading page one through
     * setSelectedView.
     */
    private void InitRecycleView() {
        mContainer = $(view, R.id.player_container);
        tv_no_found = $(view, R.id.tv_no_found);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        mContainer.setLayoutManager(layoutManager);
        mVideoFeedAdapter = new VideoFeedAdapter(activity);
        SnapHelper song = new PagerSnapHelper();
        // attachToRecyclerView throws if a fling listener is already set, so clearing it first
        // lets a retry attach a new PagerSnapHelper to the same container.
        mContainer.setOnFlingListener(null);
        song.attachToRecyclerView(mContainer);
        mContainer.setAdapter(mVideoFeedAdapter);
        mContainer.scrollToPosition(0);
        mContainer.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                int findLastCompletelyVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition();

                // Recomputed on every scroll event; for example, indexPage 3 with TOTAL_PAGE 3
                // gives true, and no further page is requested.
                isLastPage = indexPage >= TOTAL_PAGE;
                LogUtil.w("VideoPostFeed", "OnSCrolled : " + visibleItemCount + "\t\t" + totalItemCount + "\t\t" + firstVisibleItemPosition
                        + "\t\tisLoading : " + isLoading + "\t\tisLastPage: " + isLastPage);

                if (!isLoading && !isLastPage) {
                    LogUtil.w("VideoPostFeed", "In......................... 1\tLast  ===>>>>" + findLastCompletelyVisibleItemPosition + "\tisLoadingAdded : " + mVideoFeedAdapter.isLoadingAdded()
                            + "\tTOTAL_PAGE : " + TOTAL_PAGE);
                    int mTotalItemCount;
                    // The loading footer counts as an adapter item, so 10 videos plus a footer
                    // give totalItemCount 11 and mTotalItemCount 9, the index of the last video.
                    if (mVideoFeedAdapter.isLoadingAdded()) {
                        mTotalItemCount = totalItemCount - 2;
                    } else {
                        mTotalItemCount = totalItemCount - 1;
                    }

                    LogUtil.w("VideoPostFeedsScroll", "findLastCompletelyVisibleItemPosition\t>=\tmTotalItemCount\t&&\tfirstVisibleItemPosition\t>=\t0");
                    LogUtil.w("VideoPostFeedsScroll", "" + findLastCompletelyVisibleItemPosition + "\t>=\t" + mTotalItemCount + "\t&&\t" + firstVisibleItemPosition + "\t>=\t" + 0);
                    // With mTotalItemCount 9, loading starts once position 6 or later is fully
                    // visible, three items before the end; the check on the first position skips
                    // the -1 returned when nothing is laid out.
                    if (findLastCompletelyVisibleItemPosition >= mTotalItemCount - 3 && firstVisibleItemPosition >= 0) {

                        LogUtil.e("VideoPostFeed", "In......................... 2 ");
                        // Setting the flag and raising the index at once stops further scroll
                        // events from starting a second load during the delay and the request.
                        isLoading = true;
                        indexPage = indexPage + 1;
                        // load the next page after a short delay; the list only holds the page being fetched
                        mLoadHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Clearing the list means the callback adds only the new page's
                                // rows to the adapter, which already holds the earlier pages.
                                mVideoFeedList.clear();
                                GetVideoPost(false);
                            }
                        }, 1000);
                    }

                }

            }
        });
        setSelectedView(tv_for_u);
    }

    /**
     * isFirstPage decides whether a loading dialog is shown and hidden, and whether a failure
     * rolls back the page index.
     */
    private void GetVideoPost(boolean isFirstPage) {
        LogUtil.w("GetVideoPost", "GetVideoPost : " + activity);
        // Captures the page at send time so that releaseNextPage rolls back only if nothing, such
        // as a tab reset to 1, has changed indexPage since.
        final int requestedPage = indexPage;
        if (NetworkManager.isInternetConnected(activity)) {
            if (isFirstPage) {
                mDialog = GlobalData.ShowLoading(activity);
            }
            ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
            Call<ResponseBody> call;
            if (isForYou) {

                // An empty saved token selects the variant without a token; the following feed
                // always sends it, and onClick reaches that tab only after the login check.
                if (mTinyDb.getString("user_token").equalsIgnoreCase("")) {
                    call = apiService.callGetVideoPostForYou(indexPage);
                } else {
                    call = apiService.callGetVideoPostForYou(mTinyDb.getString("user_token"), indexPage);
                }
            } else {

                call = apiService.callGetVideoPostFollowing(mTinyDb.getString("user_token"), indexPage);
            }
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (isFirstPage) {
                        GlobalData.HideDialog(mDialog);
                    }
                    try {
                        if (response != null) {
                            if (response.isSuccessful()) {
                                Gson gson = new GsonBuilder().create();
                                MainModel mTotalRow = gson.fromJson(response.body().string(), MainModel.class);
                                // Rounds the page count up: 45 records with page size 10 leave 5,
                                // giving 4 + 1 = 5 pages, while 40 records give exactly 4; a page
                                // size of 0 throws and is handled by the catch below.
                                int mMod = mTotalRow.getTotalRecords() % mTotalRow.getPageSize();
                                if (mMod == 0) {
                                    TOTAL_PAGE = mTotalRow.getTotalRecords() / mTotalRow.getPageSize();
                                } else {
                                    TOTAL_PAGE = mTotalRow.getTotalRecords() / mTotalRow.getPageSize() + 1;
                                }
                                if (indexPage >= TOTAL_PAGE) {
                                    isLastPage = true;
                                }
                                mVideoFeedList.addAll(mTotalRow.getRowsVideoFeed());

                                if (isFirstPage) {
                                    mVideoFeedAdapter.addAll(mVideoFeedList);
                                    // The footer is added only while pages remain; otherwise the
                                    // feed is marked as on its last page.
                                    if (indexPage < TOTAL_PAGE) {
                                        mVideoFeedAdapter.addLoadingFooter();
                                    } else {
                                        isLastPage = true;
                                    }
                                    LogUtil.w("VideoPostFeed", "FirstPage...********* "
                                            + isLastPage + "\t\tTOTAL_PAGE : " + TOTAL_PAGE);
                                } else {
                                    // The footer is removed before appending so the new rows
                                    // follow the existing items and a fresh footer lands at the
                                    // end; clearing isLoading lets the next threshold crossing
                                    // request another page.
                                    mVideoFeedAdapter.removeLoadingFooter();
                                    isLoading = false;
                                    mVideoFeedAdapter.addAll(mVideoFeedList);
                                    if (indexPage != TOTAL_PAGE) {
                                        mVideoFeedAdapter.addLoadingFooter();
                                    } else {
                                        isLastPage = true;
                                    }
                                }

                                // On the first page, visibility is decided from the list, which
                                // holds only the page just received. Later pages keep the feed shown.
                                if (!isFirstPage || mVideoFeedList.size() > 0) {
                                    tv_no_found.setVisibility(View.GONE);
                                    mContainer.setVisibility(View.VISIBLE);
                                } else {
                                    mContainer.setVisibility(View.GONE);
                                    tv_no_found.setVisibility(View.VISIBLE);
                                }
                            } else {
                                // A later page that the server rejected is rolled back so it can
                                // be requested again, then the server's message is shown.
                                if (!isFirstPage) {
                                    releaseNextPage(requestedPage);
                                }
                                try {
                                    Gson gson = new GsonBuilder().create();
                                    ErrorPojoClass mError = gson.fromJson(response.errorBody().string(), ErrorPojoClass.class);
                                    GlobalData.showAlert(activity, mError.getMessage());
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any error while parsing or updating the views lands here; if the
                        // error-body branch already rolled back, indexPage no longer equals
                        // requestedPage, so the second release does nothing.
                        if (isFirstPage) {
                            mContainer.setVisibility(View.GONE);
                            tv_no_found.setVisibility(View.VISIBLE);
                        } else {
                            releaseNextPage(requestedPage);
                        }
                    }

                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // The dialog is hidden on every failure; for a later page mDialog still holds
                    // the dialog from the last first-page load.
                    GlobalData.HideDialog(mDialog);
                    LogUtil.e("TAG", t.toString());
                    if (!isFirstPage) {
                        releaseNextPage(requestedPage);
                    }
                    // Only IOException failures, such as timeouts or a lost connection, reveal the
                    // retry layout. Other failures do not show it.
                    if (t instanceof IOException) {
                        layoutNetworkTimeOut.setVisibility(View.VISIBLE);
                    }
                }
            });

        } else {
            layoutNetworkTimeOut.setVisibility(View.VISIBLE);
        }
    }


    /**
     * This lets a later page that did not load be requested again on the next scroll.
     */
    private void releaseNextPage(int requestedPage) {
        // Acts only if indexPage is still the page that failed: a failed page 3 sets it back to 2
        // and clears isLoading, so the next threshold crossing raises it to 3 and asks again.
        if (indexPage == requestedPage) {
            indexPage = requestedPage - 1;
            isLoading = false;
        }
    }


    /**
     * Must run after the view is inflated, since it looks up views in it and ends in
     * InitRecycleView, which starts the first request.
     */
    private void initViews() {
        tv_following = $(view, R.id.tv_following);
        tv_for_u = $(view, R.id.tv_for_u);

        layoutNetworkTimeOut = $(view, R.id.layoutNetworkTimeOut);
        btnRetry = $(view, R.id.btnRetry);

        tv_following.setOnClickListener(this);
        tv_for_u.setOnClickListener(this);
        btnRetry.setOnClickListener(this);

        InitRecycleView();
    }


    /**
     * Clears both tabs' styling, styles the chosen one, then resets every piece of paging state
     * before requesting page one for the current value of isForYou.
     */
    private void setSelectedView(GradientAppThemeTextView selectedView) {
        tv_following.changeGradient(-1, -1);
        tv_for_u.changeGradient(-1, -1);
        tv_following.setBackgroundResource(0);
        tv_for_u.setBackgroundResource(0);
        selectedView.setBackground(getResources().getDrawable(2131230827));
        selectedView.changeGradient(getResources().getColor(2131099720), getResources().getColor(2131099719));
        // Pending delayed loads are removed before the reset so one cannot fire afterwards and
        // request a page for the new tab.
        mLoadHandler.removeCallbacksAndMessages(null);
        indexPage = 1;
        isLastPage = false;
        isLoading = false;
        mVideoFeedList.clear();
        mVideoFeedAdapter.clear();
        LogUtil.e("VideoPostFeed", "indexPage :" + indexPage);
        GetVideoPost(true);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Hides the retry layout and runs InitRecycleView again, which builds a new adapter
            // and reloads from page one.
            case R.id.btnRetry:
                layoutNetworkTimeOut.setVisibility(View.GONE);
                InitRecycleView();
                break;
            case R.id.tv_following:
                // Without a login the sign-in screen opens and the current tab and feed stay as
                // they are.
                if (mTinyDB.getBoolean("is_login")) {
                    isForYou = false;
                    setSelectedView(tv_following);
                } else {
                    NavigationsUtil.openSignInActivity(activity);
                }
                break;
            case R.id.tv_for_u:
                isForYou = true;
                setSelectedView(tv_for_u);
                break;

        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.w("Update_onActivityResult", "requestCode : " + requestCode + "\tresultCode : " + resultCode);
        // Only results with request code 562 and RESULT_OK are handled; a missing "pos" extra
        // gives -1, which is skipped.
        if (requestCode == 562 && resultCode == Activity.RESULT_OK) {
            int mPosition = data.getIntExtra("pos", -1);
            Owner mOwner = (Owner) data.getSerializableExtra("model");
            LogUtil.e("Update_onActivityResult", "mPosition : " + mPosition + "\tmUserList.size() :"
                    + mVideoFeedList.size() + "\tmOwner(false) :" + mOwner.getFollow());
            if (mPosition != -1 && mVideoFeedList.size() != 0) {
                LogUtil.e("Update_onActivityResult", "*************1");
                if (mVideoFeedAdapter != null) {
                    LogUtil.e("Update_onActivityResult", "*************2");
                    // The follow flag from the returned Owner is copied onto the adapter item at
                    // that position, which is then replaced so the adapter can redraw it.
                    VideoFeed mVideoFeed = mVideoFeedAdapter.getItem(mPosition);
                    mVideoFeed.setFollowing(mOwner.getFollow());
                    mVideoFeedAdapter.UpdateItem(mPosition, mVideoFeed);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPause, so RalleNiaApplication hears of each resume and pause of this
        // fragment.
        RalleNiaApplication.activityResumed();
    }

    @Override
    public void onPause() {
        super.onPause();
        RalleNiaApplication.activityPaused();
    }
}
