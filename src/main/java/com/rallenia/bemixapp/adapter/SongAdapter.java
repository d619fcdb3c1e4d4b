/*
 * Lists songs with title, artist, duration and cover art, and supports live text filtering. One
 * row at a time can be marked as current, which reveals a playing animation and a use button. The
 * adapter shows the list passed to the constructor and keeps its own copy of the full set in
 * mSearchList, and filter rebuilds the shown list from that copy. mCurrentPos records the marked
 * row; tapping a row toggles the mark and reports the position through onSongClick, while the use
 * button reports it through onSongUse.
 */
package com.rallenia.bemixapp.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.rallenia.bemixapp.R;
import com.rallenia.bemixapp.model.SongData;
import com.rallenia.bemixapp.util.FileUtils;
import com.rallenia.bemixapp.util.LogUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;
import java.util.Locale;

public class SongAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mActivity;
    private OnSongItemClickListener onSongItemClickListener;
    /**
     * mSongList is the caller's own list object and filter clears and refills it, so the caller
     * sees the filtered contents; mSearchList is the adapter's full snapshot taken at
     * construction.
     */
    private ArrayList<SongData> mSongList, mSearchList;
    /**
     * -1 means that no row is marked as current.
     */
    private int mCurrentPos = -1, mPrevPos = -1;

    public SongAdapter(Context mContext, ArrayList<SongData> mSongList, OnSongItemClickListener mOnSongItemClickListener) {
        mActivity = mContext;
        this.mSongList = mSongList;
        this.onSongItemClickListener = mOnSongItemClickListener;
        mSearchList = new ArrayList<>();
        // Copies the element references into a new list, so filter's changes to mSongList leave
        // the full set intact. Songs added to the caller's list after construction are not in the
        // snapshot.
        mSearchList.addAll(mSongList);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        viewHolder = getViewHolder(parent, inflater);
        return viewHolder;
    }

    private RecyclerView.ViewHolder getViewHolder(ViewGroup parent, LayoutInflater inflater) {
        RecyclerView.ViewHolder viewHolder;
        View v1 = inflater.inflate(2131558522, parent, false);
        viewHolder = new SongListHolder(v1);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final SongData song = mSongList.get(position);
        final SongListHolder itemHolder = (SongListHolder) holder;
        itemHolder.txtSongName.setText(song.getSongTitle());
        itemHolder.txtSongArtist.setText(song.getSongArtist());
        // Divides the stored duration by 1000 before formatting, so for example 215000 becomes
        // 215.
        itemHolder.txtSongDuration.setText(FileUtils.makeShortTimeString(mActivity, song.getSongDuration() / 1000));

        // Both branches set visibility explicitly because holders are recycled; without this, a
        // holder last bound to the marked row would keep showing the animation and the button.
        if (position == mCurrentPos) {
            itemHolder.animMusic.setVisibility(View.VISIBLE);
            itemHolder.btnUse.setVisibility(View.VISIBLE);
        } else {
            itemHolder.animMusic.setVisibility(View.GONE);
            itemHolder.btnUse.setVisibility(View.GONE);
        }

        // Without cover art, show the title's first letter instead.
        Glide.with(mActivity)
                .load(song.getSongUri())
                .centerCrop()
                .thumbnail(0.7f)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        LogUtil.d("GlideLoad", "onLoadFailed() " + e.getMessage());
                        itemHolder.txtFirstLetter.setVisibility(View.VISIBLE);
                        itemHolder.imgSongArt.setVisibility(View.GONE);
                        // Uses the first character of the title in upper case, so the title must
                        // not be empty; for example "bloom" shows "B".
                        itemHolder.txtFirstLetter.setText(String.valueOf(song.getSongTitle().charAt(0)).toUpperCase());
                        // Returning false lets Glide go on to handle the failure on the target as
                        // usual.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        LogUtil.d("GlideLoad", "onResourceReady() *********");
                        // Undoes the letter fallback, so a recycled holder that last showed a
                        // letter shows the art again.
                        itemHolder.txtFirstLetter.setVisibility(View.GONE);
                        itemHolder.imgSongArt.setVisibility(View.VISIBLE);
                        return false;
                    }
                })
                .into(itemHolder.imgSongArt);

        itemHolder.layoutMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onSongItemClickListener != null) {
                    // The listener is told first, and the marked row changes only when a listener
                    // is set.
                    onSongItemClickListener.onSongClick(position);
                    // Tapping the marked row unmarks it, and tapping another row moves the mark
                    // there. For example, with row 2 marked, tapping row 5 sets mCurrentPos to 5
                    // and refreshes rows 5 and 2, so each rebinds with the right visibility.
                    if (mCurrentPos == position) {
                        mCurrentPos = -1;
                        if (position >= 0)
                            notifyItemChanged(position);
                    } else {
                        int tempCurrent = mCurrentPos;
                        mCurrentPos = position;
                        if (mCurrentPos >= 0)
                            notifyItemChanged(mCurrentPos);
                        if (tempCurrent >= 0)
                            notifyItemChanged(tempCurrent);
                    }
                }
            }
        });

        itemHolder.btnUse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onSongItemClickListener != null)
                    onSongItemClickListener.onSongUse(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mSongList.size();
    }

    public class SongListHolder extends RecyclerView.ViewHolder {
        ImageView imgSongArt;
        TextView txtFirstLetter, txtSongName, txtSongArtist, txtSongDuration, btnUse;
        CardView layoutMain;
        LottieAnimationView animMusic;

        SongListHolder(View view) {
            super(view);
            imgSongArt = view.findViewById(R.id.imgSongArt);
            txtFirstLetter = view.findViewById(R.id.txtFirstLetter);
            txtSongName = view.findViewById(R.id.txtSongName);
            txtSongArtist = view.findViewById(R.id.txtSongArtist);
            txtSongDuration = view.findViewById(R.id.txtSongDuration);
            btnUse = view.findViewById(R.id.btnUse);
            layoutMain = view.findViewById(R.id.layoutMain);
            animMusic = view.findViewById(R.id.animMusic);
        }
    }

    /**
     * Matches a case-insensitive substring of the title or the artist, using the default locale.
     * An empty query restores every song from the snapshot, and a null query throws on
     * toLowerCase.
     */
    public void filter(String charText) {
        charText = charText.toLowerCase(Locale.getDefault());
        mSongList.clear();
        if (charText.length() == 0) {
            mSongList.addAll(mSearchList);
        } else {
            for (SongData mSongData : mSearchList) {
                if (mSongData.getSongTitle().toLowerCase(Locale.getDefault()).contains(charText) ||
                        mSongData.getSongArtist().toLowerCase(Locale.getDefault()).contains(charText)) {
                    mSongList.add(mSongData);
                }
            }
        }
        // Positions change after filtering, so the mark is dropped rather than left pointing at a
        // different song.
        mCurrentPos = -1;
        // Refreshes the whole list, since any number of rows may have been added or removed.
        notifyDataSetChanged();
    }

    public interface OnSongItemClickListener {
        void onSongClick(int pos);

        void onSongUse(int pos);
    }
}
