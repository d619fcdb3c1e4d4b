/*
 * Pages a list of Comment objects into a RecyclerView, with an optional loading row at the end
 * while more comments are fetched. The loading row is an empty Comment appended to the same list,
 * and isLoadingAdded tells getItemViewType to treat the last position as that row. Callers show it
 * with addLoadingFooter before a request and call removeLoadingFooter before adding the next page
 * with addAll, so the empty entry is never bound as a real comment. Each change reports the exact
 * inserted or removed index to the RecyclerView.
 */
package com.rallenia.bemixapp.adapter;

import android.app.Activity;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.rallenia.bemixapp.R;
import com.rallenia.bemixapp.model.Comment;
import com.rallenia.bemixapp.model.CommentBy;
import com.rallenia.bemixapp.util.GlobalData;
import com.rallenia.bemixapp.util.LogUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;

public class CommentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    // View Types
    private static final int ITEM = 0;
    /**
     * View type ids returned by getItemViewType and switched on when creating and binding holders.
     */
    private static final int LOADING = 1;

    private Activity mActivity;
    private ArrayList<Comment> mCommentsList;
    /**
     * True while the last list element is the empty Comment of the loading row rather than a real
     * comment.
     */
    private boolean isLoadingAdded = false;


    public CommentsAdapter(Activity mActivity) {
        this.mActivity = mActivity;
        mCommentsList = new ArrayList<>();
    }

    @Override
    public int getItemViewType(int position) {
        // Only the last position can be the loading row, and only while the flag is set; with 11
        // elements and the flag on, position 10 is LOADING and 0 to 9 are ITEM.
        return (position == mCommentsList.size() - 1 && isLoadingAdded) ? LOADING : ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {

        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // getItemViewType yields only ITEM or LOADING, so one of these cases runs and a holder is
        // returned.
        switch (type) {
            case ITEM:
                viewHolder = getViewHolder(parent, inflater);
                break;
            case LOADING:
                View v2 = inflater.inflate(R.layout.item_progress, parent, false);
                viewHolder = new LoadingViewHolder(v2);
                break;
        }
        return viewHolder;
    }

    private RecyclerView.ViewHolder getViewHolder(ViewGroup parent, LayoutInflater inflater) {
        RecyclerView.ViewHolder viewHolder;
        View v2 = inflater.inflate(R.layout.row_comments_list_item, parent, false);
        viewHolder = new SimplePlayerViewHolder(v2);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        switch (getItemViewType(position)) {
            case ITEM:
                final SimplePlayerViewHolder itemHolder = (SimplePlayerViewHolder) holder;
                Comment mComment = (Comment) mCommentsList.get(position);
                CommentBy mCommentBy = mComment.getCommentBy();
                // The profile picture is loaded at 200 by 200 pixels with no disk caching, showing
                // the user_profile_icon drawable until it arrives.
                Glide.with(mActivity)
                        .load(mCommentBy.getImageUrl())
                        .thumbnail(0.6f)
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .override(200,200)
                        .placeholder(R.drawable.user_profile_icon)
                        .into(itemHolder.imgUserProfile);

                itemHolder.txtUserName.setText(mCommentBy.getUserName());
                itemHolder.txtComments.setText(mComment.getComment().trim());
                // createdAt is parsed as a long before GlobalData.getTimeAgo formats it; a
                // non-numeric string throws NumberFormatException here.
                itemHolder.txtTime.setText(GlobalData.getTimeAgo(Long.parseLong(mComment.getCreatedAt())));


                break;

            case LOADING:
                LoadingViewHolder itemHolderLoading = (LoadingViewHolder) holder;
                // The loading row's image view is handed to GlobalData.LoadMoreData each time that
                // row is bound.
                GlobalData.LoadMoreData(mActivity, itemHolderLoading.imgLogo);
                LogUtil.d("LoadingView", "********************************************");
                break;
        }

    }

    @Override
    public int getItemCount() {
        return mCommentsList == null ? 0 : mCommentsList.size();
    }

    public void add(Comment mc) {
        mCommentsList.add(mc);
        // Only the new last index is reported, so addAll of n comments issues n separate insert
        // events.
        notifyItemInserted(mCommentsList.size() - 1);
    }

    public void addAll(ArrayList<Comment> mVideoFeedList) {
        for (Comment mc : mVideoFeedList) {
            add(mc);
        }
    }

    public void remove(Comment city) {
        // indexOf uses Comment.equals, so only the first equal element is removed, and an element
        // not in the list is ignored.
        int position = mCommentsList.indexOf(city);
        if (position > -1) {
            mCommentsList.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void clear() {
        // The flag is cleared first; then elements are removed from the front one at a time, each
        // with its own removal event, until the list is empty.
        isLoadingAdded = false;
        while (getItemCount() > 0) {
            remove(getItem(0));
        }
    }

    public void addLoadingFooter() {
        isLoadingAdded = true;
        // The empty Comment makes the loading row count in getItemCount and sit at the last
        // position getItemViewType checks.
        add(new Comment());
    }

    public boolean isLoadingAdded() {
        return isLoadingAdded;
    }

    public void removeLoadingFooter() {
        isLoadingAdded = false;

        // Assumes the last element is the loading row; on an empty list getItem(-1) throws, so
        // call this only after addLoadingFooter.
        int position = mCommentsList.size() - 1;
        Comment item = getItem(position);

        if (item != null) {
            mCommentsList.remove(position);
            notifyItemRemoved(position);
        }
    }

    public Comment getItem(int position) {
        // Throws IndexOutOfBoundsException for a position outside the list.
        return mCommentsList.get(position);
    }


    public class SimplePlayerViewHolder extends RecyclerView.ViewHolder {
        ImageView imgUserProfile;
        AppCompatTextView txtUserName, txtComments, txtTime;

        SimplePlayerViewHolder(View itemView) {
            super(itemView);
            imgUserProfile = (ImageView) itemView.findViewById(R.id.imgUserProfile);
            txtUserName = (AppCompatTextView) itemView.findViewById(R.id.txtUserName);
            txtComments = (AppCompatTextView) itemView.findViewById(R.id.txtComments);
            txtTime = (AppCompatTextView) itemView.findViewById(R.id.txtTime);

        }
    }


    public class LoadingViewHolder extends RecyclerView.ViewHolder {

        ImageView imgLogo;

        LoadingViewHolder(View itemView) {
            super(itemView);

            imgLogo = (ImageView) itemView.findViewById(R.id.imgLogo);
        }
    }
}
