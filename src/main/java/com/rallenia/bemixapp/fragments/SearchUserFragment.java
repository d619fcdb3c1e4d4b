/*
 * Shows paged user search results for the query in SearchActivity.mQuery and lets the user follow
 * or unfollow listed users. A search starts from setUserVisibleHint, onRefreshFragment or the
 * retry button, each of which goes through InitSearchUser to reset paging and fetch page 1 with
 * getUserList. The scroll listener then fetches each later page after a one-second delay. Paging
 * state lives in indexPage and TOTAL_RECORDS and in the static isLoading, isLastPage and
 * TOTAL_PAGE, so the static part is shared by every instance of this class. Follow and unfollow
 * clicks go to callFollowUnFollowApi, which updates the tapped row in place from the server reply.
 */
package com.rallenia.bemixapp.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallenia.bemixapp.R;
import com.rallenia.bemixapp.activity.SearchActivity;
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

@SuppressLint("ValidFragment")
public class SearchUserFragment extends Fragment implements View.OnClickListener {
    /**
     * Static, so shared across instances. Set by the response handler once the fetched page index
     * reaches TOTAL_PAGE, and cleared only by InitSearchUser. While it is true the scroll listener
     * requests nothing.
     */
    public static boolean isLastPage = false;
    /**
     * True from the moment the scroll listener schedules a page until a non-empty later page
     * arrives; InitSearchUser also clears it.
     */
    public static boolean isLoading;
    /**
     * Page count from the last successful response, rounded up from total records and page size.
     */
    public static int TOTAL_PAGE;
    private AppCompatButton btnRetry;
    private Dialog mDialog;
    private LinearLayout layoutNetworkTimeOut;
    private TextView tv_no_data;
    private Activity mActivity;
    private TinyDB mTinyDb;
    private UserListAdapter mAdapterUser;
    private View mView;
    private RecyclerView rvUser;
    /**
     * One-based page to request next: the scroll listener increments it before fetching, and
     * InitSearchUser resets it to 1.
     */
    private int indexPage = 1;
    /**
     * Stays -1 until the first successful response, so the scroll listener's row-count comparison
     * cannot match before any data has arrived.
     */
    private int TOTAL_RECORDS = -1;
    /**
     * Last visibility hint received, replayed by onActivityCreated.
     */
    private boolean myIsVisibleToUser;
    /**
     * Holds only the rows of the most recent page fetch, since it is cleared before every fetch
     * and its contents are appended to the adapter once per response.
     */
    private ArrayList<Owner> mUserList = new ArrayList<>();
    /**
     * Trimmed keyword of the last first-page search. A first page for the same keyword, ignoring
     * case, is skipped, so callers reset this to empty to force a refetch.
     */
    private String lastSearchText = "";
    /**
     * Blocks overlapping follow and unfollow requests. It is set only when a request is actually
     * sent.
     */
    private boolean isCallingApi = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(2131558515, container, false);
        // mActivity is already set here because onAttach runs before onCreateView.
        mTinyDb = new TinyDB(mActivity);
        initViews();
        return mView;
    }

    private void initViews() {

        layoutNetworkTimeOut = (LinearLayout) mView.findViewById(R.id.layoutNetworkTimeOut);
        btnRetry = (AppCompatButton) mView.findViewById(R.id.btnRetry);
        btnRetry.setOnClickListener(this);

        tv_no_data = (TextView) mView.findViewById(R.id.tv_no_data);
        tv_no_data.setText(getString(2131820869));

        rvUser = (RecyclerView) mView.findViewById(R.id.rvUser);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity,
                LinearLayoutManager.VERTICAL, false);
        rvUser.setLayoutManager(layoutManager);

        LogUtil.e("UserListActivity", "Adapter Init.......");
        // Row clicks open that user's profile. Follow and unfollow clicks are dropped while
        // another follow request is still in flight.
        mAdapterUser = new UserListAdapter(mActivity, true, new UserListAdapter.UserClickListener() {
            @Override
            public void onUserClick(int position, Owner userRow) {
                GlobalData.hideKeyboard(mActivity);
                NavigationsUtil.openAnotherUserProfile(mActivity, userRow.getId(), position);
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


                // These are the attached child count, the adapter item count including any loading
                // footer, and the first visible position.
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();

                LogUtil.w("UserVideoPostFeed", "OnSCrolled : " + visibleItemCount + "\t\t" + totalItemCount + "\t\t" + pastVisiblesItems + "\t\tisLoading : " + isLoading + "\t\tisLastPage: " + isLastPage);

                LogUtil.e("getUserList", " << " + mAdapterUser.getItemCount() + "\t" + TOTAL_RECORDS + " >>isLAstPAge : " + isLastPage + "\tisLaodingAdded : " + mAdapterUser.isLoadingAdded());

                // The loading footer is not a data row
                int totalBindData = 0;
                if (mAdapterUser.isLoadingAdded()) {
                    totalBindData = mAdapterUser.getItemCount() - 1;
                } else {
                    totalBindData = mAdapterUser.getItemCount();
                }

                // Paging stops once every record is bound. For example, with TOTAL_RECORDS 45 and
                // 45 rows and no footer, nothing more is fetched.
                if (totalBindData != TOTAL_RECORDS) {

                    if (!isLoading && !isLastPage) {

                        LogUtil.w("UserVideoPostFeed", "In......................... 1 ");

                        // Fires when the last item is on screen. For example, with 9 visible rows
                        // starting at position 12 and 21 items (20 rows plus the footer), 9 + 12
                        // >= 21 triggers a fetch, while 8 visible would not.
                        if (visibleItemCount + pastVisiblesItems >= totalItemCount
                                && pastVisiblesItems >= 0) {

                            LogUtil.e("UserVideoPostFeed", "In......................... 2 ");

                            // Set before the delay so that scroll events during that second cannot
                            // schedule the same page twice.
                            isLoading = true;

                            indexPage++;

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    // Clearing here makes the response append only the new page's
                                    // rows to the adapter, not earlier ones again.
                                    mUserList.clear();
                                    // The query is read when the delayed task runs, so a later
                                    // page uses whatever SearchActivity.mQuery holds at that
                                    // moment.
                                    getUserList(false, SearchActivity.mQuery);

                                }
                            }, 1000);

                        }

                    }
                }

            }
        });


    }

    /**
     * Sends a follow or unfollow request for userRow and writes the returned follow and friend
     * state back into that row at position. Without a stored token it opens sign-in instead, and
     * when offline it shows the timeout layout.
     */
    private void callFollowUnFollowApi(int position, final Owner userRow, boolean isFollow) {

        if (mTinyDb.getString("user_token").equalsIgnoreCase("")) {
            NavigationsUtil.openSignInActivity(getActivity());
        } else {
            if (NetworkManager.isInternetConnected(mActivity)) {
                // Cleared in both callbacks, so the click guard reopens once the request ends
                // either way.
                isCallingApi = true;

                Call<ResponseBody> call;
                ApiInterface apiService =
                        ApiClient.getClient().create(ApiInterface.class);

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

                                    // A null body or malformed JSON throws here and is caught by
                                    // the outer catch, leaving the row unchanged.
                                    FollowData mFollowData = gson.fromJson(response.body().string(), FollowData.class);

                                    userRow.setFollow(mFollowData.getFollow());
                                    userRow.setFriend(mFollowData.getFriend());

                                    // The row is replaced at the position captured at click time.
                                    mAdapterUser.UpdateItem(position, userRow);


                                } else {

                                    try {
                                        Gson gson = new GsonBuilder().create();
                                        // On a non-success status, the server's message is shown
                                        // as an alert.
                                        ErrorPojoClass mError = gson.fromJson(response.errorBody().string(), ErrorPojoClass.class);
                                        GlobalData.showAlert(mActivity, mError.getMessage());
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }

                                }

                            } catch (Exception e) {
                                e.printStackTrace();

                            }

                        }

                        // Reached after every response, including a null one or one that threw, so
                        // a failed follow never blocks later clicks.
                        isCallingApi = false;

                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        isCallingApi = false;

                        LogUtil.e("TAG", t.toString());
                        // Only I/O failures, such as a timeout or no connection, show the retry
                        // layout; other failures are only logged.
                        if (t instanceof IOException) {
                            layoutNetworkTimeOut.setVisibility(View.VISIBLE);
                        }

                    }
                });
            } else {
                // When offline, no request is sent and isCallingApi stays false.
                layoutNetworkTimeOut.setVisibility(View.VISIBLE);
            }
        }


    }

    /**
     * Fetches page indexPage of the search for mKeyword and appends its rows to the adapter. A
     * first page shows a loading dialog and either fills the list or shows the no-data text. A
     * later page swaps out the loading footer and clears isLoading. Either kind sets
     * TOTAL_RECORDS, TOTAL_PAGE and isLastPage from the response.
     */
    private void getUserList(final boolean isFirstPage, String mKeyword) {

        LogUtil.e("getUserList", indexPage + " == " + mKeyword + "\tlastSearchText : " + lastSearchText + "\t<< " + mAdapterUser.getItemCount() + "\t" + TOTAL_RECORDS + " >>");

        // A first page is only fetched for a new, non-empty keyword
        if (!isFirstPage || !(mKeyword.equals("") || mKeyword.trim().equalsIgnoreCase(lastSearchText))) {
            // The keyword is recorded before the network check. An offline first attempt therefore
            // still counts as searched, and only a path that resets lastSearchText retries it.
            lastSearchText = mKeyword.trim();
            if (NetworkManager.isInternetConnected(mActivity)) {
                if (isFirstPage) {
                    mDialog = GlobalData.ShowLoading(mActivity);
                }

                Call<ResponseBody> call;
                ApiInterface apiService =
                        ApiClient.getClient().create(ApiInterface.class);

                // Without a stored token, the search is sent through the overload that takes no
                // token.
                if (mTinyDb.getString("user_token").equalsIgnoreCase("")) {
                    call = apiService.searchUser(mKeyword, indexPage);
                } else {
                    call = apiService.searchUser(mTinyDb.getString("user_token"), mKeyword, indexPage);
                }

                call.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {


                        if (response != null) {
                            try {
                                if (response.isSuccessful()) {
                                    Gson gson = new GsonBuilder().create();

                                    UserData userData = gson.fromJson(response.body().string(), UserData.class);
                                    TOTAL_RECORDS = userData.getTotalRecords();
                                    // Rounds up the page count. For example, 45 records with page
                                    // size 20 gives 45 % 20 = 5, so 2 + 1 = 3 pages, while 40
                                    // records gives exactly 2. A page size of 0 throws
                                    // ArithmeticException, which the outer catch swallows.
                                    int mMod = userData.getTotalRecords() % userData.getPageSize();
                                    if (mMod == 0) {
                                        TOTAL_PAGE = userData.getTotalRecords() / userData.getPageSize();
                                    } else {
                                        TOTAL_PAGE = (userData.getTotalRecords() / userData.getPageSize()) + 1;
                                    }

                                    // For example, page 3 of 3 is the last. Zero records gives
                                    // TOTAL_PAGE 0, so page 1 is already marked last.
                                    if (indexPage >= TOTAL_PAGE) {
                                        isLastPage = true;
                                    }

                                    // An empty first page hides the list and shows the no-data
                                    // text.
                                    if (userData.getRows().size() > 0) {
                                        tv_no_data.setVisibility(View.GONE);
                                        rvUser.setVisibility(View.VISIBLE);

                                        // mUserList was cleared before this fetch, so it now holds
                                        // only this page's rows.
                                        mUserList.addAll(userData.getRows());

                                        LogUtil.e("UserListActivity", "onResponse: >0==>" + mUserList.size());


                                        if (isFirstPage) {

                                            mAdapterUser.addAll(mUserList);

                                            // A footer is added only when more pages remain, which
                                            // lets the scroll listener's footer adjustment count
                                            // real rows.
                                            if (indexPage < TOTAL_PAGE) {

                                                mAdapterUser.addLoadingFooter();

                                            } else {
                                                isLastPage = true;
                                            }

                                            LogUtil.w("UserVideoPostFeed", "FirstPage...********* " + isLastPage + "\t\tTOTAL_PAGE : " + TOTAL_PAGE);

                                        } else {
                                            // isLoading is cleared here and when a search starts.
                                            // An empty, failed or error response for a later page
                                            // leaves it true, so the scroll listener requests no
                                            // further pages until then.
                                            if (mAdapterUser.isLoadingAdded()) {
                                                mAdapterUser.removeLoadingFooter();
                                            }
                                            isLoading = false;

                                            mAdapterUser.addAll(mUserList);

                                            // Adds a footer for the next page unless this page was
                                            // the last.
                                            if (indexPage != TOTAL_PAGE) {

                                                mAdapterUser.addLoadingFooter();

                                            } else {
                                                isLastPage = true;
                                            }

                                        }


                                    } else {
                                        LogUtil.e("UserListActivity", "onResponse: <0");
                                        // An empty later page only drops the footer; the rows
                                        // already shown stay.
                                        if (isFirstPage) {
                                            rvUser.setVisibility(View.GONE);
                                            tv_no_data.setVisibility(View.VISIBLE);
                                        } else if (mAdapterUser.isLoadingAdded()) {
                                            mAdapterUser.removeLoadingFooter();
                                        }

                                    }

                                } else {

                                    try {
                                        Gson gson = new GsonBuilder().create();
                                        ErrorPojoClass mError = gson.fromJson(response.errorBody().string(), ErrorPojoClass.class);
                                        GlobalData.showAlert(mActivity, mError.getMessage());
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                        // The dialog is shown only for a first page, so only a first page hides it
                        // here.
                        if (isFirstPage) {
                            GlobalData.HideDialog(mDialog);


                        }

                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // Hides mDialog on any failure, whichever page was requested.
                        GlobalData.HideDialog(mDialog);
                        LogUtil.e("TAG", t.toString());
                        if (t instanceof IOException) {
                            layoutNetworkTimeOut.setVisibility(View.VISIBLE);
                        }

                    }
                });
            } else {
                layoutNetworkTimeOut.setVisibility(View.VISIBLE);
            }
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context is cast to Activity, so this fragment must be attached to an Activity.
        mActivity = (Activity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that visibility hints arriving after detach are ignored.
        mActivity = null;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.btnRetry:
                layoutNetworkTimeOut.setVisibility(View.GONE);
                // Clears the list and lastSearchText so that InitSearchUser refetches even an
                // unchanged query.
                mAdapterUser.clear();
                lastSearchText = "";
                InitSearchUser();
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Replays the last hint, because a hint delivered before attach found mActivity null and
        // was only stored.
        setUserVisibleHint(myIsVisibleToUser);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        myIsVisibleToUser = isVisibleToUser;

        // Before attach or after detach, the hint is only stored in myIsVisibleToUser.
        if (isVisibleToUser && mActivity != null) {

            LogUtil.e("VisibleFragment", "SearchUserFragment.....\t" + SearchActivity.mQuery);

            // SearchActivity.isUserRefresh forces a fresh search of the current query and is
            // consumed here by resetting it.
            if (SearchActivity.isUserRefresh) {
                mAdapterUser.clear();
                lastSearchText = "";
                SearchActivity.isUserRefresh = false;
            }

            // Only a non-empty query that differs from the last search reaches InitSearchUser,
            // so paging is kept for a repeated keyword.
            if (!SearchActivity.mQuery.equals("") && !SearchActivity.mQuery.trim().equalsIgnoreCase(lastSearchText)) {
                InitSearchUser();
            }

        }

    }

    /**
     * Public entry for a forced reload: it empties the list and forgets the last keyword, so the
     * current query is fetched again from page 1.
     */
    public void onRefreshFragment() {
        LogUtil.e("VisibleFragment", "USer_@@@@@@refreshpage.....\t" + SearchActivity.mQuery);
        mAdapterUser.clear();
        lastSearchText = "";
        InitSearchUser();
    }

    /**
     * Resets paging and the pending page list but not the adapter. Callers wanting an empty list
     * clear the adapter first.
     */
    private void InitSearchUser() {
        indexPage = 1;
        isLastPage = false;
        isLoading = false;

        mUserList.clear();

        LogUtil.e("UserVideoPostFeed", "indexPage :" + indexPage);

        // Always a first-page fetch, so getUserList still skips an empty keyword or one equal to
        // lastSearchText.
        getUserList(true, SearchActivity.mQuery);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        LogUtil.w("Update_onActivityResult", "requestCode : " + requestCode + "\tresultCode : " + resultCode);

        // Only this request code with RESULT_OK is handled. The result carries a row position
        // under "pos" and an Owner under "model".
        if (requestCode == 562) {
            if (resultCode == Activity.RESULT_OK) {
                int mPosition = data.getIntExtra("pos", -1);
                Owner mOwner = (Owner) data.getSerializableExtra("model");
                LogUtil.e("Update_onActivityResult", "mPosition : " + mPosition + "\tmUserList.size() :" + mUserList.size() + "\tmOwner(false) :" + mOwner.getFollow());

                // The update is skipped when no position came back or when mUserList, which holds
                // only the latest page fetch, is empty.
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

}
