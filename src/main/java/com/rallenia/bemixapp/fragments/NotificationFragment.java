/*
 * Shows the signed-in user's notifications in a vertical list, fetched page by page from the
 * server and keeping only rows whose type appears in GlobalData.NOTI_FLAG. initViews wires the
 * adapter and a scroll listener, resets paging and requests page one. The scroll listener advances
 * indexPage and, after a one-second delay, requests the next page. getNotificationList parses each
 * reply, works out the page count and appends rows plus a loading footer. Row taps navigate by
 * notification type, follow buttons call the follow or unfollow API and patch the row, and
 * onActivityResult applies follow changes handed back from another screen.
 */
package com.rallenia.bemixapp.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rallenia.bemixapp.R;
import com.rallenia.bemixapp.activity.NewMainHomeActivity;
import com.rallenia.bemixapp.adapter.NotificationAdapter;
import com.rallenia.bemixapp.api.ApiClient;
import com.rallenia.bemixapp.api.ApiInterface;
import com.rallenia.bemixapp.model.ErrorPojoClass;
import com.rallenia.bemixapp.model.FollowData;
import com.rallenia.bemixapp.model.Notification;
import com.rallenia.bemixapp.model.NotificationData;
import com.rallenia.bemixapp.model.Owner;
import com.rallenia.bemixapp.model.VideoFeed;
import com.rallenia.bemixapp.util.GlobalData;
import com.rallenia.bemixapp.util.LogUtil;
import com.rallenia.bemixapp.util.NavigationsUtil;
import com.rallenia.bemixapp.util.NetworkManager;
import com.rallenia.bemixapp.util.TinyDB;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NotificationFragment extends BaseFragment implements View.OnClickListener {

    private NotificationAdapter mAdapter;
    /**
     * Per-request buffer rather than the full list: it is cleared before every request, filled
     * with one page's matching rows, then handed to the adapter's addAll, which holds everything
     * shown.
     */
    private ArrayList<Notification> mNotificationList = new ArrayList<>();
    private RecyclerView rvListNotification;
    private NewMainHomeActivity activity;
    private TextView tv_no_data;
    private View mView;
    private TinyDB mTinyDb;
    private Dialog mDialog;
    /**
     * One-based page number sent to the API. It is incremented before a next-page request and
     * decremented when that request fails, so a later scroll asks for the same page again.
     */
    private int indexPage = 1;
    /**
     * Recomputed from total records and page size on every successful response; static, so it is
     * shared across instances of this fragment.
     */
    public static int TOTAL_PAGE;
    /**
     * Stays -1 until the first response arrives; a bound row count is never negative, so -1 never
     * equals it and never blocks loading in the scroll listener.
     */
    private int TOTAL_RECORDS = -1;
    /**
     * Static paging flags are visible outside this instance, so initViews resets both before each
     * first-page request.
     */
    public static boolean isLastPage = false;
    public static boolean isLoading = false;

    private LinearLayout layoutNetworkTimeOut;
    private AppCompatButton btnRetry;
    /**
     * Only ever set to true in this class, and only on a COMMENT tap; nothing here clears it.
     */
    public static boolean isDirectOpenComment = false;//For Redirect comment screen notification

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the host to be NewMainHomeActivity and throws ClassCastException
        // otherwise; the call then marks the notification tab as the selected one.
        activity = (NewMainHomeActivity) getActivity();
        activity.setSelected(activity.iv_notification,
                getResources().getColor(2131099878),
                getResources().getColor(2131099897),
                2131230994);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On API 19 and above the fullscreen flag is cleared, so the status bar shows while this
        // screen is visible.
        if (Build.VERSION.SDK_INT >= 19) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        mView = inflater.inflate(2131558513, container, false);
        mTinyDb = new TinyDB(activity);
        initViews();
        return mView;
    }

    /**
     * Runs from onCreateView and again from Retry; each run builds a fresh adapter, resets paging
     * and starts over from page one.
     */
    private void initViews() {

        layoutNetworkTimeOut = (LinearLayout) mView.findViewById(R.id.layoutNetworkTimeOut);
        btnRetry = (AppCompatButton) mView.findViewById(R.id.btnRetry);
        btnRetry.setOnClickListener(this);

        tv_no_data = (TextView) mView.findViewById(R.id.tv_no_found);
        rvListNotification = (RecyclerView) mView.findViewById(R.id.rvListNotification);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        rvListNotification.setLayoutManager(layoutManager);
        mAdapter = new NotificationAdapter(activity, new NotificationAdapter.UserClickListener() {
            @Override
            public void onUserClick(int position, Notification userRow) {

                // The detail screen takes a list, so the tapped notification's single video is
                // wrapped in a one-element list and opened at index 0.
                ArrayList<VideoFeed> mVideoList = new ArrayList<>();
                mVideoList.add(userRow.getVideo());
                String mNotiType = userRow.getNotificationType();

                // FOLLOW opens the other user's profile, while LIKE and COMMENT both open the
                // video; types matching none of the three are ignored on tap.
                if (mNotiType.equalsIgnoreCase("FOLLOW")) {
                    NavigationsUtil.openAnotherUserProfile
                            (activity, userRow.getUser().getId(), position);

                } else if (mNotiType.equalsIgnoreCase("LIKE")) {
                    NavigationsUtil.openTagSoundDetailActiivty(activity, mVideoList, 0, 1, 1, 0, "", "");

                } else if (mNotiType.equalsIgnoreCase("COMMENT")) {
                    isDirectOpenComment = true;
                    NavigationsUtil.openTagSoundDetailActiivty(activity, mVideoList, 0, 1, 1, 0, "", "");
                }
            }

            @Override
            public void onFollowUnfollowClick(int position, Notification mNotification, boolean isFollow, boolean isFriend) {
                callFollowUnFollowApi(position, mNotification, isFollow, isFriend);
            }
        });

        rvListNotification.setAdapter(mAdapter);
        rvListNotification.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                LogUtil.w("HashVideoPostFeed", "OnSCrolled : " + visibleItemCount + "\t\t" + totalItemCount + "\t\t" + firstVisibleItemPosition + "\t\tisLoading : " + isLoading + "\t\tisLastPage: " + isLastPage);
                LogUtil.e("getHashTagList", " << " + mAdapter.getItemCount() + "\t" + TOTAL_RECORDS + " >>isLAstPAge : " + isLastPage + "\tisLaodingAdded : " + mAdapter.isLoadingAdded());
                int totalBindData;
                // The loading footer is counted by getItemCount, so it is subtracted to get real
                // rows: 20 rows plus a footer gives 21, and 21 - 1 = 20.
                if (mAdapter.isLoadingAdded())
                    totalBindData = mAdapter.getItemCount() - 1;
                else
                    totalBindData = mAdapter.getItemCount();

                // A page is requested only when fewer rows are bound than the server total, no
                // request is in flight, and the last page has not been reached.
                if (totalBindData != TOTAL_RECORDS && !isLoading && !isLastPage) {
                    LogUtil.w("HashVideoPostFeed", "In......................... 1 ");
                    // Fires when the last visible row reaches the end: with 5 rows visible from
                    // position 16 and 21 items, 5 + 16 = 21 >= 21. The check against -1 skips the
                    // case where nothing is laid out yet.
                    if ((visibleItemCount + firstVisibleItemPosition)
                            >= totalItemCount
                            && firstVisibleItemPosition >= 0) {
                        LogUtil.e("HashVideoPostFeed", "In......................... 2 ");
                        // Set before the one-second delay so that scroll events during the wait
                        // cannot queue more page requests. It is cleared again when a later page's
                        // rows are appended, or when its request comes back empty or fails.
                        isLoading = true;
                        indexPage = indexPage + 1;
                        // new Handler() binds to the looper of the thread running the scroll
                        // callback, which is the UI thread, so the delayed request and its adapter
                        // updates start there.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Emptied so that the buffer holds only the coming page's rows
                                // when they are passed to addAll.
                                mNotificationList.clear();
                                getNotificationList(false);
                            }
                        }, 1000);

                    }
                }
            }
        });
        // Paging state is reset here, because the static flags may still hold values from an
        // earlier load.
        indexPage = 1;
        isLastPage = false;
        isLoading = false;
        mNotificationList.clear();
        LogUtil.e("HashVideoPostFeed", "indexPage :" + indexPage + "\tAdapterSize : " + mAdapter.getItemCount());
        getNotificationList(true);
    }

    /**
     * isFirstPage decides whether a blocking loading dialog is shown and how the footer and
     * isLoading are handled. Without a connection only the timeout layout is shown and no request
     * is made.
     */
    private void getNotificationList(final boolean isFirstPage) {

        if (NetworkManager.isInternetConnected(activity)) {

            if (isFirstPage) {
                mDialog = GlobalData.ShowLoading(activity);
            }
            ApiInterface apiService =
                    ApiClient.getClient().create(ApiInterface.class);
            Call<ResponseBody> call = apiService.callGetNotificationList(
                    mTinyDb.getString("user_token"), indexPage);

            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                    if (response != null) {
                        try {
                            if (response.isSuccessful()) {
                                Gson gson = new GsonBuilder().create();

                                // The body stream can be read only once, so the whole string is
                                // read here and parsed in one step.
                                NotificationData notiData = gson.fromJson(response.body().string(),
                                        NotificationData.class);
                                TOTAL_RECORDS = notiData.getTotalRecords();
                                // Rounds up to whole pages: 45 records at 20 per page gives 45 %
                                // 20 = 5, so 45 / 20 + 1 = 3 pages, while 40 records give exactly
                                // 2. A page size of 0 throws ArithmeticException, which the outer
                                // catch swallows.
                                int mMod = notiData.getTotalRecords() % notiData.getPageSize();
                                if (mMod == 0)
                                    TOTAL_PAGE = notiData.getTotalRecords() / notiData.getPageSize();
                                else
                                    TOTAL_PAGE = (notiData.getTotalRecords() / notiData.getPageSize()) + 1;

                                // For example, on page 3 of 3 this ends paging before any rows are
                                // added.
                                if (indexPage >= TOTAL_PAGE)
                                    isLastPage = true;

                                // The emptiness test runs on the raw rows before filtering, so a
                                // page whose rows all have unlisted types still takes this branch
                                // and may add nothing.
                                if (notiData.getRows().size() > 0) {
                                    tv_no_data.setVisibility(View.GONE);
                                    rvListNotification.setVisibility(View.VISIBLE);

                                    //Add Only those Notification which is in defined FLAgs
                                    //Declare in GlobalData

                                    for (Notification notification : notiData.getRows()) {
                                        // contains uses equals, so the type must match a NOTI_FLAG
                                        // entry exactly in case, unlike the equalsIgnoreCase tests
                                        // in the click handler.
                                        if (Arrays.asList(GlobalData.NOTI_FLAG).
                                                contains(notification.getNotificationType())) {
                                            mNotificationList.add(notification);
                                        }
                                    }

                                    if (isFirstPage) {
                                        mAdapter.addAll(mNotificationList);
                                        // The first page gets a footer only if more pages remain;
                                        // otherwise paging is marked finished.
                                        if (indexPage < TOTAL_PAGE)
                                            mAdapter.addLoadingFooter();
                                        else
                                            isLastPage = true;
                                    } else {
                                        // The old footer is removed before appending, so exactly
                                        // one footer stays at the end; clearing isLoading here
                                        // lets the scroll listener ask for the next page.
                                        if (mAdapter.isLoadingAdded())
                                            mAdapter.removeLoadingFooter();
                                        isLoading = false;
                                        mAdapter.addAll(mNotificationList);
                                        if (indexPage != TOTAL_PAGE)
                                            mAdapter.addLoadingFooter();
                                        else
                                            isLastPage = true;
                                    }
                                } else {
                                    LogUtil.e("Notification", "onResponse: <0");
                                    // An empty first page swaps the list for the no-data text; an
                                    // empty later page just removes the footer and stops paging.
                                    if (isFirstPage) {
                                        rvListNotification.setVisibility(View.GONE);
                                        tv_no_data.setVisibility(View.VISIBLE);
                                    } else {
                                        if (mAdapter.isLoadingAdded())
                                            mAdapter.removeLoadingFooter();
                                        isLoading = false;
                                        isLastPage = true;
                                    }
                                }

                            } else {
                                // For a failed later page, the increment made by the scroll
                                // listener is undone and isLoading is cleared so scrolling can
                                // retry the same page.
                                if (!isFirstPage) {
                                    isLoading = false;
                                    indexPage = indexPage - 1;
                                }
                                try {
                                    Gson gson = new GsonBuilder().create();
                                    // The error body is parsed into ErrorPojoClass and its message
                                    // shown in an alert; a parse failure falls through to the
                                    // outer catch.
                                    ErrorPojoClass mError = gson.fromJson(response.errorBody().string(),
                                            ErrorPojoClass.class);
                                    GlobalData.showAlert(activity, mError.getMessage());
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // The dialog is created only for the first page, so it is hidden only in that
                    // case.
                    if (isFirstPage)
                        GlobalData.HideDialog(mDialog);
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    GlobalData.HideDialog(mDialog);
                    LogUtil.e("TAG", t.toString());
                    if (!isFirstPage) {
                        isLoading = false;
                        indexPage = indexPage - 1;
                    }
                    // Only an IOException, such as a timeout or lost connection, brings up the
                    // retry layout; other failures are just logged.
                    if (t instanceof IOException) {
                        layoutNetworkTimeOut.setVisibility(View.VISIBLE);
                    }
                }
            });
        }else {
            layoutNetworkTimeOut.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            // Retry hides the timeout layout and reruns initViews, reloading from page one.
            case R.id.btnRetry:
                layoutNetworkTimeOut.setVisibility(View.GONE);
                initViews();
                break;

            default:
                break;

        }
    }

    // Follow or unfollow the notification's user
    private void callFollowUnFollowApi(final int position,
                                       final Notification mNotification,
                                       final boolean isFollow,
                                       boolean isFriend) {
        final Call<ResponseBody> call;

        // An empty stored token means no one is signed in, so the sign-in screen opens and no
        // request is sent.
        if (mTinyDb.getString("user_token").equalsIgnoreCase("")) {
            NavigationsUtil.openSignInActivity(activity);

        } else {
            if (NetworkManager.isInternetConnected(activity)) {
                ApiInterface apiService =
                        ApiClient.getClient().create(ApiInterface.class);

                // isFriend takes precedence and always unfollows; otherwise isFollow picks follow
                // or unfollow.
                if (isFriend) {
                    call = apiService.callUnFollowUser(mTinyDb.getString("user_token"), mNotification.getUser().getId());
                } else {
                    if (isFollow) {
                        call = apiService.callFollowUser(mTinyDb.getString("user_token"), mNotification.getUser().getId());
                    } else {
                        call = apiService.callUnFollowUser(mTinyDb.getString("user_token"), mNotification.getUser().getId());
                    }
                }

                call.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response != null) {
                            try {
                                if (response.isSuccessful()) {
                                    Gson gson = new GsonBuilder().create();

                                    FollowData mFollowData = gson.fromJson(response.
                                            body().string(), FollowData.class);
                                    // The server's follow and friend flags are copied into the row
                                    // and that position redrawn, so the button shows the server's
                                    // state rather than the tapped intent.
                                    mNotification.setFriend(mFollowData.getFriend());
                                    mNotification.setFollow(mFollowData.getFollow());
                                    mAdapter.UpdateItem(position, mNotification);
                                } else {
                                    try {
                                        Gson gson = new GsonBuilder().create();
                                        ErrorPojoClass mError = gson.fromJson(response.errorBody().string(),
                                                ErrorPojoClass.class);
                                        GlobalData.showAlert(activity, mError.getMessage());
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        LogUtil.e("TAG", t.toString());
                        if (t instanceof IOException) {
                            // An IOException shows the same toast as the offline branch below;
                            // other failures are only logged.
                            Toast.makeText(activity, getString(2131820842), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } else {
                Toast.makeText(activity, getString(2131820842), Toast.LENGTH_SHORT).show();

            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.w("Update_onActivityResult", "requestCode : " + requestCode + "\tresultCode : " + resultCode);

        // Only results for request code 562 with RESULT_OK are handled; they carry a row position
        // under "pos" and an Owner under "model".
        if (requestCode == 562 && resultCode == Activity.RESULT_OK) {
            int mPosition = data.getIntExtra("pos", -1);
            Owner mOwner = (Owner) data.getSerializableExtra("model");
            LogUtil.e("Update_onActivityResult", "mPosition : " + mPosition + "\tmUserList.size() :" + mNotificationList.size() + "\tmOwner(false) :" + mOwner.getFollow());

            // -1 is the default when "pos" is missing. The row is fetched from the adapter, which
            // holds every appended row, and only its follow and friend flags are overwritten.
            if (mPosition != -1 && mNotificationList.size() != 0) {
                LogUtil.e("Update_onActivityResult", "*************1");
                if (mAdapter != null) {
                    LogUtil.e("Update_onActivityResult", "*************2");
                    Notification mNotification = mAdapter.getItem(mPosition);

                    mNotification.setFollow(mOwner.getFollow());
                    mNotification.setFriend(mOwner.getFriend());
                    mAdapter.UpdateItem(mPosition, mNotification);
                }
            }
        }
    }
}
