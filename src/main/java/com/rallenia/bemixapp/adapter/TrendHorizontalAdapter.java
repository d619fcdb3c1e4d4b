/*
 * Renders one hashtag's trending videos as a strip of thumbnails followed by a final "more" tile.
 * The tile takes one extra position past the videos, so getItemCount and onBindViewHolder both
 * treat the last index as the tile rather than as a video. Tapping a thumbnail opens the tag sound
 * detail screen with the full list and that video's index. Tapping the tile opens the tag sound
 * screen for the hashtag. Both navigations go through NavigationsUtil.
 */
package com.rallenia.bemixapp.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.rallenia.bemixapp.R;
import com.rallenia.bemixapp.model.Sound;
import com.rallenia.bemixapp.model.VideoFeed;
import com.rallenia.bemixapp.util.GlobalData;
import com.rallenia.bemixapp.util.LogUtil;
import com.rallenia.bemixapp.util.NavigationsUtil;
import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class TrendHorizontalAdapter extends RecyclerView.Adapter<TrendHorizontalAdapter.SingleItemRowHolder> {

    private ArrayList<VideoFeed> itemsList;
    private Activity mActivity;
    /**
     * Hashtag name passed to both navigation targets.
     */
    private String mHashTag;

    public TrendHorizontalAdapter(Activity mActivity, ArrayList<VideoFeed> itemsList, String mHashTag) {
        this.itemsList = itemsList;
        this.mActivity = mActivity;
        this.mHashTag = mHashTag;

    }

    @Override
    public SingleItemRowHolder onCreateViewHolder(ViewGroup viewGroup, final int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_trending_hor, null);
        return new SingleItemRowHolder(v);
    }

    @Override
    public void onBindViewHolder(SingleItemRowHolder holder, final int i) {
        // Outer edges of the strip get the margin_10 dimension. Every other side gets the value
        // GlobalData.getMarginInPixel returns for 1.0f, truncated to an int.
        int margin10 = mActivity.getResources().getDimensionPixelOffset(R.dimen.margin_10);
        int margin1 = (int) GlobalData.getMarginInPixel(mActivity, 1.0f);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        // Example with 3 videos: the count is 4. Position 0 gets the wide left margin on its
        // thumbnail, positions 1 and 2 get narrow margins all round, and position 3 (the tile)
        // gets the wide right margin on layoutMore instead of on the thumbnail.
        if (i == 0) {
            params.setMargins(margin10, margin1, margin1, margin1);
            holder.imgThumb.setLayoutParams(params);
        } else if (i == getItemCount() - 1) {
            params.setMargins(margin1, margin1, margin10, margin1);
            holder.layoutMore.setLayoutParams(params);
        } else {
            params.setMargins(margin1, margin1, margin1, margin1);
            holder.imgThumb.setLayoutParams(params);
        }

        // The last position has no VideoFeed behind it, so this branch must not index itemsList;
        // it shows only the tile.
        if (i == getItemCount() - 1) {
            holder.layoutMore.setVisibility(View.VISIBLE);
            holder.imgThumb.setVisibility(View.GONE);

            holder.layoutMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NavigationsUtil.openTagSoundActiivty(mActivity, mHashTag, true,
                            new Sound());
                }
            });
        } else {
            // Both visibilities are reset here because a recycled holder may have been showing the
            // tile before.
            holder.layoutMore.setVisibility(View.GONE);
            holder.imgThumb.setVisibility(View.VISIBLE);

            VideoFeed mVideoFeed = itemsList.get(i);
            LogUtil.w("TrendHorizontalAdapter", "Url : " + mVideoFeed.getThumbnail());
            Glide.with(mActivity)
                    .load(mVideoFeed.getThumbnail())
                    .thumbnail(0.6f)
                    .placeholder(R.drawable.bg_default)
                    .centerCrop()
                    .into(holder.imgThumb);

            holder.imgThumb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the whole list together with the bound index i, which is final so the
                    // listener keeps the position the row was bound at.
                    NavigationsUtil.openTagSoundDetailActiivty(mActivity, itemsList, i, 1,
                            1, 7, mHashTag, "");
                }
            });
        }

    }

    @Override
    public int getItemCount() {
        LogUtil.w("TrendHorizontalAdapter", "Count : " + (null != itemsList ? itemsList.size() : 0));
        // Returns one more than the list size to make room for the tile. An empty list therefore
        // shows only the tile, and a null list gives 0, so not even the tile appears.
        return (null != itemsList ? itemsList.size() + 1 : 0);
    }

    class SingleItemRowHolder extends RecyclerView.ViewHolder {
        ImageView imgThumb;
        RelativeLayout layoutMore;

        SingleItemRowHolder(View view) {
            super(view);
            imgThumb = (ImageView) view.findViewById(R.id.imgThumb);
            layoutMore = (RelativeLayout) view.findViewById(R.id.layoutMore);
        }
    }
}
