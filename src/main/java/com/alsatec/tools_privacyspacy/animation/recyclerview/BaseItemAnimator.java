package com.alsatec.tools_privacyspacy.animation.recyclerview;

import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;

/**
 * Runs row adds and removes through the subclass's animations; moves and changes end at once.
 * Every row that leaves an animation, finished or ended early, is reset with ViewResetHelper.
 */
public abstract class BaseItemAnimator extends SimpleItemAnimator {

    protected Interpolator interpolator = new LinearInterpolator();

    private ArrayList<RecyclerView.ViewHolder> pendingRemovals = new ArrayList<RecyclerView.ViewHolder>();
    private ArrayList<RecyclerView.ViewHolder> pendingAdditions = new ArrayList<RecyclerView.ViewHolder>();
    private ArrayList<RecyclerView.ViewHolder> removeAnimations = new ArrayList<RecyclerView.ViewHolder>();
    private ArrayList<RecyclerView.ViewHolder> addAnimations = new ArrayList<RecyclerView.ViewHolder>();

    protected abstract void animateRemoveImpl(RecyclerView.ViewHolder holder);

    /**
     * Puts the row in its starting state before the add animation runs.
     */
    protected abstract void preAnimateAddImpl(RecyclerView.ViewHolder holder);

    protected abstract void animateAddImpl(RecyclerView.ViewHolder holder);

    /**
     * Rows further down leave a little later.
     */
    protected long getRemoveDelay(RecyclerView.ViewHolder holder) {
        return Math.abs(holder.getOldPosition() * getRemoveDuration() / 4);
    }

    @Override
    public boolean animateRemove(RecyclerView.ViewHolder holder) {
        endAnimation(holder);
        pendingRemovals.add(holder);
        return true;
    }

    @Override
    public boolean animateAdd(RecyclerView.ViewHolder holder) {
        endAnimation(holder);
        preAnimateAddImpl(holder);
        pendingAdditions.add(holder);
        return true;
    }

    @Override
    public boolean animateMove(RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {
        dispatchMoveFinished(holder);
        return false;
    }

    @Override
    public boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder,
                                 int fromLeft, int fromTop, int toLeft, int toTop) {
        dispatchChangeFinished(oldHolder, true);
        if (newHolder != null && newHolder != oldHolder) {
            dispatchChangeFinished(newHolder, false);
        }
        return false;
    }

    @Override
    public void runPendingAnimations() {
        ArrayList<RecyclerView.ViewHolder> removals = new ArrayList<RecyclerView.ViewHolder>(pendingRemovals);
        pendingRemovals.clear();
        for (RecyclerView.ViewHolder holder : removals) {
            removeAnimations.add(holder);
            animateRemoveImpl(holder);
        }
        ArrayList<RecyclerView.ViewHolder> additions = new ArrayList<RecyclerView.ViewHolder>(pendingAdditions);
        pendingAdditions.clear();
        for (RecyclerView.ViewHolder holder : additions) {
            addAnimations.add(holder);
            animateAddImpl(holder);
        }
    }

    @Override
    public void endAnimation(RecyclerView.ViewHolder item) {
        // A running animation reports its end through its listener; one not yet started does not.
        ViewCompat.animate(item.itemView).cancel();
        ViewCompat.animate(item.itemView).setListener(null);
        if (pendingRemovals.remove(item) || removeAnimations.remove(item)) {
            ViewResetHelper.resetViewProperties(item.itemView);
            dispatchRemoveFinished(item);
        }
        if (pendingAdditions.remove(item) || addAnimations.remove(item)) {
            ViewResetHelper.resetViewProperties(item.itemView);
            dispatchAddFinished(item);
        }
        dispatchFinishedWhenDone();
    }

    @Override
    public void endAnimations() {
        ArrayList<RecyclerView.ViewHolder> holders = new ArrayList<RecyclerView.ViewHolder>();
        holders.addAll(pendingRemovals);
        holders.addAll(removeAnimations);
        holders.addAll(pendingAdditions);
        holders.addAll(addAnimations);
        for (RecyclerView.ViewHolder holder : holders) {
            endAnimation(holder);
        }
    }

    @Override
    public boolean isRunning() {
        return !pendingRemovals.isEmpty() || !pendingAdditions.isEmpty()
                || !removeAnimations.isEmpty() || !addAnimations.isEmpty();
    }

    private void dispatchFinishedWhenDone() {
        if (!isRunning()) {
            dispatchAnimationsFinished();
        }
    }

    protected class DefaultAddVpaListener implements ViewPropertyAnimatorListener {
        private RecyclerView.ViewHolder holder;

        public DefaultAddVpaListener(RecyclerView.ViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onAnimationStart(View view) {
            dispatchAddStarting(holder);
        }

        @Override
        public void onAnimationEnd(View view) {
            ViewCompat.animate(view).setListener(null);
            ViewResetHelper.resetViewProperties(view);
            if (addAnimations.remove(holder)) {
                dispatchAddFinished(holder);
                dispatchFinishedWhenDone();
            }
        }

        @Override
        public void onAnimationCancel(View view) {
            ViewResetHelper.resetViewProperties(view);
        }
    }

    protected class DefaultRemoveVpaListener implements ViewPropertyAnimatorListener {
        private RecyclerView.ViewHolder holder;

        public DefaultRemoveVpaListener(RecyclerView.ViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onAnimationStart(View view) {
            dispatchRemoveStarting(holder);
        }

        @Override
        public void onAnimationEnd(View view) {
            ViewCompat.animate(view).setListener(null);
            ViewResetHelper.resetViewProperties(view);
            if (removeAnimations.remove(holder)) {
                dispatchRemoveFinished(holder);
                dispatchFinishedWhenDone();
            }
        }

        @Override
        public void onAnimationCancel(View view) {
            ViewResetHelper.resetViewProperties(view);
        }
    }
}
