/*
 * Searches sounds by the keyword held in SearchActivity.mQuery and shows the results, one page at
 * a time, in a RecyclerView list. InitSearchSound resets the paging state and calls getSoundsList
 * for page one. The scroll listener then asks for each further page, and the Retrofit callback
 * parses the JSON with Gson and appends the rows to the adapter, with a loading footer while more
 * pages remain. Visibility hints, the retry button and onRefreshFragment all go through
 * InitSearchSound. Retry and refresh also clear lastSearchText, because getSoundsList skips a
 * first-page request whose keyword equals the last one.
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
import com.rallenia.bemixapp.adapter.SearchSoundAdapter;
import com.rallenia.bemixapp.api.ApiClient;
import com.rallenia.bemixapp.api.ApiInterface;
import com.rallenia.bemixapp.model.ErrorPojoClass;
import com.rallenia.bemixapp.model.SearchSound;
import com.rallenia.bemixapp.model.Sound;
import com.rallenia.bemixapp.model.SoundData;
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
public class SearchSoundFragment extends Fragment implements View.OnClickListener {
    /**
     * isLastPage, TOTAL_PAGE and isLoading are static, so every instance of this fragment shares
     * their values. The scroll listener reads isLoading and isLastPage to decide whether it may
     * ask for another page.
     */
    public static boolean isLastPage = false;
    public static int TOTAL_PAGE;
    public static boolean isLoading;
    private RecyclerView rvUser;
    private SearchSoundAdapter mAdapter;
    private Activity mActivity;
    /**
     * Page number sent to the API, counted from 1. InitSearchSound sets it back to 1, and the
     * scroll listener adds one to it before each next-page request.
     */
    private int indexPage = 1;
    private TinyDB mTinyDb;
    private Dialog mDialog;
    private TextView tv_no_data;
    private LinearLayout layoutNetworkTimeOut;
    private AppCompatButton btnRetry;
    /**
     * Stays -1 until the first successful response, so before that the scroll check totalBindData
     * != TOTAL_RECORDS always passes.
     */
    private int TOTAL_RECORDS = -1;
    private View mView;
    /**
     * Holds only the rows of the current request. It is cleared before each request and then
     * handed to mAdapter.addAll, so the adapter, not this list, builds up the pages.
     */
    private ArrayList<SearchSound> mSoundList = new ArrayList<>();
    /**
     * Keeps the last visibility hint so that onActivityCreated can replay it.
     */
    private boolean myIsVisibleToUser;
    /**
     * Trimmed keyword of the last request. Clearing it to "" makes the next first-page request go
     * through even when the keyword is the same.
     */
    private String lastSearchText = "";
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(2131558515, container, false);
        // mActivity is already set here because onAttach runs before onCreateView.
        mTinyDb = new TinyDB(mActivity);
        initViews();
        return mView;
    }

    private void initViews() {
        layoutNetworkTimeOut = mView.findViewById(R.id.layoutNetworkTimeOut);
        btnRetry = mView.findViewById(R.id.btnRetry);
        btnRetry.setOnClickListener(this);
        tv_no_data = mView.findViewById(R.id.tv_no_data);
        tv_no_data.setText(getString(2131820867));
        rvUser = mView.findViewById(R.id.rvUser);
        // Declared final so the scroll listener below can query it.
        final LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false);
        rvUser.setLayoutManager(layoutManager);
        mAdapter = new SearchSoundAdapter(mActivity, new SearchSoundAdapter.UserClickListener() {
            @Override
            public void onUserClick(int position, SearchSound userRow) {
                GlobalData.hideKeyboard(mActivity);
                // Only the URL and name are copied into the Sound, and the row id is passed
                // separately when the tag sound screen opens.
                Sound mSound = new Sound();
                mSound.setUrl(userRow.getUrl());
                mSound.setName(userRow.getName());
                NavigationsUtil.openTagSoundActiivty(mActivity,userRow.getId(),false,mSound);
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
                LogUtil.w("SoundVideoPostFeed", "OnSCrolled : " + visibleItemCount + "\t\t" + totalItemCount + "\t\t" + firstVisibleItemPosition+"\t\tisLoading : "+isLoading+"\t\tisLastPage: "+isLastPage);
                LogUtil.e("getSoundsList", " << " + mAdapter.getItemCount() + "\t" + TOTAL_RECORDS + " >>isLAstPAge : " + isLastPage + "\tisLaodingAdded : " + mAdapter.isLoadingAdded());

                int totalBindData;
                // The loading footer counts as an adapter item, so it is left out here. For
                // example, 20 sounds plus a footer give getItemCount 21 and totalBindData 20,
                // which can then be compared with TOTAL_RECORDS.
                if (mAdapter.isLoadingAdded()) {
                    totalBindData = mAdapter.getItemCount() - 1;
                } else {
                    totalBindData = mAdapter.getItemCount();
                }
                if (totalBindData != TOTAL_RECORDS && !isLoading && !isLastPage) {
                    LogUtil.w("SoundVideoPostFeed", "In......................... 1 ");
                    // Fires when the last item is on screen. For example, 5 visible items starting
                    // at position 16 out of 21 gives 21 >= 21. The check firstVisibleItemPosition
                    // >= 0 rules out the -1 returned when nothing is visible.
                    if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount && firstVisibleItemPosition >= 0) {
                        LogUtil.e("SoundVideoPostFeed", "In......................... 2 ");
                        // Set at once, before the one-second delay, so that further scroll events
                        // cannot schedule duplicate requests. Only the next-page branch of
                        // onResponse clears it.
                        isLoading = true;
                        indexPage = indexPage + 1;

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Clearing first means the response adds only the new page's rows
                                // to the adapter.
                                mSoundList.clear();
                                getSoundsList(false,SearchActivity.mQuery);
                            }
                        }, 1000);
                    }
                }
            }
        });
    }

    private void getSoundsList(final boolean isFirstPage, String keyword) {
        // Only a first-page request can be skipped, and only for an empty keyword or one equal,
        // ignoring case and trimming, to lastSearchText. Next-page calls always reach the API.
        if(isFirstPage && (keyword.equals("") || keyword.trim().equalsIgnoreCase(lastSearchText))){
            //Don't call api because already same serach keyword
        }else {
            lastSearchText = keyword.trim();
            if (NetworkManager.isInternetConnected(mActivity)) {
                if (isFirstPage) {
                    // Only page one shows a blocking dialog; later pages rely on the list's
                    // loading footer instead.
                    mDialog = GlobalData.ShowLoading(mActivity);
                }
                ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
                Call<ResponseBody> call;

                // An empty stored token selects the searchSounds overload without a token.
                if (mTinyDb.getString("user_token").equalsIgnoreCase("")) {
                    call = apiService.searchSounds(keyword, indexPage);
                } else {
                    call = apiService.searchSounds(mTinyDb.getString("user_token"), keyword, indexPage);
                }
                call.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response != null) {
                            try {
                                if (response.isSuccessful()) {
                                    Gson gson = new GsonBuilder().create();
                                    SoundData userData = gson.fromJson(response.body().string(), SoundData.class);
                                    TOTAL_RECORDS = userData.getTotalRecords();

                                    // Page count is rounded up. For example, 45 records with a
                                    // page size of 20 give a remainder of 5, so TOTAL_PAGE is 2 +
                                    // 1 = 3, while 40 records give exactly 2.
                                    int mMod = userData.getTotalRecords() % userData.getPageSize();
                                    if (mMod == 0) {
                                        TOTAL_PAGE = userData.getTotalRecords() / userData.getPageSize();
                                    } else {
                                        TOTAL_PAGE = (userData.getTotalRecords() / userData.getPageSize()) + 1;
                                    }
                                    if (indexPage >= TOTAL_PAGE) {
                                        isLastPage = true;
                                    }

                                    if (userData.getRows().size() > 0) {
                                        tv_no_data.setVisibility(View.GONE);
                                        rvUser.setVisibility(View.VISIBLE);
                                        mSoundList.addAll(userData.getRows());
                                        LogUtil.e("UserListActivity", "onResponse: >0==>" + mSoundList.size());
                                        // On page one the footer is added only if more pages
                                        // remain; otherwise the list is marked complete.
                                        if (isFirstPage) {
                                            mAdapter.addAll(mSoundList);
                                            if (indexPage < TOTAL_PAGE) {
                                                mAdapter.addLoadingFooter();
                                            } else {
                                                isLastPage = true;
                                            }
                                            LogUtil.w("SoundVideoPostFeed", "FirstPage...********* " + isLastPage + "\t\tTOTAL_PAGE : " + TOTAL_PAGE);
                                        } else {
                                            // The footer is removed before appending so that it
                                            // stays the last row. It is added again unless this
                                            // was the last page.
                                            if (mAdapter.isLoadingAdded()) {
                                                mAdapter.removeLoadingFooter();
                                            }
                                            isLoading = false;
                                            mAdapter.addAll(mSoundList);
                                            if (indexPage != TOTAL_PAGE) {
                                                mAdapter.addLoadingFooter();
                                            } else {
                                                isLastPage = true;
                                            }
                                        }

                                    } else {
                                        // Reached for any page whose rows are empty, which hides
                                        // the whole list and shows the no-data text.
                                        LogUtil.e("UserListActivity", "onResponse: <0");
                                        rvUser.setVisibility(View.GONE);
                                        tv_no_data.setVisibility(View.VISIBLE);
                                    }


                                } else {
                                    try {

                                        Gson gson = new GsonBuilder().create();
                                        // A failed HTTP status has its error body parsed into
                                        // ErrorPojoClass, and its message is shown in an alert.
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
                        // Placed outside the try so the first-page dialog is hidden even when the
                        // response is null or parsing throws.
                        if (isFirstPage) {
                            GlobalData.HideDialog(mDialog);
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // Hides whatever dialog mDialog holds, whichever page failed. Only an
                        // IOException, such as a timeout or lost connection, shows the retry
                        // layout; any other throwable is only logged.
                        GlobalData.HideDialog(mDialog);
                        LogUtil.e("TAG", t.toString());
                        if (t instanceof IOException) {
                            layoutNetworkTimeOut.setVisibility(View.VISIBLE);
                        }
                    }
                });

            } else {
                // With no connection no request is made, and the retry layout is shown instead.
                layoutNetworkTimeOut.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host context to be an Activity; mActivity serves as the context
        // for the views, dialogs and network checks.
        mActivity = (Activity) context;

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach mActivity is null, so setUserVisibleHint skips its loading logic.
        mActivity = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnRetry:
                layoutNetworkTimeOut.setVisibility(View.GONE);
                mAdapter.clear();
                // Resetting lastSearchText lets the same keyword pass the first-page check in
                // getSoundsList.
                lastSearchText = "";
                InitSearchSound();
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
            // Replays the stored hint, so a hint that arrived before the activity existed still
            // triggers a search.
            setUserVisibleHint(myIsVisibleToUser);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        myIsVisibleToUser = isVisibleToUser;
        if (isVisibleToUser && mActivity!=null) {
            LogUtil.e("VisibleFragment","----SearchSoundFragment....."+"\t"+SearchActivity.mQuery);
            // SearchActivity.isSoundRefresh is a one-shot request: the list and lastSearchText are
            // cleared, and the flag is reset so this happens once.
            if(SearchActivity.isSoundRefresh){
                mAdapter.clear();
                lastSearchText = "";
                SearchActivity.isSoundRefresh = false;
            }
            // Only a non-empty query that differs from the last search reaches InitSearchSound,
            // so paging is kept for a repeated keyword.
            if(!SearchActivity.mQuery.equals("") && !SearchActivity.mQuery.trim().equalsIgnoreCase(lastSearchText)){
                InitSearchSound();
            }
        }

    }
    /**
     * Reloads page one for the current query even if the keyword has not changed; an empty query
     * is still skipped by getSoundsList.
     */
    public void onRefreshFragment(){
        LogUtil.e("VisibleFragment","SOund_@@@@@@refreshpage....."+"\t"+SearchActivity.mQuery);
        mAdapter.clear();
        lastSearchText = "";
        InitSearchSound();
    }
    private void InitSearchSound(){
        // These resets must come before getSoundsList, since that method builds the request from
        // indexPage and the callback reads the flags.
        indexPage = 1;
        isLastPage = false;
        isLoading = false;
        mSoundList.clear();
        LogUtil.e("SoundVideoPostFeed", "indexPage :" + indexPage);
        getSoundsList(true, SearchActivity.mQuery);
    }
}
