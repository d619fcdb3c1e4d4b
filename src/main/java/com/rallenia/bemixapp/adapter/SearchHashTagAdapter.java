/*
 * Lists hashtag search results in a RecyclerView, each row showing the tag name and its formatted
 * view count, with an optional loading row at the end for paging. Rows are appended with add or
 * addAll. addLoadingFooter and removeLoadingFooter manage an empty placeholder entry and the
 * isLoadingAdded flag. clear empties the list one removal at a time before a new search fills it.
 * Tapping a row passes its position and tag to the UserClickListener given to the constructor.
 */
package com.rallenia.bemixapp.adapter;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.rallenia.bemixapp.R;
import com.rallenia.bemixapp.model.SearchHashTag;
import com.rallenia.bemixapp.util.FileUtils;
import com.rallenia.bemixapp.util.GlobalData;
import com.rallenia.bemixapp.util.LogUtil;

import java.util.ArrayList;

public class SearchHashTagAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Holds the result tags and, while a footer is added, one empty SearchHashTag at the end as
     * its placeholder.
     */
    private ArrayList<SearchHashTag> mSearachHashList = new ArrayList<>();
    private boolean isLoadingAdded = false;
    private Activity mActivity;
    private UserClickListener userClickListener;

    public SearchHashTagAdapter(Activity mActivity, UserClickListener userClickListener) {
        this.mActivity = mActivity;
        this.userClickListener = userClickListener;
    }

    @Override
    public int getItemViewType(int position) {
        // The last position is the loading type only while the footer flag is set; every other
        // position is a tag row.
        return (position == mSearachHashList.size() - 1 && isLoadingAdded) ? 1 : 0;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Remains null only for a view type other than 0 or 1.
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
        View view = inflater.inflate(R.layout.item_search_hashtag, parent, false);
        RecyclerView.ViewHolder viewHolder = new SimplePlayerViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder mHolder, int position) {
        switch (getItemViewType(position)) {
            case 0:
                final SimplePlayerViewHolder holder = (SimplePlayerViewHolder) mHolder;
                final SearchHashTag mSearchHashTag = mSearachHashList.get(position);
                holder.txtHashtag.setText(mSearchHashTag.getName());
                // The view count goes through FileUtils.ApplyFormat before it is shown.
                holder.txtUsed.setText(FileUtils.ApplyFormat(mSearchHashTag.getViews()));
                // The click passes the position captured at bind time and the tag bound to this
                // row.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (userClickListener != null) {
                            userClickListener.onUserClick(position, mSearchHashTag);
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
        return mSearachHashList == null ? 0 : mSearachHashList.size();
    }


    public class SimplePlayerViewHolder extends RecyclerView.ViewHolder {
        public AppCompatTextView txtHashtag, txtUsed;

        SimplePlayerViewHolder(View view) {
            super(view);
            txtHashtag = view.findViewById(R.id.txtHashtag);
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

    public interface UserClickListener {
        void onUserClick(int pos, SearchHashTag mHashTag);
    }

    /**
     * Appends one tag and notifies only the new last position.
     */
    public void add(SearchHashTag mc) {
        mSearachHashList.add(mc);
        notifyItemInserted(mSearachHashList.size() - 1);
    }

    /**
     * Inserts each tag one by one; remove any footer first, or the placeholder ends up mid-list.
     */
    public void addAll(ArrayList<SearchHashTag> mVideoFeedList) {
        for (SearchHashTag mc : mVideoFeedList) {
            add(mc);
        }
    }

    /**
     * Looks the tag up with indexOf, so it removes the first element equal to the argument; if
     * nothing matches (-1), the list and the view are left unchanged.
     */
    public void remove(SearchHashTag city) {
        int position = mSearachHashList.indexOf(city);
        if (position > -1) {
            mSearachHashList.remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * Resets the footer flag, then removes the head row until the list is empty; each removal
     * sends its own notification, so 3 rows give 3 removals at position 0.
     */
    public void clear() {
        isLoadingAdded = false;
        while (getItemCount() > 0) {
            remove(getItem(0));
        }
    }

    /**
     * The flag is set before the placeholder is added, so the new last row binds as the loading
     * type.
     */
    public void addLoadingFooter() {
        isLoadingAdded = true;
        add(new SearchHashTag());
    }

    public boolean isLoadingAdded() {
        return isLoadingAdded;
    }

    /**
     * Clears the flag and removes the last entry, assuming it is the placeholder from
     * addLoadingFooter.
     */
    public void removeLoadingFooter() {
        isLoadingAdded = false;
        int position = mSearachHashList.size() - 1;
        SearchHashTag item = getItem(position);
        if (item != null) {
            mSearachHashList.remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * Direct list access; an index outside 0 to size-1 throws.
     */
    public SearchHashTag getItem(int position) {
        return mSearachHashList.get(position);
    }
}
