/*
 * Feeds a RecyclerView with user notifications, plus an optional loading row at the end for
 * paging. Callers append pages with add or addAll and bracket each fetch with addLoadingFooter and
 * removeLoadingFooter. The isLoadingAdded flag, together with the list size, decides which row is
 * the footer. onBindViewHolder turns a LIKE, COMMENT or FOLLOW notification into a styled one-line
 * message with the actor's photo and either a video thumbnail or a follow button. Taps on the row
 * and the follow button go to the UserClickListener given to the constructor, while a tap on the
 * photo opens the actor's profile directly.
 */
package com.rallenia.bemixapp.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallenia.bemixapp.R;
import com.rallenia.bemixapp.model.Notification;
import com.rallenia.bemixapp.model.Owner;
import com.rallenia.bemixapp.model.VideoFeed;
import com.rallenia.bemixapp.util.CustomTypefaceSpan;
import com.rallenia.bemixapp.util.GlobalData;
import com.rallenia.bemixapp.util.LogUtil;
import com.rallenia.bemixapp.util.NavigationsUtil;
import com.rallenia.bemixapp.util.TinyDB;
import com.rallenia.bemixapp.widget.CircleImageView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;

public class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Holds the data rows and, while isLoadingAdded is true, one extra empty Notification at the
     * end that stands in for the loading footer.
     */
    private ArrayList<Notification> mUserList = new ArrayList<>();
    /**
     * True from addLoadingFooter until removeLoadingFooter; getItemViewType reads it to treat the
     * last row as the footer.
     */
    private boolean isLoadingAdded = false;
    private Activity mActivity;
    private NotificationAdapter.UserClickListener notificationClickListener;
    private TinyDB tinyDB;

    public NotificationAdapter(Activity mActivity, NotificationAdapter.UserClickListener notificationClickListener) {
        this.mActivity = mActivity;
        this.notificationClickListener = notificationClickListener;
        tinyDB = new TinyDB(mActivity);
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 (loading) only for the last position while a footer is added, type 0 otherwise;
        // with 5 rows and the flag set, position 4 is the footer and positions 0 to 3 are
        // notifications.
        return (position == mUserList.size() - 1 && isLoadingAdded) ? 1 : 0;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Stays null only for a view type other than 0 or 1, which getItemViewType never returns.
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case 0:
                viewHolder = getViewHolder(parent, inflater);
                break;
            case 1:
                View v2 = inflater.inflate(R.layout.item_progress, parent, false);
                viewHolder = new LoadingViewHolder(v2);
                break;
        }
        return viewHolder;
    }

    @NonNull
    private RecyclerView.ViewHolder getViewHolder(ViewGroup parent, LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.item_notification, parent, false);
        RecyclerView.ViewHolder viewHolder = new SimplePlayerViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder mHolder, int position) {
        // The type is recomputed from the position instead of read from the holder, so it must
        // agree with the type the holder was created for.
        switch (getItemViewType(position)) {
            case 0:
                final SimplePlayerViewHolder holder = (SimplePlayerViewHolder) mHolder;
                Notification mNotification = mUserList.get(position);
                mNotification.getOwner();
                Owner mUser = mNotification.getUser();
                Glide.with(mActivity)
                        .load(mUser.getImageUrl())
                        .override(200, 200)
                        .placeholder(R.drawable.ic_photo_camera_grey)
                        .error(R.drawable.ic_photo_camera_grey)
                        .centerCrop()
                        .thumbnail(0.6f)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .into(holder.imgProfile);

                String mMessage = "";
                String mUserName = mUser.getFirstName() + " " + mUser.getLastName();
                String mNotiType = mNotification.getNotificationType();
                // Video notifications hide the follow button and show the thumbnail card; a
                // recycled holder needs both visibilities set again because the FOLLOW branch sets
                // them the other way.
                if (mNotiType.equalsIgnoreCase("LIKE") || mNotiType.equalsIgnoreCase("COMMENT")) {
                    holder.txtFollow.setVisibility(View.GONE);
                    holder.layoutVideo.setVisibility(View.VISIBLE);
                    VideoFeed mVideoFeed = mNotification.getVideo();

                    Glide.with(mActivity).load(mVideoFeed.getThumbnail()).thumbnail(0.6f).into(holder.imgVideoThumb);
                    if (mNotiType.equalsIgnoreCase("COMMENT")) {
                        mMessage = String.format(mActivity.getString(R.string.commented_on_your_reel), mUserName, mNotification.getComment());
                    } else {
                        // With zero likes, the message is formatted from a string that takes only
                        // the user name; otherwise, the like count is passed as a second argument.
                        if (mNotification.getLikes() == 0) {
                            mMessage = String.format(mActivity.getString(2131820874), mUserName);
                        } else {
                            mMessage = String.format(mActivity.getString(R.string.liked_your_reel), mUserName, mNotification.getLikes());
                        }
                    }

                } else if (mNotiType.equalsIgnoreCase("FOLLOW")) {
                    // Follow notifications show the follow button styled from the friend and
                    // follow flags and hide the video card.
                    holder.txtFollow.setVisibility(View.VISIBLE);
                    holder.layoutVideo.setVisibility(View.GONE);
                    LogUtil.e("TAG", "onBindViewHolder: name==>" + mUser.getUserName());
                    SetFollowing(mNotification.getFriend(), mNotification.getFollow(), holder.txtFollow);
                    mMessage = String.format(mActivity.getString(R.string.started_following_you), mUserName);
                }

                // Appends " | " and a relative time to the trimmed message, and remembers where
                // the message ended so the time part can be styled separately.
                String mTime = GlobalData.getTimeAgo(mNotification.getUpdatedAt());
                int mLengthMsg = mMessage.trim().length();
                mMessage = mMessage.trim() + " | " + mTime;
                // The typeface is loaded from assets on every bind and used only for the name
                // span.
                Typeface bold = Typeface.createFromAsset(mActivity.getAssets(), "fonts/open_sense_semi_bold.ttf");
                SpannableString mSpannableStr = new SpannableString(mMessage);
                // The bold and black spans cover the first name-length characters of the text; for
                // a seven-character name, that is indices 0 to 7.
                mSpannableStr.setSpan(new CustomTypefaceSpan("", bold), 0, mUserName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                mSpannableStr.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mActivity, R.color.black)), 0, mUserName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                int fontSize = mActivity.getResources().getDimensionPixelSize(R.dimen._10sdp);
                // For a 30-character message and a 4-character time, the text is 37 characters
                // long: the grey span covers 30 to 37 (the separator and time), and the smaller
                // size starts at 32, after the bar.
                mSpannableStr.setSpan(new AbsoluteSizeSpan(fontSize), mLengthMsg + 2, mMessage.trim().length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                mSpannableStr.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mActivity, R.color.txt_grey)), mLengthMsg, mMessage.trim().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                holder.txtMessage.setText(mSpannableStr);

                // The profile click passes the position captured when this row was bound.
                holder.imgProfile.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NavigationsUtil.openAnotherUserProfile(mActivity, mUser.getId(), position);
                    }
                });
                // The follow button reports the opposite of the current follow flag as the wanted
                // state, so a following user asks to unfollow; it is only visible, and so only
                // clickable, on FOLLOW rows.
                holder.txtFollow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (notificationClickListener != null) {
                            notificationClickListener.onFollowUnfollowClick(position, mNotification, !mNotification.getFollow(), mNotification.getFriend());
                        }
                    }
                });

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (notificationClickListener != null) {
                            notificationClickListener.onUserClick(position, mNotification);
                        }
                    }
                });
                break;
            case 1:
                LoadingViewHolder itemHolderLoading = (LoadingViewHolder) mHolder;
                // Binding the footer starts the loading animation on its logo image.
                GlobalData.LoadMoreData(mActivity, itemHolderLoading.imgLogo);
                LogUtil.d("LoadingView", "********************************************");
                break;

        }
    }


    @Override
    public int getItemCount() {
        return mUserList == null ? 0 : mUserList.size();
    }


    public class SimplePlayerViewHolder extends RecyclerView.ViewHolder {
        CircleImageView imgProfile;
        ImageView imgVideoThumb;
        TextView txtMessage, txtFollow;
        CardView layoutVideo;

        SimplePlayerViewHolder(View view) {
            super(view);
            imgProfile = view.findViewById(R.id.imgProfile);
            layoutVideo = view.findViewById(R.id.layoutVideo);
            imgVideoThumb = view.findViewById(R.id.imgVideoThumb);
            txtMessage = view.findViewById(R.id.txtMessage);
            txtFollow = view.findViewById(R.id.txtFollow);
        }
    }

    /**
     * Friend status wins over follow status: friends and following both get the grey border and
     * black text, and only a user who is neither gets the red-bordered follow button with pink
     * text.
     */
    public void SetFollowing(boolean isFriend, boolean isFollow, TextView txtFollow) {
        if (isFriend) {
            txtFollow.setText(mActivity.getString(R.string.label_friends));
            txtFollow.setBackgroundResource(R.drawable.button_border_gray);
            txtFollow.setTextColor(ContextCompat.getColor(mActivity, R.color.black));
        } else if (isFollow) {
            txtFollow.setText(mActivity.getString(R.string.label_following));
            txtFollow.setBackgroundResource(R.drawable.button_border_gray);
            txtFollow.setTextColor(ContextCompat.getColor(mActivity, R.color.black));
        } else {
            txtFollow.setText(mActivity.getString(R.string.label_follow));
            txtFollow.setBackgroundResource(R.drawable.button_border_red);
            txtFollow.setTextColor(ContextCompat.getColor(mActivity, R.color.pink_500));
        }
    }

    public class LoadingViewHolder extends RecyclerView.ViewHolder {
        ImageView imgLogo;

        LoadingViewHolder(View itemView) {
            super(itemView);
            imgLogo = itemView.findViewById(R.id.imgLogo);
        }
    }

    public interface UserClickListener {
        void onFollowUnfollowClick(int pos, Notification user, boolean mFollow, boolean mFriend);

        void onUserClick(int pos, Notification user);
    }

    /**
     * Appends one row and notifies only that inserted position, so the rows already shown are not
     * rebound.
     */
    public void add(Notification mc) {
        mUserList.add(mc);
        notifyItemInserted(mUserList.size() - 1);
    }

    /**
     * Adds each row one by one, giving one insert notification per item. Call removeLoadingFooter
     * first, or the old placeholder stays mid-list and the last new row is drawn as the footer.
     */
    public void addAll(ArrayList<Notification> mVideoFeedList) {
        for (Notification mc : mVideoFeedList) {
            add(mc);
        }
    }

    /**
     * Sets the flag before adding the placeholder, so the new last row binds as the loading type.
     */
    public void addLoadingFooter() {
        isLoadingAdded = true;
        add(new Notification());
    }

    public boolean isLoadingAdded() {
        return isLoadingAdded;
    }

    /**
     * Clears the flag and drops the last row, assuming it is the placeholder added by
     * addLoadingFooter.
     */
    public void removeLoadingFooter() {
        isLoadingAdded = false;
        int position = mUserList.size() - 1;
        Notification item = getItem(position);
        if (item != null) {
            mUserList.remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * Replaces the row in place and rebinds only that position; pos must be a valid index or
     * ArrayList throws.
     */
    public void UpdateItem(int pos, Notification mOwner) {
        mUserList.set(pos, mOwner);
        notifyItemChanged(pos);
    }

    /**
     * Plain list access, so an index outside 0 to size-1 throws instead of returning null.
     */
    public Notification getItem(int position) {
        return mUserList.get(position);
    }
}
