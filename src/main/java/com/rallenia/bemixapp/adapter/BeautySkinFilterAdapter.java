/*
 * Shows a list of RenderModel entries as tappable thumbnail tiles and keeps one tile highlighted
 * as the current choice. The constructor fixes three things: the tile layout size, whether names
 * show, and the starting highlight. onBindViewHolder draws each tile from that state. A tap
 * reports the position and the entry's filter render to the ItemfilterclickInterface, then moves
 * the highlight and redraws every row. notifyItemManualy lets outside code move the highlight
 * while redrawing only the two affected rows.
 */
package com.rallenia.bemixapp.adapter;

import android.content.Context;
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

public class BeautySkinFilterAdapter extends RecyclerView.Adapter<BeautySkinFilterAdapter.MyViewHolder> {

    private ArrayList<RenderModel> filterList;
    private Context mContext;
    /**
     * isFilter decides whether the name label is visible; isBigItem picks which of the two item
     * layouts is inflated.
     */
    private boolean isFilter=false,isBigItem=false;
    /**
     * Index of the highlighted tile; it starts at the caller's filterPosition and is compared with
     * each bound position.
     */
    private int mSelectedPos;

    private ItemfilterclickInterface itemfilterclickInterface;

    public BeautySkinFilterAdapter(Context mContext, boolean isBigItem,boolean isFilter, int filterPosition, ArrayList<RenderModel> filterList, ItemfilterclickInterface itemfilterclickInterface) {
        this.isFilter = isFilter;
        this.isBigItem = isBigItem;
        this.mSelectedPos = filterPosition;
        this.mContext = mContext;
        this.filterList = filterList;
        this.itemfilterclickInterface = itemfilterclickInterface;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Both layouts must provide the container, img_effct and tv_effct_name ids, since
        // MyViewHolder looks them up either way.
        if(isBigItem)
        {
            return  new MyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.beauty_layout_beauty_filter_item_big, parent, false));
        }
        else {

            return  new MyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.beauty_layout_beauty_filter_item, parent, false));
        }
    }
    public void notifyItemManualy(int pos)
    {
         // Asking for the already highlighted index does nothing; otherwise, moving from 2 to 5
         // rebinds only rows 2 and 5.
         if(pos!= mSelectedPos)
         {
             // The old index is saved before mSelectedPos is overwritten so that row can be
             // redrawn without the highlight.
             int prevPos = mSelectedPos;
             mSelectedPos = pos;
             notifyItemChanged(prevPos);
             notifyItemChanged(mSelectedPos);
         }


    }

    @Override
    public void onBindViewHolder(final MyViewHolder myViewHolder, final int position) {
        if(isFilter)
        {
            myViewHolder.tv_effct_name.setVisibility(View.VISIBLE);
        }
        else
        {
            myViewHolder.tv_effct_name.setVisibility(View.GONE);
        }

        myViewHolder.tv_effct_name.setText(filterList.get(position).getName());
        myViewHolder.img_effct.setImageResource(filterList.get(position).getResId());

        // Holders are reused, so both branches set the background and clickable state again on
        // every bind; the chosen tile gets the notifbg drawable and the rest get plain white.
        if(position==mSelectedPos){
            myViewHolder.containor.setBackground(mContext.getResources().getDrawable(R.drawable.notifbg));
            myViewHolder.containor.setClickable(false);
        }else{
            myViewHolder.containor.setBackgroundColor(mContext.getResources().getColor(R.color.color_ffffff));
            myViewHolder.containor.setClickable(true);
        }

        myViewHolder.containor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemfilterclickInterface != null) {
                    // The listener receives the tapped position and that entry's render object
                    // before the highlight moves; with no listener set, a tap changes nothing.
                    itemfilterclickInterface.onfilterClick(position,filterList.get(position).getFilterRender());
                    mSelectedPos = position;
                    // Every row is redrawn so the previous highlight is cleared wherever it was.
                    notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return filterList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        LinearLayout containor;
        ImageView img_effct;
        TextView tv_effct_name;

        public MyViewHolder(View itemView) {
            super(itemView);
            containor = (LinearLayout) itemView.findViewById(R.id.container);
            img_effct = (ImageView) itemView.findViewById(R.id.img_effct);
            tv_effct_name = (TextView) itemView.findViewById(R.id.tv_effct_name);
        }
    }
}
