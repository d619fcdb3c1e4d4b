/*
 * Shows a row of playback speed choices, each drawn as its text with an X appended, and highlights
 * the one at mSelectedPos. Tapping another row reports its speed string and position to
 * OnSpeedSelectorListener, moves the selection there and redraws every row. The selected row is
 * made non-clickable so it cannot be chosen again.
 */
package com.rallenia.bemixapp.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rallenia.bemixapp.R;

import java.util.ArrayList;

public class SpeedSelectorAdpater extends RecyclerView.Adapter<SpeedSelectorAdpater.MyViewHolder> {

    private ArrayList<String> mSpeedList;
    /**
     * Index into mSpeedList of the highlighted choice; a value outside the list's range leaves no
     * row highlighted.
     */
    private int mSelectedPos;
    private OnSpeedSelectorListener mOnSpeedSelectorListener;
    private Context mContext;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView tv_speed_text;

        public MyViewHolder(View view) {
            super(view);
            tv_speed_text = view.findViewById(R.id.tv_speed_text);
        }
    }

    public SpeedSelectorAdpater(Context mContext, int mSelectedPos, ArrayList<String> speedList, OnSpeedSelectorListener onSpeedSelectorListener) {
        this.mSelectedPos = mSelectedPos;
        this.mContext = mContext;
        this.mSpeedList = speedList;
        this.mOnSpeedSelectorListener = onSpeedSelectorListener;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new MyViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(2131558568, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(MyViewHolder myViewHolder, final int position) {
        // For example, the entry "1.5" is shown as 1.5X.
        myViewHolder.tv_speed_text.setText(mSpeedList.get(position) + "X");
        // Both branches reset the background, text color and clickability, because holders are
        // recycled between positions.
        if (position == mSelectedPos) {
            myViewHolder.tv_speed_text.setBackground(mContext.getResources().getDrawable(2131230841));
            myViewHolder.tv_speed_text.setTextColor(mContext.getResources().getColor(2131099800));
            myViewHolder.itemView.setClickable(false);
        } else {
            myViewHolder.tv_speed_text.setBackgroundColor(mContext.getResources().getColor(2131099877));
            myViewHolder.tv_speed_text.setTextColor(mContext.getResources().getColor(2131099704));
            myViewHolder.itemView.setClickable(true);
        }

        myViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnSpeedSelectorListener != null) {
                    mOnSpeedSelectorListener.onSelectspeed(mSpeedList.get(position), position);
                    // The selection moves only when a listener is set.
                    mSelectedPos = position;
                    notifyDataSetChanged();
                }
            }
        });
        // Applied again after setOnClickListener, because Android's setOnClickListener makes the
        // view clickable; this keeps the selected row non-clickable.
        myViewHolder.itemView.setClickable(position != mSelectedPos);
    }

    @Override
    public int getItemCount() {
        return mSpeedList.size();
    }

    public interface OnSpeedSelectorListener {
        void onSelectspeed(String speed, int pos);
    }
}
