/*
 * Draws a 1 px line after each visible child of a RecyclerView: below it for a vertical list and
 * to its right otherwise. It paints in onDrawOver, so the lines sit on top of the items.
 * getItemOffsets is not overridden, so no space is reserved for the lines.
 */
package com.alsatec.privatesystem.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class VideoListDecoration extends RecyclerView.ItemDecoration {
    /**
     * Line thickness in pixels, used by both drawing methods.
     */
    private int dividerWidth = 1;
    private Paint paint;
    private int orientation;


    public VideoListDecoration() {
        // A vertical list gets a line below each item.
        this(LinearLayoutManager.VERTICAL);
    }

    public VideoListDecoration(int orientation) {
        this.orientation = orientation;
        // A default Paint fills in opaque black, and no colour is set on it here.
        paint = new Paint();
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);

        // A vertical list gets a line below each child, anything else a line to its right.
        if (orientation == LinearLayoutManager.VERTICAL) {
            drawHorizontal(c, parent);
        } else {
            drawVertical(c, parent);
        }
    }

    protected void drawVertical(Canvas c, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // A child whose right edge plus margin is 300 gets the strip from x 300 to 301,
            // spanning the padded height of the list.
            final int left = child.getRight() + params.rightMargin;
            final int right = left + dividerWidth;
            c.drawRect(left, top, right, bottom, paint);
        }
    }

    protected void drawHorizontal(Canvas c, RecyclerView parent) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // A child whose bottom plus margin is 500 gets the strip from y 500 to 501, spanning
            // the padded width of the list.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + dividerWidth;
            c.drawRect(left, top, right, bottom, paint);

        }
    }
}
