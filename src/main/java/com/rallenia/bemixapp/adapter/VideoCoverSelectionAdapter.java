/*
 * Lists video frame thumbnails, loaded from each VideoEditInfo path, and lets the user pick one as
 * the cover. Frames are added one at a time through addItemVideoInfo. The row whose index is in
 * mDefSelection gets a rounded-corner overlay and every other row a transparent one. A tap reports
 * the frame's position, time and path to the listener and then moves the highlight to that row.
 */
package com.rallenia.bemixapp.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.rallenia.bemixapp.R;
import com.rallenia.bemixapp.model.VideoEditInfo;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class VideoCoverSelectionAdapter extends RecyclerView.Adapter {

    private List<VideoEditInfo> lists = new ArrayList<>();
    private Context context;
    private OnFrameSelectorListener onFrameSelectorListener;
    private LayoutInflater inflater;
    /**
     * Index of the highlighted frame; it starts at 0, so the first frame is marked before any tap.
     */
    private int mDefSelection = 0;

    public VideoCoverSelectionAdapter(Context context, OnFrameSelectorListener listener) {
        this.context = context;
        this.onFrameSelectorListener = listener;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VideoHolder(inflater.inflate(R.layout.item_video_scrap, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        VideoHolder viewHolder = (VideoHolder) holder;

        if (position == mDefSelection)
            viewHolder.img_overlay.setBackground(context.getResources().getDrawable(R.drawable.round_corner));
        else
            viewHolder.img_overlay.setBackgroundColor(context.getResources().getColor(R.color.tansparent));

        Glide.with(context)
                .load(lists.get(position).path)
                .centerCrop()
                .into(viewHolder.img);

        // The selection moves only when a listener is set; notifyDataSetChanged rebinds every row,
        // so the old highlight is cleared as well as the new one drawn.
        viewHolder.img_overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onFrameSelectorListener != null) {
                    onFrameSelectorListener.onFrameSelect(position, lists.get(position).time, lists.get(position).path);
                    mDefSelection = position;
                    notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return lists.size();
    }

    private final class VideoHolder extends RecyclerView.ViewHolder {
        public ImageView img, img_overlay;

        VideoHolder(View itemView) {
            super(itemView);
            img = itemView.findViewById(R.id.thumb);
            img_overlay = itemView.findViewById(R.id.img_overlay);
        }
    }

    public void addItemVideoInfo(VideoEditInfo rawVideoInfo) {
        this.lists.add(rawVideoInfo);
        // Notifies only the new last position; e.g. the third frame added is announced at position
        // 2.
        notifyItemInserted(lists.size() - 1);
    }

    public interface OnFrameSelectorListener {
        void onFrameSelect(int postion, long time, String path);
    }
}
