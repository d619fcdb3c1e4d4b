/*
 * Shows a paginated list of users, loaded a page at a time from one of four list requests chosen
 * by title and isLoginUser, with per-row follow and unfollow buttons. getData fetches page
 * indexPage, parses a UserData, appends its rows to mAdapterUser and manages the adapter's loading
 * footer. The scroll listener, swipe refresh and retry button all drive getData through shared
 * state: indexPage, isLoading, isLastPage, isRefreshing and mUserList. Follow taps run one request
 * at a time under isCallingApi and redraw a single row, and onActivityResult applies a row update
 * returned by another screen.
 */
package com.rallenia.bemixapp.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallenia.bemixapp.R;
import com.rallenia.bemixapp.adapter.UserListAdapter;
import com.rallenia.bemixapp.api.ApiClient;
import com.rallenia.bemixapp.api.ApiInterface;
import com.rallenia.bemixapp.model.ErrorPojoClass;
import com.rallenia.bemixapp.model.FollowData;
import com.rallenia.bemixapp.model.Owner;
import com.rallenia.bemixapp.model.UserData;
import com.rallenia.bemixapp.util.GlobalData;
import com.rallenia.bemixapp.util.LogUtil;
import com.rallenia.bemixapp.util.NavigationsUtil;
import com.rallenia.bemixapp.util.NetworkManager;
import com.rallenia.bemixapp.util.TinyDB;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Also handles clicks for the back and retry views, which initViews registers with this activity.
 */
public class FollowAndFollowingListActivity extends BaseActivity implements View.OnClickListener {

    private RecyclerView rvUser;
    private Context mContext;
    private SwipeRefreshLayout swipeContainer;
    /**
     * Holds only the rows of the latest response, because every path into getData clears it first.
     * The adapter keeps the accumulated list.
     */
    private ArrayList<Owner> mUserList = new ArrayList<>();
    private UserListAdapter mAdapterUser;
    /**
     * True while a follow or unfollow request is in flight. Both the response and failure
     * callbacks clear it, and the row callbacks drop taps while it is set.
     */
    private boolean isCallingApi = false;
    private TextView tv_no_data, tv_heading;

    private String userId = "";
    private String title = "";
    private boolean isLoginUser = false;
    private TinyDB mTinyDb;

    // Pagination
    private LinearLayout layoutNetworkTimeOut;
    /**
     * One-based page number sent with each list request. A scroll load increments it before
     * fetching, and resetFailedPage steps it back if that load does not complete.
     */
    private int indexPage = 1;
    /**
     * Set only by swipe refresh. It tells the next response to empty the adapter before adding
     * rows, and it is cleared after every response or failure.
     */
    private boolean isRefreshing = false;
    /**
     * onRefresh resets all of these, but initRecyclerview resets only isLastPage.
     */
    public boolean isLastPage = false, isLoading = false;
    /**
     * Page count from the last successful list response. It stays 0 until one arrives.
     */
    public int TOTAL_PAGE_UPLOADED = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131558437);
        mContext = this;
        mTinyDb = new TinyDB(this);
        // These extras must be read before initViews runs. initViews calls title.equals, so a
        // missing title extra throws there.
        userId = getIntent().getStringExtra("userId");
        LogUtil.e("FollowingUserList", "onCreate: USER Id==>" + userId);
        isLoginUser = getIntent().getBooleanExtra("isLoginUser", false);
        title = getIntent().getStringExtra("title");
        initViews();
    }

    private void initViews() {
        $(R.id.ll_back).setOnClickListener(this);
        $(R.id.btnRetry).setOnClickListener(this);
        layoutNetworkTimeOut = (LinearLayout) findViewById(R.id.layoutNetworkTimeOut);
        tv_heading = (TextView) findViewById(R.id.tv_heading);
        tv_heading.setText(title);
        tv_no_data = (TextView) findViewById(R.id.tv_no_data);
        rvUser = (RecyclerView) findViewById(R.id.rvUser);
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);

        // Already issues the first request. The empty-state text set just below is in place before
        // its callback can run, because Retrofit delivers callbacks on the main thread.
        initRecyclerview();
        // Uses the same title comparison that getData uses to choose between the following and
        // followers requests.
        if (title.equals(getString(2131820790))) {
            tv_no_data.setText(getString(2131820857));
        } else {
            tv_no_data.setText(getString(2131820856));
        }
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Starts over at page 1 but leaves the adapter alone. The old rows stay visible
                // until the response clears them through isRefreshing.
                indexPage = 1;
                isLastPage = false;
                isLoading = false;
                TOTAL_PAGE_UPLOADED = 0;
                mUserList.clear();
                isRefreshing = true;
                getData(true);
            }
        });
        swipeContainer.setColorSchemeResources(2131099800, 2131099802, 2131099803);
    }

    private void initRecyclerview() {
        final LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        rvUser.setLayoutManager(layoutManager);

        mAdapterUser = new UserListAdapter(FollowAndFollowingListActivity.this, false, new UserListAdapter.UserClickListener() {
            @Override
            public void onUserClick(int position, Owner userRow) {
                LogUtil.w("Follwingposition", "REFRESH_USER_DATA : " + position);
                // Passes the row position on. onActivityResult later reads a position from the pos
                // extra to redraw that row.
                NavigationsUtil.openAnotherUserProfile(FollowAndFollowingListActivity.this, userRow.getId(), position);
            }

            @Override
            public void onFollowClick(int position, Owner userRow, TextView tv_follow, TextView tv_unfollow) {
                mTinyDb.getString("user_token");
                // A tap made while another follow request is pending is ignored, not queued.
                if (!isCallingApi) {
                    callFollowUnFollowApi(position, userRow, tv_follow, tv_unfollow, true);
                }
            }

            @Override
            public void onUnFollowClick(int position, Owner userRow, TextView tv_follow, TextView tv_unfollow) {
                if (!isCallingApi) {
                    callFollowUnFollowApi(position, userRow, tv_follow, tv_unfollow, false);
                }
            }
        });
        rvUser.setAdapter(mAdapterUser);
        rvUser.scrollToPosition(0);

        rvUser.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // The end is reached when the visible rows cover the last adapter item. For
                // example, 20 items with the first visible at 12 and 8 children gives 12 + 8 = 20,
                // which triggers the next page. findFirstVisibleItemPosition returns -1 when
                // nothing is laid out, which the second test excludes.
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                if (!isLoading && !isLastPage) {
                    LogUtil.w("VideoPostFeed", "In......................... 1 ");
                    if ((visibleItemCount + firstVisibleItemPosition >= totalItemCount) && firstVisibleItemPosition >= 0) {
                        LogUtil.e("VideoPostFeed", "In......................... 2 ");
                        // isLoading is set before the one-second delay so further scroll events
                        // cannot schedule a second request for the same page. It is cleared when
                        // a later page's response arrives or its request fails.
                        isLoading = true;
                        indexPage++;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Emptied so that mUserList holds just the new page, which the
                                // response then appends after the existing adapter rows.
                                mUserList.clear();
                                getData(false);
                            }
                        }, 1000);
                    }
                }
            }
        });

        // Loads page 1 as soon as the adapter is attached. This is the screen's first fetch and
        // shows the blocking dialog.
        indexPage = 1;
        isLastPage = false;
        mUserList.clear();
        LogUtil.e("VideoPostFeed", "indexPageUploaded :" + indexPage);
        getData(true);
    }

    private void callFollowUnFollowApi(final int position, final Owner userRow, final TextView tv_follow, final TextView tv_unfollow, final boolean isFollow) {
        String token = mTinyDb.getString("user_token");
        // With no stored token the user is sent to sign-in. No request is made and isCallingApi
        // stays false.
        if (token.equalsIgnoreCase("")) {
            NavigationsUtil.openSignInActivity(FollowAndFollowingListActivity.this);
        } else if (NetworkManager.isInternetConnected(mContext)) {
            ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
            Call<ResponseBody> call;
            if (isFollow)
                call = apiService.callFollowUser(mTinyDb.getString("user_token"), userRow.getId());
            else
                call = apiService.callUnFollowUser(mTinyDb.getString("user_token"), userRow.getId());
            // Set only once a request is about to be enqueued. The sign-in and offline branches
            // never set it, so they never block later taps.
            isCallingApi = true;

            call.enqueue(new retrofit2.Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response != null) {
                        try {
                            if (response.isSuccessful()) {
                                Gson gson = new GsonBuilder().create();
                                FollowData mFollowData = gson.fromJson(response.body().string(), FollowData.class);
                                // Copies the follow and friend state from the response into the
                                // same Owner, then redraws only the row at position.
                                userRow.setFollow(mFollowData.getFollow());
                                userRow.setFriend(mFollowData.getFriend());
                                mAdapterUser.UpdateItem(position, userRow);
                            } else {
                                try {
                                    Gson gson = new GsonBuilder().create();
                                    // A non-success status is parsed as ErrorPojoClass, and its
                                    // message is shown as an alert.
                                    ErrorPojoClass mError = gson.fromJson(response.errorBody().string(), ErrorPojoClass.class);
                                    GlobalData.showAlert(mContext, mError.getMessage());
                                } catch (IOException e) {
                                    ThrowableExtension.printStackTrace(e);
                                }
                            }

                        } catch (Exception e) {
                            ThrowableExtension.printStackTrace(e);
                        }
                    }
                    // Cleared after any non-null response, including one whose parsing threw
                    // above, so the next tap is accepted.
                    isCallingApi = false;
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    isCallingApi = false;
                    LogUtil.e("TAG", t.toString());
                }
            });
        } else {
            GlobalData.showAlert(mContext, getString(2131820723));
        }

    }

    /**
     * Requests page indexPage. isFirstPage decides whether the blocking dialog appears and whether
     * the rows fill an empty list with a footer or replace the footer during a scroll load.
     */
    private void getData(final boolean isFirstPage) {

        if (NetworkManager.isInternetConnected(mContext)) {
            if (isFirstPage) {
                mDialog = GlobalData.ShowLoading(this);
            }

            ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
            Call<ResponseBody> call;
            LogUtil.w("isLoginUser", "isLoginUser : " + isLoginUser);
            // Picks one of four requests. The two title cases select getFollowing* or
            // getFollowers*, and isLoginUser selects the token-only form or the form that also
            // sends userId.
            if (title.equals(getString(2131820790))) {
                if (isLoginUser)
                    call = apiService.getFollowingUser(mTinyDb.getString("user_token"), indexPage);
                else
                    call = apiService.getFollowingUserList(mTinyDb.getString("user_token"), userId, indexPage);
            } else {
                if (isLoginUser)
                    call = apiService.getFollowersUser(mTinyDb.getString("user_token"), indexPage);
                else
                    call = apiService.getFollowersUserList(mTinyDb.getString("user_token"), userId, indexPage);
            }


            call.enqueue(new retrofit2.Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response != null) {
                        try {
                            // Any response, successful or not, hides the network timeout panel
                            // shown by the offline branch.
                            layoutNetworkTimeOut.setVisibility(View.GONE);
                            if (response.isSuccessful()) {
                                Gson gson = new GsonBuilder().create();
                                UserData userData = gson.fromJson(response.body().string(), UserData.class);
                                LogUtil.e("FollowingUserList", "onResponse: ==>" + userData.getRows().size());

                                // Page count is the record count divided by the page size, rounded
                                // up. For example, 45 records at a page size of 20 gives 3 pages
                                // and 40 records gives 2 pages. A page size of
                                // zero throws ArithmeticException, which the outer catch absorbs,
                                // so no rows are added and the dialog and spinner are still
                                // cleared below.
                                TOTAL_PAGE_UPLOADED = (userData.getTotalRecords() + userData.getPageSize() - 1) / userData.getPageSize();
                                // Marks the end once the current page reaches the count. For
                                // example, with 3 pages, page 3 sets isLastPage and later scrolls
                                // stop loading.
                                if (indexPage >= TOTAL_PAGE_UPLOADED)
                                    isLastPage = true;
                                mUserList.addAll(userData.getRows());
                                // The adapter is emptied only after the new rows are parsed, so a
                                // refresh swaps the old rows for the new ones in a single pass.
                                if (isRefreshing)
                                    mAdapterUser.clear();

                                if (isFirstPage) {
                                    mAdapterUser.addAll(mUserList);
                                    // A footer is added only when more pages remain. For example,
                                    // 45 records at 20 per page on page 1 of 3 gets a footer,
                                    // while a single page marks the end.
                                    if (indexPage < TOTAL_PAGE_UPLOADED) {
                                        mAdapterUser.addLoadingFooter();
                                    } else isLastPage = true;
                                } else {
                                    // Removes the footer shown during the scroll load and clears
                                    // isLoading. With isLoading cleared, resetFailedPage below
                                    // leaves indexPage unchanged for this page.
                                    if (mAdapterUser.isLoadingAdded())
                                        mAdapterUser.removeLoadingFooter();
                                    isLoading = false;
                                    mAdapterUser.addAll(mUserList);
                                    // On page 2 of 3 the footer is restored. On page 3 of 3 the
                                    // page equals the count, so the list is marked as finished.
                                    if (indexPage != TOTAL_PAGE_UPLOADED)
                                        mAdapterUser.addLoadingFooter();
                                    else isLastPage = true;
                                }


                                layoutNetworkTimeOut.setVisibility(View.GONE);

                                // Chooses between the list and the empty-state text by the size of
                                // mUserList, which holds only the page just fetched.
                                if (mUserList.size() > 0) {
                                    tv_no_data.setVisibility(View.GONE);
                                    rvUser.setVisibility(View.VISIBLE);
                                } else {
                                    tv_no_data.setVisibility(View.VISIBLE);
                                    rvUser.setVisibility(View.GONE);
                                }
                            } else {
                                try {
                                    Gson gson = new GsonBuilder().create();
                                    ErrorPojoClass mError = gson.fromJson(response.errorBody().string(), ErrorPojoClass.class);
                                    GlobalData.showAlert(mContext, mError.getMessage());

                                } catch (IOException e) {
                                    ThrowableExtension.printStackTrace(e);
                                }
                            }

                        } catch (Exception e) {
                            ThrowableExtension.printStackTrace(e);
                        }
                    }
                    // This cleanup runs after every response, including a null one and one whose
                    // handling threw, so the dialog and refresh spinner never stay up.
                    GlobalData.HideDialog(mDialog);
                    swipeContainer.setRefreshing(false);
                    isRefreshing = false;
                    // Rolls back a scroll load whose handling did not reach the isLoading = false
                    // step above.
                    resetFailedPage(isFirstPage);
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // A failed request gets the same cleanup as a response. resetFailedPage undoes
                    // the page increment so a later scroll asks for the same page again.
                    GlobalData.HideDialog(mDialog);
                    LogUtil.e("TAG", t.toString());
                    swipeContainer.setRefreshing(false);
                    isRefreshing = false;
                    resetFailedPage(isFirstPage);
                }
            });
        } else {
            // Offline there is no request and no rollback. A scroll load keeps isLoading set and
            // indexPage incremented, so the retry button's getData(!isLoading) asks for that same
            // page as a non-first page.
            tv_no_data.setVisibility(View.GONE);
            rvUser.setVisibility(View.GONE);
            layoutNetworkTimeOut.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Undoes a scroll-triggered load that did not complete. For example, if fetching page 3 fails,
     * indexPage goes back to 2 and the footer is removed, so the next scroll to the end requests
     * page 3 again. First-page loads are left alone.
     */
    private void resetFailedPage(boolean isFirstPage) {
        if (!isFirstPage && isLoading) {
            isLoading = false;
            indexPage--;
            if (mAdapterUser.isLoadingAdded())
                mAdapterUser.removeLoadingFooter();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnRetry:
                mUserList.clear();
                // Retries as a first-page load unless a scroll load is still pending, in which
                // case it retries as an append.
                getData(!isLoading);
                break;
            case R.id.ll_back:
                onBackPressed();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.w("Update_onActivityResult", "requestCode : " + requestCode + "\tresultCode : " + resultCode);
        // Applies a row returned by another screen. The pos extra gives the row and the model
        // extra gives its new state.
        if (requestCode == 562 && resultCode == RESULT_OK) {
            int mPosition = data.getIntExtra("pos", -1);
            Owner mOwner = (Owner) data.getSerializableExtra("model");
            LogUtil.e("Update_onActivityResult", "mPosition : " + mPosition + "\tmUserList.size() :" + mUserList.size() + "\tmOwner(false) :" + (mOwner != null ? mOwner.getFollow() : null));
            // The update is skipped when the position is missing (-1), the model is absent or
            // mUserList is empty.
            if (mPosition != -1 && mOwner != null && mUserList.size() != 0) {
                LogUtil.e("Update_onActivityResult", "*************1");
                if (mAdapterUser != null) {
                    LogUtil.e("Update_onActivityResult", "*************2");
                    mAdapterUser.UpdateItem(mPosition, mOwner);
                }
            }
        }

    }
}
