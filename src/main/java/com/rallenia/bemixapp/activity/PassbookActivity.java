/*
 * Shows the user's amount and a paged withdrawal history list loaded from the passbook API with
 * Retrofit. InitRecycleView resets paging state and loads page 1. A scroll listener then requests
 * the next page when the list end becomes visible, and GetHistory appends the rows and manages the
 * adapter's loading footer. Paging flags and the page count are static fields shared by every
 * instance. Network failures show a retry layout whose button reruns InitRecycleView from page 1.
 */
package com.rallenia.bemixapp.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallenia.bemixapp.R;
import com.rallenia.bemixapp.adapter.PassbookAdapter;
import com.rallenia.bemixapp.api.ApiClient;
import com.rallenia.bemixapp.api.ApiInterface;
import com.rallenia.bemixapp.model.ErrorPojoClass;
import com.rallenia.bemixapp.model.WithdrawHistory;
import com.rallenia.bemixapp.model.WithdrawHistoryData;
import com.rallenia.bemixapp.util.GlobalData;
import com.rallenia.bemixapp.util.LogUtil;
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

public class PassbookActivity extends AppCompatActivity {
    private RecyclerView recycleView;
    private PassbookAdapter adapterPassbook;
    /**
     * Set when a later page is requested and cleared when it arrives; it blocks repeat requests
     * while scrolling.
     */
    public static boolean isLoading = false;
    public static boolean isLastPage = false;
    /**
     * Ceiling of total records divided by page size, recomputed from every response.
     */
    public static int TOTAL_PAGE;
    private int amount;
    private ImageView imgClose;
    private Dialog mDialog;
    /**
     * Holds only the most recent page's rows; it is cleared before each request so addAll appends
     * just the new rows to the adapter.
     */
    private ArrayList<WithdrawHistory> mList = new ArrayList<>();
    private int indexPage = 1;
    private TinyDB mTinydb;
    private LinearLayout layoutNetworkTimeOut;
    private AppCompatButton btnRetry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passbook);
        mTinydb = new TinyDB(this);
        if (getIntent().hasExtra("amount")) {
            String amt = getIntent().getStringExtra("amount");
            // An empty extra shows 0; any other text must be a valid integer or Integer.parseInt
            // throws.
            amount = amt.equals("") ? 0 : Integer.parseInt(amt);
        }
        TextView total_amount = (TextView) findViewById(R.id.total_amount);
        total_amount.setText(String.valueOf(amount));
        imgClose = (ImageView) findViewById(R.id.imgClose);
        layoutNetworkTimeOut = findViewById(R.id.layoutNetworkTimeOut);
        btnRetry = findViewById(R.id.btnRetry);
        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutNetworkTimeOut.setVisibility(View.GONE);
                InitRecycleView();
            }
        });
        InitRecycleView();
    }

    // set up the paged passbook list and load its first page
    private void InitRecycleView() {
        // Safe to call again from Retry: a fresh adapter replaces the old one, and the old scroll
        // listener is removed so listeners do not stack.
        recycleView = (RecyclerView) findViewById(R.id.rv_passbook);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recycleView.setLayoutManager(layoutManager);
        recycleView.setHasFixedSize(true);
        recycleView.setItemAnimator(new DefaultItemAnimator());
        recycleView.setLayoutManager(layoutManager);
        adapterPassbook = new PassbookAdapter(PassbookActivity.this);
        recycleView.setAdapter(adapterPassbook);
        recycleView.scrollToPosition(0);
        recycleView.clearOnScrollListeners();
        recycleView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                LogUtil.w("VideoPostFeed", "OnSCrolled : " + visibleItemCount + "\t\t" + totalItemCount + "\t\t" + firstVisibleItemPosition + "\t\tisLoading : " + isLoading + "\t\tisLastPage: " + isLastPage);
                if (!isLoading && !isLastPage) {
                    LogUtil.w("VideoPostFeed", "In......................... 1 ");
                    // Fires when the last loaded item is visible. Example: 10 items with 5 visible
                    // from position 5 gives 5 + 5 >= 10. A position of -1 (nothing laid out) is
                    // excluded.
                    if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount && firstVisibleItemPosition >= 0) {
                        LogUtil.e("VideoPostFeed", "In......................... 2 ");
                        isLoading = true;
                        // The page number is advanced before the delayed fetch, so GetHistory
                        // sends the new index.
                        indexPage = indexPage + 1;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mList.clear();
                                GetHistory(false);
                            }
                        }, 1000);
                    }
                }
            }
        });
        // The paging flags are static and may hold values from an earlier load, so they are reset
        // before requesting page 1.
        indexPage = 1;
        isLoading = false;
        isLastPage = false;
        mList.clear();
        LogUtil.e("VideoPostFeed", "indexPage :" + indexPage);
        GetHistory(true);
    }

    /**
     * isFirstPage decides whether a blocking loading dialog is shown and whether adapter rows are
     * added fresh or appended after removing the footer.
     */
    private void GetHistory(final boolean isFirstPage) {
        if (NetworkManager.isInternetConnected(this)) {
            if (isFirstPage) {
                mDialog = GlobalData.ShowLoading(this);
            }
            ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
            Call<ResponseBody> call = apiService.postPassbook(mTinydb.getString("user_token"), indexPage);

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
                                WithdrawHistoryData mTotalRow = gson.fromJson(response.body().string(), WithdrawHistoryData.class);
                                // Example: 25 records with page size 10 leave 5, so there are 3
                                // pages; 20 records give exactly 2. A page size of 0 throws, and
                                // the outer catch swallows it.
                                int mMod = mTotalRow.getTotalRecords() % mTotalRow.getPageSize();
                                if (mMod == 0) {
                                    TOTAL_PAGE = (mTotalRow.getTotalRecords() / mTotalRow.getPageSize());
                                } else {
                                    TOTAL_PAGE = (mTotalRow.getTotalRecords() / mTotalRow.getPageSize()) + 1;
                                }
                                // Marks the end as soon as the current index reaches the page
                                // count, so the scroll listener stops requesting.
                                if (indexPage >= TOTAL_PAGE) {
                                    isLastPage = true;
                                }
                                mList.addAll(mTotalRow.getRows());
                                if (isFirstPage) {
                                    adapterPassbook.addAll(mList);
                                    // A footer is shown only if more pages remain; a one-page
                                    // result ends paging immediately.
                                    if (indexPage < TOTAL_PAGE) {
                                        adapterPassbook.addLoadingFooter();
                                    } else {
                                        isLastPage = true;
                                    }
                                    LogUtil.w("VideoPostFeed", "FirstPage...********* " + isLastPage + "\t\tTOTAL_PAGE : " + TOTAL_PAGE);
                                } else {
                                    // The footer is removed before appending so it stays the last
                                    // row after the new items.
                                    if (adapterPassbook.isLoadingAdded()) {
                                        adapterPassbook.removeLoadingFooter();
                                    }
                                    isLoading = false;
                                    adapterPassbook.addAll(mList);
                                    if (indexPage != TOTAL_PAGE) {
                                        adapterPassbook.addLoadingFooter();
                                    } else {
                                        isLastPage = true;
                                    }
                                }
                            } else {
                                // A server error on page 1 shows only the alert; on later pages it
                                // also shows the retry layout.
                                if (!isFirstPage) {
                                    layoutNetworkTimeOut.setVisibility(View.VISIBLE);
                                }
                                try {
                                    Gson gson = new GsonBuilder().create();
                                    ErrorPojoClass mError = gson.fromJson(response.errorBody().string(), ErrorPojoClass.class);
                                    GlobalData.showAlert(PassbookActivity.this, mError.getMessage());

                                } catch (IOException e2) {
                                    e2.printStackTrace();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // Hidden whether or not this was the first page. Only IOException, such as a
                    // timeout or no connection, shows the retry layout.
                    GlobalData.HideDialog(mDialog);
                    LogUtil.e("TAG", t.toString());
                    if (t instanceof IOException) {
                        layoutNetworkTimeOut.setVisibility(View.VISIBLE);
                    }
                }
            });
        } else {
            // Without connectivity no request is made and only the retry layout is shown.
            layoutNetworkTimeOut.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
