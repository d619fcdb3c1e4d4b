/*
 * Shows a row of effect category names and marks one as selected with black text and a visible
 * v_selected indicator. The mark starts on index 0. A tap reports the name and index to
 * OnEffectNameSelectListener, then moves the mark and redraws all rows. The constructor stores the
 * caller's list itself in place of the empty default, so the caller and this adapter share it.
 */
package com.rallenia.bemixapp.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallenia.bemixapp.R;

import java.util.ArrayList;

public class EffectNameListAdapter  extends RecyclerView.Adapter<EffectNameListAdapter.MyViewHolder> {

    private ArrayList<String> nameList = new ArrayList<>();
    private Context context;
    /**
     * Starts at 0 so the first name is marked before any tap.
     */
    private int mSelectedPos = 0;
    private EffectNameListAdapter.OnEffectNameSelectListener onEffectNameSelectListener;

    public EffectNameListAdapter(Context context, ArrayList<String> nameList, OnEffectNameSelectListener onEffectNameSelectListener) {
        this.context = context;
        this.nameList = nameList;
        this.onEffectNameSelectListener = onEffectNameSelectListener;
    }

    @Override
    public EffectNameListAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_effect_name_list,
                parent, false);

        EffectNameListAdapter.MyViewHolder viewHolder = new EffectNameListAdapter.MyViewHolder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final EffectNameListAdapter.MyViewHolder myViewHolder, final int position) {

        myViewHolder.tv_effct_name.setText(nameList.get(position));

        // INVISIBLE rather than GONE keeps the indicator's space, so rows do not change size when
        // the selection moves.
        if (position == mSelectedPos) {
            myViewHolder.tv_effct_name.setTextColor(context.getResources().getColor(R.color.black));
            myViewHolder.v_selected.setVisibility(View.VISIBLE);
        } else {
            myViewHolder.tv_effct_name.setTextColor(context.getResources().getColor(R.color.hint_color));
            myViewHolder.v_selected.setVisibility(View.INVISIBLE);
        }

        myViewHolder.ll_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener a tap does nothing, not even moving the mark.
                if (onEffectNameSelectListener != null) {
                    onEffectNameSelectListener.onSelectEffectName(nameList.get(position), position);
                    mSelectedPos = position;
                    // Redraws every row so the old mark is cleared and the new one drawn.
                    notifyDataSetChanged();
                }
            }
        });

    }

    @Override
    public int getItemCount() {

        return nameList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout ll_container;
        public TextView tv_effct_name;
        public View v_selected;

        public MyViewHolder(View itemView) {
            super(itemView);
            ll_container = (LinearLayout) itemView.findViewById(R.id.ll_container);
            tv_effct_name = (TextView) itemView.findViewById(R.id.tv_effct_name);
            v_selected= itemView.findViewById(R.id.v_selected);

        }
    }

    /**
     * Receives the tapped name and its index, in that order.
     */
    public interface OnEffectNameSelectListener {
        public void onSelectEffectName(String filterName, int pos);
    }
}
