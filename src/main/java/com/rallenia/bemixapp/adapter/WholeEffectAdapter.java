/*
 * Lists effects as rows of icon and name, and applies an effect only while its row is held down. A
 * press schedules, 300 ms later, a call to onEffectSelect with the row's filter render and a
 * switch to the selected icon. Releasing or cancelling drops that pending call if it has not yet
 * run, then always calls oneffctDeselect and restores the normal icon. A tap shorter than 300 ms
 * therefore ends in a deselect with no select before it.
 */
package com.rallenia.bemixapp.adapter;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallenia.bemixapp.R;
import com.rallenia.bemixapp.interfaces.ItemfilterclickInterface;
import com.rallenia.bemixapp.model.RenderModel;

import java.util.ArrayList;

public class WholeEffectAdapter extends RecyclerView.Adapter<WholeEffectAdapter.MyViewHolder> {

    /**
     * Replaced in the constructor by the caller's own list object, not a copy.
     */
    private ArrayList<RenderModel> mFilterList = new ArrayList<>();
    private Context mContext;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the adapter, and that thread must have one.
     */
    private Handler mHandler = new Handler();
    private ItemfilterclickInterface itemfilterclickInterface;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout container;
        public ImageView img_effct;
        public TextView tv_effct_name;

        public MyViewHolder(View view) {
            super(view);
            container = view.findViewById(R.id.container);
            img_effct = view.findViewById(R.id.img_effct);
            tv_effct_name = view.findViewById(R.id.tv_effct_name);
        }
    }

    public WholeEffectAdapter(Context context, ArrayList<RenderModel> mList, ItemfilterclickInterface itemfilter) {
        mContext = context;
        mFilterList = mList;
        itemfilterclickInterface = itemfilter;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_whole_effct_list, parent, false);

        MyViewHolder viewHolder = new MyViewHolder(itemView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final MyViewHolder myViewHolder, final int position) {
        myViewHolder.img_effct.setImageResource(mFilterList.get(position).getResId());
        myViewHolder.tv_effct_name.setText(mFilterList.get(position).getName());
        // A new touch listener is attached on each bind and captures this position and holder.
        myViewHolder.container.setOnTouchListener(new View.OnTouchListener() {
            private Runnable mRunnable;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (itemfilterclickInterface != null) {
                            // Each row keeps its own pending runnable, so a press on another row
                            // does not stop this one from being removed.
                            mRunnable = new Runnable() {
                                public void run() {
                                    itemfilterclickInterface.onEffectSelect(position, mFilterList.get(position).getFilterRender());
                                    myViewHolder.img_effct.setImageResource(mFilterList.get(position).getSelectedResId());
                                }
                            };
                            // The 300 ms delay is what separates a hold from a quick tap, since an
                            // ACTION_UP or ACTION_CANCEL before then removes the runnable.
                            mHandler.postDelayed(mRunnable, 300);
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        deselectEffect();
                        break;
                    case MotionEvent.ACTION_UP:
                        deselectEffect();
                        break;
                }
                // Returning true consumes every event, including ACTION_DOWN, which is needed for
                // this listener to receive the later ACTION_UP or ACTION_CANCEL.
                return true;
            }

            private void deselectEffect() {
                if (itemfilterclickInterface != null) {
                    // Removing the callback has no effect if the runnable has already run; the
                    // deselect callback and the icon reset happen either way.
                    mHandler.removeCallbacks(mRunnable);
                    itemfilterclickInterface.oneffctDeselect(position, mFilterList.get(position).getFilterRender());
                    myViewHolder.img_effct.setImageResource(mFilterList.get(position).getResId());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mFilterList.size();
    }
}
