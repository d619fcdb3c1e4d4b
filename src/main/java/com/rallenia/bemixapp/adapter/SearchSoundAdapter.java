/*
 * Displays search results for sounds in a RecyclerView, with an optional loading row at the bottom
 * while more results are fetched. Callers add results with add or addAll, call addLoadingFooter
 * before requesting the next page, and call removeLoadingFooter when it arrives. The footer is an
 * empty SearchSound kept in the same list as the results, and the isLoadingAdded flag tells
 * getItemViewType to draw the last row as a loading holder. Normal rows show the sound name, the
 * owner name, the formatted video count and the owner avatar, and a tap passes the row position
 * and sound to the UserClickListener.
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
import com.rallenia.bemixapp.model.Owner;
import com.rallenia.bemixapp.model.SearchSound;
import com.rallenia.bemixapp.util.FileUtils;
import com.rallenia.bemixapp.util.GlobalData;
import com.rallenia.bemixapp.util.LogUtil;
import com.rallenia.bemixapp.widget.CircleImageView;
import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class SearchSoundAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Activity mActivity;
    /**
     * Holds the results and, while isLoadingAdded is true, the placeholder footer as its last
     * element, so its size is the row count.
     */
    private ArrayList<SearchSound> mSearachSoundList = new ArrayList<>();
    private UserClickListener userClickListener;
    /**
     * True between addLoadingFooter and removeLoadingFooter or clear; getItemViewType reads it to
     * decide whether the last row is the footer.
     */
    private boolean isLoadingAdded = false;

    public SearchSoundAdapter(Activity mActivity, UserClickListener userClickListener) {
        this.mActivity = mActivity;
        this.userClickListener = userClickListener;
    }

    // The last row is the loading footer (type 1) while one is added.
    @Override
    public int getItemViewType(int position) {
        return (position == mSearachSoundList.size() - 1 && isLoadingAdded) ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null for any view type other than 0 or 1, but getItemViewType only returns those
        // two.
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case 0:
                viewHolder = getViewHolder(parent, inflater);
                break;
            case 1:
                View v2 = inflater.inflate(2131558520, parent, false);
                viewHolder = new LoadingViewHolder(v2);
                break;
        }
        return viewHolder;
    }

    private RecyclerView.ViewHolder getViewHolder(ViewGroup parent, LayoutInflater inflater) {
        RecyclerView.ViewHolder viewHolder;
        View v1 = inflater.inflate(2131558567, parent, false);
        viewHolder = new SimplePlayerViewHolder(v1);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder mHolder, int position) {
        // Switches on the recomputed type rather than on the holder class, so the cast below
        // matches the holder created for the same type.
        switch (getItemViewType(position)) {
            case 0:
                SimplePlayerViewHolder holder = (SimplePlayerViewHolder) mHolder;
                final SearchSound mSearchSoundTag = mSearachSoundList.get(position);
                final Owner mOwner = mSearchSoundTag.getOwner();
                holder.txtSongName.setText(mSearchSoundTag.getName());
                holder.txtUserName.setText(mOwner.getUserName());
                holder.txtUsed.setText(FileUtils.ApplyFormat(mSearchSoundTag.getVideoCount()));
                // Loads the owner's avatar with a placeholder shown until it arrives, plus a
                // thumbnail request at 60% size run alongside the full image.
                Glide.with(mActivity).load(mOwner.getImageUrl()).thumbnail(0.6f).centerCrop().placeholder(2131231310).into(holder.imgProfile);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The listener is optional; with none set, taps on a row do nothing.
                        if (userClickListener != null) {
                            userClickListener.onUserClick(position, mSearchSoundTag);
                        }
                    }
                });
                break;
            case 1:
                LoadingViewHolder itemHolderLoading = (LoadingViewHolder) mHolder;
                // The footer row binds no SearchSound data; it only hands its logo view to
                // GlobalData.LoadMoreData.
                GlobalData.LoadMoreData(mActivity, itemHolderLoading.imgLogo);
                LogUtil.d("LoadingView", "********************************************");
                break;
        }
    }

    @Override
    public int getItemCount() {
        return mSearachSoundList == null ? 0 : mSearachSoundList.size();
    }

    public class SimplePlayerViewHolder extends RecyclerView.ViewHolder {
        public CircleImageView imgProfile;
        public AppCompatTextView txtUserName, txtSongName, txtUsed;
        SimplePlayerViewHolder(View view) {
            super(view);
            imgProfile = view.findViewById(R.id.imgProfile);
            txtSongName = view.findViewById(R.id.txtSongName);
            txtUserName = view.findViewById(R.id.txtUserName);
            txtUsed = view.findViewById(R.id.txtUsed);
        }
    }

    public class LoadingViewHolder extends RecyclerView.ViewHolder {
        ImageView imgLogo;

        LoadingViewHolder(View itemView) {
            super(itemView);
            imgLogo = itemView.findViewById(R.id.imgLogo);
        }
    }

    /**
     * Appends at the end and notifies only that one position. Add results only while no footer is
     * present: an item added after the footer becomes the last row and takes the footer's view
     * type.
     */
    public void add(SearchSound mc) {
        mSearachSoundList.add(mc);
        notifyItemInserted(mSearachSoundList.size() - 1);
    }

    /**
     * Each element goes through add, so a page of 20 results produces 20 separate insert
     * notifications.
     */
    public void addAll(ArrayList<SearchSound> mVideoFeedList) {
        for (SearchSound mc : mVideoFeedList) {
            add(mc);
        }
    }

    /**
     * Finds the first element equal to the argument; when none matches, indexOf returns -1 and
     * nothing changes.
     */
    public void remove(SearchSound city) {
        int position = mSearachSoundList.indexOf(city);
        if (position > -1) {
            mSearachSoundList.remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * Resets the footer flag first, then removes row 0 over and over, notifying each removal,
     * until the list is empty.
     */
    public void clear() {
        isLoadingAdded = false;
        while (getItemCount() > 0) {
            remove(getItem(0));
        }
    }

    /**
     * The footer is an empty SearchSound appended like a real result, so it counts in getItemCount
     * and takes the last position.
     */
    public void addLoadingFooter() {
        isLoadingAdded = true;
        add(new SearchSound());
    }

    public boolean isLoadingAdded() {
        return isLoadingAdded;
    }

    /**
     * Assumes the footer is still the last element, because it removes whatever sits at size minus
     * one. Called without a footer it drops the last real result, and on an empty list getItem(-1)
     * throws.
     */
    public void removeLoadingFooter() {
        isLoadingAdded = false;

        int position = mSearachSoundList.size() - 1;
        SearchSound item = getItem(position);

        if (item != null) {
            mSearachSoundList.remove(position);
            notifyItemRemoved(position);
        }
    }

    public SearchSound getItem(int position) {
        return mSearachSoundList.get(position);
    }

    public interface UserClickListener {
        void onUserClick(int position, SearchSound mSearchSound);
    }

}
