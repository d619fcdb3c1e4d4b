/*
 * Lists trending hashtags vertically. Each row shows the tag name, a formatted view count and a
 * nested horizontal strip of that tag's videos. Every bind builds a fresh TrendHorizontalAdapter
 * from the Trending's video list and tag name, so the inner strip always matches the row's current
 * data. Tapping the tag header opens the tag sound screen for that hashtag.
 */
package com.rallenia.bemixapp.adapter;

import android.app.Activity;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.rallenia.bemixapp.R;
import com.rallenia.bemixapp.model.Sound;
import com.rallenia.bemixapp.model.TrendHashTag;
import com.rallenia.bemixapp.model.Trending;
import com.rallenia.bemixapp.util.FileUtils;
import com.rallenia.bemixapp.util.NavigationsUtil;

import java.util.ArrayList;

public class TrendVerticalAdapter extends RecyclerView.Adapter<TrendVerticalAdapter.ItemRowHolder> {

    private ArrayList<Trending> mTrendingList;
    private Activity mActivity;

    public TrendVerticalAdapter(Activity mActivity, ArrayList<Trending> mTrendingList) {
        this.mTrendingList = mTrendingList;
        this.mActivity = mActivity;
    }

    @Override
    public ItemRowHolder onCreateViewHolder(ViewGroup viewGroup, final int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_trending_ver, null);
        return new ItemRowHolder(v);
    }

    @Override
    public void onBindViewHolder(ItemRowHolder itemRowHolder, final int i) {

        // Each Trending must carry a hashtag with a non-null view count, because both are
        // dereferenced without checks.
        Trending mTrending = mTrendingList.get(i);

        // Declared final so the header click listener can capture it.
        final TrendHashTag mTrendHashTag = mTrending.getHashtag();
        itemRowHolder.txtHashtag.setText(mTrendHashTag.getName());
        // The view count is narrowed with intValue before FileUtils.ApplyFormat turns it into
        // display text.
        itemRowHolder.txtUsed.setText(FileUtils.ApplyFormat(mTrendHashTag.getViews().intValue()));

        itemRowHolder.layoutHashTag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationsUtil.openTagSoundActiivty(mActivity, mTrendHashTag.getName(), true,
                        new Sound());
            }
        });

        // A new inner adapter is built on every bind, replacing whatever strip the recycled row
        // showed before.
        TrendHorizontalAdapter mAdapter = new TrendHorizontalAdapter(mActivity, mTrending.getVideos(),
                mTrendHashTag.getName());

        itemRowHolder.rvHorizontalList.setHasFixedSize(true);
        itemRowHolder.rvHorizontalList.setLayoutManager(
                new LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false));
        itemRowHolder.rvHorizontalList.setAdapter(mAdapter);
        // Nested scrolling is turned off so drags inside the inner strip are not dispatched as
        // nested scroll events to an enclosing scrolling parent.
        itemRowHolder.rvHorizontalList.setNestedScrollingEnabled(false);

    }

    @Override
    public int getItemCount() {
        return (null != mTrendingList ? mTrendingList.size() : 0);
    }

    public class ItemRowHolder extends RecyclerView.ViewHolder {

        private LinearLayout layoutHashTag;
        private AppCompatTextView txtHashtag, txtUsed;
        private RecyclerView rvHorizontalList;

        private ItemRowHolder(View view) {
            super(view);

            layoutHashTag = (LinearLayout) view.findViewById(R.id.layoutHashTag);
            txtHashtag = (AppCompatTextView) view.findViewById(R.id.txtHashtag);
            txtUsed = (AppCompatTextView) view.findViewById(R.id.txtUsed);
            rvHorizontalList = (RecyclerView) view.findViewById(R.id.rvHorizontalList);
        }

    }
}
