/*
 * Gives each RecyclerView item the spacing as an outer gap and adds the trailing edge only to the
 * last item, so the gaps between neighbours stay single.
 */
package com.rallenia.bemixapp.util;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * The same spacing around and between items. displayMode 0 lays them in a row, 1 in a column.
 */
public class EqualSpacingItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Any displayMode other than 0 takes the column branch.
     */
    private static final int HORIZONTAL = 0;

    private final int spacing;
    private final int displayMode;

    public EqualSpacingItemDecoration(int spacing, int displayMode) {
        this.spacing = spacing;
        this.displayMode = displayMode;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        boolean isLast = position == state.getItemCount() - 1;
        if (displayMode == HORIZONTAL) {
            outRect.left = spacing;
            // With spacing 8 and three items in a row the layout is 8, item, 8, item, 8, item, 8.
            outRect.right = isLast ? spacing : 0;
            outRect.top = spacing;
            outRect.bottom = spacing;
        } else {
            outRect.left = spacing;
            outRect.right = spacing;
            outRect.top = spacing;
            outRect.bottom = isLast ? spacing : 0;
        }
    }
}
