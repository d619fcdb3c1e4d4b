/*
 * Shows a search toolbar, a saved search history panel and a vertical list of trending items
 * fetched from the server. When the view is created, it binds the views, wires the search controls
 * and requests the trending list; a Retrofit callback parses the reply into the list the adapter
 * shares, and a network failure shows a retry panel. Terms from the keyboard, the search button or
 * a history row all go through AddHistory, which stores them in TinyDB under "mHistoryList",
 * rebinds the history panel and opens SearchActivity. mActivity, set in onAttach, is the context
 * for TinyDB, adapters, dialogs and intents.
 */
package com.rallenia.bemixapp.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.rallenia.bemixapp.R;
import com.rallenia.bemixapp.activity.NewMainHomeActivity;
import com.rallenia.bemixapp.activity.SearchActivity;
import com.rallenia.bemixapp.adapter.HistoryAdapter;
import com.rallenia.bemixapp.adapter.TrendVerticalAdapter;
import com.rallenia.bemixapp.api.ApiClient;
import com.rallenia.bemixapp.api.ApiInterface;
import com.rallenia.bemixapp.model.ErrorPojoClass;
import com.rallenia.bemixapp.model.Trending;
import com.rallenia.bemixapp.util.GlobalData;
import com.rallenia.bemixapp.util.LogUtil;
import com.rallenia.bemixapp.util.NetworkManager;
import com.rallenia.bemixapp.util.TinyDB;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DiscoverFragment extends BaseFragment implements View.OnClickListener {
    private NewMainHomeActivity activity;
    private View mView;
    /**
     * Holds the loading dialog from GlobalData.ShowLoading so both Retrofit callbacks can hide it;
     * it hides the public field of the same name in BaseFragment.
     */
    private Dialog mDialog;
    private Activity mActivity;
    private TinyDB mTinyDb;
    private TrendVerticalAdapter mVerticalAdapter;
    private RecyclerView rvListTrend, rvListHistory;
    /**
     * The same list instance is handed to the adapter, so it is cleared and refilled in place
     * rather than replaced.
     */
    private ArrayList<Trending> mTrendingList = new ArrayList<>();
    private Toolbar toolbar;
    private AppCompatTextView txtClearHistory;
    private LinearLayout layoutHistory, layoutNetworkTimeOut;
    private HistoryAdapter mHistoryAdapter;
    private AppCompatButton btnRetry;

    public static DiscoverFragment newInstance(int page, String title) {
        // Returns a fragment with no arguments Bundle; page and title are not stored.
        DiscoverFragment fragmentFirst = new DiscoverFragment();
        return fragmentFirst;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a NewMainHomeActivity, otherwise this cast throws ClassCastException.
        activity = (NewMainHomeActivity) getActivity();
        // Highlights the host's discover icon, passing colors and a drawable by raw resource id.
        activity.setSelected(activity.iv_discover, getResources().getColor(2131099878), getResources().getColor(2131099897), 2131230994);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // On API 19 and above, clears the fullscreen flag so the status bar shows while this
        // screen is up.
        if (Build.VERSION.SDK_INT >= 19) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // The inflated root is kept in mView because onViewCreated and InitSearchView look up
        // every child view from it.
        mView = inflater.inflate(2131558509, container, false);
        return mView;
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Relies on onAttach having already set mActivity, which the fragment lifecycle guarantees
        // before onViewCreated.
        mTinyDb = new TinyDB(mActivity);

        // Must run after mView is set, and it registers listeners that use layoutHistory, which is
        // assigned just below but only read once the user interacts.
        InitSearchView();

        layoutHistory = mView.findViewById(R.id.layoutHistory);
        rvListHistory = mView.findViewById(R.id.rvListHistory);
        txtClearHistory = mView.findViewById(R.id.txtClearHistory);
        rvListTrend = mView.findViewById(R.id.rvListTrend);
        layoutNetworkTimeOut = mView.findViewById(R.id.layoutNetworkTimeOut);
        btnRetry = mView.findViewById(R.id.btnRetry);
        btnRetry.setOnClickListener(this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity, RecyclerView.VERTICAL, false);
        rvListTrend.setLayoutManager(layoutManager);
        rvListTrend.setHasFixedSize(true);
        rvListTrend.setItemAnimator(new DefaultItemAnimator());
        rvListTrend.setLayoutManager(layoutManager);
        mVerticalAdapter = new TrendVerticalAdapter(mActivity, mTrendingList);
        rvListTrend.setAdapter(mVerticalAdapter);


        // Overwrites the stored history with an empty list, then rebinds so the clear link and the
        // history list hide themselves.
        txtClearHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> mList = new ArrayList<String>();
                mTinyDb.putListString("mHistoryList", mList);
                BindHistoryData();
                mHistoryAdapter.notifyDataSetChanged();
            }
        });

        // Fetches again each time the view is created. Results replace the contents of mTrendingList.
        GetTop20Trend();
    }

    /**
     * Makes the toolbar the activity's action bar and styles and wires the SearchView inside it;
     * the host activity must be an AppCompatActivity.
     */
    private void InitSearchView() {
        toolbar = mView.findViewById(R.id.toolbar);
        ((AppCompatActivity) mActivity).setSupportActionBar(toolbar);

        final SearchView mSearchView = toolbar.findViewById(R.id.serachtext);
        mSearchView.setQueryHint("Search");
        // Lifts SearchView's default width cap so the expanded field can fill the toolbar.
        mSearchView.setMaxWidth(Integer.MAX_VALUE);

        // Reaches the SearchView's inner text field and icons by id to recolor them and set the
        // font.
        final EditText mSearchEditText = (EditText) mSearchView.findViewById(R.id.search_src_text);
        mSearchEditText.setTextColor(ContextCompat.getColor(mActivity, 2131099700));
        mSearchEditText.setHintTextColor(ContextCompat.getColor(mActivity, 2131099803));
        mSearchEditText.setTypeface(ResourcesCompat.getFont(mActivity, 2131296256));

        ImageView closeButton = (ImageView) mSearchView.findViewById(R.id.search_close_btn);
        ImageView search_button = (ImageView) mSearchView.findViewById(R.id.search_button);
        closeButton.setColorFilter(ContextCompat.getColor(mActivity, 2131099720));
        search_button.setColorFilter(ContextCompat.getColor(mActivity, 2131099721));
        final ImageView imgBack = (ImageView) toolbar.findViewById(R.id.imgBack);
        // Back hides both itself and the history panel, reversing what touching the text field
        // shows.
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imgBack.setVisibility(View.GONE);
                layoutHistory.setVisibility(View.GONE);
            }
        });
        AppCompatTextView btnSearch = (AppCompatTextView) toolbar.findViewById(R.id.btnSearch);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddHistory(mSearchView.getQuery().toString());
            }
        });
        mSearchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSearchView.setIconified(false);
            }
        });
        // Touching the field reveals the back button and the history panel and reloads history;
        // returning false lets the touch still reach the field so it focuses.
        mSearchEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                imgBack.setVisibility(View.VISIBLE);
                layoutHistory.setVisibility(View.VISIBLE);

                BindHistoryData();
                return false;
            }
        });
        // Set up your query listener
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                LogUtil.w("SearchView", "onQueryTextSubmit(): " + query);
                AddHistory(query);
                // Returning false lets SearchView run its default submit handling after the term
                // is recorded.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                LogUtil.d("SearchView", "-------------------------------------onQueryTextChange(): " + newText);
                return false;
            }
        });
    }

    /**
     * Loads trending items only when a connection is available; with no connection it shows the
     * retry panel directly.
     */
    private void GetTop20Trend() {
        if (NetworkManager.isInternetConnected(mActivity)) {
            mDialog = GlobalData.ShowLoading(mActivity);
            ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
            Call<ResponseBody> call;
            // When the stored token is empty, the request is made without a token; otherwise the
            // token is sent with it.
            if (mTinyDb.getString("user_token").equalsIgnoreCase("")) {
                call = apiService.callGetTop10HashTag();
            } else {
                call = apiService.callGetTop10HashTag(mTinyDb.getString("user_token"));
            }
            call.enqueue(new Callback<ResponseBody>() {

                @Override
                public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                    // The dialog is hidden first on every response, successful or not.
                    GlobalData.HideDialog(mDialog);
                    if (response != null) {
                        try {
                            if (response.isSuccessful()) {
                                Gson gson = new GsonBuilder().create();

                                Type collectionType = new TypeToken<Collection<Trending>>() {
                                }.getType();
                                // The body stream can be read only once. The existing list is
                                // cleared and refilled in place.
                                Collection<Trending> enums = gson.fromJson(response.body().string(), collectionType);
                                // If parsing throws, for example on a missing body, the outer
                                // catch prints the error and the old list stays unchanged.
                                mTrendingList.clear();
                                mTrendingList.addAll(enums);
                                mVerticalAdapter.notifyDataSetChanged();

                            } else {
                                try {
                                    Gson gson = new GsonBuilder().create();
                                    ErrorPojoClass mError;
                                    // For a non-2xx reply, the error body is parsed as
                                    // ErrorPojoClass and its message is shown in an alert.
                                    mError = gson.fromJson(response.errorBody().string(), ErrorPojoClass.class);
                                    GlobalData.showAlert(mActivity, mError.getMessage());
                                } catch (IOException e) {
                                    ThrowableExtension.printStackTrace(e);
                                }
                            }
                        } catch (Exception e) {
                            ThrowableExtension.printStackTrace(e);
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    GlobalData.HideDialog(mDialog);
                    LogUtil.e("TAG", t.toString());
                    // Only IOException failures, such as timeouts or lost connections, show the
                    // retry panel; other failures are just logged.
                    if (t instanceof IOException) {
                        layoutNetworkTimeOut.setVisibility(View.VISIBLE);
                    }
                }
            });
        } else {
            layoutNetworkTimeOut.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // btnRetry is the only view routed here; it hides the retry panel and fetches again, which
        // shows a new loading dialog.
        switch (v.getId()) {
            case R.id.btnRetry:
                layoutNetworkTimeOut.setVisibility(View.GONE);
                GetTop20Trend();
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (Activity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach; set again in onAttach.
        mActivity = null;
    }

    /**
     * Records a non-blank term at the front of the stored history and opens SearchActivity with
     * the trimmed term under the "mQuery" extra.
     */
    private void AddHistory(String searchValue) {
        if (searchValue != null && !searchValue.trim().isEmpty()) {
            ArrayList<String> mList = mTinyDb.getListString("mHistoryList");
            // A repeat is moved to the top: with ["a","b","c"], searching "b" removes it and
            // re-inserts it, giving ["b","a","c"] with no growth.
            if (mList.contains(searchValue.trim())) {
                mList.remove(searchValue.trim());
            } else {
                // A new term arriving when the list holds exactly ten drops the oldest, last
                // entry, so the size stays at ten after the insert.
                if (mList.size() == 10) {
                    mList.remove(mList.size() - 1);
                }
            }
            mList.add(0, searchValue.trim());
            mTinyDb.putListString("mHistoryList", mList);
            BindHistoryData();
            Intent i = new Intent(mActivity, SearchActivity.class);
            i.putExtra("mQuery", searchValue.trim());
            startActivity(i);
        }
    }

    /**
     * Builds a fresh layout manager and HistoryAdapter on each call, then shows or hides the clear
     * link and list depending on whether stored history is empty.
     */
    private void BindHistoryData() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity, RecyclerView.VERTICAL, false);
        rvListHistory.setLayoutManager(layoutManager);
        rvListHistory.setHasFixedSize(true);
        rvListHistory.setItemAnimator(new DefaultItemAnimator());
        rvListHistory.setLayoutManager(layoutManager);
        mHistoryAdapter = new HistoryAdapter(mActivity);
        rvListHistory.setAdapter(mHistoryAdapter);

        mHistoryAdapter.notifyDataSetChanged();

        ArrayList<String> mList = mTinyDb.getListString("mHistoryList");

        if (mList.size() == 0) {
            txtClearHistory.setVisibility(View.GONE);
            rvListHistory.setVisibility(View.GONE);
        } else {
            txtClearHistory.setVisibility(View.VISIBLE);
            rvListHistory.setVisibility(View.VISIBLE);
        }

        mHistoryAdapter.setOnItemClickListener(new HistoryAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Re-reads the stored list so the position indexes current history; AddHistory
                // then moves that entry to the top and launches the search.
                ArrayList<String> mSearchHistory = mTinyDb.getListString("mHistoryList");
                AddHistory(mSearchHistory.get(position));
            }
        });
    }
}
