/*
 * Shows RenderModel entries as icon tiles with their names hidden, highlighting the chosen tile
 * with the notifbg drawable. The starting highlight comes from the constructor, and -1 means none.
 * A tap forwards the position and render to ItemfilterclickInterface, then redraws every row with
 * the new highlight. removeSelectedPos clears the highlight.
 */
package com.rallenia.bemixapp.adapter;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallenia.bemixapp.R;
import com.rallenia.bemixapp.interfaces.ItemfilterclickInterface;
import com.rallenia.bemixapp.model.RenderModel;

import java.util.ArrayList;

public class GlitchEffectAdapter extends RecyclerView.Adapter<GlitchEffectAdapter.MyViewHolder> {

    private ArrayList<RenderModel> mFilterList;
    private Context mContext;
    private int mSelectedPos=-1;
    private ItemfilterclickInterface itemfilterclickInterface;
    private  Handler mHandler=new Handler();

    public GlitchEffectAdapter(Context mContext, int mSelectedPos, ArrayList<RenderModel> renderlist, ItemfilterclickInterface itemfilterclickInterface) {
        this.mContext = mContext;
        this.mSelectedPos=mSelectedPos;
        this.mFilterList = renderlist;
        this.itemfilterclickInterface = itemfilterclickInterface;
    }

    @Override
    public GlitchEffectAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The item layout is referenced by its numeric resource id; it must contain the img_effct,
        // tv_effct_name and container ids that MyViewHolder looks up.
        View view = LayoutInflater.from(parent.getContext()).inflate(2131558557, parent, false);
       GlitchEffectAdapter.MyViewHolder viewHolder = new GlitchEffectAdapter.MyViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final GlitchEffectAdapter.MyViewHolder holder, final int position) {
        // The label is hidden on every bind, yet its text is still filled from the entry's name.
        holder.tv_effct_name.setVisibility(View.GONE);
        holder.tv_effct_name.setText(mFilterList.get(position).getName());
        // getResId is used as a drawable resource id for the icon.
        holder.img_effct.setImageResource(mFilterList.get(position).getResId());

        // Both branches set the background because reused holders keep whatever the previous row
        // drew; only the background changes here, not clickability.
        if(position==mSelectedPos){
            holder.container.setBackground(mContext.getResources().getDrawable(R.drawable.notifbg));
        }else{
            holder.container.setBackgroundColor(mContext.getResources().getColor(R.color.color_ffffff));
        }
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemfilterclickInterface != null) {
                  // The listener is told first; then the highlight moves and all rows redraw, so
                  // the old highlight is cleared.
                  itemfilterclickInterface.onfilterClick(position,mFilterList.get(position).getFilterRender());
                    mSelectedPos = position;
                    notifyDataSetChanged();

                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mFilterList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_effct_name;

        public LinearLayout container;
        public ImageView img_effct;

        public MyViewHolder(View itemView) {
            super(itemView);
            img_effct = (ImageView) itemView.findViewById(R.id.img_effct);
            tv_effct_name = (TextView) itemView.findViewById(R.id.tv_effct_name);
            container = (LinearLayout) itemView.findViewById(R.id.container);
        }
    }
    //removeSelect pos
    public void removeSelectedPos()
    {
        // -1 matches no position, so after the redraw every tile is white.
        mSelectedPos=-1;
        notifyDataSetChanged();
    }
}
