/*
 * Lists saved search-history strings read from TinyDB under the key mHistoryList when the adapter
 * is created. Each row's delete icon removes that entry from the in-memory list, redraws, and
 * writes the shortened list back under the same key, so stored history matches what is shown.
 * Tapping the row itself reports its position to the ItemClickListener set through
 * setOnItemClickListener.
 */
package com.rallenia.bemixapp.adapter;

import android.app.Activity;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.rallenia.bemixapp.R;
import com.rallenia.bemixapp.util.LogUtil;
import com.rallenia.bemixapp.util.TinyDB;

import java.util.ArrayList;

public class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    private Activity mActivity;
    private ArrayList<String> mSearchHistory;
    private ItemClickListener mItemClickListener;
    private TinyDB mTinyDB;

    public HistoryAdapter(Activity mActivity) {
        this.mActivity = mActivity;
        mTinyDB = new TinyDB(mActivity);
        // The list is read once here; deletes modify it in place and write it back.
        mSearchHistory = mTinyDB.getListString("mHistoryList");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_history_item, parent, false);

        return new SimplePlayerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        final SimplePlayerViewHolder itemHolder = (SimplePlayerViewHolder) holder;
        itemHolder.txtHistory.setText(mSearchHistory.get(position));
        itemHolder.imgDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.w("HistoryAdapter", "position : " + position + "\tmSearchHistory.size(): " + mSearchHistory.size());
                // position is the one captured at bind time, and notifyDataSetChanged rebinds
                // every row so later taps use updated positions; deleting index 1 from [a, b, c]
                // leaves [a, c], and c rebinds with position 1.
                mSearchHistory.remove(position);
                notifyDataSetChanged();
                // The list is saved after every delete, not batched.
                mTinyDB.putListString("mHistoryList", mSearchHistory);
            }
        });
        itemHolder.layoutItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There is no null check, so a listener must be set through setOnItemClickListener
                // before any row is tapped.
                mItemClickListener.onItemClick(position);
            }
        });

    }

    @Override
    public int getItemCount() {
        return mSearchHistory.size();
    }




    public void setOnItemClickListener(ItemClickListener mItemClickListener) {
        this.mItemClickListener = mItemClickListener;
    }

    public class SimplePlayerViewHolder extends RecyclerView.ViewHolder {
        LinearLayout layoutItem;
        AppCompatTextView txtHistory;
        AppCompatImageView imgDelete;


        SimplePlayerViewHolder(View itemView) {
            super(itemView);
            layoutItem = (LinearLayout) itemView.findViewById(R.id.layoutItem);
            txtHistory = (AppCompatTextView) itemView.findViewById(R.id.txtHistory);
            imgDelete = (AppCompatImageView) itemView.findViewById(R.id.imgDelete);
        }
    }

    /**
     * Implemented by the screen using this adapter to react to a tapped history entry by its
     * index.
     */
    public interface ItemClickListener {

        void onItemClick(int position);
    }
}
