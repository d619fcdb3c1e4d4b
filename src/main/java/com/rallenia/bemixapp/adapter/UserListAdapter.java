/*
 * Shows a paged list of user entries, each with full name, username, follower count, an optional
 * bio, a profile image and one follow, following or friend label, plus an optional loading row at
 * the end. Callers append pages with addAll and mark a pending fetch with addLoadingFooter. That
 * call appends a blank Owner, which getItemViewType turns into the loading layout while
 * isLoadingAdded is true; removeLoadingFooter takes it off again before the next page is added.
 * Row and label taps go to the UserClickListener, which also receives the follow and following
 * views so it can change them itself.
 */
package com.rallenia.bemixapp.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallenia.bemixapp.R;
import com.rallenia.bemixapp.model.Owner;
import com.rallenia.bemixapp.util.FileUtils;
import com.rallenia.bemixapp.util.GlobalData;
import com.rallenia.bemixapp.util.LogUtil;
import com.rallenia.bemixapp.util.TinyDB;
import com.rallenia.bemixapp.widget.CircleImageView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;

public class UserListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Backing list; while isLoadingAdded is true its last element is the blank footer placeholder,
     * not a real user.
     */
    private ArrayList<Owner> mUserList = new ArrayList<>();
    private Activity mActivity;
    /**
     * When true, a row shows the user's bio if it has a value; when false, the bio line is always
     * hidden.
     */
    private boolean isUserlist;
    /**
     * Read on every bind for the stored "user_id" string, which is compared with each row's id to
     * find the entry that is the stored user's own.
     */
    private TinyDB tinyDB;
    private UserClickListener userClickListener;
    /**
     * Set by addLoadingFooter and cleared by clear and removeLoadingFooter; getItemViewType reads
     * it to decide whether the last row is the loading row.
     */
    private boolean isLoadingAdded = false;

    public UserListAdapter(Activity activity, boolean isUserlist, UserClickListener listener) {
        mActivity = activity;
        this.isUserlist = isUserlist;
        userClickListener = listener;
        tinyDB = new TinyDB(activity);
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 means the loading row, given only to the last position and only while the footer
        // flag is set; e.g. with 5 elements and the flag on, position 4 returns 1 and positions 0
        // to 3 return 0.
        return (position == mUserList.size() - 1 && isLoadingAdded) ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // Only types 0 and 1 create a holder; any other value would leave viewHolder null, so
        // getItemViewType must keep to these two.
        switch (viewType) {
            case 0:
                viewHolder = getViewHolder(parent, inflater);
                break;
            case 1:
                View viewLoading = inflater.inflate(R.layout.item_load_more, parent, false);
                viewHolder = new LoadingViewHolder(viewLoading);
                break;
        }
        return viewHolder;
    }

    private RecyclerView.ViewHolder getViewHolder(ViewGroup parent, LayoutInflater inflater) {
        RecyclerView.ViewHolder viewHolder;
        View v1 = inflater.inflate(R.layout.item_user_follow, parent, false);
        viewHolder = new SimplePlayerViewHolder(v1);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case 0:
                SimplePlayerViewHolder h = (SimplePlayerViewHolder) holder;
                Owner userRow = mUserList.get(position);
                // A bio counts as empty when it is null, blank or the literal text "null", and in
                // that case the line is hidden.
                if (isUserlist) {
                    h.tv_bio.setText(userRow.getBioData());
                    h.tv_bio.setVisibility(View.VISIBLE);
                    if (userRow.getBioData() == null || userRow.getBioData().equals("") || userRow.getBioData().equalsIgnoreCase("null")) {
                        h.tv_bio.setVisibility(View.GONE);
                    } else {
                        h.tv_bio.setVisibility(View.VISIBLE);
                        h.tv_bio.setText(userRow.getBioData());
                    }
                } else {
                    h.tv_bio.setVisibility(View.GONE);
                }
                String name = userRow.getFirstName() + " " + userRow.getLastName();
                h.tv_full_name.setText(name);
                h.tv_username.setText(userRow.getUserName());
                // The boxed follower count is turned into an int and passed through
                // FileUtils.ApplyFormat before the " fans" suffix is added.
                h.tv_fans.setText(FileUtils.ApplyFormat(userRow.getNoOfFollowers().intValue()) + " fans");
                LogUtil.e("TAG", "onBindViewHolder: name==>" + userRow.getUserName() + " KEY_ID==>" + tinyDB.getString("user_id") + "   getId==>" + userRow.getId());
                // Own entry hides the follow buttons
                if (tinyDB.getString("user_id").equals(userRow.getId())) {
                    // INVISIBLE rather than GONE keeps the follow button's space in the layout
                    // while hiding it.
                    h.tv_follow.setVisibility(View.INVISIBLE);
                    h.tv_following.setVisibility(View.GONE);
                    h.tv_friend.setVisibility(View.GONE);
                } else {
                    // For other users exactly one label is shown, chosen in order: friend first,
                    // then following, otherwise the follow button; e.g. a user who is both a
                    // friend and followed shows only the friend label.
                    if (userRow.getFriend()) {
                        h.tv_friend.setVisibility(View.VISIBLE);
                        h.tv_follow.setVisibility(View.GONE);
                        h.tv_following.setVisibility(View.GONE);
                    } else {
                        if (userRow.getFollow()) {
                            h.tv_follow.setVisibility(View.GONE);
                            h.tv_friend.setVisibility(View.GONE);
                            h.tv_following.setVisibility(View.VISIBLE);
                        } else {
                            h.tv_follow.setVisibility(View.VISIBLE);
                            h.tv_following.setVisibility(View.GONE);
                            h.tv_friend.setVisibility(View.GONE);
                        }
                    }
                }

                // The image is requested at 200x200 and center-cropped, with a 60% size thumbnail
                // shown first; disk and memory caching are both turned off, so every bind loads it
                // afresh.
                Glide.with(mActivity)
                        .load(userRow.getImageUrl())
                        .override(200, 200)
                        .placeholder(R.drawable.no_img_placeholder)
                        .error(R.drawable.no_img_placeholder)
                        .centerCrop()
                        .thumbnail(0.6f)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .into(h.iv_profile);

                // Click listeners are set again on each bind and capture this row's position and
                // Owner; the null check lets the adapter work with no listener.
                h.tv_follow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (userClickListener != null)
                            userClickListener.onFollowClick(position, userRow, h.tv_follow, h.tv_following);
                    }
                });

                h.tv_following.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (userClickListener != null)
                            userClickListener.onUnFollowClick(position, userRow, h.tv_follow, h.tv_following);
                    }
                });

                // Tapping the friend label calls onUnFollowClick, the same callback as the
                // following label.
                h.tv_friend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (userClickListener != null)
                            userClickListener.onUnFollowClick(position, userRow, h.tv_follow, h.tv_following);
                    }
                });

                h.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (userClickListener != null) userClickListener.onUserClick(position, userRow);
                    }
                });

                break;
            case 1:
                LoadingViewHolder itemHolderLoading = (LoadingViewHolder) holder;
                // The loading row hands its logo view to GlobalData.LoadMoreData.
                GlobalData.LoadMoreData(mActivity, itemHolderLoading.imgLogo);
                LogUtil.d("LoadingView", "********************************************");
                break;
        }
    }

    @Override
    public int getItemCount() {
        return mUserList == null ? 0 : mUserList.size();
    }

    /**
     * Appends one element and notifies only its new position, so rows already shown are not
     * rebound.
     */
    public void add(Owner item) {
        mUserList.add(item);
        notifyItemInserted(mUserList.size() - 1);
    }

    /**
     * Goes through add for each element, giving one insert notice per element.
     */
    public void addAll(ArrayList<Owner> moveResults) {
        for (Owner result : moveResults) {
            add(result);
        }
    }

    public void remove(Owner owner) {
        // Finds the first element equal to owner by Owner.equals; an owner not in the list is
        // ignored.
        int position = mUserList.indexOf(owner);
        if (position > -1) {
            mUserList.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void clear() {
        // The flag is reset first so that no bind during the removals treats the last remaining
        // row as a loading row; then index 0 is removed until the list is empty, with one removal
        // notice per element.
        isLoadingAdded = false;
        while (getItemCount() > 0) {
            remove(getItem(0));
        }
    }

    public void addLoadingFooter() {
        isLoadingAdded = true;
        // The footer is a blank Owner; being last while the flag is set is what turns it into the
        // loading row.
        add(new Owner());
    }


    public boolean isLoadingAdded() {
        return isLoadingAdded;
    }

    public void removeLoadingFooter() {
        isLoadingAdded = false;
        // Expects the footer to be the last element; whatever non-null element sits at the last
        // index is removed.
        int position = mUserList.size() - 1;
        Owner item = getItem(position);
        if (item != null) {
            mUserList.remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * Replaces the element at an existing position and rebinds only that row; position must lie in
     * 0 to size-1.
     */
    public void UpdateItem(int position, Owner elem) {
        mUserList.set(position, elem);
        notifyItemChanged(position);
    }

    public Owner getItem(int position) {
        return mUserList.get(position);
    }


    public class LoadingViewHolder extends RecyclerView.ViewHolder {
        ImageView imgLogo;

        LoadingViewHolder(View view) {
            super(view);
            imgLogo = view.findViewById(R.id.imgLogo);
        }
    }

    public class SimplePlayerViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_full_name, tv_username, tv_fans, tv_bio, tv_follow, tv_following, tv_friend;
        public CircleImageView iv_profile;

        SimplePlayerViewHolder(View itemView) {
            super(itemView);
            iv_profile = itemView.findViewById(R.id.iv_profile);
            tv_full_name = itemView.findViewById(R.id.tv_full_name);
            tv_username = itemView.findViewById(R.id.tv_username);
            tv_fans = itemView.findViewById(R.id.tv_fans);
            tv_bio = itemView.findViewById(R.id.tv_bio);
            tv_follow = itemView.findViewById(R.id.tv_follow);
            tv_following = itemView.findViewById(R.id.tv_following);
            tv_friend = itemView.findViewById(R.id.tv_friend);
        }
    }

    // Item click listener interface
    public interface UserClickListener {
        void onFollowClick(int position, Owner user, TextView tv_follow, TextView tv_following);

        void onUnFollowClick(int position, Owner user, TextView tv_follow, TextView tv_following);

        void onUserClick(int position, Owner user);
    }
}
