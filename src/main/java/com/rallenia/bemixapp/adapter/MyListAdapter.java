/*
 * Shows a string array in a RecyclerView, one row per element, each prefixed with its one-based
 * number. The adapter keeps the array it is given and reads it on every bind.
 */
package com.rallenia.bemixapp.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rallenia.bemixapp.R;

/**
 * A fixed numbered list of sentences, one row each (the invite-and-earn rules).
 */
public class MyListAdapter extends RecyclerView.Adapter<MyListAdapter.ViewHolder> {

    /**
     * getItemCount returns its length, so the row count follows the array.
     */
    private String[] listdata;

    public MyListAdapter(String[] listdata) {
        this.listdata = listdata;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent still supplies
        // the layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_my_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // position is zero-based, so the third row reads "3. " followed by its text.
        holder.textView.setText((position + 1) + ". " + listdata[position]);
    }

    @Override
    public int getItemCount() {
        return listdata.length;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView textView;

        public ViewHolder(View itemView) {
            super(itemView);
            // Looked up once per holder and reused on every bind.
            this.textView = itemView.findViewById(R.id.txtMyListItem);
        }
    }
}
