package com.alsatec.tools_privacyspacy.animation.scroll;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Over-scroll effect for a list.
 */
public class ScrollEffects {

    /**
     * Turns on the platform's edge glow, which follows the layout manager's scroll direction, so
     * the orientation (0 vertical, 1 horizontal) needs no further handling.
     */
    public static void setUp(RecyclerView recyclerView, int orientation) {
        recyclerView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
    }
}
