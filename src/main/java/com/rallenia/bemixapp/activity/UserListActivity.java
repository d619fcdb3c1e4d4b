/*
 * Shows a paged, searchable list of users fetched from the server and lets the user follow or
 * unfollow them. A search from the keyboard action, the search label or the retry button resets
 * paging state and calls getUserList for page one. The scroll listener then requests later pages
 * one at a time, guarded by isLoading, isLastPage and a search counter that discards results from
 * an older search. Follow and unfollow taps go through callFollowUnFollowApi, which updates the
 * row in place from the server's answer. Rows changed on another user's profile come back through
 * onActivityResult and are patched into the adapter.
 */
package com.rallenia.bemixapp.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Also serves as the click handler for the back, search label and retry views through onClick.
 */
public class UserListActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Holds only the rows of the page being loaded. It is cleared before each next-page request
     * and before a new search, then filled from the response and handed to the adapter, which
     * keeps the full list.
     */
    private ArrayList<Owner> mUserList = new ArrayList<>();
    private UserListAdapter mAdapterUser;
    private RecyclerView rvUser;
    private TextView tv_no_data;
    /**
     * True while a follow or unfollow request is in flight. The row handlers ignore taps until
     * either callback resets it, so only one such request runs at a time.
     */
    private boolean isCallingApi = false;
    private SearchView mSearchView;
    /**
     * Trimmed text of the last submitted search; later pages reuse it so scrolling stays on the
     * same query.
     */
    private String mQuery = "";
    private LinearLayout layoutNetworkTimeOut;
    private AppCompatButton btnRetry;
    private TinyDB mTinyDb;

    /**
     * These paging flags are static, so every instance of this activity shares them. isLoading
     * blocks a second page request while one is pending, and isLastPage stops the scroll listener
     * once the final page has arrived.
     */
    public static boolean isLoading = false;
    public static boolean isLastPage = false;
    public static int TOTAL_PAGE = 0;
    /**
     * One-based page number sent with each search. It is raised before a next-page request and
     * lowered again if that request does not apply any rows.
     */
    private int indexPage = 1;
    /**
     * Incremented on every new search. Callbacks capture its value and drop their result when it
     * has changed, so a late page from an earlier query is not appended to the new one.
     */
    private int mSearchId = 0;
    /**
     * Total record count reported by the server. It stays -1 until the first response, so it
     * cannot equal the bound row count and stop paging early.
     */
    private int TOTAL_RECORDS = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131558459);
        // Created before initViews so the stored token can be read by any request the views
        // trigger.
        mTinyDb = new TinyDB(this);
        initViews();
    }

    private void initViews() {
        layoutNetworkTimeOut = (LinearLayout) findViewById(R.id.layoutNetworkTimeOut);
        btnRetry = (AppCompatButton) findViewById(R.id.btnRetry);
        btnRetry.setOnClickListener(this);

        $(R.id.imgBack).setOnClickListener(this);
        $(R.id.tv_search).setOnClickListener(this);

        InitSearchView();

        tv_no_data = (TextView) findViewById(R.id.tv_no_data);
        rvUser = (RecyclerView) findViewById(R.id.rvUser);
        // Kept final because the scroll listener reads its child count, item count and first
        // visible position.
        final LinearLayoutManager layoutManager = new LinearLayoutManager(UserListActivity.this, LinearLayoutManager.VERTICAL, false);
        rvUser.setLayoutManager(layoutManager);

        LogUtil.e("UserListActivity", "Adapter Init.......");
        // Row taps open that user's profile with the row position, so a returned result can be
        // applied to the same row. Follow and unfollow taps are dropped while isCallingApi is set.
        mAdapterUser = new UserListAdapter(this, true, new UserListAdapter.UserClickListener() {
            @Override
            public void onUserClick(int position, Owner userRow) {
                GlobalData.hideKeyboard(UserListActivity.this);
                NavigationsUtil.openAnotherUserProfile(UserListActivity.this, userRow.getId(), position);
            }

            @Override
            public void onFollowClick(int position, Owner userRow, TextView tv_follow, TextView tv_unfollow) {
                if (!isCallingApi) {
                    callFollowUnFollowApi(position, userRow, true);
                }
            }

            @Override
            public void onUnFollowClick(int position, Owner userRow, TextView tv_follow, TextView tv_unfollow) {
                if (!isCallingApi) {
                    callFollowUnFollowApi(position, userRow, false);
                }
            }
        });
        rvUser.setAdapter(mAdapterUser);

        rvUser.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

                LogUtil.w("UserVideoPostFeed",
                        "OnSCrolled : " + visibleItemCount + "\t\t" + totalItemCount + "\t\t" + firstVisibleItemPosition + "\t\t" + "isLoading : " + isLoading + "\t\t" + "isLastPage: " + isLastPage);

                LogUtil.e("getUserList", " << " + mAdapterUser.getItemCount() + "\t" + TOTAL_RECORDS + " >>" +
                        "isLAstPAge : " + isLastPage + "\t" + "isLaodingAdded : " + mAdapterUser.isLoadingAdded());
                // When the loading footer is shown, the adapter's count includes it, so one is
                // subtracted to compare only real users with TOTAL_RECORDS. For example, 20 users
                // plus a footer give a count of 21, and totalBindData is 20.
                int totalBindData;
                if (mAdapterUser.isLoadingAdded()) {
                    totalBindData = mAdapterUser.getItemCount() - 1;
                } else {
                    totalBindData = mAdapterUser.getItemCount();
                }
                // Paging continues only while fewer rows are bound than the server reported, no
                // page is pending, and the last page has not been reached.
                if (totalBindData != TOTAL_RECORDS && !isLoading && !isLastPage) {
                    LogUtil.w("UserVideoPostFeed", "In......................... 1 ");
                    // Triggers once the last item is on screen. With 5 visible rows starting at
                    // position 15 of 20, 5 + 15 = 20 meets the total. A first position of -1,
                    // reported when nothing is laid out, is excluded.
                    if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount
                            && firstVisibleItemPosition >= 0) {
                        LogUtil.e("UserVideoPostFeed", "In......................... 2 ");
                        // The flag is set and the page advanced at once, so further scroll events
                        // during the delay do not queue more requests.
                        isLoading = true;
                        indexPage = indexPage + 1;
                        final int searchId = mSearchId;
                        // The request waits one second. If a new search started meanwhile,
                        // mSearchId no longer matches the captured value and this load is dropped;
                        // that search has already reset isLoading.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (searchId != mSearchId) return;
                                // Cleared so mUserList receives only the new page, which addAll
                                // then appends after the adapter's existing rows.
                                mUserList.clear();
                                getUserList(false, mQuery);
                            }
                        }, 1000);
                    }
                }
            }
        });
    }

    /**
     * Styles the search field's text, hint, font, background plate and icons, then wires up the
     * keyboard search action.
     */
    private void InitSearchView() {
        mSearchView = (SearchView) findViewById(R.id.searchView);
        mSearchView.setQueryHint("Search");
        mSearchView.setMaxWidth(Integer.MAX_VALUE);
        EditText mSearchEditText = (EditText) mSearchView.findViewById(R.id.search_src_text);

        mSearchEditText.setTextColor(ContextCompat.getColor(UserListActivity.this, 2131099700));
        mSearchEditText.setHintTextColor(ContextCompat.getColor(UserListActivity.this, 2131099803));
        mSearchEditText.setTypeface(ResourcesCompat.getFont(UserListActivity.this, 2131296256));
        mSearchView.findViewById(R.id.search_plate).setBackgroundColor(Color.TRANSPARENT);

        ImageView closeButton = (ImageView) mSearchView.findViewById(R.id.search_close_btn);
        ImageView search_button = (ImageView) mSearchView.findViewById(R.id.search_button);
        closeButton.setColorFilter(ContextCompat.getColor(UserListActivity.this, 2131099720));
        search_button.setColorFilter(ContextCompat.getColor(UserListActivity.this, 2131099721));

        // Only the keyboard's search action runs a search. Other actions return false so the field
        // handles them normally.
        mSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    GlobalData.hideKeyboard(UserListActivity.this);
                    mQuery = mSearchView.getQuery().toString().trim();
                    InitSearchUser();
                    return true;
                }
                return false;
            }
        });

        // Tapping the collapsed view expands it for typing.
        mSearchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSearchView.setIconified(false);
            }
        });

        // Both callbacks return false, so typing and submit fall back to SearchView's default
        // handling and start no search here. Searching is driven by the editor action and
        // tv_search instead.
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

    }

    /**
     * An empty query does nothing and the current list stays. Otherwise paging returns to page one
     * and mSearchId is bumped so pending pages from the previous query are ignored. Both lists are
     * emptied before the first page is requested with the loading dialog.
     */
    private void InitSearchUser() {
        if (!mQuery.equals("")) {
            indexPage = 1;
            isLastPage = false;
            isLoading = false;
            mSearchId++;
            mAdapterUser.clear();
            mUserList.clear();

            LogUtil.e("UserVideoPostFeed", "indexPage :" + indexPage);
            getUserList(true, mQuery);
        }
    }

    private void callFollowUnFollowApi(int position, Owner userRow, boolean isFollow) {
        // Without a stored token the user is sent to sign in and no request is made.
        if (mTinyDb.getString("user_token").equalsIgnoreCase("")) {
            NavigationsUtil.openSignInActivity(UserListActivity.this);
        } else {
            if (NetworkManager.isInternetConnected(this)) {
                // Set before enqueue and cleared in both callbacks, including error responses, so
                // taps are accepted again afterward.
                isCallingApi = true;
                ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
                Call<ResponseBody> call;
                if (isFollow) {
                    call = apiService.callFollowUser(mTinyDb.getString("user_token"), userRow.getId());
                } else {
                    call = apiService.callUnFollowUser(mTinyDb.getString("user_token"), userRow.getId());
                }
                call.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response != null) {
                            try {
                                if (response.isSuccessful()) {
                                    Gson gson = new GsonBuilder().create();
                                    // A successful body carries the new follow and friend state.
                                    // That state is copied into the same Owner object, and the row
                                    // is redrawn at its position.
                                    FollowData mFollowData = gson.fromJson(response.body().string(), FollowData.class);
                                    userRow.setFollow(mFollowData.getFollow());
                                    userRow.setFriend(mFollowData.getFriend());
                                    mAdapterUser.UpdateItem(position, userRow);
                                } else {
                                    // An error body is parsed for a message to show. Read or parse
                                    // failures fall to the catch blocks and are only printed.
                                    try {
                                        Gson gson = new GsonBuilder().create();
                                        ErrorPojoClass mError = gson.fromJson(response.errorBody().string(), ErrorPojoClass.class);
                                        GlobalData.showAlert(UserListActivity.this, mError.getMessage());
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                        isCallingApi = false;
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        isCallingApi = false;
                        LogUtil.e("TAG", t.toString());
                        // Only I/O failures, such as timeouts, show the network panel, whose retry
                        // button reruns the search.
                        if (t instanceof IOException)
                            layoutNetworkTimeOut.setVisibility(View.VISIBLE);
                    }
                });
            } else {
                layoutNetworkTimeOut.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Loads page indexPage for keyword. isFirstPage chooses between a fresh list with a loading
     * dialog and an appended page. The token is sent only when one is stored, which selects the
     * matching searchUser overload.
     */
    private void getUserList(final boolean isFirstPage, String keyword) {
        LogUtil.e("getUserList", indexPage + " == " + keyword + "\t<< " + mAdapterUser.getItemCount() + "\t" + TOTAL_RECORDS + " >>");
        if (NetworkManager.isInternetConnected(this)) {
            if (isFirstPage)
                mDialog = GlobalData.ShowLoading(this);
            // Captured so the callbacks can tell whether a newer search began while this request
            // was in flight.
            final int searchId = mSearchId;
            ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);

            Call<ResponseBody> call;
            if (mTinyDb.getString("user_token").equalsIgnoreCase(""))
                call = apiService.searchUser(
                        keyword,
                        indexPage
                );
            else
                call = apiService.searchUser(
                        mTinyDb.getString("user_token"),
                        keyword,
                        indexPage
                );
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // Next-page results from an older search are discarded; first-page results are
                    // always applied.
                    if (!isFirstPage && searchId != mSearchId) return;
                    if (response != null) {
                        try {
                            if (response.isSuccessful()) {
                                Gson gson = new GsonBuilder().create();
                                UserData userData = gson.fromJson(response.body().string(), UserData.class);

                                TOTAL_RECORDS = userData.getTotalRecords();

                                // TOTAL_PAGE is the record count divided by page size, rounded up.
                                // For example, 45 records at 20 per page leave remainder 5, giving
                                // 2 + 1 = 3 pages, while 40 records give exactly 2.
                                int mMod = (userData.getTotalRecords() % userData.getPageSize());
                                if (mMod == 0)
                                    TOTAL_PAGE = (userData.getTotalRecords() / userData.getPageSize());
                                else
                                    TOTAL_PAGE = (userData.getTotalRecords() / userData.getPageSize()) + 1;

                                // Reaching or passing the last page stops further scroll loads.
                                if (indexPage >= TOTAL_PAGE) {
                                    isLastPage = true;
                                }
                                if (userData.getRows().size() > 0) {
                                    tv_no_data.setVisibility(View.GONE);
                                    rvUser.setVisibility(View.VISIBLE);
                                    mUserList.addAll(userData.getRows());
                                    LogUtil.e("UserListActivity", "onResponse: >0" + "==>" + mUserList.size());

                                    // A first page fills the adapter and adds a loading footer
                                    // only when more pages remain; that footer is the row the
                                    // scroll check subtracts.
                                    if (isFirstPage) {
                                        mAdapterUser.addAll(mUserList);
                                        if (indexPage < TOTAL_PAGE) {
                                            mAdapterUser.addLoadingFooter();
                                        } else
                                            isLastPage = true;

                                        LogUtil.w("UserVideoPostFeed", "FirstPage...********* " + isLastPage + "\t\t" + "TOTAL_PAGE : " + TOTAL_PAGE);
                                    } else {
                                        // Later pages first remove the footer so new rows follow
                                        // the real users, then add a new footer unless this page
                                        // is the final one.
                                        if (mAdapterUser.isLoadingAdded())
                                            mAdapterUser.removeLoadingFooter();

                                        isLoading = false;
                                        mAdapterUser.addAll(mUserList);
                                        if (indexPage != TOTAL_PAGE)
                                            mAdapterUser.addLoadingFooter();
                                        else isLastPage = true;
                                    }
                                } else {
                                    LogUtil.e("UserListActivity", "onResponse: <0");
                                    // An empty first page hides the list and shows the no-data text.
                                    if (isFirstPage) {
                                        rvUser.setVisibility(View.GONE);
                                        tv_no_data.setVisibility(View.VISIBLE);
                                    } else {
                                        // An empty later page removes the footer and ends paging.
                                        if (mAdapterUser.isLoadingAdded())
                                            mAdapterUser.removeLoadingFooter();
                                        isLoading = false;
                                        isLastPage = true;
                                    }
                                }
                            } else {
                                try {
                                    Gson gson = new GsonBuilder().create();
                                    ErrorPojoClass mError = gson.fromJson(response.errorBody().string(), ErrorPojoClass.class);
                                    GlobalData.showAlert(UserListActivity.this, mError.getMessage());
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // After a first page only the dialog is hidden. For a later page, isLoading
                    // still being true here means no rows were applied (error response or
                    // exception). The page number is then stepped back so the next scroll retries
                    // the same page.
                    if (isFirstPage)
                        GlobalData.HideDialog(mDialog);
                    else if (isLoading) {
                        isLoading = false;
                        indexPage--;
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // A stale later page from an older search returns early without touching the
                    // paging state.
                    if (!isFirstPage && searchId != mSearchId) return;
                    // A failed later page is rolled back the same way as an unapplied one, so
                    // scrolling retries it.
                    if (!isFirstPage && isLoading) {
                        isLoading = false;
                        indexPage--;
                    }
                    GlobalData.HideDialog(mDialog);
                    LogUtil.e("TAG", t.toString());
                    if (t instanceof IOException)
                        layoutNetworkTimeOut.setVisibility(View.VISIBLE);
                }
            });
        } else {
            // With no connection the network panel is shown and nothing is sent.
            layoutNetworkTimeOut.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgBack:
                finish();
                break;
            // Runs the same search as the keyboard action.
            case R.id.tv_search:
                GlobalData.hideKeyboard(UserListActivity.this);
                mQuery = mSearchView.getQuery().toString().trim();
                InitSearchUser();
                break;
            // Hides the network panel and reruns the current query from page one. This does
            // nothing if no query has been submitted yet.
            case R.id.btnRetry:
                layoutNetworkTimeOut.setVisibility(View.GONE);
                InitSearchUser();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.w("Update_onActivityResult", "requestCode : " + requestCode + "\t" + "resultCode : " + resultCode);
        // Handles results for request code 562 that return RESULT_OK. The intent carries the row
        // position under pos and the updated Owner under model.
        if (requestCode == 562 && resultCode == RESULT_OK) {
            int mPosition = data.getIntExtra("pos", -1);
            Owner mOwner = (Owner) data.getSerializableExtra("model");
            LogUtil.e("Update_onActivityResult", "mPosition : " + mPosition + "\t" + "mUserList.size() :" + mUserList.size() + "\t" + "mOwner(false) :" + mOwner.getFollow());
            // A position of -1 or an empty mUserList skips the update. mUserList holds only the
            // latest page, while mPosition indexes the adapter's rows.
            if (mPosition != -1 && mUserList.size() != 0) {
                LogUtil.e("Update_onActivityResult", "*************1");
                if (mAdapterUser != null) {
                    LogUtil.e("Update_onActivityResult", "*************2");
                    mAdapterUser.UpdateItem(mPosition, mOwner);
                }
            }
        }
    }
}
