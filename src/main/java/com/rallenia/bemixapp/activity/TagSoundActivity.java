/*
 * Shows a paged three-column grid of videos for either a hashtag or a sound, chosen by the "isTag"
 * intent extra, under a header with the title, owner, a count and a favorite toggle. Control runs
 * from onCreate, which reads the extras, through initViews, which wires listeners, to
 * InitRecycleView, which sets up scroll paging and item clicks and loads page 1 through
 * GetVideoPost; GetStatusOfFavorite then fetches the initial favorite state. The scroll listener
 * and the GetVideoPost callback share indexPage, isLoading, isLastPage and TOTAL_PAGE to request
 * each page once. isFav is shared between the status fetch and the favorite toggle. The make-video
 * button needs four runtime permissions, and the owner of a sound can rename it through a dialog.
 */
package com.rallenia.bemixapp.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rallenia.bemixapp.R;
import com.rallenia.bemixapp.adapter.TagSoundAdapter;
import com.rallenia.bemixapp.api.ApiClient;
import com.rallenia.bemixapp.api.ApiInterface;
import com.rallenia.bemixapp.model.ErrorPojoClass;
import com.rallenia.bemixapp.model.MainModel;
import com.rallenia.bemixapp.model.Owner;
import com.rallenia.bemixapp.model.Sound;
import com.rallenia.bemixapp.model.VideoFeed;
import com.rallenia.bemixapp.util.DialogAlertConfirm;
import com.rallenia.bemixapp.util.FileUtils;
import com.rallenia.bemixapp.util.GlobalData;
import com.rallenia.bemixapp.util.LogUtil;
import com.rallenia.bemixapp.util.NavigationsUtil;
import com.rallenia.bemixapp.util.NetworkManager;
import com.rallenia.bemixapp.util.TinyDB;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One onClick, switching on view id, handles the favorite box, the make-video button and the retry
 * button; the back layout gets its own listener in initViews.
 */
public class TagSoundActivity extends BaseActivity implements View.OnClickListener {
    private AppBarLayout appBarLayout;
    private LinearLayout layoutDetails;
    private ImageView imgSongArt;
    private TextView txtUserName;
    private TextView txtTotalVideo;
    private LinearLayout layoutFavorite;
    private ImageView imgFavorite;
    private TextView txtFavorite;
    private ImageView imgMakeVideo;
    private RecyclerView mRecyclerView;
    private TextView txtTitleBar;
    private LinearLayout ll_back;
    private TagSoundAdapter mTagSoundAdapter;
    /**
     * Holds only the rows of the page most recently fetched. It is cleared before each
     * scroll-triggered request, and its contents are appended to the adapter, so the adapter, not
     * this list, keeps the full feed.
     */
    private ArrayList<VideoFeed> mTagSoundList = new ArrayList<>();
    //    Pagination Declaration
    public boolean isLoading = false;
    /**
     * InitRecycleView resets isLastPage for each new screen.
     */
    public boolean isLastPage = false;
    /**
     * 1-based number of the page last requested. The scroll listener increments it before the
     * delayed fetch, and the item click passes indexPage - 1 while that fetch is still pending.
     */
    private int indexPage = 1;
    /**
     * Either the hashtag text or the sound id, depending on isTag. It is sent as the list key,
     * shown after "#" in tag mode, and copied into FavoriteId.
     */
    private String mSongIdnTag;
    /**
     * Derived from totalRecords and pageSize in GetVideoPost; it stays 0 until the first
     * successful list response.
     */
    public int TOTAL_PAGE;
    /**
     * Set once from the intent in onCreate. It selects the list, favorite and status endpoints,
     * the header layout and the camera route.
     */
    public boolean isTag = false;
    private String FavoriteId;
    /**
     * Only read in sound mode, for its url and name when opening the camera.
     */
    private Sound mSoundInfo;
    private LinearLayout layoutNetworkTimeOut;
    private AppCompatButton btnRetry;
    private TextView txtTitle;
    /**
     * Favorite state as last confirmed by the server. It picks which of the favorite or unfavorite
     * calls callFavoriteUnFavorite sends, and it flips only after a successful response.
     */
    private boolean isFav = false;
    /**
     * Supplies the stored "user_token" and "user_id" strings; an empty token is treated as signed
     * out.
     */
    private TinyDB mTinyDb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag_sound);
        mTinyDb = new TinyDB(this);
        // getExtras() is dereferenced directly, so the launching intent must carry extras. All
        // three fields must be set here, before initViews, because the first fetch and the status
        // call read them.
        isTag = getIntent().getExtras().getBoolean("isTag");
        mSongIdnTag = getIntent().getStringExtra("mSongIdnTag");
        mSoundInfo = (Sound) getIntent().getSerializableExtra("mSound");
        initViews();
    }

    /**
     * Looks up the header and list views and wires the click listeners. It then starts the first
     * page load and the favorite status request, in that order.
     */
    private void initViews() {
        mRecyclerView = $(R.id.mRecyclerView);
        appBarLayout = $(R.id.appBarLayout);
        ll_back = $(R.id.ll_back);
        layoutDetails = $(R.id.layoutDetails);
        imgSongArt = $(R.id.imgSongArt);
        txtUserName = $(R.id.txtUserName);
        txtTotalVideo = $(R.id.txtTotalVideo);
        layoutFavorite = $(R.id.layoutFavorite);
        imgFavorite = $(R.id.imgFavorite);
        txtFavorite = $(R.id.txtFavorite);
        imgMakeVideo = $(R.id.imgMakeVideo);
        txtTitleBar = $(R.id.txtTitleBar);
        txtTitle = $(R.id.txtTitle);
        layoutNetworkTimeOut = $(R.id.layoutNetworkTimeOut);
        btnRetry = $(R.id.btnRetry);

        layoutFavorite.setOnClickListener(this);
        imgMakeVideo.setOnClickListener(this);
        btnRetry.setOnClickListener(this);

        ll_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Must run after the lookups above, because the response callback writes into txtTitle,
        // txtUserName, imgSongArt and txtTotalVideo.
        InitRecycleView();

        // FavoriteId must be set before GetStatusOfFavorite, which sends it as the id to query,
        // and it is reused by every later favorite toggle.
        FavoriteId = mSongIdnTag;
        GetStatusOfFavorite(isTag);
    }

    //    InitRecycleView;
    private void InitRecycleView() {
        // The span count of 3 here must match the span size the lookup below returns for the
        // loading footer, so that the footer fills a whole row.
        final GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        mRecyclerView.setLayoutManager(layoutManager);
        mTagSoundAdapter = new TagSoundAdapter(this);
        mRecyclerView.setAdapter(mTagSoundAdapter);
        mRecyclerView.scrollToPosition(0);

        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                switch (mTagSoundAdapter.getItemViewType(position)) {
                    case 0: // video item
                        return 1;
                    case 1: // loading footer spans the whole row
                        return 3;
                    default:
                        return -1;
                }
            }
        });
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // A positive dy pushes the make-video button down by its own height plus its
                // bottom margin plus 20 px, moving it off screen. For example, a height of 56 and
                // a margin of 16 give translationY 92. A negative dy brings it back to -20.
                if (dy > 0) { // Scrolled Up
                    CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) imgMakeVideo.getLayoutParams();
                    int fab_bottomMargin = layoutParams.bottomMargin;
                    imgMakeVideo.animate().translationY(imgMakeVideo.getHeight() + fab_bottomMargin + 20).setInterpolator(new LinearInterpolator()).start();
                } else if (dy < 0) { // Scrolled Down
                    LogUtil.d("Scrolling", "down");
                    imgMakeVideo.animate().translationY(-20).setInterpolator(new LinearInterpolator()).start();
                }

                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                LogUtil.w("VideoPostFeed", "OnSCrolled : " + visibleItemCount + "\t\t" + totalItemCount + "\t\t" + firstVisibleItemPosition + "\t\tisLoading : " + isLoading + "\t\tisLastPage: " + isLastPage);

                // Each page is requested once. isLoading is set true here and is cleared only when
                // a paging response succeeds, and isLastPage blocks any request after the final
                // page.
                if (!isLoading && !isLastPage) {
                    LogUtil.w("VideoPostFeed", "In......................... 1 ");
                    // Fires when the last adapter position is on screen. For example, with 12
                    // items, first visible at 6 and 6 visible, 6 + 6 >= 12. The >= 0 check skips
                    // the -1 that findFirstVisibleItemPosition returns when no child is laid out.
                    if (visibleItemCount + firstVisibleItemPosition >= totalItemCount
                            && firstVisibleItemPosition >= 0) {
                        LogUtil.e("VideoPostFeed", "In......................... 2 ");
                        isLoading = true;
                        // indexPage is advanced before the request, so GetVideoPost sends the new
                        // page number.
                        indexPage = indexPage + 1;
                        // The fetch runs one second later on the main thread. Because isLoading is
                        // already true, further scroll events in that second queue nothing.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Cleared so that the response appends only the new page's rows to
                                // the adapter instead of re-adding earlier ones.
                                mTagSoundList.clear();
                                GetVideoPost(false);
                            }
                        }, 1000);
                    }
                }
            }
        });

//        Adapter: setOnItemClickListener;
        mTagSoundAdapter.setOnItemClickListener(new TagSoundAdapter.UpdateDataClickListener() {
            // Passes the adapter's whole list, the tapped position, the page index, TOTAL_PAGE,
            // the source code and mSongIdnTag to the detail screen.
            @Override
            public void onItemClick(int position, View view) {
//                We have to Remove Footer Progress Bar if its is added;
                if (mTagSoundAdapter.isLoadingAdded()) {
                    mTagSoundAdapter.removeLoadingFooter();
                }

                // 5: opened from a hashtag, 6: opened from a sound
                int from;
                if (isTag) {
                    from = 5;
                } else {
                    from = 6;
                }

                // If the user taps while page 3 is pending, indexPage is already 3, so 2 is
                // passed: the last page whose rows are in the adapter.
                int index;
                if (isLoading) {
//                    The next page is still loading, so pass the last loaded page;
                    index = indexPage - 1;
                } else {
                    index = indexPage;
                }

                // TOTAL_PAGE is still 0 here if no list response has arrived yet.
                NavigationsUtil.openTagSoundDetailActiivty(TagSoundActivity.this, mTagSoundAdapter.getAllItem(), position, index, TOTAL_PAGE, from, mSongIdnTag, "");
            }
        });

//            Set Variables;
        indexPage = 1;
        isLastPage = false;
        mTagSoundList.clear();
        LogUtil.e("VideoPostFeed", "indexPage :" + indexPage);
        // Page 1 is requested with isFirstPage set to true. That shows the blocking loading dialog
        // and fills the adapter without first removing a footer.
        GetVideoPost(true);
    }

    /**
     * Fetches page indexPage of the tag or sound feed and, on success, updates TOTAL_PAGE,
     * isLastPage, the header and the adapter. isFirstPage picks between the initial load (dialog,
     * no footer removal) and a paging load (footer removal, isLoading reset).
     */
    private void GetVideoPost(final boolean isFirstPage) {
        if (NetworkManager.isInternetConnected(this)) {
//            Show Loading... ;
            if (isFirstPage) {
                // The dialog is kept in mDialog so the callback can hide it: onResponse hides it
                // only for a first page, while onFailure hides it on any failure.
                mDialog = GlobalData.ShowLoading(this);
            }

            ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
            Call<ResponseBody> call;
            if (isTag) { // Tag
                // The request carries the stored user token, the tag or sound key and the 1-based
                // page number; tag and sound lists use separate endpoints.
                call = apiService.callGetTagList(mTinyDb.getString("user_token"), mSongIdnTag, indexPage);
            } else {  // Sound
                call = apiService.callGetSoundList(mTinyDb.getString("user_token"), mSongIdnTag, indexPage);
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
                                // The body is read once as a string and parsed into MainModel,
                                // which supplies totalRecords, pageSize and the rows of this page.
                                MainModel mTotalRow = gson.fromJson(response.body().string(), MainModel.class);

//                                Find TOTAL_PAGE:
                                if ((mTotalRow.getTotalRecords() % mTotalRow.getPageSize()) == 0) {
                                    TOTAL_PAGE = (mTotalRow.getTotalRecords() / mTotalRow.getPageSize());
                                } else {
                                    TOTAL_PAGE = (mTotalRow.getTotalRecords() / mTotalRow.getPageSize()) + 1;
                                }
//                                Check Last Page;
                                if (indexPage >= TOTAL_PAGE) {
                                    isLastPage = true;
                                }

                                // The header is rebuilt from the current page's data on every page
                                // response, not only the first.
                                if (isTag) {
                                    txtUserName.setVisibility(View.GONE);
                                    imgSongArt.setImageResource(R.drawable.hashtag_icon);
                                    txtTitle.setText("#" + mSongIdnTag);
                                    txtTitleBar.setText("#" + mSongIdnTag);
                                    txtTitle.setOnClickListener(null);
                                } else {
                                    // Sound mode reads the owner and the name from the first row.
                                    // An empty row list throws IndexOutOfBoundsException, which
                                    // the outer catch absorbs before any rows reach the adapter.
                                    final VideoFeed mVideoFeed = mTotalRow.getRowsVideoFeed().get(0);
                                    Sound mSound = mVideoFeed.getSound();
                                    final Owner mSoundOwner = mVideoFeed.getSound().getOwner();

                                    txtUserName.setVisibility(View.VISIBLE);
                                    txtUserName.setText(mSoundOwner.getUserName());

                                    // Glide loads the owner's image into the song art view,
                                    // center-cropped and scaled to 200x200, without disk caching,
                                    // and shows a 0.7-size thumbnail first.
                                    Glide.with(TagSoundActivity.this)
                                            .load(mSoundOwner.getImageUrl())
                                            .centerCrop()
                                            .thumbnail(0.7f)
                                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                                            .override(200, 200)
                                            .into(imgSongArt);

                                    // GetTitle also sets or clears the title's click listener,
                                    // depending on whether the stored user owns the sound.
                                    txtTitle.setText(GetTitle(mVideoFeed));
                                    txtTitleBar.setText(mSound.getName());
                                }
                                // Only sound mode shows a video count here. In tag mode the same
                                // view shows the view count that GetStatusOfFavorite sets.
                                if (!isTag) {
                                    txtTotalVideo.setText(FileUtils.ApplyFormat(mTotalRow.getTotalRecords()).concat(" Videos"));
                                }

                                mTagSoundList.addAll(mTotalRow.getRowsVideoFeed());
                                // A footer is added only when more pages remain. With 3 pages,
                                // page 1 gets a footer; with 1 page, isLastPage is set and no
                                // footer appears.
                                if (isFirstPage) {
                                    mTagSoundAdapter.addAll(mTagSoundList);
                                    if (indexPage < TOTAL_PAGE) {
                                        mTagSoundAdapter.addLoadingFooter();
                                    } else {
                                        isLastPage = true;
                                    }
                                    LogUtil.w("VideoPostFeed", "FirstPage...********* " + isLastPage + "\t\tTOTAL_PAGE : " + TOTAL_PAGE);
                                } else {
                                    // The footer added after the previous page is removed before
                                    // appending, so the new rows follow the last video rather than
                                    // the spinner.
                                    if (mTagSoundAdapter.isLoadingAdded()) {
                                        mTagSoundAdapter.removeLoadingFooter();
                                    }
                                    // Clearing isLoading here re-enables the scroll trigger for
                                    // the next page.
                                    isLoading = false;
                                    mTagSoundAdapter.addAll(mTagSoundList);
                                    // With 3 pages, page 2 adds a footer and page 3 marks the last
                                    // page.
                                    if (indexPage != TOTAL_PAGE) {
                                        mTagSoundAdapter.addLoadingFooter();
                                    } else {
                                        isLastPage = true;
                                    }
                                }
                            } else {
                                // On a non-success status, the server's error body is parsed as
                                // ErrorPojoClass and its message is shown in an alert.
                                try {
                                    Gson gson = new GsonBuilder().create();
                                    ErrorPojoClass mError = gson.fromJson(response.errorBody().string(), ErrorPojoClass.class);
                                    GlobalData.showAlert(TagSoundActivity.this, mError.getMessage());
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Only an IOException, such as a timeout or a lost connection, shows the retry
                // panel; other failures are only logged.
                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    GlobalData.HideDialog(mDialog);
                    LogUtil.e("TAG", t.toString());
                    if (t instanceof IOException) {
                        layoutNetworkTimeOut.setVisibility(View.VISIBLE);
                    }
                }
            });
        } else {
            // With no connection the request is never sent and the retry panel appears at once.
            layoutNetworkTimeOut.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // The back layout also routes here; finish() runs after the default back handling.
        super.onBackPressed();
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnRetry:

                // Hiding the panel before the request lets onFailure show it again if the retry
                // also fails.
                layoutNetworkTimeOut.setVisibility(View.GONE);
                // Retry reloads the failed page; only a first page shows the blocking dialog.
                GetVideoPost(!isLoading);
                break;

            case R.id.imgMakeVideo:
                // Camera, record audio, and external read and write must all be granted already.
                // Otherwise a runtime request is made, and onRequestPermissionsResult repeats this
                // same navigation once every permission is granted.
                if (checkPermission()) {
//                    If permission is Granted; then Apply the Logic;
                    LogUtil.w("Permission", "Permission already granted.");
                    if (isTag) {
                        // Tag mode opens the camera with the hashtag. Sound mode passes the url
                        // and name of the intent's Sound together with the sound id.
                        NavigationsUtil.openCameraByHashTag(this, mSongIdnTag);
                    } else {
                        NavigationsUtil.openCameraBySongID(this, mSoundInfo.getUrl(), mSongIdnTag, mSoundInfo.getName());
                    }
                } else {
                    requestPermission();
                }
                break;

            case R.id.layoutFavorite:
                // An empty stored token means no signed-in user, so the tap opens sign-in instead
                // of sending a toggle.
                if (mTinyDb.getString("user_token").equalsIgnoreCase("")) {
//                            SignIn Activity
                    NavigationsUtil.openSignInActivity(this);
                } else {
                    // This is disabled so a second tap can't send a second toggle while one is in
                    // flight. Below, it is re-enabled once the request finishes.
                    layoutFavorite.setEnabled(false);
                    callFavoriteUnFavorite();
                }
                break;
        }
    }

    //    Call Unlike Like Api;
    private void callFavoriteUnFavorite() {
        // Sends favorite when isFav is false and unfavorite when it is true, to the hashtag or
        // sound endpoint chosen by isTag. isFav and the icon flip only on success, so a failed
        // call leaves the shown state matching the last known server state.
        if (NetworkManager.isInternetConnected(this)) {
            ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
            Call<ResponseBody> call;
            if (isTag) {
                if (!isFav) {
                    call = apiService.callHashtagFavorite(mTinyDb.getString("user_token"), FavoriteId);
                } else {
                    call = apiService.callHashtagUnFavorite(mTinyDb.getString("user_token"), FavoriteId);
                }
            } else {
                if (!isFav) {
                    call = apiService.callSoundFavorite(mTinyDb.getString("user_token"), FavoriteId);
                } else {
                    call = apiService.callSoundUnFavorite(mTinyDb.getString("user_token"), FavoriteId);
                }
            }

            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // Re-enabled before anything else, so an exception later in this callback
                    // cannot leave the box disabled.
                    layoutFavorite.setEnabled(true);
                    try {
                        if (response != null) {
                            if (response.isSuccessful()) {
//                                Apply Animation;
                                if (!isFav) {
                                    imgFavorite.setImageResource(R.drawable.fill_fav);
                                    txtFavorite.setText(getString(R.string.favorited));
                                    isFav = true;
                                } else {
                                    imgFavorite.setImageResource(R.drawable.favorite_icon);
                                    txtFavorite.setText(getString(R.string.favorite));
                                    isFav = false;
                                }

                                // The animation runs after both a favorite and an unfavorite.
                                GlobalData.ViewAnimation(imgFavorite);
                                layoutFavorite.setEnabled(true);
                            } else {
                                try {
                                    Gson gson = new GsonBuilder().create();
                                    ErrorPojoClass mError = gson.fromJson(response.errorBody().string(), ErrorPojoClass.class);
                                    GlobalData.showAlert(TagSoundActivity.this, mError.getMessage());
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    layoutFavorite.setEnabled(true);
                    LogUtil.e("TAG", t.toString());
                    if (t instanceof IOException) {
                        Toast.makeText(TagSoundActivity.this, getString(R.string.network_issue), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            // No request was sent, so the box is re-enabled here directly.
            layoutFavorite.setEnabled(true);
            Toast.makeText(this, getString(R.string.network_issue), Toast.LENGTH_SHORT).show();
        }
    }

    //    GetStatusOfFavorite Api;
    private void GetStatusOfFavorite(final boolean isTag) {
        // Loads the initial favorite state and, for tags, the view count. The parameter shadows
        // the isTag field and receives that same value from initViews.
        LogUtil.w("GetStatusOfFavorite", "Log..............0");
        if (NetworkManager.isInternetConnected(this)) {
            ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
            LogUtil.w("GetStatusOfFavorite", "Log..............1");
            Call<ResponseBody> call;
            // Signed-out users still get a tag's status through the token-free endpoint. In sound
            // mode nothing is requested, and the favorite box keeps its layout defaults.
            if (mTinyDb.getString("user_token").equalsIgnoreCase("")) {
                if (!isTag) {
                    return;
                } else {
                    call = apiService.callGetStatusHashFavorite(FavoriteId);
                }
            } else {
                if (isTag) {
                    call = apiService.callGetStatusHashFavorite(mTinyDb.getString("user_token"), FavoriteId);
                } else {
                    call = apiService.callGetStatusSoundFavorite(mTinyDb.getString("user_token"), FavoriteId);
                }
            }
            LogUtil.w("GetStatusOfFavorite", "Log..............2");
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try {
                        if (response != null) {
                            if (response.isSuccessful()) {
                                LogUtil.w("GetStatusOfFavorite", "Log..............3");
                                JSONObject mObj = new JSONObject(response.body().string());
                                // getBoolean throws JSONException if "favorited" is absent or
                                // cannot be read as a boolean; the outer catch then leaves isFav
                                // and the icon unchanged.
                                isFav = mObj.getBoolean("favorited");
                                if (isFav) {
                                    imgFavorite.setImageResource(R.drawable.fill_fav);
                                    txtFavorite.setText(getString(R.string.favorited));
                                } else {
                                    imgFavorite.setImageResource(R.drawable.favorite_icon);
                                    txtFavorite.setText(getString(R.string.favorite));
                                }
                                layoutFavorite.setEnabled(true);

                                if (isTag) {
                                    // The tag view count is read as a long and formatted by
                                    // FileUtils.ApplyFormat before " Views" is appended. This
                                    // fills the same view that sound mode uses for " Videos".
                                    long view = mObj.getLong("views");
                                    txtTotalVideo.setText(FileUtils.ApplyFormat(view).concat(" Views"));
                                }
                            } else {
                                try {
                                    LogUtil.w("GetStatusOfFavorite", "Log..............3");
                                    Gson gson = new GsonBuilder().create();
                                    ErrorPojoClass mError = gson.fromJson(response.errorBody().string(), ErrorPojoClass.class);
                                    GlobalData.showAlert(TagSoundActivity.this, mError.getMessage());
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    LogUtil.w("GetStatusOfFavorite", "Log.............4");
                    LogUtil.e("TAG", t.toString());
                    if (t instanceof IOException) {
                        Toast.makeText(TagSoundActivity.this, getString(R.string.network_issue), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            Toast.makeText(this, getString(R.string.network_issue), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns true only when all four permissions are granted; any single denial sends the caller
     * to requestPermission.
     */
    private boolean checkPermission() {
        int result1 = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA);
        int result2 = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO);
        int result3 = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int result4 = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE);

        return result1 == PackageManager.PERMISSION_GRANTED &&
                result2 == PackageManager.PERMISSION_GRANTED &&
                result3 == PackageManager.PERMISSION_GRANTED &&
                result4 == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Request code 236 ties this request to its case in onRequestPermissionsResult and to the
     * re-request in showMessageOKCancel. The array order (camera, audio, write, read) is the order
     * in which grantResults is indexed below.
     */
    private void requestPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 236);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 236:
                // grantResults follows the order of the requested array, so indexes 0 to 3 are
                // camera, audio, write and read. An empty array, which is returned when the
                // request is interrupted, skips all handling.
                if (grantResults.length > 0) {
                    boolean CameraPermission = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean RecordAudioPermission = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    boolean WriteExternalStorage = grantResults[2] == PackageManager.PERMISSION_GRANTED;
                    boolean ReadExternalStorage = grantResults[3] == PackageManager.PERMISSION_GRANTED;
                    if (CameraPermission && RecordAudioPermission && ReadExternalStorage && WriteExternalStorage) {
                        LogUtil.w("Permission", "Permission Granted, Now you can access Read State Permission Data.");
                        if (isTag) {
                            NavigationsUtil.openCameraByHashTag(this, mSongIdnTag);
                        } else {
                            NavigationsUtil.openCameraBySongID(this, mSoundInfo.getUrl(), mSongIdnTag, mSoundInfo.getName());
                        }
                    } else {
                        LogUtil.e("Permission", "Permission Denied, You cannot access Read State Permission Data.");
                        // shouldShowRequestPermissionRationale is an activity method from API 23,
                        // which is why the version is checked. It returns false once the user
                        // chose not to be asked again, and then no dialog appears.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) ||
                                    shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO) ||
                                    shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                                    shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                showMessageOKCancel();
                            }
                        }
                    }
                }
                break;
        }
    }

    //    Explain the denial and ask for the permissions again on OK.
    private void showMessageOKCancel() {
        // Shows the permission-denied title and message with an okay button. The positive button
        // re-requests the same four permissions with code 236, so its result returns to
        // onRequestPermissionsResult.
        new DialogAlertConfirm(this, getString(R.string.permission_denied), getString(R.string.permissionDenied), getString(R.string.this_is_okay), new DialogAlertConfirm.OnDialogButtonClickListener() {
            @Override
            public void onPositiveClick() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 236);
                }
            }

            // Declining leaves the permissions denied and does nothing further.
            @Override
            public void onNegativeClick() {
            }
        }).setTouchDisable(false);
    }

    /**
     * Builds the sound title, ending in an edit-pen image when the stored user_id equals the
     * owner's id. It sets txtTitle's click listener to match, so only the owner can open the
     * rename dialog.
     */
    private SpannableStringBuilder GetTitle(final VideoFeed mVideoFeed) {
//                                        Sound string format;
        Sound mSound = mVideoFeed.getSound();
        Owner mSoundOwner = mVideoFeed.getSound().getOwner();

        SpannableStringBuilder sb = null;
        if (mTinyDb.getString("user_id").equals(mSoundOwner.getId())) {
//                                            Add Edit PencilIcon;
            String songName = mSound.getName() + " ";
            sb = new SpannableStringBuilder(songName);
            ImageSpan imageSpan = new ImageSpan(TagSoundActivity.this, R.drawable.edit_pen);
            sb.setSpan(imageSpan, songName.length() - 1, songName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            txtTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View id) {
//                                                    Pen Icon Click handle Dialog Box;
                    OpenChangeNameDialog(mVideoFeed);
                }
            });
        } else {
            sb = new SpannableStringBuilder(mSound.getName());
            txtTitle.setOnClickListener(null);
        }
        return sb;
    }

    //    Open Name Dialog;
    public void OpenChangeNameDialog(final VideoFeed mVideoFeed) {
        // The dialog is untitled, has a transparent window background and cannot be cancelled by
        // back or an outside touch; only Cancel or a valid OK closes it.
        final Dialog myDialog = new Dialog(this);
        myDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // requestWindowFeature must come before setContentView, or Android throws when the feature
        // is requested.
        myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        myDialog.setContentView(R.layout.custom_video_name_dialog);
        myDialog.setCancelable(false);
        myDialog.setCanceledOnTouchOutside(false);
        myDialog.show();

        Sound mSound = mVideoFeed.getSound();
        Owner mSoundOwner = mVideoFeed.getSound().getOwner();

        final EditText edSongName = (EditText) myDialog.findViewById(R.id.edSongName);
        TextView txtCancel = (TextView) myDialog.findViewById(R.id.txtCancel);
        TextView txtOk = (TextView) myDialog.findViewById(R.id.txtOk);

        txtOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The name is trimmed, so input of only spaces counts as empty and shows the toast
                // instead of sending a request.
                String name = edSongName.getText().toString().trim();
                if (name.isEmpty() && name.equals("")) {
                    Toast.makeText(TagSoundActivity.this, "Enter Valid Song Name", Toast.LENGTH_SHORT).show();
                } else {
//                    Change Name
                    ChangeNameRequest(name, mVideoFeed);
                    // The dialog closes right away; the result of the rename shows up later
                    // through the loading dialog and the callback.
                    myDialog.dismiss();
                }
            }
        });
        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myDialog.dismiss();
            }
        });
    }

    /**
     * Sends the new name as a JSON body with a single "name" field to the rename endpoint for the
     * sound's id. On success it updates the local Sound and redraws both titles.
     */
    private void ChangeNameRequest(final String name, final VideoFeed mVideoFeed) {
        if (NetworkManager.isInternetConnected(this)) {
//            Show Loading... ;
            mDialog = GlobalData.ShowLoading(TagSoundActivity.this);
            ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("name", name);
            } catch (Exception e) {
                e.printStackTrace();
            }

            final Sound mSound = mVideoFeed.getSound();
            // The body is sent as UTF-8 JSON text built from the object above.
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
            Call<ResponseBody> call = apiService.callChangeSoundName(mTinyDb.getString("user_token"), mSound.getId(), body);
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    GlobalData.HideDialog(mDialog);

                    if (response != null) {
                        try {
                            if (response.isSuccessful()) {
                                new GsonBuilder().create();
//                                Update Name;
                                mSound.setName(name);
                                txtTitle.setText(GetTitle(mVideoFeed));
                                txtTitleBar.setText(mSound.getName());
                            } else {
                                try {
                                    Gson gson = new GsonBuilder().create();
                                    ErrorPojoClass mError = gson.fromJson(response.errorBody().string(), ErrorPojoClass.class);
                                    GlobalData.showAlert(TagSoundActivity.this, mError.getMessage());
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // The loading dialog is hidden on both paths, so a failed rename does not
                    // leave the screen blocked.
                    GlobalData.HideDialog(mDialog);
                    LogUtil.e("TAG", t.toString());
                    if (t instanceof IOException) {
                        Toast.makeText(TagSoundActivity.this, getString(R.string.network_issue), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            Toast.makeText(this, getString(R.string.network_issue), Toast.LENGTH_SHORT).show();
        }
    }
}
