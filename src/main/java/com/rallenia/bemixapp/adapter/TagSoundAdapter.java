/*
 * Feeds a RecyclerView a growing, paged list of VideoFeed items. Each item is drawn as a thumbnail
 * with an optional privacy badge, and a trailing loading row appears while more items are fetched.
 * Callers append pages with add or addAll and wrap each fetch in addLoadingFooter and
 * removeLoadingFooter. Taps on content rows go to the UpdateDataClickListener given to
 * setOnItemClickListener. The loading footer is a blank VideoFeed kept in the same list as real
 * items, so the isLoadingAdded flag decides whether the last entry is drawn as content or as the
 * loading logo.
 */
package com.rallenia.bemixapp.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.rallenia.bemixapp.R;
import com.rallenia.bemixapp.model.VideoFeed;
import com.rallenia.bemixapp.util.GlobalData;
import com.rallenia.bemixapp.util.LogUtil;
import com.rallenia.bemixapp.util.TinyDB;
import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class TagSoundAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Backing list used by binding, by the helpers and by getAllItem; while isLoadingAdded is
     * true, its last entry is the placeholder footer rather than a real feed.
     */
    private ArrayList<VideoFeed> mTagSound;
    private Activity mActivity;
    /**
     * Set by addLoadingFooter and cleared by removeLoadingFooter; getItemViewType reads it to
     * decide whether the last row is the loader.
     */
    private boolean isLoadingAdded = false;
    private UpdateDataClickListener sClickListener;
    /**
     * Used during binding to read the stored "user_id", which is compared with each feed owner's
     * id.
     */
    private TinyDB mTinyDB;

    public TagSoundAdapter(Activity mActivity) {
        this.mActivity = mActivity;
        mTagSound = new ArrayList<>();
        mTinyDB = new TinyDB(mActivity);
    }

    @Override
    public int getItemViewType(int position) {
        // Returns type 1 (loading row) only for the last position while a footer is added. For
        // example, with 5 entries and the flag set, position 4 is type 1 and positions 0 to 3 are
        // type 0; with the flag clear, all five are type 0.
        return (position == mTagSound.size() - 1 && isLoadingAdded) ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // These cases match getItemViewType: type 0 inflates the sound thumbnail row and type 1
        // the loading logo row.
        switch (viewType) {
            case 0:
                viewHolder = getViewHolder(parent, inflater);
                break;
            case 1:
                View v2 = inflater.inflate(R.layout.item_loading_logo, parent, false);
                viewHolder = new LoadingViewHolder(v2);
                break;
        }
        return viewHolder;
    }

    private RecyclerView.ViewHolder getViewHolder(ViewGroup parent, LayoutInflater inflater) {
        View v1 = inflater.inflate(R.layout.item_recent_sound, parent, false);
        RecyclerView.ViewHolder viewHolder = new SimplePlayerViewHolder(v1);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Branches on the same type rule as onCreateViewHolder, so each cast below matches the
        // holder class built for that position.
        switch (getItemViewType(position)) {
            case 0:
                SimplePlayerViewHolder itemHolder = (SimplePlayerViewHolder) holder;

                VideoFeed mVideoFeed = mTagSound.get(position);

                Glide.with(mActivity)
                        .load(mVideoFeed.getThumbnail())
                        .thumbnail(0.6f)
                        .centerCrop()
                        .placeholder(R.drawable.bg_default)
                        .into(itemHolder.imgThumb);

                // The privacy badge is considered only for the current user's own feeds. PRIVATE
                // and FRIENDS each get their own icon, and any other privacy value hides the
                // badge.
                boolean isOwner = mVideoFeed.getOwner().getId().equals(mTinyDB.getString("user_id"));
                if (isOwner) {
                    if (mVideoFeed.getPrivacy().equals("PRIVATE")) {
                        itemHolder.imgPrivacy.setVisibility(View.VISIBLE);
                        itemHolder.imgPrivacy.setImageResource(R.drawable.ic_build);
                    } else if (mVideoFeed.getPrivacy().equals("FRIENDS")) {
                        itemHolder.imgPrivacy.setVisibility(View.VISIBLE);
                        itemHolder.imgPrivacy.setImageResource(R.drawable.ic_group);
                    } else {
                        itemHolder.imgPrivacy.setVisibility(View.GONE);
                    }
                } else {
                    // The badge is hidden explicitly because a recycled holder may still be
                    // showing a badge from a feed it displayed earlier.
                    itemHolder.imgPrivacy.setVisibility(View.GONE);
                }
                break;
            case 1:
                LoadingViewHolder itemHolderLoading = (LoadingViewHolder) holder;
                // Hands the loader row's logo view to GlobalData.LoadMoreData each time that row
                // is bound.
                GlobalData.LoadMoreData(mActivity, itemHolderLoading.imgLogo);
                LogUtil.d("LoadingView", "********************************************");

                break;
        }

    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return mTagSound == null ? 0 : mTagSound.size();
    }

    public void setOnItemClickListener(UpdateDataClickListener clickListener) {
        sClickListener = clickListener;
    }

    /**
     * Callback for taps on content rows. It receives the row's adapter position at tap time and
     * the tapped row view.
     */
    public interface UpdateDataClickListener {
        void onItemClick(int position, View v);
    }

    public class SimplePlayerViewHolder extends RecyclerView.ViewHolder {
        ImageView imgThumb, imgPrivacy;

        SimplePlayerViewHolder(View itemView) {
            super(itemView);

            imgThumb = (ImageView) itemView.findViewById(R.id.imgThumb);
            imgPrivacy = (ImageView) itemView.findViewById(R.id.imgPrivacy);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition is read when the click happens, so the reported index
                    // reflects inserts and removals made after binding. The listener has to be set
                    // before any row is tapped.
                    sClickListener.onItemClick(getAdapterPosition(), itemView);
                }
            });
        }

    }

    /*
   *
   * Helpers
   *
   * _________________________________________________________________________________________________
   */
    public void add(VideoFeed mc) {
        mTagSound.add(mc);
        // Notifies only the new last slot, so existing rows are not rebound.
        notifyItemInserted(mTagSound.size() - 1);
    }

    public void addAll(ArrayList<VideoFeed> mVideoFeedList) {
        // Adds items one at a time, which produces one insert notification per feed.
        for (VideoFeed mc : mVideoFeedList) {
            add(mc);
        }
    }

    public void remove(VideoFeed city) {
        // indexOf matches by equals, so only the first matching entry is removed. An item that is
        // absent leaves the list and the view unchanged.
        int position = mTagSound.indexOf(city);
        if (position > -1) {
            mTagSound.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void addLoadingFooter() {
        isLoadingAdded = true;
        // The flag is set before the add so that the blank VideoFeed inserted here is typed and
        // bound as the loading row.
        add(new VideoFeed());
    }

    public boolean isLoadingAdded() {
        return isLoadingAdded;
    }

    /**
     * Replaces the entry in place and rebinds that one row; pos must already be inside the list.
     */
    public void UpdateItem(int pos, VideoFeed mVideoFeed) {
        mTagSound.set(pos, mVideoFeed);
        notifyItemChanged(pos);
    }

    public void removeLoadingFooter() {
        // Clearing the flag first stops the last row from being typed as a loader; the placeholder
        // is then dropped from the end of the list.
        isLoadingAdded = false;

        int position = mTagSound.size() - 1;
        VideoFeed item = getItem(position);

        if (item != null) {
            mTagSound.remove(position);
            notifyItemRemoved(position);
        }
    }

    public VideoFeed getItem(int position) {
        return mTagSound.get(position);
    }

    public class LoadingViewHolder extends RecyclerView.ViewHolder {

        ImageView imgLogo;

        LoadingViewHolder(View itemView) {
            super(itemView);

            imgLogo = (ImageView) itemView.findViewById(R.id.imgLogo);
        }
    }

    /**
     * Returns the live backing list, including the footer while one is added. Changes made through
     * this reference reach the list without any adapter notification.
     */
    public ArrayList<VideoFeed> getAllItem() {
        return mTagSound;
    }

}
