/*
 * Shows a coin passbook in a RecyclerView, one row per WithdrawHistory entry, plus an optional
 * loading row at the end. Pages are appended with add or addAll, and a fetch is bracketed with
 * addLoadingFooter and removeLoadingFooter, which keep an empty placeholder entry and the
 * isLoadingAdded flag in step. onBindViewHolder picks the sign, color and caption from the
 * transaction type and, for withdrawals, from the withdraw status.
 */
package com.rallenia.bemixapp.adapter;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallenia.bemixapp.R;
import com.rallenia.bemixapp.model.Owner;
import com.rallenia.bemixapp.model.WithdrawHistory;
import com.rallenia.bemixapp.util.ConstantClass;
import com.rallenia.bemixapp.util.GlobalData;
import com.rallenia.bemixapp.util.LogUtil;

import java.util.ArrayList;

public class PassbookAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private boolean isLoadingAdded = false;
    /**
     * Holds the passbook entries and, while a footer is added, one empty WithdrawHistory at the
     * end as its placeholder.
     */
    private ArrayList<WithdrawHistory> mCommentsList;
    private Activity mActivity;

    public PassbookAdapter(Activity mActivity) {
        this.mActivity = mActivity;
        mCommentsList = new ArrayList<>();
    }

    @Override
    public int getItemViewType(int position) {
        // Only the last position is the loading type, and only while the footer flag is set.
        return (position == mCommentsList.size() - 1 && isLoadingAdded) ? 1 : 0;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Left null only for a view type other than the two that getItemViewType returns.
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
        View view = inflater.inflate(R.layout.row_show_amount, parent, false);
        RecyclerView.ViewHolder viewHolder = new SimplePlayerViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holderrr, int position) {
        // Type 0 rows show a date, a signed coin amount and a caption; type 1 is the footer.
        switch (getItemViewType(position)) {
            case 0:
                final SimplePlayerViewHolder holder = (SimplePlayerViewHolder) holderrr;
                WithdrawHistory item = mCommentsList.get(position);
                holder.date.setText(ConstantClass.epochToDate(item.getCreatedAt()));
                // VIDEO and JOIN are credits, shown with a plus sign in the divider5 color.
                if(item.getTransactionType().equalsIgnoreCase("VIDEO")) {
                    holder.amount.setText("+" + item.getCoin());
                    holder.amount.setTextColor(ContextCompat.getColor(mActivity,R.color.divider5));
                    holder.msg.setText("Earning From Video");
                }else if(item.getTransactionType().equalsIgnoreCase("JOIN")) {

                    holder.amount.setText("+" + item.getCoin());
                    holder.amount.setTextColor(ContextCompat.getColor(mActivity,R.color.divider5));
                    Owner joinUserData = item.getJoinedUser();
                    // The joining caption takes the joined user's full name as its single format
                    // argument.
                    holder.msg.setText(mActivity.getString(R.string.joining_reward,joinUserData.getFirstName() + " " + joinUserData.getLastName()));
                }else if(item.getTransactionType().equalsIgnoreCase("WITHDRAW")) {
                    // These are the defaults for a withdrawal: a minus sign, red and an empty
                    // caption. They stay when the status is null or is not one of the three
                    // handled below.
                    holder.amount.setText("-" + item.getCoin());
                    holder.amount.setTextColor(ContextCompat.getColor(mActivity,R.color.red_primary));
                    holder.msg.setText("");
                    if(item.getWithdrawStatus()!=null) {
                        // A known status replaces the defaults with the bare coin value and no
                        // sign. PENDING is grey, APPROVED uses the credit color and FAILED stays
                        // red and shows the failure reason.
                        if(item.getWithdrawStatus().equalsIgnoreCase("PENDING")){
                            holder.amount.setText(String.valueOf(item.getCoin()));
                            holder.amount.setTextColor(ContextCompat.getColor(mActivity,R.color.gray_btn_bg_color));
                            holder.msg.setText("Withdraw Request Pending");
                        }else if(item.getWithdrawStatus().equalsIgnoreCase("APPROVED")){
                            holder.amount.setText(String.valueOf(item.getCoin()));
                            holder.amount.setTextColor(ContextCompat.getColor(mActivity,R.color.divider5));
                            holder.msg.setText("Withdraw Request Approve");
                        }else if(item.getWithdrawStatus().equalsIgnoreCase("FAILED")){
                            holder.amount.setText(String.valueOf(item.getCoin()));
                            holder.amount.setTextColor(ContextCompat.getColor(mActivity,R.color.red_primary));
                            holder.msg.setText(item.getFailedReason());
                        }
                    }
                }



                break;
            case 1:
                LoadingViewHolder itemHolderLoading = (LoadingViewHolder) holderrr;
                // Binding the footer starts the loading animation on its logo image.
                GlobalData.LoadMoreData(mActivity, itemHolderLoading.imgLogo);
                LogUtil.d("LoadingView", "********************************************");
                break;

        }
    }


    @Override
    public int getItemCount() {
        return mCommentsList == null ? 0 : mCommentsList.size();
    }


    public class SimplePlayerViewHolder extends RecyclerView.ViewHolder {
        TextView amount,msg,date;

        SimplePlayerViewHolder(View itemView) {
            super(itemView);
            amount=(TextView)itemView.findViewById(R.id.tv_amount);
            msg=(TextView)itemView.findViewById(R.id.tv_msg);
            date=(TextView)itemView.findViewById(R.id.date);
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
     * Appends one entry and notifies only the new last position.
     */
    public void add(WithdrawHistory mc) {
        mCommentsList.add(mc);
        notifyItemInserted(mCommentsList.size() - 1);
    }

    /**
     * Inserts each entry one by one; remove any footer first, or the placeholder ends up mid-list
     * and the last new entry is treated as the footer.
     */
    public void addAll(ArrayList<WithdrawHistory> mVideoFeedList) {
        for (WithdrawHistory mc : mVideoFeedList) {
            add(mc);
        }
    }

    /**
     * The flag is set before the placeholder is added, so the new last row binds as the loading
     * type.
     */
    public void addLoadingFooter() {
        isLoadingAdded = true;
        add(new WithdrawHistory());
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
        int position = mCommentsList.size() - 1;
        WithdrawHistory item = getItem(position);
        if (item != null) {
            mCommentsList.remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * Direct list access; an index outside 0 to size-1 throws.
     */
    public WithdrawHistory getItem(int position) {
        return mCommentsList.get(position);
    }

}
