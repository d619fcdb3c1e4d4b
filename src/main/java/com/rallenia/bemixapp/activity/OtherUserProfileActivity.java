/*
 * Shows one user's profile: header details fetched once, and two three-column grids of that user's
 * uploaded and liked videos that load page by page as the list is scrolled. onCreate reads the
 * target id, the caller's list position and an own-profile flag from the intent, then initViews
 * starts the profile request and sets up both grids. Only the uploaded grid fetches its first page
 * at once; the liked grid waits until its tab is first opened. Each grid has a page index, a total
 * page count and loading and last-page flags, which its scroll listener, its response callbacks
 * and its item click handler all read and write. When the screen closes, the follow state and the
 * loaded profile go back to the caller.
 */
package com.rallenia.bemixapp.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rallenia.bemixapp.RalleNiaApplication;
import com.rallenia.bemixapp.R;
import com.rallenia.bemixapp.adapter.TagSoundAdapter;
import com.rallenia.bemixapp.api.ApiClient;
import com.rallenia.bemixapp.api.ApiInterface;
import com.rallenia.bemixapp.model.ErrorPojoClass;
import com.rallenia.bemixapp.model.FollowData;
import com.rallenia.bemixapp.model.Owner;
import com.rallenia.bemixapp.model.UpdateData;
import com.rallenia.bemixapp.model.VideoFeed;
import com.rallenia.bemixapp.model.VideoFeedModel;
import com.rallenia.bemixapp.util.FileUtils;
import com.rallenia.bemixapp.util.GlobalData;
import com.rallenia.bemixapp.util.LogUtil;
import com.rallenia.bemixapp.util.NavigationsUtil;
import com.rallenia.bemixapp.util.NetworkManager;
import com.rallenia.bemixapp.util.TinyDB;
import com.rallenia.bemixapp.widget.CircleImageView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Every tappable view in the layout is routed to the single onClick switch below, so a new button
 * needs both a listener in initViews and a case there.
 */
public class OtherUserProfileActivity extends BaseActivity implements View.OnClickListener {

    private TextView tv_videos,tv_likes, tv_no_found,tv_edit_profile,tv_user_name,tv_header_user_name;
    private TextView tv_total_likes,tv_total_following,tv_total_followers,tv_bio;
    private TagSoundAdapter mUploadedVideoAdapter;
    private LinearLayout ll_settings;
    private View v_videos,v_likes;
    private CircleImageView iv_user_profile;
    /**
     * True while the uploaded-videos tab is selected; first-page responses use it to refresh the
     * right tab's empty state.
     */
    private boolean isVideoSel = true;
    private String firstName = "",lastName = "";
    private String userId = "";
    private RecyclerView mRecUploadedVid,mRecLikeVid;
    /**
     * Set while a follow or unfollow request is in flight, so repeated taps on the button do not
     * send a second request.
     */
    private boolean isCallingApi = false;
    /**
     * Request code for the edit-profile screen; onActivityResult only reacts to results carrying
     * this code.
     */
    private static final int REQUEST_EDIT_PROFILE = 562;
    /**
     * Page numbers start at 1 and are raised by the scroll listeners before each next-page
     * request, then lowered again if that request fails.
     */
    private int indexPageUploaded = 1,indexPageLike = 1;
    /**
     * These page counters and flags are reset when the grids are set up, and each page response
     * overwrites them.
     */
    public int TOTAL_PAGE_UPLOADED,TOTAL_PAGE_LIKE;
    /**
     * True from the moment a next page is scheduled until its response is handled; it stops the
     * scroll listener from scheduling another page meanwhile.
     */
    public boolean isLoadingUploaded;
    /**
     * Once true, scrolling the uploaded grid no longer requests pages.
     */
    public boolean isLastPageUploaded = false;
    public boolean isLoadingLike;
    public boolean isLastPageLike = false;
    /**
     * True when the profile shown belongs to the signed-in user; it selects the own-profile
     * endpoints, the settings icon and the edit button.
     */
    private boolean isLoginUser = false;
    /**
     * Page buffers: each response appends its rows here and the whole buffer is handed to the
     * adapter, so the buffer is cleared before each next-page request.
     */
    private ArrayList<VideoFeed> uploadedVideoList = new ArrayList<>();
    private ArrayList<VideoFeed> likedVideoList = new ArrayList<>();
    private Context mContext;
    private TagSoundAdapter mLikeVideoAdapter;
    /**
     * The id of the profile being shown; every profile, video and follow request uses it.
     */
    private String mUserId = "";
    /**
     * Position of this user in the caller's list; it is sent back in onBackPressed so the caller
     * can update that row, and stays -1 when the caller passed none.
     */
    private int mClickPosition = -1;
    /**
     * The last loaded or edited profile; it stays null until the profile request succeeds, and
     * onBackPressed then returns nothing.
     */
    private Owner mOwner = null;
    private TinyDB tinyDB;
    /**
     * Follow state toward this user; a friend relation takes precedence over a plain follow when
     * choosing the button label.
     */
    private boolean isFollow = false,isFriend = false;
    // the grid whose video pager records the pending changes, from index mUpdateStart on
    private TagSoundAdapter mUpdateAdapter;
    private int mUpdateStart;

    /**
     * Reads the screen's inputs from the intent before initViews, because the requests started
     * there need mUserId and isLoginUser.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_user_profile);
        mContext = this;
        tinyDB = new TinyDB(mContext);
        // Stored as given; GetUserData compares it with the signed-in user's id to pick the
        // own-profile endpoint.
        mUserId = getIntent().getStringExtra("mUserId");
        mClickPosition = getIntent().getIntExtra("mClickPosition",-1);
        isLoginUser = getIntent().getBooleanExtra("isLoginUser",false);
        initViews();

        LogUtil.w("Update_OtherUserProfileActivity","mClickPosition : "+mClickPosition);
    }
    /**
     * Binds views and listeners, sets the videos tab as selected, then starts the profile request
     * and the grid setup; the profile request is asynchronous, so the grids are built before its
     * data arrives.
     */
    private void initViews(){

        tv_bio = $(R.id.tv_bio);
        iv_user_profile = $(R.id.iv_user_profile);
        tv_user_name = $(R.id.tv_user_name);
        tv_no_found = $(R.id.tv_no_found);
        mRecUploadedVid = $(R.id.rcv_videos);
        mRecLikeVid = $(R.id.rcv_like_videos);
        tv_header_user_name = $(R.id.tv_header_user_name);
        ll_settings = $(R.id.ll_settings);
        v_likes = $(R.id.v_likes);
        v_videos = $(R.id.v_videos);
        tv_videos = $(R.id.tv_videos);
        tv_likes = $(R.id.tv_likes);
        tv_total_likes = $(R.id.tv_total_likes);
        tv_total_following = $(R.id.tv_total_following);
        tv_total_followers = $(R.id.tv_total_followers);
        tv_edit_profile = $(R.id.tv_edit_profile);

        $(R.id.ll_back).setOnClickListener(this);
        $(R.id.tv_followers).setOnClickListener(this);
        $(R.id.tv_following).setOnClickListener(this);
        $(R.id.tv_likes1).setOnClickListener(this);
        $(R.id.tv_edit_profile).setOnClickListener(this);
        $(R.id.tv_download).setOnClickListener(this);
        $(R.id.ll_settings).setOnClickListener(this);
        $(R.id.layoutVideo).setOnClickListener(this);
        $(R.id.layoutLike).setOnClickListener(this);
        // The empty label starts with the uploaded-videos text because the videos tab is selected
        // first.
        tv_no_found.setText(getString(R.string.no_uploaded_video_found));

        setSelected(tv_videos, v_videos);

        // Shows the Follow label until the profile response sets the real state; viewers who are
        // not signed in keep this label.
        ChangeButton(2);
        GetUserData();

        //Initialize recycle view
        InitRecycleUploadedVideo();
        // The liked grid is only prepared here; its first page is fetched when the likes tab is
        // first tapped.
        InitRecycleLikeView();

    }

    /**
     * Loads the profile header and stores it in mOwner on success; HTTP errors show the server's
     * message and transport failures show a toast.
     */
    private void GetUserData() {
        if (NetworkManager.isInternetConnected(mContext)){
            ApiInterface apiService;
            Call<ResponseBody> call = null;
            apiService = ApiClient.getClient().create(ApiInterface.class);
            // Viewing one's own id uses the token-only endpoint, even when isLoginUser was not set
            // by the caller.
            if (mUserId.equals(tinyDB.getString("user_id"))){
                call = apiService.callGetProfileDetailsMe(tinyDB.getString("user_token"));
            }else {
                // Signed-in viewers send their token with the target id; anonymous viewers send
                // only the id.
                if (tinyDB.getBoolean("is_login")){
                    call = apiService.callGetProfileDetailsUser(tinyDB.getString("user_token"),mUserId);
                }else {
                    call = apiService.callGetProfileDetailsUser(mUserId);
                }
            }
            call.enqueue(new retrofit2.Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response != null) {
                        try {
                            if (response.isSuccessful()) {
                                Gson gson = new GsonBuilder().create();
                                // The body stream can be read once, so it is read straight into
                                // Gson; a parse failure lands in the outer catch and is only
                                // printed.
                                Owner userData = gson.fromJson(response.body().string(), Owner.class);
                                // Kept for onBackPressed, which sends it back to the caller with
                                // the follow flags.
                                mOwner = userData;
                                setUserData(userData);
                            } else {
                                try {
                                    Gson gson = new GsonBuilder().create();
                                    // The error body is parsed into ErrorPojoClass and its message
                                    // shown in an alert.
                                    ErrorPojoClass mError = gson.fromJson(response.errorBody().string(), ErrorPojoClass.class);
                                    GlobalData.showAlert(mContext, mError.getMessage());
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
                    // Hides the shared loading dialog in case a first-page video request left it
                    // showing.
                    GlobalData.HideDialog(mDialog);
                    LogUtil.e("TAG", t.toString());
                    if (t instanceof IOException) {
                        Toast.makeText(mContext, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
           showNetworkError();
        }
    }

    /**
     * Fills the header from a profile; it is called both with the server's response and with the
     * model returned by the edit-profile screen.
     */
    private void setUserData(Owner userData) {

        isFollow = userData.getFollow();
        isFriend = userData.getFriend();
        //Set details
        firstName = userData.getFirstName();
        lastName = userData.getLastName();
        tv_header_user_name.setText(getUserName());

        tv_user_name.setText(userData.getUserName());
        // A missing count is shown as the literal "0", which the followers and following taps test
        // for before opening their lists.
        if (userData.getLikes() != null) {
            tv_total_likes.setText(FileUtils.ApplyFormat(userData.getLikes().intValue()));
        } else {
            tv_total_likes.setText("0");
        }
        if (userData.getNoOfFollowings() != null) {
            tv_total_following.setText(FileUtils.ApplyFormat(userData.getNoOfFollowings().intValue()));
        } else {
            tv_total_following.setText("0");
        }
        if (userData.getNoOfFollowers() != null) {
            tv_total_followers.setText(FileUtils.ApplyFormat(userData.getNoOfFollowers().intValue()));
        } else {
            tv_total_followers.setText("0");
        }
        // The bio is hidden when it is null, empty or the text "null".
        if (userData.getBioData() != null && !userData.getBioData().equals("") && !userData.getBioData().equalsIgnoreCase("null")){
            tv_bio.setVisibility(View.VISIBLE);
            tv_bio.setText(userData.getBioData());
        }else {
            tv_bio.setVisibility(View.GONE);
        }
        LogUtil.e("TAG", "setUserData: isFollow ==>"+isFollow+"\tisFriend : "+isFriend);
        // Own profile: settings icon visible and Edit Profile button; other profiles hide the icon
        // but keep its space with INVISIBLE.
        if (isLoginUser){
            ll_settings.setVisibility(View.VISIBLE);
            ChangeButton(1);
        }else {
            ll_settings.setVisibility(View.INVISIBLE);
            // Only signed-in viewers get a state-based label; for others the button keeps the
            // Follow label set in initViews and leads to sign-in when tapped.
            if (tinyDB.getBoolean("is_login")) {
                if (isFriend) {
                    ChangeButton(4);
                } else if (isFollow) {
                    ChangeButton(3);
                } else {
                    ChangeButton(2);
                }
            }
        }

        // Loads the avatar at 200 by 200 with both Glide caches skipped, so each load fetches the
        // image again instead of reusing a cached copy, which keeps an edited picture current.
        Glide.with(mContext)
                .load(userData.getImageUrl())
                .override(200,200)
                .placeholder(R.drawable.default_profile_placeholder)
                .error(R.drawable.default_profile_placeholder)
                .centerCrop()
                .thumbnail(0.6f)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(iv_user_profile);

    }

    /**
     * Styles the one action button: 1 Edit Profile and 2 Follow are filled with white text, 3
     * Following and 4 Friend are outlined with black text; any other value leaves the button
     * unchanged.
     */
    private void ChangeButton(int type){
        if (type == 1) {
            tv_edit_profile.setText(getString(R.string.edit_profile));
            tv_edit_profile.setBackgroundResource(R.drawable.rounded_radius);
            tv_edit_profile.setTextColor(ContextCompat.getColor(mContext,R.color.color_white));
        } else if (type == 2) {
            tv_edit_profile.setText(getString(R.string.follow));
            tv_edit_profile.setBackgroundResource(R.drawable.rounded_radius);
            tv_edit_profile.setTextColor(ContextCompat.getColor(mContext,R.color.color_white));
        }else if (type == 3){
            tv_edit_profile.setText(getString(R.string.following));
            tv_edit_profile.setBackgroundResource(R.drawable.rounded_unfill_radius);
            tv_edit_profile.setTextColor(ContextCompat.getColor(mContext,R.color.color_black));
        }else if (type == 4){
            tv_edit_profile.setText(getString(R.string.friend));
            tv_edit_profile.setBackgroundResource(R.drawable.rounded_unfill_radius);
            tv_edit_profile.setTextColor(ContextCompat.getColor(mContext,R.color.color_black));
        }
    }

    /**
     * Resets both tabs to the unselected colour and hides both underlines first, then highlights
     * the chosen pair, so exactly one tab ever looks selected.
     */
    private void setSelected(TextView tv_selected, View v_selected) {
        tv_videos.setTextColor(getResources().getColor(R.color.color_txt_two));
        tv_likes.setTextColor(getResources().getColor(R.color.color_txt_two));

        v_videos.setBackgroundColor(getResources().getColor(R.color.color_txt_two));
        v_likes.setBackgroundColor(getResources().getColor(R.color.color_txt_two));

        v_videos.setVisibility(View.INVISIBLE);
        v_likes.setVisibility(View.INVISIBLE);

        tv_selected.setTextColor(getResources().getColor(R.color.color_black));
        v_selected.setBackground(getResources().getDrawable(R.drawable.common_bg));
        v_selected.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the likes total in a small cancellable dialog; likes is the text currently shown in
     * the likes counter.
     */
    private void openLikeDialog(String likes) {
        final Dialog mDialog = new Dialog(mContext);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.dialog_got_like);
        TextView tv_show_like = (TextView) mDialog.findViewById(R.id.tv_show_like);
        TextView tv_ok = (TextView) mDialog.findViewById(R.id.tv_ok);
        String userName = getUserName();
        // With both names empty getUserName returns a single space, which trims to empty, so the
        // dialog falls back to text without a name.
        if (userName.trim().equals("")){
            tv_show_like.setText("Total got "+likes+" Likes");
        }else {
            tv_show_like.setText("\""+userName+"\" Total got "+likes+" Likes");
        }

        tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
        mDialog.setCancelable(true);
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.show();
    }

    /**
     * Joins the stored first and last names with one space; both are set in setUserData.
     */
    private String getUserName() {
        return firstName + " " + lastName;
    }

    /**
     * Builds the uploaded grid, wires its paging and click handling, resets its paging state and
     * fetches page 1 with the loading dialog.
     */
    private void InitRecycleUploadedVideo() {
        final GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        mRecUploadedVid.setLayoutManager(layoutManager);
        mUploadedVideoAdapter = new TagSoundAdapter(this);
        mRecUploadedVid.setAdapter(mUploadedVideoAdapter);
        mRecUploadedVid.scrollToPosition(0);
        // Item view type 0 is a video cell taking one of three columns, type 1 is the loading
        // footer taking the full row.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int spanSize = -1;
                switch (mUploadedVideoAdapter.getItemViewType(position)) {
                    case 0:
                        // video item
                        spanSize = 1;
                        break;
                    case 1:
                        // loading footer spans the full row
                        spanSize = 3;
                        break;
                    default:
                        break;
                }
                return spanSize;
            }
        });

        // Requests the next page once the last item comes into view, unless a page is already
        // pending or the last page was reached.
        mRecUploadedVid.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

                LogUtil.w("VideoPostFeed", "OnSCrolled : " + visibleItemCount + "\t\t" + totalItemCount + "\t\t" + firstVisibleItemPosition+
                        "\t\tisLoadingUploaded : "+isLoadingUploaded+"\t\tisLastPageUploaded: "+isLastPageUploaded);
                if (!isLoadingUploaded && !isLastPageUploaded) {
                    LogUtil.w("VideoPostFeed", "In......................... 1 ");

                    // Example: 12 videos plus the footer give a total of 13; with 9 children
                    // attached and the first visible at 4, 9 + 4 = 13 reaches the total and a page
                    // is scheduled.
                    if ((visibleItemCount + firstVisibleItemPosition) >=
                            totalItemCount && firstVisibleItemPosition >= 0) {
                        LogUtil.e("VideoPostFeed", "In......................... 2 ");
                        // Raised before the delay so scroll events during the next second cannot
                        // schedule the same page again.
                        isLoadingUploaded = true;
                        // The index is advanced now; the request reads it when it runs, and
                        // failure paths step it back.
                        indexPageUploaded += 1;
                        // The page request runs a second later on the UI thread's Handler.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                // Clearing the buffer makes the next response hand only the new
                                // page's rows to the adapter, which already holds the earlier
                                // ones.
                                uploadedVideoList.clear();
                                getUploadedVideos(false);
                            }
                        }, 1000);
                    }
                }

            }
        });

        // Opens the video pager at the tapped item with the grid's items and paging state, and
        // records where edits made in the pager will start in the shared update list.
        mUploadedVideoAdapter.setOnItemClickListener(new TagSoundAdapter.UpdateDataClickListener() {
            @Override
            public void onItemClick(int position, View view) {

                // The footer is removed before the adapter's items are handed to the pager; a
                // later page response only removes it when isLoadingAdded reports it.
                if (mUploadedVideoAdapter.isLoadingAdded()){
                    mUploadedVideoAdapter.removeLoadingFooter();
                }
                int index;
                // While a page is pending the index already points at the page not yet received,
                // so the pager is given the last page actually loaded. Example: page 3 scheduled
                // but not loaded gives index 2.
                if (isLoadingUploaded){
                    index = indexPageUploaded - 1;
                }else {
                    index = indexPageUploaded;
                }
                // onResume applies entries from mUpdateStart on to this adapter only, so earlier
                // entries in the shared list are not touched here.
                mUpdateAdapter = mUploadedVideoAdapter;
                mUpdateStart = RalleNiaApplication.mUpdateData.size();
                NavigationsUtil.openTagSoundDetailActiivty(mContext,mUploadedVideoAdapter.getAllItem(),position,index
                        , TOTAL_PAGE_UPLOADED,3, "dip",mUserId);
            }
        });
        // Paging state is reset before the first fetch so page 1 is requested and the buffer
        // starts empty.
        indexPageUploaded = 1;
        isLastPageUploaded = false;
        uploadedVideoList.clear();
        LogUtil.e("VideoPostFeed", "indexPageUploaded :" + indexPageUploaded);
        getUploadedVideos(true);
    }

    /**
     * Builds the liked grid like the uploaded one, with its own paging fields, but does not fetch;
     * the likes tab triggers the first page.
     */
    private void InitRecycleLikeView() {
        final GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        mRecLikeVid.setLayoutManager(layoutManager);
        mLikeVideoAdapter = new TagSoundAdapter(this);
        mRecLikeVid.setAdapter(mLikeVideoAdapter);
        mRecLikeVid.scrollToPosition(0);
        // Same span rule as the uploaded grid: one column per video, full row for the loading
        // footer.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int spanSize = -1;
                switch (mLikeVideoAdapter.getItemViewType(position)) {
                    case 0:
                        // video item
                        spanSize = 1;
                        break;
                    case 1:
                        // loading footer spans the full row
                        spanSize = 3;
                        break;
                    default:
                        break;
                }
                return spanSize;
            }
        });

        mRecLikeVid.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

                LogUtil.w("VideoPostFeed", "OnSCrolled : " + visibleItemCount + "\t\t" + totalItemCount + "\t\t" + firstVisibleItemPosition+
                        "\t\tisLoadingLike : "+isLoadingLike+"\t\tisLastPageLike: "+isLastPageLike);
                // Same trigger as the uploaded grid, using the liked grid's loading and last-page
                // flags.
                if (!isLoadingLike && !isLastPageLike) {
                    LogUtil.w("VideoPostFeed", "In......................... 1 ");

                    if ((visibleItemCount + firstVisibleItemPosition) >=
                            totalItemCount && firstVisibleItemPosition >= 0) {
                        LogUtil.e("VideoPostFeed", "In......................... 2 ");
                        // Raised before the delay so repeated scroll events cannot schedule this
                        // page twice.
                        isLoadingLike = true;
                        indexPageLike += 1;
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                // The buffer is emptied so the response adds only the newly
                                // fetched page to the adapter.
                                likedVideoList.clear();
                                getLikeVideos(false);
                            }
                        }, 1000);
                    }
                }

            }
        });

        // The pager is opened with type 4 here and 3 for uploaded videos, with the liked grid's
        // paging values.
        mLikeVideoAdapter.setOnItemClickListener(new TagSoundAdapter.UpdateDataClickListener() {
            @Override
            public void onItemClick(int position, View view) {

                if (mLikeVideoAdapter.isLoadingAdded()){
                    mLikeVideoAdapter.removeLoadingFooter();
                }
                int index;
                // A pending page has already advanced the index, so the last loaded page is passed
                // instead.
                if (isLoadingLike){
                    index = indexPageLike - 1;
                }else {
                    index = indexPageLike;
                }

                // Later edits from the pager are applied to the liked grid from this point in the
                // shared list.
                mUpdateAdapter = mLikeVideoAdapter;
                mUpdateStart = RalleNiaApplication.mUpdateData.size();
                NavigationsUtil.openTagSoundDetailActiivty(mContext,mLikeVideoAdapter.getAllItem(),position,index
                        , TOTAL_PAGE_LIKE,4, "dip",mUserId);
            }
        });

        // Resets the liked grid's paging so its first fetch asks for page 1 into an empty buffer.
        indexPageLike = 1;
        isLastPageLike = false;
        likedVideoList.clear();
        LogUtil.e("VideoPostFeed", "indexPageLike :" + indexPageLike);
    }

    /**
     * Fetches the uploaded grid's current page: page 1 shows a blocking dialog and fills the empty
     * grid, later pages swap the loading footer for new rows and add a new footer while pages
     * remain.
     */
    private void getUploadedVideos(final boolean isFirstPage) {
        if (NetworkManager.isInternetConnected(mContext)) {
            // Later pages show progress through the grid's loading footer instead of a dialog.
            if (isFirstPage){
                mDialog = GlobalData.ShowLoading(OtherUserProfileActivity.this);
            }
            ApiInterface apiService =
                    ApiClient.getClient().create(ApiInterface.class);
            Call<ResponseBody> call = null;
            boolean isLogin = tinyDB.getBoolean("is_login");
            // Own profile uses the token-only endpoint; otherwise signed-in viewers send their
            // token with the target id and anonymous viewers send only the id.
            if (isLoginUser) {
                call = apiService.callgetLoginUserVideo(tinyDB.getString("user_token"),indexPageUploaded);
            }else if (isLogin) {
                call = apiService.getOtherUserVideos(tinyDB.getString("user_token"),mUserId,indexPageUploaded);
            }else {
                call = apiService.getOtherUserVideos(mUserId,indexPageUploaded);
            }

            call.enqueue(new retrofit2.Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // Only the first-page call opened the dialog, so only its response closes it
                    // here.
                    if (isFirstPage){
                        GlobalData.HideDialog(mDialog);
                    }
                    try {
                        if (response != null) {
                            if (response.isSuccessful()) {
                                Gson gson = new GsonBuilder().create();
                                VideoFeedModel mTotalRow = gson.fromJson(response.body().string(), VideoFeedModel.class);
                                // Total pages are the record count divided by page size, rounded
                                // up. Example: 25 records with page size 10 leave 5 over, so 25 /
                                // 10 = 2 plus 1 gives 3 pages; 20 records give exactly 2.
                                int mMod = mTotalRow.getTotalRecords()%mTotalRow.getPageSize();
                                if (mMod == 0){
                                    TOTAL_PAGE_UPLOADED = mTotalRow.getTotalRecords()/mTotalRow.getPageSize();
                                }else {
                                    TOTAL_PAGE_UPLOADED = (mTotalRow.getTotalRecords()/mTotalRow.getPageSize()) +1;
                                }
                                // With 0 records the total is 0 pages, page 1 is already past it,
                                // and scrolling stops requesting pages.
                                if (indexPageUploaded >= TOTAL_PAGE_UPLOADED){
                                    isLastPageUploaded = true;
                                }
                                uploadedVideoList.addAll(mTotalRow.getRows());
                                if (isFirstPage){
                                    // The adapter is empty on the first page, so the buffer holds
                                    // exactly the rows to show.
                                    mUploadedVideoAdapter.addAll(uploadedVideoList);
                                    // A footer is shown only while more pages remain; it also
                                    // gives the scroll trigger a last item to reach.
                                    if (indexPageUploaded < TOTAL_PAGE_UPLOADED ){
                                        mUploadedVideoAdapter.addLoadingFooter();
                                    }else {
                                        isLastPageUploaded = true;
                                    }
                                    LogUtil.w("VideoPostFeed", "FirstPage...********* " + isLastPageUploaded+ "\t\tTOTAL_PAGE_UPLOADED : "+TOTAL_PAGE_UPLOADED);
                                    // Refreshes the empty state for the selected tab, because this
                                    // response can arrive after the tab was switched.
                                    VisibleView(isVideoSel);
                                }else {
                                    // The footer added by the previous page is removed so the new
                                    // rows follow the last video directly.
                                    if (mUploadedVideoAdapter.isLoadingAdded()) {
                                        mUploadedVideoAdapter.removeLoadingFooter();
                                    }

                                    // Cleared after a successful page. Failures and error
                                    // responses clear it and step the page back for a retry.
                                    isLoadingUploaded = false;
                                    mUploadedVideoAdapter.addAll(uploadedVideoList);
                                    // When this was the final page, no footer is added and paging
                                    // stops. Example: with 3 pages, page 2 adds a footer and page
                                    // 3 does not.
                                    if (indexPageUploaded != TOTAL_PAGE_UPLOADED) {
                                        mUploadedVideoAdapter.addLoadingFooter();
                                    } else {
                                        isLastPageUploaded = true;
                                    }
                                }

                            } else {
                                // A failed next page clears the loading flag and steps the index
                                // back, so the next scroll asks for the same page again.
                                if (!isFirstPage) {
                                    isLoadingUploaded = false;
                                    indexPageUploaded -= 1;
                                }
                                try {
                                    Gson gson = new GsonBuilder().create();
                                    ErrorPojoClass mError = gson.fromJson(response.errorBody().string(), ErrorPojoClass.class);
                                    GlobalData.showAlert(mContext, mError.getMessage());
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any exception while parsing or updating the grid is only printed,
                        // leaving the grid as it was.
                        e.printStackTrace();
                    }
                }
                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // Hides the loading dialog whichever page failed.
                    GlobalData.HideDialog(mDialog);
                    if (!isFirstPage) {
                        isLoadingUploaded = false;
                        indexPageUploaded -= 1;
                    }
                    LogUtil.e("TAG", t.toString());
                    if (t instanceof IOException) {
                        Toast.makeText(mContext, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            showNetworkError();
        }
    }

    /**
     * Without a network both grids and the empty label are hidden, leaving only the toast.
     */
    private void showNetworkError() {
        mRecLikeVid.setVisibility(View.GONE);
        mRecUploadedVid.setVisibility(View.GONE);
        tv_no_found.setVisibility(View.GONE);
        Toast.makeText(mContext, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
    }

    /**
     * Mirrors getUploadedVideos for the liked grid, with its own page index, total, flags, buffer
     * and endpoints.
     */
    private void getLikeVideos(final boolean isFirstPage) {
        if (NetworkManager.isInternetConnected(mContext)) {
            if (isFirstPage){
                mDialog = GlobalData.ShowLoading(OtherUserProfileActivity.this);
            }
            ApiInterface apiService =
                    ApiClient.getClient().create(ApiInterface.class);
            Call<ResponseBody> call = null;
            boolean isLogin = tinyDB.getBoolean("is_login");
            if (isLoginUser) {
                call = apiService.callgetLoginUserLikeVideo(tinyDB.getString("user_token"),indexPageLike);
            }else if (isLogin) {
                call = apiService.getOtherUserLikeVideos(tinyDB.getString("user_token"),mUserId,indexPageLike);
            }else {
                call = apiService.getOtherUserLikeVideos(mUserId,indexPageLike);
            }

            call.enqueue(new retrofit2.Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (isFirstPage){
                        GlobalData.HideDialog(mDialog);
                    }
                    try {
                        if (response != null) {
                            if (response.isSuccessful()) {
                                Gson gson = new GsonBuilder().create();
                                VideoFeedModel mTotalRow = gson.fromJson(response.body().string(), VideoFeedModel.class);
                                // Same rounding up as for uploaded videos. Example: 7 liked
                                // records with page size 3 leave 1 over, so 7 / 3 = 2 plus 1 gives
                                // 3 pages.
                                int mMod = mTotalRow.getTotalRecords()%mTotalRow.getPageSize();
                                if (mMod == 0){
                                    TOTAL_PAGE_LIKE = mTotalRow.getTotalRecords()/mTotalRow.getPageSize();
                                }else {
                                    TOTAL_PAGE_LIKE = (mTotalRow.getTotalRecords()/mTotalRow.getPageSize()) + 1;
                                }
                                // No liked videos gives 0 pages, so the last-page flag is set at
                                // once.
                                if (indexPageLike >= TOTAL_PAGE_LIKE){
                                    isLastPageLike = true;
                                }
                                likedVideoList.addAll(mTotalRow.getRows());
                                if (isFirstPage){
                                    mLikeVideoAdapter.addAll(likedVideoList);
                                    if (indexPageLike < TOTAL_PAGE_LIKE) {
                                        mLikeVideoAdapter.addLoadingFooter();
                                    } else {
                                        isLastPageLike = true;
                                    }
                                    LogUtil.w("VideoPostFeed", "FirstPage...********* " + isLastPageLike+ "\t\tTOTAL_PAGE_LIKE : "+TOTAL_PAGE_LIKE);
                                    // Refreshes the empty state for the selected tab. It runs only
                                    // when this first page arrives.
                                    VisibleView(isVideoSel);
                                }else {
                                    if (mLikeVideoAdapter.isLoadingAdded()) {
                                        mLikeVideoAdapter.removeLoadingFooter();
                                    }
                                    // Cleared on a successful page; a failed request clears it
                                    // and steps the page back for a retry.
                                    isLoadingLike = false;
                                    mLikeVideoAdapter.addAll(likedVideoList);
                                    // Only a page before the last adds a new footer; the final
                                    // page sets the last-page flag instead.
                                    if (indexPageLike != TOTAL_PAGE_LIKE) {
                                        mLikeVideoAdapter.addLoadingFooter();
                                    } else {
                                        isLastPageLike = true;
                                    }
                                }

                            } else {
                                // The page is stepped back so a later scroll retries it.
                                if (!isFirstPage) {
                                    isLoadingLike = false;
                                    indexPageLike -= 1;
                                }
                                try {
                                    Gson gson = new GsonBuilder().create();
                                    ErrorPojoClass mError = gson.fromJson(response.errorBody().string(), ErrorPojoClass.class);
                                    GlobalData.showAlert(mContext, mError.getMessage());
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // The dialog is hidden on failure for any page.
                    GlobalData.HideDialog(mDialog);
                    // A failed later page releases the loading flag and steps the index back for a
                    // retry.
                    if (!isFirstPage) {
                        isLoadingLike = false;
                        indexPageLike -= 1;
                    }
                    LogUtil.e("TAG", t.toString());
                    if (t instanceof IOException) {
                        Toast.makeText(mContext, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            showNetworkError();
        }
    }


    /**
     * Runs when returning from the video pager and applies its recorded edits to the grid that
     * opened it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Applies the edits (deletes or privacy changes) recorded since a grid item opened the video
        // pager. Each entry addresses a position in that grid's adapter and is removed from the
        // shared list once applied; positions past the grid are pages the pager loaded itself.
        for (int i=mUpdateStart;mUpdateAdapter != null && i<RalleNiaApplication.mUpdateData.size();i++){
            // Because each applied entry is removed and i is decreased, the loop keeps reading the
            // same index. Example: entries at 2 and 3 with mUpdateStart 2 are read at index 2
            // twice, and the loop ends when only two entries remain.
            UpdateData mData = RalleNiaApplication.mUpdateData.get(i);
            // Positions beyond this grid's current items are skipped, but their entries are still
            // removed below.
            if (mData.getPosition() < mUpdateAdapter.getItemCount()){
                VideoFeed mVideoFeed = mUpdateAdapter.getItem(mData.getPosition());

                if (mData.isDelete()){
                    mUpdateAdapter.remove(mVideoFeed);
                }else {
                    // A privacy change edits the item and refreshes its cell at the same position.
                    mVideoFeed.setPrivacy(mData.getPrivacyStatus());
                    mUpdateAdapter.UpdateItem(mData.getPosition(),mVideoFeed);
                }
            }
            // Removing the entry once handled keeps it from being applied again on a later resume.
            RalleNiaApplication.mUpdateData.remove(i);
            i--;
        }

    }

    /**
     * Handles all taps on the screen: tab switches, back, settings, the action button, the
     * follower and following counts, and the likes count.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // Selecting the likes tab shows its grid or empty label, and fetches its first page
            // only while its adapter is still empty.
            case R.id.layoutLike:
                isVideoSel = false;
                setSelected(tv_likes, v_likes);
                VisibleView(false);
                if (mLikeVideoAdapter.getAllItem().size() == 0){
                    getLikeVideos(true);
                }
                break;

            // Returning to the videos tab refetches page 1 only if the uploaded grid is still
            // empty.
            case R.id.layoutVideo:
                isVideoSel = true;
                setSelected(tv_videos, v_videos);
                VisibleView(true);
                if (mUploadedVideoAdapter.getAllItem().size() == 0){
                    getUploadedVideos(true);
                }
                break;

            case R.id.ll_back:
                onBackPressed();
                break;

            case R.id.ll_settings:
                startActivity(new Intent(mContext, PrivacyAndSettingsActivty.class));
                break;

            // The same button edits one's own profile, or follows, unfollows or signs in on
            // someone else's profile.
            case R.id.tv_edit_profile:
                if (isLoginUser){
                    Intent intent = new Intent(mContext, EditProfileActivity.class);
                    startActivityForResult(intent, REQUEST_EDIT_PROFILE);
                }else {
                    if (tinyDB.getBoolean("is_login")){
                        // Friends and followed users are unfollowed, everyone else is followed;
                        // isCallingApi blocks taps while a request is pending.
                        if (isFriend){
                            if (!isCallingApi){
                                callFollowUnFollowApi(false,true);
                            }
                        }else if (isFollow){
                            if (!isCallingApi){
                                callFollowUnFollowApi(false,false);
                            }
                        }else{
                            if (!isCallingApi) {
                                callFollowUnFollowApi(true,false);
                            }
                        }
                    }else {
                        NavigationsUtil.openSignInActivity(OtherUserProfileActivity.this);
                    }

                }

                break;

            case R.id.tv_followers:

                if (tinyDB.getBoolean("is_login")){
                    // Opens the list only when the displayed count is not 0.
                    if (!tv_total_followers.getText().toString().equals("0")){
                        NavigationsUtil.openFollowFollowingActiivty(mContext,mUserId,isLoginUser,getString(R.string.followers));
                    }
                }else {
                    NavigationsUtil.openSignInActivity(OtherUserProfileActivity.this);
                }
                break;

            // Like the followers count, the following list opens only for signed-in viewers and
            // when the shown count is not "0".
            case R.id.tv_following:
                if (tinyDB.getBoolean("is_login")){
                    if (!tv_total_following.getText().toString().equals("0")){
                        NavigationsUtil.openFollowFollowingActiivty(mContext,mUserId,isLoginUser,getString(R.string.following));
                    }
                }else {
                    NavigationsUtil.openSignInActivity(OtherUserProfileActivity.this);
                }
                break;
            // The dialog reuses the already formatted likes count from the header.
            case R.id.tv_likes1:
                openLikeDialog(tv_total_likes.getText().toString());
                break;
        }
    }

    /**
     * Sends a follow or unfollow request for mUserId and redraws the button from the follow and
     * friend flags in the server's reply, not from the action requested.
     */
    private void callFollowUnFollowApi(final boolean isFollowed,final boolean isFrrds) {
        // With no stored token the viewer is sent to sign-in and no request is made.
        if (tinyDB.getString("user_token").equalsIgnoreCase("")){
            NavigationsUtil.openSignInActivity(OtherUserProfileActivity.this);
        }else {
            if (NetworkManager.isInternetConnected(mContext)) {
                // Set only once a request is really sent; the no-network branch leaves it false so
                // the button still works afterwards.
                isCallingApi = true;
                ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
                Call<ResponseBody> call = null;
                if (isFollowed) {
                    call = apiService.callFollowUser(tinyDB.getString("user_token"), mUserId);
                } else {
                    call = apiService.callUnFollowUser(tinyDB.getString("user_token"), mUserId);
                }
                call.enqueue(new retrofit2.Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response != null) {
                            try {
                                if (response.isSuccessful()) {
                                    Gson gson = new GsonBuilder().create();
                                    FollowData mFollowData = gson.fromJson(response.body().string(), FollowData.class);
                                    // The reply decides the new state. Example: following back
                                    // someone who already follows the viewer may come back as a
                                    // friend, giving the Friend label.
                                    isFollow = mFollowData.getFollow();
                                    isFriend = mFollowData.getFriend();
                                    if (isFriend) {
                                        ChangeButton(4);
                                    } else if (isFollow) {
                                        ChangeButton(3);
                                    } else {
                                        ChangeButton(2);
                                    }

                                } else {
                                    try {
                                        Gson gson = new GsonBuilder().create();
                                        ErrorPojoClass mError = gson.fromJson(response.errorBody().string(), ErrorPojoClass.class);
                                        GlobalData.showAlert(mContext, mError.getMessage());
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Released after any response, success or error, so the button accepts the
                        // next tap.
                        isCallingApi = false;

                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // Released on transport failure too; the button keeps its previous label.
                        isCallingApi = false;
                        LogUtil.e("TAG", t.toString());


                    }
                });
            } else {
                // Without a network an alert is shown and the follow state stays unchanged.
                GlobalData.showAlert(mContext, getString(R.string.no_internet));
            }
        }
    }

    /**
     * Shows one grid or the empty label for the chosen tab. The check uses the adapter, not
     * the page buffer.
     */
    private void VisibleView(boolean isVideo){
        // Only the empty-label text and visibility change; the two grids keep their items and
        // paging state across tab switches.
        if (isVideo){
            tv_no_found.setText(getString(R.string.no_uploaded_video_found));

            if (mUploadedVideoAdapter.getAllItem().size() > 0){
                tv_no_found.setVisibility(View.GONE);
                mRecUploadedVid.setVisibility(View.VISIBLE);
                mRecLikeVid.setVisibility(View.GONE);
            }else {
                tv_no_found.setVisibility(View.VISIBLE);
                mRecUploadedVid.setVisibility(View.GONE);
                mRecLikeVid.setVisibility(View.GONE);
            }
        }else {
            tv_no_found.setText(getString(R.string.no_like_video_availible));

            if (mLikeVideoAdapter.getAllItem().size() > 0){
                tv_no_found.setVisibility(View.GONE);
                mRecUploadedVid.setVisibility(View.GONE);
                mRecLikeVid.setVisibility(View.VISIBLE);
            }else {
                tv_no_found.setVisibility(View.VISIBLE);
                mRecUploadedVid.setVisibility(View.GONE);
                mRecLikeVid.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns the profile with the current follow flags so the caller can update its row at
     * mClickPosition.
     */
    @Override
    public void onBackPressed() {

        // profile was never loaded, nothing to hand back
        if (mOwner == null) {
            finish();
            return;
        }
        // The flags may have changed through follow taps since the profile loaded, so they are
        // copied into the model before it is returned.
        mOwner.setFollow(isFollow);
        mOwner.setFriend(isFriend);
        Intent intent = new Intent();
        // The caller gets back its own list position, or -1 when none was passed in.
        intent.putExtra("pos",mClickPosition);
        intent.putExtra("model",mOwner);
        setResult(RESULT_OK,intent);
        finish();
        LogUtil.w("Update_OtherUserProfileActivity","isFollow : "+isFollow+"\tmClickPosition: "+mClickPosition+
        "\tmOwner : "+mOwner.getFirstName() +"\t"+mOwner.getFollow());
    }

    /**
     * Picks up the edited profile from the edit screen and redraws the header from it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.w("Update_onActivityResult","requestCode : "+requestCode+"\tresultCode : "+resultCode);
        if (requestCode == REQUEST_EDIT_PROFILE && resultCode == RESULT_OK){
            // The edited model replaces mOwner, so a later back press returns the edited data.
            mOwner = (Owner) data.getSerializableExtra("model");
            LogUtil.e("Update_onActivityResult","\tName :"+mOwner.getFirstName());
            setUserData(mOwner);
        }
    }

}
