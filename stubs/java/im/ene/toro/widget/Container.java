// Stands in for Toro's Container (im.ene.toro.widget): a RecyclerView that plays the ToroPlayer holder
// that wants to play (the first by player order) once the list is laid out or stops scrolling, pauses
// the one played before, and releases the players whose views leave the window.
package im.ene.toro.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import im.ene.toro.ToroPlayer;

public class Container extends RecyclerView {

    private ToroPlayer current;

    public Container(Context context) {
        this(context, null);
    }

    public Container(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (getScrollState() == SCROLL_STATE_IDLE) {
            dispatchPlayers();
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == SCROLL_STATE_IDLE) {
            dispatchPlayers();
        }
    }

    @Override
    public void onChildDetachedFromWindow(View child) {
        super.onChildDetachedFromWindow(child);
        ViewHolder holder = getChildViewHolder(child);
        if (holder instanceof ToroPlayer) {
            ToroPlayer player = (ToroPlayer) holder;
            player.pause();
            player.release();
            if (player == current) {
                current = null;
            }
        }
    }

    private void dispatchPlayers() {
        ToroPlayer chosen = null;
        for (int i = 0; i < getChildCount(); i++) {
            ViewHolder holder = getChildViewHolder(getChildAt(i));
            if (holder instanceof ToroPlayer && ((ToroPlayer) holder).wantsToPlay()) {
                ToroPlayer player = (ToroPlayer) holder;
                if (chosen == null || player.getPlayerOrder() < chosen.getPlayerOrder()) {
                    chosen = player;
                }
            }
        }
        // the same player keeps its state (a user's pause stays) until another one is chosen
        if (chosen == null || chosen == current) {
            return;
        }
        if (current != null && current.isPlaying()) {
            current.pause();
        }
        current = chosen;
        chosen.initialize(this, chosen.getCurrentPlaybackInfo());
        chosen.play();
    }
}
