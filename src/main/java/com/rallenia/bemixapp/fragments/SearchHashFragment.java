/*
 * Shows hashtag search results for the query held in SearchActivity.mQuery, fetching them page by
 * page from the search API and appending them to a RecyclerView as the user scrolls. Every new
 * search goes through InitSearchHash, which resets the paging state, bumps searchGeneration and
 * requests page one; the scroll listener requests later pages after a one-second delay. Each
 * request captures the generation it started under, and its rows are ignored if a newer search
 * began meanwhile, so results from an older query are not added to the current list. isLoading,
 * isLastPage and TOTAL_PAGE are static, so every instance of this fragment shares them.
 */
package com.rallenia.bemixapp.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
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
import com.rallenia.bemixapp.adapter.SearchHashTagAdapter;
import com.rallenia.bemixapp.api.ApiClient;
import com.rallenia.bemixapp.api.ApiInterface;
import com.rallenia.bemixapp.model.ErrorPojoClass;
import com.rallenia.bemixapp.model.HashTagData;
import com.rallenia.bemixapp.model.SearchHashTag;
import com.rallenia.bemixapp.model.Sound;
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
public class SearchHashFragment extends Fragment implements View.OnClickListener {

    private Activity mActivity;

    private View mView;
    /**
     * Page number sent to the API, starting at 1; InitSearchHash resets it and each
     * scroll-triggered load increments it before the request.
     */
    private int indexPage = 1;
    /**
     * Total row count reported by the server; -1 until the first response, so the scroll check
     * cannot match it before any data arrives.
     */
    private int TOTAL_RECORDS = -1;
    private RecyclerView rvUser;
    private TinyDB mTinyDb;
    private Dialog mDialog;
    private SearchHashTagAdapter mAdapter;
    /**
     * Holds only the rows of the page being fetched, because InitSearchHash and the scroll load
     * both clear it before requesting; it is handed to the adapter after each response.
     */
    private ArrayList<SearchHashTag> mHashList = new ArrayList<>();
    /**
     * Trimmed keyword of the latest request, compared case-insensitively to skip repeating a
     * first-page search; paths that must reload the same query reset it to "".
     */
    private String lastSearchText = "";
    private TextView tv_no_data;
    private LinearLayout layoutNetworkTimeOut;
    private AppCompatButton btnRetry;
    public static boolean isLoading = false;
    public static boolean isLastPage = false;
    public static int TOTAL_PAGE;
    /**
     * Last visibility hint received, kept so onActivityCreated can replay it once the views exist.
     */
    private boolean myIsVisibleToUser;
    /**
     * Incremented for each new search; async work compares its captured copy with this value to
     * tell whether it belongs to an older search.
     */
    private int searchGeneration;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.search_user_extended, container, false);
        // Created here rather than at field initialisation because mActivity is only set once
        // onAttach has run.
        mTinyDb = new TinyDB(mActivity);
        initViews();
        return mView;
    }

    private void initViews() {
        layoutNetworkTimeOut =  mView.findViewById(R.id.layoutNetworkTimeOut);
        btnRetry =  mView.findViewById(R.id.btnRetry);
        btnRetry.setOnClickListener(this);
        tv_no_data =  mView.findViewById(R.id.tv_no_data);
        tv_no_data.setText(getString(R.string.no_results_found));
        rvUser =  mView.findViewById(R.id.rvUser);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false);
        rvUser.setLayoutManager(layoutManager);
        mAdapter = new SearchHashTagAdapter(mActivity, new SearchHashTagAdapter.UserClickListener() {
            @Override
            public void onUserClick(int position, SearchHashTag userRow) {
                GlobalData.hideKeyboard(mActivity);
                NavigationsUtil.openTagSoundActiivty(mActivity, userRow.getName(), true, new Sound());
            }
        });
        rvUser.setAdapter(mAdapter);

        rvUser.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

                LogUtil.w("HashVideoPostFeed", "OnSCrolled : " + visibleItemCount + "\t\t" + totalItemCount + "\t\t" + firstVisibleItemPosition + "\t\tisLoading : " + isLoading + "\t\tisLastPage: " + isLastPage);
                LogUtil.e("getHashTagList", " << " + mAdapter.getItemCount() + "\t" + TOTAL_RECORDS + " >>"+"isLAstPAge : "+isLastPage+"\tisLaodingAdded : "+mAdapter.isLoadingAdded());

                // The loading footer is counted by getItemCount, so it is subtracted to compare
                // only real rows against TOTAL_RECORDS.
                int totalBindData;
                if (mAdapter.isLoadingAdded()) {
                    totalBindData = mAdapter.getItemCount() - 1;
                } else {
                    totalBindData = mAdapter.getItemCount();
                }

                if (totalBindData != TOTAL_RECORDS && !isLoading && !isLastPage) {
                    LogUtil.w("HashVideoPostFeed", "In......................... 1 ");
                    // Fires when the last row is on screen, e.g. 8 visible rows starting at
                    // position 12 of 20 gives 20 >= 20; a position of -1 means no row is laid out
                    // yet.
                    if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount && firstVisibleItemPosition >= 0) {
                        LogUtil.e("HashVideoPostFeed", "In......................... 2 ");
                        // isLoading and indexPage change immediately, not inside the delayed task,
                        // so further scroll events during the one-second wait do not schedule a
                        // second load.
                        isLoading = true;
                        indexPage++;
                        final int generation = searchGeneration;

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // A new search started during the delay has reset paging, so this
                                // stale page request is dropped.
                                if (generation != searchGeneration) {
                                    return;
                                }
                                mHashList.clear();
                                getHashTagList(false, SearchActivity.mQuery);
                            }
                        }, 1000);
                    }
                }
            }
        });
    }

    private void getHashTagList(final boolean isFirstPage, final String keyword) {
        // Captured at request time so both callbacks can detect a search that started while the
        // call was in flight.
        final int generation = searchGeneration;
        LogUtil.e("getUserList", indexPage + " == " + keyword + "\tlastSearchText : " + lastSearchText + "\t<< " + mAdapter.getItemCount() + "\t" + TOTAL_RECORDS + " >>");
        // Only first-page requests are skipped for an empty or unchanged keyword; later pages
        // reuse the same keyword and must pass.
        if (isFirstPage && (keyword.equals("") || keyword.trim().equalsIgnoreCase(lastSearchText))) {
            return;
        }
        // Recorded before the connectivity check, so an offline attempt still counts as searched;
        // the retry button clears it so the same keyword can be requested again.
        lastSearchText = keyword.trim();
        if (NetworkManager.isInternetConnected(mActivity)) {
            if (isFirstPage) {
                mDialog = GlobalData.ShowLoading(mActivity);
            }
            ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
            Call<ResponseBody> call;
            // An empty stored token selects the API overload that sends no token.
            if (mTinyDb.getString("user_token").equalsIgnoreCase("")) {
                call = apiService.searchHashTag(keyword, indexPage);
            } else {
                call = apiService.searchHashTag(mTinyDb.getString("user_token"), keyword, indexPage);
            }
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // Responses from an older generation leave the list, flags and error alerts
                    // untouched, though the first-page dialog is still hidden below.
                    if (response != null && generation == searchGeneration) {
                        try {
                            if (response.isSuccessful()) {
                                Gson gson = new GsonBuilder().create();
                                HashTagData userData = gson.fromJson(response.body().string(), HashTagData.class);
                                TOTAL_RECORDS = userData.getTotalRecords();

                                // Ceiling division, e.g. 45 records at a page size of 20 gives
                                // remainder 5, so 45 / 20 + 1 = 3 pages; a page size of 0 throws
                                // ArithmeticException, which the outer catch absorbs.
                                int mMod = userData.getTotalRecords() % userData.getPageSize();
                                if(mMod == 0) {
                                    TOTAL_PAGE = userData.getTotalRecords() / userData.getPageSize();
                                }else {
                                    TOTAL_PAGE = (userData.getTotalRecords() / userData.getPageSize()) + 1;
                                }

                                // With 3 pages, the response to page 3 marks the search finished
                                // so the scroll listener stops requesting.
                                if (indexPage >= TOTAL_PAGE) {
                                    isLastPage = true;
                                }

                                if (userData.getRows().size() > 0) {
                                    tv_no_data.setVisibility(View.GONE);
                                    rvUser.setVisibility(View.VISIBLE);

                                    mHashList.addAll(userData.getRows());
                                    LogUtil.e("UserListActivity", "onResponse: >0==>" + mHashList.size());

                                    // On the first page, the footer is added only when more pages
                                    // remain; otherwise the search is marked finished.
                                    if (isFirstPage) {
                                        mAdapter.addAll(mHashList);
                                        if (indexPage < TOTAL_PAGE) {
                                            mAdapter.addLoadingFooter();
                                        } else {
                                            isLastPage = true;
                                        }

                                        LogUtil.w("HashVideoPostFeed", "FirstPage...********* " + isLastPage + "\t\tTOTAL_PAGE : " + TOTAL_PAGE);
                                    } else {
                                        // A later page removes the existing footer before its rows
                                        // are appended, then adds it back unless this page equals
                                        // TOTAL_PAGE.
                                        if (mAdapter.isLoadingAdded()) {
                                            mAdapter.removeLoadingFooter();
                                        }

                                        // isLoading goes back to false here and after any response to the current search.
                                        isLoading = false;
                                        mAdapter.addAll(mHashList);

                                        if (indexPage != TOTAL_PAGE) {
                                            mAdapter.addLoadingFooter();
                                        } else {
                                            isLastPage = true;
                                        }
                                    }
                                } else if (isFirstPage) {
                                    LogUtil.e("UserListActivity", "onResponse: <0");
                                    rvUser.setVisibility(View.GONE);
                                    tv_no_data.setVisibility(View.VISIBLE);
                                }
                            } else {
                                // A non-success status carries an error JSON whose message is
                                // shown as an alert; an unreadable body is only logged.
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
                        // Reached after parsing or a caught exception, so a failed
                        // current-generation response still allows the next scroll load.
                        isLoading = false;
                    }
                    // The loading dialog exists only for first-page requests, so later pages skip
                    // hiding it.
                    if (isFirstPage) {
                        GlobalData.HideDialog(mDialog);
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // The dialog is hidden before the generation check, so a failure of any
                    // request closes the current dialog.
                    GlobalData.HideDialog(mDialog);
                    LogUtil.e("TAG", t.toString());
                    if (generation != searchGeneration) {
                        return;
                    }
                    isLoading = false;
                    // IOException covers network-level failures such as timeouts, which show the
                    // retry layout; other throwables only reset isLoading.
                    if (t instanceof IOException) {
                        layoutNetworkTimeOut.setVisibility(View.VISIBLE);
                    }
                }
            });
        } else {
            // Offline, no request is made and no dialog is shown; the retry layout is the only
            // feedback.
            layoutNetworkTimeOut.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host context is not an Activity.
        mActivity = (Activity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so setUserVisibleHint ignores visibility changes that arrive after detach.
        mActivity = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Hides the retry layout, clears the shown rows and resets lastSearchText so the
            // duplicate-keyword guard cannot skip the reload of the same query.
            case R.id.btnRetry:
                layoutNetworkTimeOut.setVisibility(View.GONE);
                mAdapter.clear();
                lastSearchText = "";
                InitSearchHash();
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The hint may arrive before attach, when mActivity is still null and nothing runs;
        // replaying it here performs the search once the views and adapter exist.
        setUserVisibleHint(myIsVisibleToUser);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        myIsVisibleToUser = isVisibleToUser;
        // Requires mActivity, which onAttach sets and onDetach clears, before touching the
        // adapter.
        if (isVisibleToUser && mActivity != null) {
            LogUtil.e("VisibleFragment", "******SearchHashFragment.....\t" + SearchActivity.mQuery);

            // SearchActivity raises this flag to force a reload; clearing lastSearchText lets the
            // same query pass the check below, and the flag is reset so it applies once.
            if (SearchActivity.isHashRefresh) {
                mAdapter.clear();
                lastSearchText = "";
                SearchActivity.isHashRefresh = false;
            }
            // Only a non-empty query that differs from the last search reaches InitSearchHash,
            // so paging is kept for a repeated keyword.
            if (!SearchActivity.mQuery.equals("") && !SearchActivity.mQuery.trim().equalsIgnoreCase(lastSearchText)) {
                InitSearchHash();
            }
        }
    }

    /**
     * Reloads the current query unconditionally by clearing the rows and the remembered keyword
     * before starting a new search.
     */
    public void onRefreshFragment() {
        LogUtil.e("VisibleFragment", "Hash_@@@@@@refreshpage.....\t" + SearchActivity.mQuery);
        mAdapter.clear();
        lastSearchText = "";
        InitSearchHash();
    }

    /**
     * Any callback still pending from the previous search sees a different searchGeneration after
     * this runs and is ignored.
     */
    private void InitSearchHash() {
        indexPage = 1;
        isLastPage = false;
        isLoading = false;
        searchGeneration++;
        mHashList.clear();
        LogUtil.e("HashVideoPostFeed", "indexPage :" + indexPage + "\tAdapterSize : " + mAdapter.getItemCount());
        getHashTagList(true, SearchActivity.mQuery);
    }
}
