package com.alsatec.tools_privacyspacy.animation.recyclerview;

import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.animation.Interpolator;

/**
 * Slide Alpha In From Right Animation
 */
public class SlideAlphaInRightAnimator extends BaseItemAnimator {

    public SlideAlphaInRightAnimator() {
    }

    public SlideAlphaInRightAnimator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    @Override
    protected void animateRemoveImpl(final RecyclerView.ViewHolder holder) {
        ViewCompat.animate(holder.itemView)
                .alpha(1)
                .translationX(holder.itemView.getRootView().getWidth())
                .setDuration(getRemoveDuration())
                .setInterpolator(interpolator)
                .setListener(new DefaultRemoveVpaListener(holder))
                .setStartDelay(getRemoveDelay(holder))
                .start();
    }

    @Override
    protected void preAnimateAddImpl(RecyclerView.ViewHolder holder) {
        ViewCompat.setAlpha(holder.itemView, 0);
        ViewCompat.setTranslationX(holder.itemView, holder.itemView.getRootView().getWidth() / 15);
    }

    @Override
    protected void animateAddImpl(RecyclerView.ViewHolder holder) {
        long startDelay = ((Math.abs(holder.getAdapterPosition()) *
                getAddDuration()) / 5);
        ViewCompat.animate(holder.itemView)
                .translationX(0)
                .alpha(1)
                .setDuration(getAddDuration())
                .setInterpolator(interpolator)
                .setListener(new DefaultAddVpaListener(holder))
                .setStartDelay(startDelay)
                .start();
    }

    @Override
    public boolean animateChange(RecyclerView.ViewHolder oldHolder,
                                 RecyclerView.ViewHolder newHolder, int fromLeft, int fromTop, int toLeft, int toTop) {
        dispatchChangeFinished(oldHolder, true);
        if (newHolder != null && newHolder != oldHolder) {
            dispatchChangeFinished(newHolder, false);
        }
        return false;
    }

}
