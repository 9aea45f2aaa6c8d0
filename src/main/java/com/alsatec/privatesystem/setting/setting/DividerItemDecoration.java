/*
 * Draws a themed list divider after each child of a RecyclerView and reserves a gap of the same
 * size for it. The constructor takes the drawable from the theme's listDivider attribute. onDraw
 * and getItemOffsets both branch on the stored orientation, so the strip painted by drawHorizontal
 * or drawVertical matches the gap reserved for it. These are the older RecyclerView overloads,
 * which the newer ones with a State argument call by default.
 */
package com.alsatec.privatesystem.setting.setting;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the dividers with getItemOffsets reserving room for them.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Equal to LinearLayoutManager.VERTICAL, so a layout manager's orientation can be passed in
     * directly; any other value selects the side-by-side drawing.
     */
    static final int VERTICAL_LIST = LinearLayoutManager.VERTICAL;
    private static final int[] ATTRS = new int[]{
            android.R.attr.listDivider
    };
    private Drawable divider;
    private int orientation;

    public DividerItemDecoration(Context context, int orientation) {
        // Resolves listDivider against the context's theme. The drawable is read out before
        // recycle() hands the TypedArray back.
        final TypedArray a = context.obtainStyledAttributes(ATTRS);
        divider = a.getDrawable(0);
        a.recycle();
        this.orientation = orientation;
    }

    /**
     * Draws the dividers: below each child for a vertical list, to the right of each child otherwise.
     */
    @Override
    public void onDraw(Canvas c, RecyclerView parent) {
        if (orientation == VERTICAL_LIST) {
            drawHorizontal(c, parent);
        } else {
            drawVertical(c, parent);
        }
    }

    public void drawHorizontal(Canvas c, RecyclerView parent) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The line starts just below the child's bottom margin. A child ending at 200 with a
            // margin of 8 and a 2 px divider gets bounds from 208 to 210, inside the gap from
            // getItemOffsets.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    public void drawVertical(Canvas c, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Same scheme sideways: a right edge of 120 plus a margin of 4 and a 3 px wide divider
            // gives bounds from 124 to 127.
            final int left = child.getRight() + params.rightMargin;
            final int right = left + divider.getIntrinsicWidth();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    /**
     * Reserves the space of one divider after each item.
     */
    @Override
    public void getItemOffsets(Rect outRect, int position, RecyclerView parent) {
        if (orientation == VERTICAL_LIST) {
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        }
    }
}
