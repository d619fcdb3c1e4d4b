/*
 * Shows colour lookup entries as tiles, each tinted with the average colour of the image file at
 * the entry's resource path, and highlights the chosen tile. Position 0 is drawn with its own
 * fixed background and no tint. Each later entry gets a shared background under a 70% opaque
 * overlay whose colour comes from getDominantColor. A tap reports the position and render to the
 * ItemfilterclickInterface and moves the highlight. removeSelectedPos clears the highlight so no
 * tile is marked.
 */
package com.rallenia.bemixapp.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.rallenia.bemixapp.util.LogUtil;

import java.io.File;
import java.util.ArrayList;

public class ColorEffctAdapter extends RecyclerView.Adapter<ColorEffctAdapter.MyViewHolder> {

    private ArrayList<RenderModel> colorFilterList;
    private Context mContext;
    /**
     * -1 means no tile is highlighted, because no bound position equals it; the constructor
     * replaces it with the caller's value.
     */
    private int mSelectedPos=-1;
    private ItemfilterclickInterface itemfilterclickInterface;
    private  Handler mHandler=new Handler();

    public ColorEffctAdapter(Context mContext, int mSelectedPos, ArrayList<RenderModel> renderList, ItemfilterclickInterface itemfilterclickInterface) {
        this.mContext = mContext;
        this.colorFilterList = renderList;
        this.itemfilterclickInterface = itemfilterclickInterface;
        this.mSelectedPos=mSelectedPos;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.beauty_layout_color_effct_item, parent, false);
        MyViewHolder viewHolder = new MyViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final MyViewHolder myViewHolder, final int position) {
        LogUtil.e("TAG", "onBindViewHolder: ==>"+colorFilterList.get(position).getResPath() );
        myViewHolder.tv_filter_name.setVisibility(View.GONE);

        // File name taken from the resource path
        String path = colorFilterList.get(position).getResPath();
        // The label text is the last segment of the resource path, e.g. a path ending in warm.png
        // gives warm.png, though the label has just been hidden.
        File f = new File(path);
        String name = f.getName();

        myViewHolder.tv_filter_name.setText(name);

        //set resource

        if(position==0)
        {
            // Position 0 shows the lut_si background with a fully transparent overlay, and its
            // file is not decoded.
            myViewHolder.iv_filter.setBackground(mContext.getResources().getDrawable(R.drawable.lut_si));
            myViewHolder.iv_overlay.setAlpha(0f);
        }
        else {
            myViewHolder.iv_filter.setBackground(mContext.getResources().getDrawable(R.drawable.lookup_logo));

            // The tint is recomputed from the image file every time this row is bound; nothing is
            // cached between binds.
            myViewHolder.iv_overlay.setBackgroundColor(getDominantColor(colorFilterList.get(position).getResPath()));

            // At alpha 0.7 the tint covers most of the lookup_logo background while still letting
            // it show through.
            myViewHolder.iv_overlay.setAlpha(0.7f);
        }



        // Both branches reset background and clickable state because reused holders may carry the
        // previous row's look.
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
                    itemfilterclickInterface.onfilterClick(position,colorFilterList.get(position).getFilterRender());
                    // The highlight moves only after the listener has been told, and
                    // notifyDataSetChanged redraws every tile so the old highlight disappears.
                    mSelectedPos=position;
                    notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return colorFilterList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView iv_filter,iv_overlay;
        LinearLayout containor;
        TextView tv_filter_name;

        public MyViewHolder(View view) {
            super(view);
            iv_filter = (ImageView) view.findViewById(R.id.iv_filter);
            iv_overlay = (ImageView) view.findViewById(R.id.iv_overlay);
            containor = (LinearLayout) view.findViewById(R.id.container);
            tv_filter_name = (TextView) view.findViewById(R.id.tv_filter_name);
        }
    }

    //------------------getDominantColor-------
    public int getDominantColor(String path) {
        // Scaling the whole decoded image down to one pixel with filtering on blends its colours,
        // so the returned ARGB int is roughly the image's average, e.g. an image half pure red and
        // half pure blue yields a purple. If the file can't be decoded, decodeFile returns null
        // and the scaling call fails. Only the one-pixel copy is recycled.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, 1, 1, true);
        final int color = newBitmap.getPixel(0, 0);
        newBitmap.recycle();
        return color;
    }
    //removeSelect pos
    public void removeSelectedPos()
    {
        // Resetting to -1 and redrawing all rows gives every tile the white unselected background.
        mSelectedPos=-1;
        notifyDataSetChanged();
    }


}
