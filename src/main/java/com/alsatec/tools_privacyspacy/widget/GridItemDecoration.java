/*
 * Spreads a fixed spacing over each grid item's left and right insets so that every gap between
 * neighbouring columns totals the same spacing, mirrors the split for right-to-left layouts, and
 * puts the full spacing below each item.
 */
package com.alsatec.tools_privacyspacy.widget;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Space between grid items
 */

public class GridItemDecoration extends RecyclerView.ItemDecoration {
    private int spacing;

    public GridItemDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view,
                               RecyclerView parent, RecyclerView.State state) {
        int spanCount = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();//get span count of each row
        int column = parent.getChildAdapterPosition(view) % spanCount;//get column index of each item view
        if (view.getContext().getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            outRect.left = spacing - (column + 1) * spacing / spanCount;
            outRect.right = (column) * spacing / spanCount;
        } else {
            // Example: with spacing 12 and span 3, the columns get left/right insets of 0/8, 4/4
            // and 8/0, so each gap between neighbours adds up to 12, because the right inset of
            // column c and the left inset of column c+1 are both built from
            // (c+1)*spacing/spanCount.
            outRect.left = column * spacing / spanCount;
            outRect.right = spacing - (column + 1) * spacing / spanCount;
        }
        outRect.bottom = spacing;
    }
}
