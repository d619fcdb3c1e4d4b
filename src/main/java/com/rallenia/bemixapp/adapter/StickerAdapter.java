/*
 * Shows sticker thumbnails, each loaded from the local file path in its StickerTypeModel, and
 * reports the tapped position through OnStickerClickListener. The isGif flag is fixed at
 * construction and chooses which item layout every holder inflates, so both layouts must contain
 * the sticker_item_image view.
 */
package com.rallenia.bemixapp.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.rallenia.bemixapp.R;
import com.rallenia.bemixapp.model.StickerTypeModel;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;
import java.util.ArrayList;

public class StickerAdapter extends RecyclerView.Adapter<StickerAdapter.MyViewHolder> {

    private Context context;
    /**
     * The constructor replaces this empty list with the caller's list and reads it directly, so
     * changes the caller makes show up after a notify call.
     */
    private ArrayList<StickerTypeModel> drawResList=new ArrayList<>();
    private boolean isGif;
    private StickerAdapter.OnStickerClickListener onStickerClickListener;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView ivsticker;

        public MyViewHolder(View itemView) {
            super(itemView);
            ivsticker = (ImageView) itemView.findViewById(R.id.sticker_item_image);
        }
    }

    public StickerAdapter(Context context, boolean isGif, ArrayList<StickerTypeModel> drawResList, StickerAdapter.OnStickerClickListener stickerClickListener) {
        this.context = context;
        this.isGif = isGif;
        this.drawResList = drawResList;
        this.onStickerClickListener = stickerClickListener;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = null;
        if (isGif) {
            v = LayoutInflater.from(parent.getContext()).inflate(2131558562, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(2131558560, parent, false);
        }
        MyViewHolder vh = new MyViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        // Each thumbnail is resized to 200 by 200 and center-cropped, with disk caching turned
        // off, so the file is decoded again on each load. A thumbnail request at 70% size runs
        // alongside the full image.
        Glide.with(context)
                .load(new File(drawResList.get(position).getThumbPath()))
                .override(200, 200)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .thumbnail(0.7f).into(holder.ivsticker);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored when no listener is set; otherwise only the position bound to
                // this holder is passed on.
                if (onStickerClickListener != null)
                    onStickerClickListener.onClickSticker(position);

            }
        });
    }

    @Override
    public int getItemCount() {
        return drawResList.size();
    }

    public interface OnStickerClickListener {
        public void onClickSticker(int pos);
    }
}
