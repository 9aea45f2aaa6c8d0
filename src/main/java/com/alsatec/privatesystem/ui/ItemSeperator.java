/*
 * Spreads a fixed gap between the columns of a GridLayoutManager and adds the same gap above every
 * row but the first.
 */
package com.alsatec.privatesystem.ui;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ItemSeperator extends RecyclerView.ItemDecoration {

    private int spacing = 4;

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        GridLayoutManager layoutManager = (GridLayoutManager) parent.getLayoutManager();
        int spanCount = layoutManager.getSpanCount();
        int viewPosition = parent.getChildAdapterPosition(view);
        // The column is the position modulo the span count, which matches the grid only while
        // every item takes one span.
        int viewColumn = viewPosition % spanCount;

        // spread the spacing evenly over the columns
        outRect.left = spacing * viewColumn / spanCount;
        // Integer division keeps every gap at spacing. With 3 spans and spacing 4, the columns get
        // left/right offsets of 0/3, 1/2 and 2/0, so each pair of neighbours sums to 4.
        outRect.right = spacing - (viewColumn + 1) * spacing / spanCount;
        if (viewPosition >= spanCount) {
            outRect.top = spacing;
        }
    }
}
