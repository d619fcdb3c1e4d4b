/*
 * Displays a row of image thumbnails, each forced to the width passed in at construction. Items
 * arrive one at a time through addItemVideoInfo, which appends and notifies a single insert. Each
 * bound item loads its image from its VideoEditInfo path with Glide. Alternating overlay tints
 * visually separate neighbouring items.
 */
package com.rallenia.bemixapp.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.rallenia.bemixapp.R;
import com.rallenia.bemixapp.model.VideoEditInfo;
import com.rallenia.bemixapp.util.LogUtil;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class TrimVideoAdapter extends RecyclerView.Adapter {

    private List<VideoEditInfo> lists = new ArrayList<>();
    private Context context;
    private LayoutInflater inflater;
    /**
     * Width in pixels applied to every thumbnail and its overlay when a holder is created, so
     * binding never has to resize them.
     */
    private int itemW;

    public TrimVideoAdapter(Context context, int itemW) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.itemW = itemW;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VideoHolder(inflater.inflate(R.layout.item_edit_video, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        VideoHolder viewHolder = (VideoHolder) holder;

        // Even positions get main_color_20 and odd positions get main_color_10, so positions 0, 1
        // and 2 are tinted 20, 10, 20.
        if (position % 2 == 0) {
            viewHolder.img_overlay.setBackgroundColor(context.getResources().getColor(R.color.main_color_20));
        } else {
            viewHolder.img_overlay.setBackgroundColor(context.getResources().getColor(R.color.main_color_10));
        }

        LogUtil.e("TAG", "FilePath: ==>" + lists.get(position).path);

        Glide.with(context)
                .load(lists.get(position).path)
                .centerCrop()
                .into(viewHolder.img);
    }

    @Override
    public int getItemCount() {
        return lists.size();
    }

    public void addItemVideoInfo(VideoEditInfo info) {
        lists.add(info);
        // Notifies only the appended slot, so earlier thumbnails are not reloaded.
        notifyItemInserted(lists.size() - 1);
    }

    private final class VideoHolder extends RecyclerView.ViewHolder {
        public ImageView img;
        public ImageView img_overlay;

        VideoHolder(View itemView) {
            super(itemView);
            img = (ImageView) itemView.findViewById(R.id.thumb);
            img_overlay = (ImageView) itemView.findViewById(R.id.img_overlay);

            // Both image views are given this one LayoutParams object, so the overlay takes the
            // same width as the thumbnail. The cast requires the thumb's parent in item_edit_video
            // to be a RelativeLayout.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) img.getLayoutParams();

            layoutParams.width = itemW;
            img.setLayoutParams(layoutParams);
            img_overlay.setLayoutParams(layoutParams);

        }
    }
}
