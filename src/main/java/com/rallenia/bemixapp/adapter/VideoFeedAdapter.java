/*
 * Drives a RecyclerView feed of video posts. Each row is a SimplePlayerViewHolder that the Toro
 * container plays through ExoPlayer, and an optional last row shows a loading animation. Taps on a
 * row call Retrofit endpoints for like, follow and delete, and each callback writes the result
 * back into that row's VideoFeed and views. Comments open in a full-screen dialog that pages
 * through the comments endpoint using shared paging fields, and sharing downloads the video with
 * PRDownloader before handing it to GlobalData. Several fields hold views from the last opened
 * dialog or the last tapped row, so callbacks update that row.
 */
package com.rallenia.bemixapp.adapter;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rallenia.bemixapp.RalleNiaApplication;
import com.rallenia.bemixapp.R;
import com.rallenia.bemixapp.activity.EarningActivity;
import com.rallenia.bemixapp.activity.PrivacySelectionActivity;
import com.rallenia.bemixapp.activity.TagSoundDetailsActivity;
import com.rallenia.bemixapp.api.ApiClient;
import com.rallenia.bemixapp.api.ApiInterface;
import com.rallenia.bemixapp.fragments.NotificationFragment;
import com.rallenia.bemixapp.model.Comment;
import com.rallenia.bemixapp.model.CommentModel;
import com.rallenia.bemixapp.model.ErrorPojoClass;
import com.rallenia.bemixapp.model.FollowData;
import com.rallenia.bemixapp.model.Owner;
import com.rallenia.bemixapp.model.Sound;
import com.rallenia.bemixapp.model.UpdateData;
import com.rallenia.bemixapp.model.VideoFeed;
import com.rallenia.bemixapp.util.FileUtils;
import com.rallenia.bemixapp.util.GlobalData;
import com.rallenia.bemixapp.util.HashTag;
import com.rallenia.bemixapp.util.LogUtil;
import com.rallenia.bemixapp.util.NavigationsUtil;
import com.rallenia.bemixapp.util.NetworkManager;
import com.rallenia.bemixapp.util.TinyDB;
import com.rallenia.bemixapp.widget.CircleImageView;
import com.rallenia.bemixapp.widget.SymmetricProgressBar;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.downloader.OnCancelListener;
import com.downloader.OnDownloadListener;
import com.downloader.OnPauseListener;
import com.downloader.OnProgressListener;
import com.downloader.OnStartOrResumeListener;
import com.downloader.PRDownloader;
import com.downloader.Progress;
import com.downloader.Status;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import im.ene.toro.ToroPlayer;
import im.ene.toro.ToroUtil;
import im.ene.toro.exoplayer.ExoPlayerViewHelper;
import im.ene.toro.media.PlaybackInfo;
import im.ene.toro.widget.Container;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VideoFeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Holds the privacy value of the last video whose privacy option was tapped in the share
     * sheet. It is written just before PrivacySelectionActivity starts, and being static it can be
     * read without a reference to this adapter.
     */
    public static String mChangeStatus = "";
    /**
     * Backing list for every row, including the loading footer, which is an empty VideoFeed kept
     * at the last position while isLoadingAdded is true.
     */
    private ArrayList<VideoFeed> mVideoFeedList;
    private TinyDB mTinyDb;
    /**
     * These fields point at views inside the comment dialog opened most recently.
     * OpenCommentDialog1 reassigns them each time, and CommentsRequest reads them from its
     * callbacks.
     */
    private RecyclerView rvCommentsList;
    private CommentsAdapter mCommentsAdapter;
    private AppCompatEditText edComments;
    /**
     * tmpTxtComments is the comment counter of the row that opened the current dialog, and
     * tmpTxtDownloadCount is the download counter of the row whose share button was tapped last.
     * Responses and downloads update these views rather than looking the row up again.
     */
    private AppCompatTextView txtNoComments, tmpTxtComments, tmpTxtDownloadCount;
    /**
     * Static, so every adapter instance shares these values. The comments scroll listener only
     * asks for another page while both are false, and CommentsRequest sets them when a page
     * arrives.
     */
    private static boolean isLoading = false;
    private static boolean isLastPage = false;
    /**
     * Number of comment pages, computed in CommentsRequest as the ceiling of total records divided
     * by page size.
     */
    private static int TOTAL_PAGE;
    /**
     * Timeout panel and its retry button in the current comment dialog. The panel is shown when a
     * comment request cannot be made or fails with an IOException.
     */
    private LinearLayout layoutNetworkTimeOut;
    private AppCompatButton btnRetry;
    private Activity mActivity;
    /**
     * View type constants returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder.
     */
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;
    /**
     * True while the empty footer item sits at the end of the list. getItemViewType uses it to
     * render that last position as a loading row.
     */
    private boolean isLoadingAdded = false;
    /**
     * One-based page number of the comment request most recently sent. It is reset to 1 on open,
     * retry and send, and incremented by the scroll listener before each later page.
     */
    private int indexPage = 1;
    /**
     * Rows waiting to be handed to the comments adapter. It is cleared before each request, so it
     * holds only the page that just arrived when addAll passes it on.
     */
    private ArrayList<Comment> mCommentList = new ArrayList<>();
    /**
     * Set when a comment dialog is shown and cleared only after the close animation delay. It
     * keeps taps and the notification flag from opening a second dialog over the first.
     */
    private boolean isDialogOpen = false;
    /**
     * Id of the last download started through PRDownloader. DownloadFile checks its status before
     * starting another, and the error callback resets it to 0.
     */
    private int downloadId = 0;
    /**
     * Progress dialog from GlobalData.ShowProgress. It is either passed to AddWaterMark when the
     * download completes or hidden when the download fails.
     */
    private Dialog mDialog = null;

    @Override
    public int getItemViewType(int position) {
        // Only the final position can be a loading row, and only while the footer flag is set. For
        // example, with 11 entries and the flag true, position 10 is the loading row and positions
        // 0 to 9 are videos.
        return (position == mVideoFeedList.size() - 1 && isLoadingAdded) ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    private String[] mUrl = new String[]{
            "http://cdn-one.example/videos/video/1552040625.mp4",
            "https://media-two.example/media/sohnea/sample.mp4",
            "http://cdn-one.example/videos/video/1552040625.mp4",
            "https://media-two.example/media/photo/sample.mp4",
            "http://cdn-one.example/videos/video/1552040625.mp4",
            "https://media-two.example/media/multiplepuzzle/sample.mp4",
            "http://cdn-one.example/videos/video/1552040625.mp4",
            "https://media-two.example/media/slowmotion/sample.mp4",
            "http://cdn-one.example/videos/video/1552040625.mp4",
            "https://media-two.example/media/kyabaat/sample.mp4",
            "http://cdn-one.example/videos/video/1552040625.mp4",
            "https://media-two.example/media/koka/sample.mp4",
            "http://cdn-one.example/videos/video/1552040625.mp4",
            "https://media-two.example/media/chokidar/sample.mp4",
            "https://media-two.example/media/puzzle/sample.mp4"

    };


    /**
     * Starts with an empty list. The TinyDB built on the activity is read for is_login, user_id
     * and user_token throughout the adapter.
     */
    public VideoFeedAdapter(Activity mActivity) {
        this.mActivity = mActivity;
        mVideoFeedList = new ArrayList<>();
        mTinyDb = new TinyDB(this.mActivity);

    }

    /**
     * Video rows inflate item_video_details into a player holder. Loading rows inflate
     * item_load_more into a LoadingViewHolder.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case VIEW_TYPE_ITEM:
                viewHolder = getViewHolder(parent, inflater);
                break;
            case VIEW_TYPE_LOADING:
                View v2 = inflater.inflate(R.layout.item_load_more, parent, false);
                viewHolder = new LoadingViewHolder(v2);
                break;
        }
        return viewHolder;
    }

    /**
     * Wraps the inflated video row layout in a SimplePlayerViewHolder, whose constructor looks up
     * all the row's child views.
     */
    private RecyclerView.ViewHolder getViewHolder(ViewGroup parent, LayoutInflater inflater) {
        RecyclerView.ViewHolder viewHolder;
        View v1 = inflater.inflate(R.layout.item_video_details, parent, false);
        viewHolder = new SimplePlayerViewHolder(v1);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // Every bind sets all texts, icons and visibility explicitly and replaces every click
        // listener. A recycled holder therefore shows only the new item, and the listeners capture
        // the current VideoFeed and position.
        switch (getItemViewType(position)) {
            case VIEW_TYPE_ITEM:
                final SimplePlayerViewHolder itemHolder = (SimplePlayerViewHolder) holder;
                final VideoFeed mVideoFeed = mVideoFeedList.get(position);
                final Owner mVideoOwner = mVideoFeed.getOwner();
                final Sound mSound = mVideoFeed.getSound();
                mVideoFeed.getSound().getOwner();

                // Stores the video URI for the later Toro initialize call. bind also calls
                // GlobalData.VideoViewDownloadCount with true, which happens again whenever the
                // row is bound.
                itemHolder.bind(Uri.parse(mVideoFeed.getVideoUrl()), mVideoFeed.getId());
                itemHolder.txtUserName.setText(mVideoOwner.getUserName());
                // The like, comment and download counts come from Number fields and are formatted
                // by FileUtils.ApplyFormat from their int values.
                itemHolder.txtLikes.setText(FileUtils.ApplyFormat(mVideoFeed.getNoOfLikes().intValue()));
                itemHolder.txtComments.setText(FileUtils.ApplyFormat(mVideoFeed.getNoOfComments().intValue()));
                itemHolder.txtDownload.setText(FileUtils.ApplyFormat(mVideoFeed.getDownloads().intValue()));
                // Both follow controls are hidden once the viewer already follows the owner;
                // callFollowApi hides them the same way after a successful follow.
                if (mVideoFeed.isFollowing()) {
                    itemHolder.txtFollow.setVisibility(View.GONE);
                    itemHolder.imgAddFriend.setVisibility(View.GONE);
                } else {
                    itemHolder.txtFollow.setVisibility(View.VISIBLE);
                    itemHolder.imgAddFriend.setVisibility(View.VISIBLE);
                }
                String mDescription = mVideoFeed.getDescription();
                // A null or empty description hides the text view entirely. Otherwise
                // HashTag.SetText builds the displayed text, and the movement method set in the
                // holder lets its clickable parts respond.
                if (mDescription != null && !mDescription.isEmpty()) {
                    itemHolder.txtDescription.setVisibility(View.VISIBLE);
                    itemHolder.txtDescription.setText(HashTag.SetText(mActivity, mDescription));
                } else {
                    itemHolder.txtDescription.setVisibility(View.GONE);
                }
                itemHolder.txtSong.setText(mSound.getName());
                // Loads the owner's avatar at 100x100 with a placeholder and error image and no
                // disk cache, so the image is fetched again rather than read from disk.
                Glide.with(mActivity).load(mVideoOwner.getImageUrl())
                        .placeholder(R.drawable.photo)
                        .error(R.drawable.photo)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .override(100, 100)
                        .centerCrop()
                        .thumbnail(0.6f)
                        .into(itemHolder.iv_profile);
                LogUtil.w("LikedUser", "Liked : " + mVideoFeed.isLiked() + "\tUser : " + mVideoOwner.getUserName());
                // Shows the static heart that matches the current liked state. The tap handler
                // swaps in a frame animation and later restores one of these two images.
                if (mVideoFeed.isLiked()) {
                    itemHolder.imgLike.setBackgroundResource(R.drawable.ic_like_emoji_red);
                } else {
                    itemHolder.imgLike.setBackgroundResource(R.drawable.ic_like_emoji);
                }

                // The song art and the song row open the same sound screen, passing the sound id
                // and the Sound object.
                itemHolder.layoutSongsArt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NavigationsUtil.openTagSoundActiivty(mActivity, mSound.getId(), false, mSound);
                    }
                });

                itemHolder.layoutSong.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NavigationsUtil.openTagSoundActiivty(mActivity, mSound.getId(), false, mSound);
                    }
                });
                // NotificationFragment.isDirectOpenComment acts as a one-shot request. The first
                // video row bound while it is set opens its own comment dialog and clears the
                // flag, so later binds do not reopen it.
                if (NotificationFragment.isDirectOpenComment && !isDialogOpen) {
                    NotificationFragment.isDirectOpenComment = false;
                    tmpTxtComments = itemHolder.txtComments;
                    OpenCommentDialog1(mVideoFeed);
                }
                // The comment button does nothing while a dialog is already open or still closing.
                // Otherwise it records this row's counter and opens the dialog for this video.
                itemHolder.layoutComments.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!isDialogOpen) {
                            tmpTxtComments = itemHolder.txtComments;
                            OpenCommentDialog1(mVideoFeed);
                        }
                    }
                });


                itemHolder.imgLike.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Liking needs the is_login flag in TinyDB. Without it the tap only opens
                        // the sign-in screen, and no animation or request happens.
                        if (mTinyDb.getBoolean("is_login")) {
                            // The like button stays disabled until the response re-enables it,
                            // so taps during the animation and request cannot send a second
                            // request.
                            itemHolder.imgLike.setEnabled(false);
                            long time;
                            // Picks the animation from the current state: a liked video plays the
                            // reverse animation and waits 490 ms, while an unliked one plays the
                            // heart animation and waits 850 ms. The chosen time also sets the
                            // handler delay below.
                            if (mVideoFeed.isLiked()) {
                                itemHolder.imgLike.setBackgroundResource(R.drawable.hearanimation_reverse);
                                time = 490;
                            } else {
                                itemHolder.imgLike.setBackgroundResource(R.drawable.heart_animation);
                                time = 850;
                            }

                            // The cast holds because the background was set to an animation
                            // resource just above. Starting it gives feedback before the server
                            // has answered.
                            AnimationDrawable frameAnimation = (AnimationDrawable) itemHolder.imgLike.getBackground();
                            frameAnimation.start();

                            // Send the request once the like animation has finished
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (NetworkManager.isInternetConnected(mActivity)) {
                                        // Sends the opposite of the current state, so a liked
                                        // video gets a dislike request. The model only changes
                                        // when the response succeeds.
                                        VideoLikedRequest(!mVideoFeed.isLiked(), itemHolder.txtLikes, itemHolder.imgLike, mVideoFeed, position);
                                    } else {
                                        // Without a connection no request is sent. The heart goes
                                        // back to the static image for the unchanged state and the
                                        // button accepts taps again.
                                        itemHolder.imgLike.setBackgroundResource(mVideoFeed.isLiked() ? R.drawable.ic_like_emoji_red : R.drawable.ic_like_emoji);
                                        itemHolder.imgLike.setEnabled(true);
                                    }
                                }
                            }, time);


                        } else {
                            NavigationsUtil.openSignInActivity(mActivity);
                        }
                    }
                });

                // The viewer is the owner when the owner id equals the stored user_id. Owners get
                // the profile share icon, no download count and a privacy badge for PRIVATE or
                // FRIENDS videos; any other privacy value hides the badge.
                final boolean isOwner = mVideoFeed.getOwner().getId().equals(mTinyDb.getString("user_id"));
                if (isOwner) {
                    itemHolder.imgShare.setBackgroundResource(R.drawable.ic_share_profile);
                    itemHolder.txtDownload.setVisibility(View.INVISIBLE);
                    itemHolder.layoutPrivacyStatus.setVisibility(View.VISIBLE);
                    if (mVideoFeed.getPrivacy().equals("PRIVATE")) {
                        itemHolder.imgPrivacy.setImageResource(R.drawable.ic_private);
                        itemHolder.txtPrivacyStatus.setText("Private");
                    } else if (mVideoFeed.getPrivacy().equals("FRIENDS")) {
                        itemHolder.imgPrivacy.setImageResource(R.drawable.ic_friends_only);
                        itemHolder.txtPrivacyStatus.setText("Friends Only");
                    } else {
                        itemHolder.layoutPrivacyStatus.setVisibility(View.GONE);

                    }

                } else {
                    itemHolder.imgShare.setBackgroundResource(R.drawable.ic_share);
                    itemHolder.txtDownload.setVisibility(View.VISIBLE);
                    itemHolder.layoutPrivacyStatus.setVisibility(View.GONE);
                }

                itemHolder.layoutShare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Sharing needs both storage permissions. Without them the tap only
                        // requests the permissions, so the user must tap again after granting.
                        if (checkPermission()) {
                            // Playback pauses before the sheet opens. This row's download counter
                            // is kept so DownloadFile can raise it once the share goes ahead.
                            itemHolder.pause();
                            tmpTxtDownloadCount = itemHolder.txtDownload;
                            OpenShareDialog(mVideoFeed);
                        } else {
                            requestPermission();
                        }

                    }
                });

                itemHolder.layoutProfile.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The profile area and the user name both open the owner's profile,
                        // passing the owner id and this row's bound position.
                        NavigationsUtil.openAnotherUserProfile(mActivity, mVideoOwner.getId(), position);
                    }
                });

                itemHolder.txtUserName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NavigationsUtil.openAnotherUserProfile(mActivity, mVideoOwner.getId(), position);
                    }
                });

                itemHolder.txtFollow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Follow goes through callFollowApi, which handles the missing token and
                        // offline cases and hides the follow controls on success.
                        callFollowApi(position, mVideoFeed, itemHolder);
                    }
                });

                itemHolder.lout_earning.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LogUtil.e("lout_earning", "In..");

                        // The earnings screen requires a non-empty user_token; an empty token
                        // sends the user to sign-in instead.
                        if (mTinyDb.getString("user_token").equalsIgnoreCase(""))
                            NavigationsUtil.openSignInActivity(mActivity);
                        else {
                            Intent mIntent = new Intent(mActivity, EarningActivity.class);
                            mActivity.startActivity(mIntent);
                        }
                    }
                });

                break;
            // The loading row has no data. GlobalData.LoadMoreData animates its logo image.
            case VIEW_TYPE_LOADING:
                LoadingViewHolder itemHolderLoading = (LoadingViewHolder) holder;
                GlobalData.LoadMoreData(mActivity, itemHolderLoading.imgLogo);
                LogUtil.d("LoadingView", "********************************************");
                break;
        }
    }

    /**
     * Returns true only when both the write and the read storage permissions are granted.
     */
    private boolean checkPermission() {
        int writeResult = ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readResult = ContextCompat.checkSelfPermission(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE);
        return writeResult == PackageManager.PERMISSION_GRANTED && readResult == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for both storage permissions with request code 253. The result goes to the activity's
     * permission callback, not back into this adapter.
     */
    private void requestPermission() {
        ActivityCompat.requestPermissions(mActivity, new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE}, 253);
    }

    @Override
    public int getItemCount() {
        // The count includes the loading footer when it is present.
        return mVideoFeedList == null ? 0 : mVideoFeedList.size();
    }

    /**
     * Appends one item and notifies an insert at the new last index, so the RecyclerView animates
     * only that row.
     */
    public void add(VideoFeed mc) {
        mVideoFeedList.add(mc);
        notifyItemInserted(mVideoFeedList.size() - 1);
    }

    /**
     * The parameter hides the field of the same name. Each element goes through add, so every
     * insert is notified separately and lands after any existing items.
     */
    public void addAll(ArrayList<VideoFeed> mVideoFeedList) {
        for (VideoFeed mc : mVideoFeedList) {
            add(mc);
        }
    }

    /**
     * Looks the item up with indexOf, which relies on VideoFeed equality. An item not in the list
     * is ignored.
     */
    public void remove(VideoFeed r) {
        int position = mVideoFeedList.indexOf(r);
        if (position > -1) {
            mVideoFeedList.remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * Clears the footer flag first so getItemViewType stops treating the last row as loading. It
     * then removes the head item until the list is empty, notifying each removal.
     */
    public void clear() {
        isLoadingAdded = false;
        while (getItemCount() > 0) {
            remove(getItem(0));
        }
    }

    /**
     * Appends an empty VideoFeed and sets the flag. Because only the last position renders as
     * loading, this must be called after the real items are added.
     */
    public void addLoadingFooter() {
        isLoadingAdded = true;
        add(new VideoFeed());
    }

    /**
     * Removes whatever sits at the last position when it is non-null, relying on the footer being
     * last. The flag is cleared before the removal.
     */
    public void removeLoadingFooter() {
        isLoadingAdded = false;

        int position = mVideoFeedList.size() - 1;
        VideoFeed result = getItem(position);

        if (result != null) {
            mVideoFeedList.remove(position);
            notifyItemRemoved(position);
        }
    }

    public boolean isLoadingAdded() {
        return isLoadingAdded;
    }

    /**
     * Replaces the item at pos and redraws only that row; pos must be a valid index in the current
     * list.
     */
    public void UpdateItem(int pos, VideoFeed mVideoFeed) {
        mVideoFeedList.set(pos, mVideoFeed);
        notifyItemChanged(pos);
    }

    /**
     * Direct list access with no bounds check, used by clear and removeLoadingFooter.
     */
    public VideoFeed getItem(int position) {
        return mVideoFeedList.get(position);
    }

    /**
     * Chooses the like or dislike endpoint from isLike and reads the token from a fresh TinyDB. On
     * success the label, icon and model move by one; on an HTTP error or network failure the icon
     * goes back to the unchanged state. The button is re-enabled in each of these paths.
     */
    private void VideoLikedRequest(final boolean isLike, final TextView txtLike, final ImageView imgLike, final VideoFeed mVideoFeed, final int position) {
        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        final String mVideoId = mVideoFeed.getId();
        String authToken = (new TinyDB(mActivity)).getString("user_token");
        Call<ResponseBody> call;
        if (isLike) {
            call = apiService.callLikeVideo(authToken, mVideoId);
        } else {
            call = apiService.callDisLikeVideo(authToken, mVideoId);
        }
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if (response != null) {
                        if (response.isSuccessful()) {
                            if (isLike) {
                                // The label is computed from the old count before the model is
                                // updated, so both end up equal. For example, 41 likes becomes 42
                                // both on screen and in the VideoFeed.
                                txtLike.setText(FileUtils.ApplyFormat(mVideoFeed.getNoOfLikes().intValue() + 1));
                                imgLike.setBackgroundResource(R.drawable.ic_like_emoji_red);
                                mVideoFeed.setLiked(true);
                                mVideoFeed.setNoOfLikes(mVideoFeed.getNoOfLikes().intValue() + 1);
                            } else {
                                txtLike.setText(FileUtils.ApplyFormat(mVideoFeed.getNoOfLikes().intValue() - 1));
                                imgLike.setBackgroundResource(R.drawable.ic_like_emoji);
                                mVideoFeed.setLiked(false);
                                mVideoFeed.setNoOfLikes(mVideoFeed.getNoOfLikes().intValue() - 1);
                            }
                            imgLike.setEnabled(true);
                        } else {
                            // the like did not change: the heart shows the old state and takes taps again
                            imgLike.setBackgroundResource(mVideoFeed.isLiked() ? R.drawable.ic_like_emoji_red : R.drawable.ic_like_emoji);
                            imgLike.setEnabled(true);
                            try {
                                Gson gson = new GsonBuilder().create();
                                // Parses the error body into ErrorPojoClass and shows its message.
                                // IOException is caught here, and other parse failures are caught
                                // by the outer catch.
                                ErrorPojoClass mError = gson.fromJson(response.errorBody().string(), ErrorPojoClass.class);
                                GlobalData.showAlert(mActivity, mError.getMessage());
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
                LogUtil.e("TAG", t.toString());
                imgLike.setBackgroundResource(mVideoFeed.isLiked() ? R.drawable.ic_like_emoji_red : R.drawable.ic_like_emoji);
                imgLike.setEnabled(true);
            }
        });
    }

    /**
     * Sends one comment request: with isAdded it posts the typed comment, otherwise it fetches the
     * page in indexPage. Either response is parsed as a CommentModel page. isFirstPage controls
     * the spinner and whether the footer is handled as a fresh list or an appended page.
     */
    private void CommentsRequest(final boolean isAdded, final boolean isFirstPage, final ImageView mProgressBar, final VideoFeed mVideoFeed, final AppCompatTextView txtTotalComments) {

        // Offline, no request is sent and the dialog's timeout panel with its retry button is
        // shown.
        if (NetworkManager.isInternetConnected(mActivity)) {
            if (isFirstPage) {
                mProgressBar.setVisibility(View.VISIBLE);
            }
            ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);

            Call<ResponseBody> call;
            if (isAdded) {
                // The body is a JSON object with the trimmed text under "comment". It is built
                // synchronously, so it captures the text before imgSend's click handler clears the
                // field.
                JSONObject jsonObject = new JSONObject();

                try {
                    jsonObject.put("comment", edComments.getText().toString().trim());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());

                call = apiService.callAddComments(mTinyDb.getString("user_token"), mVideoFeed.getId(), body, indexPage);
            } else {
                // Without a token the request uses the overload that takes no auth; with one it
                // sends the token as well.
                if (mTinyDb.getString("user_token").equalsIgnoreCase("")) {
                    call = apiService.callGetCommentsList(mVideoFeed.getId(), indexPage);
                } else {
                    call = apiService.callGetCommentsList(mTinyDb.getString("user_token"), mVideoFeed.getId(), indexPage);
                }
            }

            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // The spinner is shown and hidden only for first-page requests. Later pages
                    // rely on the list footer instead.
                    if (isFirstPage) {
                        mProgressBar.setVisibility(View.GONE);
                    }
                    try {
                        if (response != null) {
                            if (response.isSuccessful()) {
                                Gson gson = new GsonBuilder().create();
                                CommentModel mTotalRow = gson.fromJson(response.body().string(), CommentModel.class);

                                // A page with rows shows the list and total label. An empty page
                                // hides the list and shows the no-comments text.
                                if (mTotalRow.getRows().size() > 0) {
                                    rvCommentsList.setVisibility(View.VISIBLE);
                                    txtTotalComments.setVisibility(View.VISIBLE);
                                    txtNoComments.setVisibility(View.GONE);


                                    // TOTAL_PAGE is the ceiling of records divided by page size.
                                    // With 45 records and a page size of 20, 45 % 20 = 5, so
                                    // TOTAL_PAGE = 45 / 20 + 1 = 3; with 40 records it is exactly
                                    // 2.
                                    int mMod = mTotalRow.getTotalRecords().intValue() % mTotalRow.getPageSize().intValue();
                                    if (mMod == 0) {
                                        TOTAL_PAGE = mTotalRow.getTotalRecords().intValue() / mTotalRow.getPageSize().intValue();
                                    } else {
                                        TOTAL_PAGE = (mTotalRow.getTotalRecords().intValue() / mTotalRow.getPageSize().intValue()) + 1;
                                    }

                                    // Once the requested page reaches the last page, isLastPage
                                    // stops the scroll listener from asking for more.
                                    if (indexPage >= TOTAL_PAGE) {
                                        isLastPage = true;
                                    }

                                    // The server total updates the dialog label, the VideoFeed
                                    // count and the counter of the row that opened the dialog, so
                                    // the feed stays in step after a new comment.
                                    txtTotalComments.setText(String.format(mActivity.getString(R.string.lbl_view_all), FileUtils.ApplyFormat(mTotalRow.getTotalRecords().intValue())));
                                    mVideoFeed.setNoOfComments(mTotalRow.getTotalRecords());
                                    tmpTxtComments.setText(FileUtils.ApplyFormat(mVideoFeed.getNoOfComments().intValue()));
                                    // mCommentList was cleared before the request, so it now holds
                                    // just this page. On the first page the adapter was also
                                    // cleared, so it receives exactly page 1, plus a footer while
                                    // more pages remain.
                                    mCommentList.addAll(mTotalRow.getRows());
                                    if (isFirstPage) {
                                        mCommentsAdapter.addAll(mCommentList);
                                        if (indexPage < TOTAL_PAGE) {
                                            mCommentsAdapter.addLoadingFooter();
                                        } else {
                                            isLastPage = true;
                                        }
                                        LogUtil.w("VideoPostFeed", "FirstPage...********* " + isLastPage + "\t\tTOTAL_PAGE : " + TOTAL_PAGE);
                                    } else {
                                        // On later pages the footer is removed before appending so
                                        // it stays last. isLoading is cleared to let the scroll
                                        // listener ask again, and a new footer follows unless this
                                        // was the final page.
                                        if (mCommentsAdapter.isLoadingAdded()) {
                                            mCommentsAdapter.removeLoadingFooter();
                                        }
                                        isLoading = false;
                                        mCommentsAdapter.addAll(mCommentList);
                                        if (indexPage != TOTAL_PAGE) {
                                            mCommentsAdapter.addLoadingFooter();
                                        } else {
                                            isLastPage = true;
                                        }
                                    }
                                } else {
                                    rvCommentsList.setVisibility(View.GONE);
                                    txtTotalComments.setVisibility(View.GONE);
                                    txtNoComments.setVisibility(View.VISIBLE);
                                }
                            } else {
                                // Non-2xx replies show the server's error message in an alert.
                                try {
                                    Gson gson = new GsonBuilder().create();
                                    ErrorPojoClass mError = gson.fromJson(response.errorBody().string(), ErrorPojoClass.class);
                                    GlobalData.showAlert(mActivity, mError.getMessage());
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
                    // The spinner is hidden on any failure. Only IOException, such as a timeout or
                    // no route, brings up the retry panel.
                    mProgressBar.setVisibility(View.GONE);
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

    /**
     * Shows a bottom sheet of share targets. Each target calls DownloadFile with its own flag and
     * then dismisses the sheet; "DOWNLOAD" only saves, "NA" is used for the generic option, and
     * the other flags are app package or action strings that GlobalData checks and shares to.
     */
    private void OpenShareDialog(final VideoFeed mVideoFeed) {
        final BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(mActivity, R.style.SheetDialog);
        View sheetView = mActivity.getLayoutInflater().inflate(R.layout.dialog_share, null);
        mBottomSheetDialog.setContentView(sheetView);
        mBottomSheetDialog.show();
        final AppCompatTextView btnCancel = sheetView.findViewById(R.id.btnCancel);
        final LinearLayout layoutDownload = sheetView.findViewById(R.id.layoutDownload),
                layoutFacebook = sheetView.findViewById(R.id.layoutFacebook),
                layoutInstragam = sheetView.findViewById(R.id.layoutInstragam),
                layoutStroies = sheetView.findViewById(R.id.layoutStroies),
                layoutMessanger = sheetView.findViewById(R.id.layoutMessanger),
                layoutTwitter = sheetView.findViewById(R.id.layoutTwitter),
                layoutWhatsapp = sheetView.findViewById(R.id.layoutWhatsapp),
                layoutMore = sheetView.findViewById(R.id.layoutMore),
                layoutEditLayout = sheetView.findViewById(R.id.layoutEditLayout),
                layoutPrivacy = sheetView.findViewById(R.id.layoutPrivacy),
                layoutDelete = sheetView.findViewById(R.id.layoutDelete);

        // The edit section is shown only when the stored user_id matches the video owner.
        boolean isOwner = mVideoFeed.getOwner().getId().equals(mTinyDb.getString("user_id"));
        if (isOwner) {
            layoutEditLayout.setVisibility(View.VISIBLE);
        } else {
            layoutEditLayout.setVisibility(View.GONE);
        }

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBottomSheetDialog.dismiss();
            }
        });

        layoutDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing the sheet right after the call does not stop the download, which runs
                // on with its own progress dialog.
                DownloadFile(mActivity, mVideoFeed, "DOWNLOAD");
                mBottomSheetDialog.dismiss();
            }
        });

        layoutFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DownloadFile(mActivity, mVideoFeed, "com.facebook.katana");
                mBottomSheetDialog.dismiss();
            }
        });

        layoutInstragam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DownloadFile(mActivity, mVideoFeed, "com.instagram.android");
                mBottomSheetDialog.dismiss();
            }
        });

        layoutStroies.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DownloadFile(mActivity, mVideoFeed, "com.instagram.share.ADD_TO_STORY");
                mBottomSheetDialog.dismiss();
            }
        });

        layoutMessanger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DownloadFile(mActivity, mVideoFeed, "com.facebook.orca");
                mBottomSheetDialog.dismiss();
            }
        });

        layoutTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DownloadFile(mActivity, mVideoFeed, "com.twitter.android");
                mBottomSheetDialog.dismiss();
            }
        });

        layoutWhatsapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DownloadFile(mActivity, mVideoFeed, "com.whatsapp");
                mBottomSheetDialog.dismiss();
            }
        });


        layoutMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DownloadFile(mActivity, mVideoFeed, "NA");
                mBottomSheetDialog.dismiss();
            }
        });

        layoutDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletion runs through DeleteVideo, whose callback removes the row and records
                // the change on success.
                DeleteVideo(mVideoFeed);
                mBottomSheetDialog.dismiss();
            }
        });

        layoutPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Saves the current privacy in the static field and passes it along with the
                // update flag, video id and list index. PrivacySelectionActivity then has what it
                // needs to update this item.
                mChangeStatus = mVideoFeed.getPrivacy();
                Intent mIntent = new Intent(mActivity, PrivacySelectionActivity.class);
                mIntent.putExtra("DEF_PRIVACY", mChangeStatus);
                mIntent.putExtra("isUpdate", true);
                mIntent.putExtra("mVideoId", mVideoFeed.getId());
                mIntent.putExtra("mPosition", mVideoFeedList.indexOf(mVideoFeed));

                mActivity.startActivity(mIntent);
                mBottomSheetDialog.dismiss();
            }
        });
    }

    /**
     * First checks for a copy already saved under the video's id. If one exists it is shared at
     * once; otherwise the video is downloaded with a progress dialog, and the completion handler
     * passes the file to GlobalData.AddWaterMark. The activity parameter hides the field of the
     * same name.
     */
    private void DownloadFile(final Activity mActivity, final VideoFeed mVideoFeed, final String shareFlag) {
        final String fileName = GlobalData.GetFileName(mVideoFeed.getVideoUrl(), true);
        File mFile = new File(FileUtils.getDownloadVideoSavePath(mActivity, false, false) + File.separator + FileUtils.GetVideoName(mActivity, mVideoFeed.getId()));
        if (mFile.exists()) {
            // The download count and its server call only change when the target app is installed
            // or the flag is a plain download.
            if (GlobalData.isAppInstalled(mActivity, shareFlag) || shareFlag.equals("DOWNLOAD")) {
                mVideoFeed.setDownloads(mVideoFeed.getDownloads().intValue() + 1);
                tmpTxtDownloadCount.setText(FileUtils.ApplyFormat(mVideoFeed.getDownloads().intValue()));
                GlobalData.VideoViewDownloadCount(mActivity, false, mVideoFeed.getId());
            }
            GlobalData.ShareVideo(mActivity, shareFlag, mFile.getAbsolutePath());
        } else {
            // One stored id guards every download. A running download makes this call return, and
            // a paused one is resumed, whatever video was asked for.
            if (Status.RUNNING == PRDownloader.getStatus(downloadId)) {
                return;
            }

            if (Status.PAUSED == PRDownloader.getStatus(downloadId)) {
                PRDownloader.resume(downloadId);
                return;
            }
            mDialog = GlobalData.ShowProgress(mActivity);
            downloadId = PRDownloader.download(mVideoFeed.getVideoUrl(), FileUtils.getDownloadVideoSavePath(mActivity, false, true), fileName)
                    .build()
                    .setOnStartOrResumeListener(new OnStartOrResumeListener() {
                        @Override
                        public void onStartOrResume() {
                        }
                    })
                    .setOnPauseListener(new OnPauseListener() {
                        @Override
                        public void onPause() {
                        }
                    })
                    .setOnCancelListener(new OnCancelListener() {
                        @Override
                        public void onCancel() {
                        }
                    })
                    .setOnProgressListener(new OnProgressListener() {
                        @Override
                        public void onProgress(final Progress progress) {
                            // PRDownloader progress is posted to the UI thread before the shared
                            // progress view is updated.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Multiplying before dividing keeps the integer percent exact.
                                    // For example, 5,000,000 of 20,000,000 bytes gives 500,000,000
                                    // / 20,000,000 = 25.
                                    long progressPercent = progress.currentBytes * 100 / progress.totalBytes;
                                    LogUtil.w("DownloadVideo", "Percent : " + progressPercent + "%");
                                    GlobalData.SetProgress((int) progressPercent);
                                }
                            });
                        }
                    })
                    .start(new OnDownloadListener() {
                        @Override
                        public void onDownloadComplete() {
                            GlobalData.SetProgress(101);
                            LogUtil.e("DownloadVideo", "Download Complete Successfully");
                            // Rebuilds the path from the same directory and fileName used to start
                            // the download. The dialog, share flag and row counter go to
                            // AddWaterMark so it can finish the share and count it.
                            String mDownloadPath = FileUtils.getDownloadVideoSavePath(mActivity, false, true) + File.separator + fileName;
                            File mFile = new File(mDownloadPath);
                            GlobalData.AddWaterMark(mActivity, mFile.getAbsolutePath(), mVideoFeed, mDialog, shareFlag, tmpTxtDownloadCount);
                        }

                        @Override
                        public void onError(com.downloader.Error error) {

                            // Hides the dialog and resets the id so the next tap starts a new
                            // download instead of hitting the status checks.
                            GlobalData.HideDialog(mDialog);
                            downloadId = 0;
                            LogUtil.w("DownloadVideo", "Download Video Error : " + error + "\t" + mVideoFeed.getVideoUrl());
                            // Remove the partially downloaded file
                            File mDownloadPath = new File(FileUtils.getDownloadVideoSavePath(mActivity, false, true) + File.separator + fileName);
                            Log.v("DownloadVideo", "mDownloadPath PAth : " + mDownloadPath.getAbsolutePath());
                            if (mDownloadPath.exists()) {
                                boolean deleted = mDownloadPath.delete();
                                Log.v("DownloadVideo", "deleted: " + deleted);
                            }
                        }
                    });
        }
    }

    /**
     * Without a token this opens sign-in; offline it shows a toast. On success the follow state is
     * taken from the response, but the follow controls are hidden whatever value comes back.
     */
    private void callFollowApi(final int position, final VideoFeed mVideoFeed, final SimplePlayerViewHolder itemHolder) {
        if (mTinyDb.getString("user_token").equalsIgnoreCase("")) {
            NavigationsUtil.openSignInActivity(mActivity);
        } else {
            if (NetworkManager.isInternetConnected(mActivity)) {
                ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
                final Owner mVideoOwner = mVideoFeed.getOwner();
                Call<ResponseBody> call = apiService.callFollowUser(mTinyDb.getString("user_token"), mVideoOwner.getId());
                call.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        try {
                            if (response != null) {
                                if (response.isSuccessful()) {
                                    Gson gson = new GsonBuilder().create();
                                    FollowData mFollowData = gson.fromJson(response.body().string(), FollowData.class);
                                    mVideoFeed.setFollowing(mFollowData.getFollow());
                                    itemHolder.txtFollow.setVisibility(View.GONE);
                                    itemHolder.imgAddFriend.setVisibility(View.GONE);

                                } else {
                                    try {
                                        Gson gson = new GsonBuilder().create();
                                        ErrorPojoClass mError = gson.fromJson(response.errorBody().string(), ErrorPojoClass.class);
                                        GlobalData.showAlert(mActivity, mError.getMessage());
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
                        LogUtil.e("TAG", t.toString());
                        // Only IOException failures show the no-network toast; other failures are
                        // just logged.
                        if (t instanceof IOException) {
                            Toast.makeText(mActivity, mActivity.getString(R.string.msg_no_network_connection), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } else {
                Toast.makeText(mActivity, mActivity.getString(R.string.msg_no_network_connection), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Builds the full-screen comment dialog, points the shared view fields at its views and
     * creates a fresh CommentsAdapter. It then resets paging and requests page 1. Closing always
     * goes through hideBottomPanel, which dismisses the dialog and clears isDialogOpen after its
     * animation.
     */
    private void OpenCommentDialog1(final VideoFeed mVideoFeed) {

        // The token is captured once when the dialog opens. Signing in while it is open does not
        // enable sending until the dialog is opened again.
        final String mAuth = mTinyDb.getString("user_token");
        final Dialog dialog = new Dialog(mActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_post_comments);

        final Window window = dialog.getWindow();
        // Resizing with the keyboard keeps the comment field visible above it.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The dialog cannot be cancelled directly. The key listener below consumes Back and turns
        // it into the animated close; other keys reach the comment field.
        dialog.setCancelable(false);

        // Copies the window attributes and forces both dimensions to match parent, repeating the
        // size set through setLayout.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(window.getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutParams);

        final LinearLayout layoutMain = dialog.findViewById(R.id.layoutMain);
        final LinearLayout ll_bottom_panel = dialog.findViewById(R.id.ll_bottom_panel);
        rvCommentsList = dialog.findViewById(R.id.rvCommentsList);
        final ImageView mProgressBar = dialog.findViewById(R.id.mProgressBar);
        edComments = dialog.findViewById(R.id.edComments);
        final AppCompatTextView txtTotalComments = dialog.findViewById(R.id.txtTotalComments);
        txtNoComments = dialog.findViewById(R.id.txtNoComments);
        final ImageView imgSend = dialog.findViewById(R.id.imgSend),
                imgClose = dialog.findViewById(R.id.imgClose);
        layoutNetworkTimeOut = dialog.findViewById(R.id.layoutNetworkTimeOut);
        btnRetry = dialog.findViewById(R.id.btnRetry);
        // Shown before the panel animation starts, so the slide-up runs on a panel that is already
        // on screen.
        dialog.show();
        showBottomPanel(ll_bottom_panel);
        isDialogOpen = true;

        // Glide plays the raw loading animation in the spinner image, which CommentsRequest shows
        // and hides.
        Glide.with(mActivity).load(R.raw.loading).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(mProgressBar);

        // Send starts greyed out and disabled; only the text watcher can enable it.
        imgSend.setColorFilter(ContextCompat.getColor(mActivity, R.color.color_bdbdbd));
        imgSend.setEnabled(false);

        // A tap on the field without a token opens sign-in on ACTION_UP. Returning false lets the
        // field handle the touch normally as well.
        edComments.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mAuth.equalsIgnoreCase("") && event.getAction() == MotionEvent.ACTION_UP) {
                    NavigationsUtil.openSignInActivity(mActivity);
                }
                return false;
            }
        });

        edComments.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Send is enabled only for non-blank trimmed text with a token present; a field
                // holding only spaces stays disabled.
                String content = s.toString().trim();

                if (content.length() == 0 || mAuth.equalsIgnoreCase("")) {
                    imgSend.setColorFilter(ContextCompat.getColor(mActivity, R.color.color_bdbdbd));
                    imgSend.setEnabled(false);
                } else {
                    imgSend.setColorFilter(ContextCompat.getColor(mActivity, R.color.color_3da5a1));
                    imgSend.setEnabled(true);
                }
            }
        });

        // Tapping outside the bottom panel runs the same animated close as the close button.
        layoutMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideBottomPanel(ll_bottom_panel, dialog);
            }
        });

        dialog.setOnKeyListener(new Dialog.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    hideBottomPanel(ll_bottom_panel, dialog);
                }
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });

        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideBottomPanel(ll_bottom_panel, dialog);

            }
        });

        // Retry clears the paging state and both lists, then asks again for page 1 with the
        // spinner.
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                indexPage = 1;
                isLastPage = false;
                isLoading = false;
                mCommentList.clear();
                mCommentsAdapter.clear();
                LogUtil.e("VideoPostFeed", "indexPage :" + indexPage);
                CommentsRequest(false, true, mProgressBar, mVideoFeed, txtTotalComments);
            }
        });

        // Send resets paging and clears both lists, because the post reply is shown as page 1. The
        // field is then cleared and lost focus, and a done action is sent to the editor.
        imgSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                indexPage = 1;
                isLastPage = false;
                isLoading = false;
                mCommentList.clear();
                mCommentsAdapter.clear();
                LogUtil.e("VideoPostFeed", "indexPage :" + indexPage);
                CommentsRequest(true, true, mProgressBar, mVideoFeed, txtTotalComments);
                edComments.getText().clear();
                edComments.clearFocus();
                edComments.onEditorAction(EditorInfo.IME_ACTION_DONE);
            }
        });

        // The list uses a vertical layout manager; the same manager is read in the scroll listener
        // to find the last visible row.
        final LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false);
        rvCommentsList.setLayoutManager(layoutManager);
        rvCommentsList.setHasFixedSize(true);
        rvCommentsList.setItemAnimator(new DefaultItemAnimator());
        rvCommentsList.setLayoutManager(layoutManager);

        // Each dialog gets a new CommentsAdapter, and the field is pointed at it so
        // CommentsRequest appends to this dialog's list.
        mCommentsAdapter = new CommentsAdapter(mActivity);
        rvCommentsList.setAdapter(mCommentsAdapter);

        // Loads the next page when the last item comes into view. For example, 5 visible + first
        // visible 15 >= 20 total triggers a request.
        rvCommentsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                LogUtil.w("VideoPostFeed", "OnSCrolled : " + visibleItemCount + "\t\t" + totalItemCount + "\t\t" + firstVisibleItemPosition + "\t\tisLoading : " + isLoading + "\t\tisLastPage: " + isLastPage);
                if (!isLoading && !isLastPage) {
                    LogUtil.w("VideoPostFeed", "In......................... 1 ");
                    if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount && firstVisibleItemPosition >= 0) {
                        LogUtil.e("VideoPostFeed", "In......................... 2 ");
                        // isLoading is set and the page advanced before the one-second delay, so
                        // further scroll events in that second cannot queue more requests.
                        isLoading = true;
                        indexPage = indexPage + 1;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The list is cleared so it holds only the next page when
                                // CommentsRequest appends it.
                                mCommentList.clear();
                                CommentsRequest(false, false, mProgressBar, mVideoFeed, txtTotalComments);
                            }
                        }, 1000);
                    }
                }
            }
        });

        //SET FIRST PAGE DATA ACCORDINGLY....
        indexPage = 1;
        // The first page starts with clean paging flags; the spinner shows because isFirstPage is
        // true.
        isLastPage = false;
        isLoading = false;
        mCommentList.clear();
        LogUtil.e("VideoPostFeed", "indexPage :" + indexPage);
        CommentsRequest(false, true, mProgressBar, mVideoFeed, txtTotalComments);
    }

    /**
     * Plays the slide-down animation, then 350 ms later dismisses the dialog, hides the panel and
     * clears isDialogOpen. Until then no other comment dialog can open.
     */
    private void hideBottomPanel(final LinearLayout ll_bottom_panel, final Dialog dialog) {
        Animation bottom_down = AnimationUtils.loadAnimation(mActivity, R.anim.bottom_down);
        ll_bottom_panel.startAnimation(bottom_down);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
                ll_bottom_panel.setVisibility(View.GONE);
                isDialogOpen = false;
            }
        }, 350);
    }

    /**
     * Makes the panel visible before starting the slide-up so the animation is drawn.
     */
    private void showBottomPanel(final LinearLayout ll_bottom_panel) {
        ll_bottom_panel.setVisibility(View.VISIBLE);
        Animation bottom_up = AnimationUtils.loadAnimation(mActivity, R.anim.bottom_up);
        ll_bottom_panel.startAnimation(bottom_up);

    }

    /**
     * On success, a delete record with the item's position is queued on
     * RalleNiaApplication.mUpdateData, and the row is then removed from this adapter.
     */
    private void DeleteVideo(final VideoFeed mVideoFeed) {
        // The list index is recorded before the row is removed, so the update carries the row's
        // old index, or -1 if it is gone. A network failure only logs and leaves the row in place.
        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        final String mVideoId = mVideoFeed.getId();
        String authToken = (new TinyDB(mActivity)).getString("user_token");
        Call<ResponseBody> call = apiService.callDeleteVideo(authToken, mVideoId);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if (response != null) {
                        if (response.isSuccessful()) {
                            UpdateData mData = new UpdateData();
                            mData.setPosition(mVideoFeedList.indexOf(mVideoFeed));
                            mData.setDelete(true);
                            mData.setPrivacyStatus("");
                            RalleNiaApplication.mUpdateData.add(mData);
                            Toast.makeText(mActivity, mActivity.getString(R.string.msg_video_delete), Toast.LENGTH_SHORT).show();
                            VideoFeedAdapter.this.remove(mVideoFeed);
                        } else {
                            try {
                                Gson gson = new GsonBuilder().create();
                                ErrorPojoClass mError = gson.fromJson(response.errorBody().string(), ErrorPojoClass.class);
                                GlobalData.showAlert(mActivity, mError.getMessage());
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
                LogUtil.e("TAG", t.toString());
            }
        });
    }

    /**
     * Holder for the footer row; only its logo image is animated when bound.
     */
    public class LoadingViewHolder extends RecyclerView.ViewHolder {
        ImageView imgLogo;

        LoadingViewHolder(View itemView) {
            super(itemView);
            imgLogo = itemView.findViewById(R.id.imgLogo);
        }
    }

    /**
     * Implements ToroPlayer so the Toro container decides which row plays, using wantsToPlay and
     * getPlayerOrder. The ExoPlayerViewHelper is created in initialize and dropped in release, and
     * play and pause do nothing while it is absent.
     */
    public class SimplePlayerViewHolder extends RecyclerView.ViewHolder implements ToroPlayer {

        Uri mediaUri;
        PlayerView playerView;
        ExoPlayerViewHelper helper;
        /**
         * Starts true, so taps are ignored until the first onPlaying callback; buffering sets it
         * back to true.
         */
        private boolean isBuffering = true;
        private ToroPlayer.EventListener listener = null;
        private SymmetricProgressBar progressBar;
        View viewLine;
        AppCompatTextView txtUserName, txtSong, txtDescription, txtLikes, txtDownload, txtFollow,txtComments;
        ImageView imgAddFriend;
        LinearLayout layoutComments, layoutPrivacyStatus;
        FrameLayout layoutProfile, layoutSongsArt;
        LinearLayout layoutShare;
        ImageView imgShare;
        AppCompatTextView txtPrivacyStatus;
        ImageView imgPrivacy, imgLike;
        private CircleImageView iv_profile;
        private LinearLayout layoutSong;
        LinearLayout layoutMain,lout_earning;
        private ImageView icPlayPause;
        String videoId;


        SimplePlayerViewHolder(View itemView) {
            super(itemView);
            this.playerView = itemView.findViewById(R.id.player);
            this.progressBar = itemView.findViewById(R.id.prload);

            viewLine = itemView.findViewById(R.id.viewLine);
            txtUserName = itemView.findViewById(R.id.txtUserName);
            txtSong = itemView.findViewById(R.id.txtSong);
            txtDescription = itemView.findViewById(R.id.txtDescription);
            txtLikes = itemView.findViewById(R.id.txtLikes);
            txtComments = itemView.findViewById(R.id.txtComments);
            txtDownload = itemView.findViewById(R.id.txtDownload);
            txtFollow = itemView.findViewById(R.id.txtFollow);
            imgAddFriend = itemView.findViewById(R.id.imgAddFriend);
            layoutComments = itemView.findViewById(R.id.layoutComments);
            layoutPrivacyStatus = itemView.findViewById(R.id.layoutPrivacyStatus);
            layoutProfile = itemView.findViewById(R.id.layoutProfile);
            layoutSongsArt = itemView.findViewById(R.id.layoutSongsArt);
            layoutShare = itemView.findViewById(R.id.layoutShare);
            imgShare = itemView.findViewById(R.id.imgShare);
            txtPrivacyStatus = itemView.findViewById(R.id.txtPrivacyStatus);
            imgPrivacy = itemView.findViewById(R.id.imgPrivacy);
            imgLike = itemView.findViewById(R.id.imgLike);
            iv_profile = itemView.findViewById(R.id.iv_profile);
            layoutMain = itemView.findViewById(R.id.layoutMain);
            lout_earning = itemView.findViewById(R.id.lout_earning);
            icPlayPause = itemView.findViewById(R.id.icPlayPause);
            layoutSong = itemView.findViewById(R.id.layoutSong);
            txtSong.setSelected(true);
            // Lets the clickable parts of the description respond to taps.
            txtDescription.setMovementMethod(LinkMovementMethod.getInstance());

            // Inside the sound detail screen the progress bar, overlay and divider lose their
            // margins. The casts rely on those views sitting in FrameLayout parents.
            if (mActivity instanceof TagSoundDetailsActivity) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) progressBar.getLayoutParams();
                params.setMargins(0, 0, 0, 0);
                progressBar.setLayoutParams(params);

                FrameLayout.LayoutParams params1 = (FrameLayout.LayoutParams) layoutMain.getLayoutParams();
                params1.setMargins(0, 0, 0, 0);
                layoutMain.setLayoutParams(params1);

                FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams) viewLine.getLayoutParams();
                params2.setMargins(0, 0, 0, 0);
                viewLine.setLayoutParams(params2);
            }

            // A tap while not buffering toggles playback: pausing shows the play icon with a
            // zoom-out animation, and resuming hides it.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LogUtil.w("VideoFeedAdapterExo", "Play :" + isPlaying() + "\tisBuffering : " + isBuffering);
                    if (!isBuffering) {
                        if (isPlaying()) {
                            icPlayPause.setVisibility(View.VISIBLE);
                            Animation animZoomOut = AnimationUtils.loadAnimation(mActivity, R.anim.zoom_out);
                            icPlayPause.startAnimation(animZoomOut);
                            pause();
                        } else {
                            icPlayPause.setVisibility(View.GONE);
                            play();
                        }
                    }
                }
            });
        }

        @Override
        public View getPlayerView() {
            LogUtil.e("VideoFeedAdapterExo", "--------- getPlayerView()");
            return playerView;
        }

        @Override
        public PlaybackInfo getCurrentPlaybackInfo() {
            LogUtil.e("VideoFeedAdapterExo", "--------- getCurrentPlaybackInfo()");
            // With no helper yet, an empty PlaybackInfo is returned, meaning playback starts from
            // the default position.
            return helper != null ? helper.getLatestPlaybackInfo() : new PlaybackInfo();
        }

        @Override
        public void initialize(@NonNull Container container, @Nullable PlaybackInfo playbackInfo) {
            LogUtil.e("VideoFeedAdapterExo", "--------- initialize() 1******" + mediaUri);
            // The helper is built only once until release and uses the URI from the last bind, so
            // bind must run before initialize. The listener is attached once, when it is first
            // created.
            if (helper == null) {
                LogUtil.e("VideoFeedAdapterExo", "--------- initialize() ******* 2 m" + mediaUri);
                helper = new ExoPlayerViewHelper(this, mediaUri, /* extension= */ null, RalleNiaApplication.config);

                if (listener == null) {
                    listener = new ToroPlayer.EventListener() {
                        @Override
                        public void onFirstFrameRendered() {
                            LogUtil.e("VideoFeedAdapterExo", "--------- onFirstFrameRendered()");
                        }

                        @Override
                        public void onBuffering() {

                            LogUtil.e("VideoFeedAdapterExo", "--------- onBuffering() : " + mediaUri);

                            // While buffering the play icon is hidden and the progress bar
                            // animates; onPlaying stops the bar and allows taps again.
                            icPlayPause.setVisibility(View.GONE);
                            progressBar.startAnimation();
                            isBuffering = true;
                        }

                        @Override
                        public void onPlaying() {
                            LogUtil.e("VideoFeedAdapterExo", "--------- onPlaying()");
                            progressBar.stopAnimation();
                            isBuffering = false;
                        }

                        @Override
                        public void onPaused() {
                            LogUtil.e("VideoFeedAdapterExo", "--------- onPaused()");
                        }

                        @Override
                        public void onCompleted() {
                            LogUtil.e("VideoFeedAdapterExo", "--------- onCompleted()");
                        }
                    };

                    helper.addPlayerEventListener(listener);
                }

                helper.initialize(container, playbackInfo);
            }
        }

        /**
         * Stores the URI and id for initialize. It does not touch an existing helper, so a new URI
         * takes effect only after release and initialize.
         */
        void bind(Uri media, String videoId) {
            this.mediaUri = media;
            this.videoId = videoId;
            LogUtil.w("VideoFeedAdapterExo", "media : " + media);
            GlobalData.VideoViewDownloadCount(mActivity, true, videoId);
        }

        @Override
        public void play() {
            LogUtil.w("VideoFeedAdapterExo", "play() : 1");
            // Playback starts only when a helper exists and RalleNiaApplication reports the
            // activity as visible.
            if (helper != null && RalleNiaApplication.isActivityVisible()) {
                LogUtil.w("VideoFeedAdapterExo", "play() : 1");
                helper.play();
            }
        }

        @Override
        public void pause() {
            if (helper != null) {
                LogUtil.w("VideoFeedAdapterExo", "pause()");
                helper.pause();
            }
        }

        @Override
        public boolean isPlaying() {
            LogUtil.w("VideoFeedAdapterExo", "isPlaying()");
            return helper != null && helper.isPlaying();
        }

        @Override
        public void release() {
            // Detaches the listener, then releases and clears the helper, so the next initialize
            // builds a new player for the current URI.
            if (listener != null) {
                helper.removePlayerEventListener(listener);
                listener = null;
            }
            if (helper != null) {
                LogUtil.w("VideoFeedAdapterExo", "release()");
                helper.release();
                helper = null;
            }
        }

        @Override
        public boolean wantsToPlay() {
            LogUtil.w("VideoFeedAdapterExo", "wantsToPlay() : " + ToroUtil.visibleAreaOffset(this, itemView.getParent()) + " >= " + 0.65);
            // The row asks to play only when ToroUtil reports at least 65% of it visible within
            // its parent.
            return ToroUtil.visibleAreaOffset(this, itemView.getParent()) >= 0.65;
        }

        @Override
        public int getPlayerOrder() {
            LogUtil.w("VideoFeedAdapterExo", "getPlayerOrder()");
            // Toro uses this order to pick among candidates, so rows rank by adapter position.
            return getAdapterPosition();
        }
    }
}
