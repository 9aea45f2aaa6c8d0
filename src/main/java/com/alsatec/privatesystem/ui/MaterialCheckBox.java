/*
 * Custom square checkbox drawn by hand: unchecked it strokes a rounded box; checked it fills the
 * box and draws a two-stroke check mark. onSizeChanged scales the padding and the mark points to
 * the view size, and onDraw picks the static or the animated drawing. A click toggles the state
 * through setChecked. Its animated path chains two ValueAnimators that feed the shared fields
 * progress (how far the fill has grown from the centre) and animValue (how much of the mark is
 * drawn). The animating flag stays set until the chain ends.
 */
package com.alsatec.privatesystem.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

/**
 * 动画效果 未选中 : 方框  选中 : 方框填充 + 对号
 */

public class MaterialCheckBox extends View {
    private Paint checkedPaint, borderPaint, markPaint;
    private int checkedColor = Color.BLUE, uncheckedColor = Color.GRAY, doneColor = Color.WHITE;
    private int width, height, borderSize, strokeWidth;
    // left top,middle,right;
    private float[] pathPoints = new float[8];
    private float padding;
    private int animationDuration = 200;
    private boolean checked = false, animating;
    private float animValue;
    float progress;

    private OnCheckedChangedListener checkedChangedListener;

    public MaterialCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public MaterialCheckBox(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init(Context context) {
        // One dp value serves as the stroke width for the paints and as the corner radius of the
        // box.
        strokeWidth = borderSize = dpToPx(1.5f);
        //checked
        checkedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        checkedPaint.setStrokeWidth(strokeWidth);
        checkedPaint.setColor(checkedColor);
        //unchecked
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(strokeWidth);
        borderPaint.setColor(uncheckedColor);

        // done shape color
        markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        markPaint.setStrokeWidth(borderSize);
        markPaint.setColor(doneColor);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setChecked(!isChecked(), true);
            }
        });
        checked = false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The larger side is used for both dimensions, so a 100 x 80 view is drawn as 100 x 100.
        // The mark points are x,y pairs scaled by that side, so the mark keeps its shape at any
        // size.
        width = Math.max(w, h);
        height = width;
        pathPoints[0] = width * 0.26719576719576f;
        pathPoints[1] = width * 0.5f;
        pathPoints[2] = width * 0.43121693121693f;
        pathPoints[3] = width * 0.66402116402116f;
        pathPoints[4] = width * 0.39417989417989f;
        pathPoints[5] = width * 0.66137566137566f;
        pathPoints[6] = width * 0.73544973544973f;
        pathPoints[7] = width * 0.32275132275132f;
        padding = width * 0.15079365079365f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (animating) {
            drawAnimating(canvas);
        } else {
            if (checked) drawChecked(canvas);
            else drawUnchecked(canvas);
        }
    }

    private void drawChecked(Canvas canvas) {
        checkedPaint.setColor(checkedColor);
        canvas.drawRoundRect(new RectF(padding, padding, width - padding, height - padding),
                borderSize, borderSize, checkedPaint);
        drawCheckMark(canvas, 1);
    }

    private void drawUnchecked(Canvas canvas) {
        borderPaint.setColor(uncheckedColor);
        canvas.drawRoundRect(new RectF(padding, padding, width - padding, height - padding),
                borderSize, borderSize, borderPaint);
    }

    /**
     * 动画中 变框 + 画对号
     */
    private void drawAnimating(Canvas canvas) {
        // 对号的起始：上个状态为 未选中/选中
        if (checked) {
            // checked already holds the new state here, so the border appears under the growing
            // fill only when checking; unchecking shrinks the fill over an empty background.
            canvas.drawRoundRect(new RectF(padding, padding, width - padding, height - padding),
                    borderSize, borderSize, borderPaint);
        }
        // progress 0 collapses the fill to the centre point and 1 gives the full box. With a 70 px
        // box and progress 0.5, each side is inset by a further 17.5.
        float progressY = (height - 2 * padding) / 2 * (1 - progress);
        float progressX = (width - 2 * padding) / 2 * (1 - progress);
        RectF rect = new RectF(padding + progressX, padding + progressY,
                width - padding - progressX, height - padding - progressY);
        // 对号的绘制不依赖之前的状态
        checkedPaint.setColor(checkedColor);
        canvas.drawRoundRect(rect, borderSize, borderSize, checkedPaint);
        drawCheckMark(canvas, animValue);
        Log.d("MaterialCheckBox", "done " + animValue + " , " + progress);
    }

    /**
     * 画对号的动画
     */
    private void drawCheckMark(Canvas canvas, float animLeft) {
        // Below one third, only part of the first stroke is drawn. From one third up to 1, the
        // first stroke is drawn whole and the second grows. Values outside 0 to 1 draw no mark.
        if (animLeft >= 0 && animLeft < (float) 1 / 3) {
            float mRight = pathPoints[0] + (pathPoints[2] - pathPoints[0]) * animLeft;
            float mTop = pathPoints[1] + (pathPoints[3] - pathPoints[1]) * animLeft;
            canvas.drawLine(pathPoints[0], pathPoints[1], mRight, mTop, markPaint);
        } else if (animLeft <= 1) {
            float eRight = pathPoints[4] + (pathPoints[6] - pathPoints[4]) * animLeft;
            float eTop = pathPoints[5] + (pathPoints[7] - pathPoints[5]) * animLeft;
            canvas.drawLine(pathPoints[0], pathPoints[1], pathPoints[2], pathPoints[3], markPaint);
            canvas.drawLine(pathPoints[4], pathPoints[5], eRight, eTop, markPaint);
        }
    }

    /**
     * The color setters take effect on the next draw, because drawChecked, drawUnchecked and
     * drawAnimating reapply the colours to their paints.
     */
    public void setUncheckedColor(int color) {
        uncheckedColor = color;
        invalidate();
    }

    public void setDoneShapeColor(int color) {
        doneColor = color;
        markPaint.setColor(doneColor);
        invalidate();
    }

    public void setCheckedColor(int color) {
        checkedColor = color;
        invalidate();
    }

    /**
     * Changes the corner radius from the next draw on; the stroke widths keep the value set in
     * init.
     */
    public void setBorderSize(int size) {
        borderSize = size;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked, boolean animated) {
        // The state changes at once, and isChecked returns the new value while the animation only
        // changes what is drawn on the way.
        this.checked = checked;
        if (!animated) invalidate();
        else {
            if (checked) {
                checkedPaint.setColor(checkedColor);
                playAnimation(0, 1);
            } else {
                checkedPaint.setColor(uncheckedColor);
                playAnimation(1, 0);
            }
        }
    }

    private void playAnimation(final float start, final float end) {
        Log.d("MaterialCheckBox", "playAnim " + animating);
        // A call made while a chain is running is dropped. setChecked has already flipped checked,
        // though, and the running listeners read that field, so the chain follows the latest
        // state.
        if (animating) return;
        animating = true;
        final ValueAnimator shortAnimator = ValueAnimator.ofFloat(start, end);
        // With the default of 200 ms, the fill animator runs 50 ms and the mark animator 100 ms.
        shortAnimator.setDuration(animationDuration / 4);
        final ValueAnimator longAnimator = ValueAnimator.ofFloat(start, end);
        longAnimator.setDuration(animationDuration / 2);
        longAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                animValue = (float) animation.getAnimatedValue();
                // When checking, the fill has already finished, so progress is held at 1 while the
                // mark draws from 0 to 1. When unchecking, this animator runs first and holds the
                // fill full while the mark retracts from 1 to 0.
                progress = checked ? end : start;
                invalidate();
            }
        });
        longAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // When checking, this animator is the last step; when unchecking, it hands over to
                // the shrinking fill.
                if (checked) animating = false;
                if (!checked) shortAnimator.start();
                invalidate();
            }
        });
        shortAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (float) animation.getAnimatedValue();
                // Keeps the mark at 0 while the fill grows before it (checking) or shrinks after
                // the mark has retracted (unchecking).
                animValue = checked ? start : end;
                invalidate();
            }
        });
        shortAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (checked) longAnimator.start();
                if (!checked) animating = false;
                invalidate();
            }
        });
        if (checked) shortAnimator.start();
        else longAnimator.start();
    }

    public void setOnCheckedChangedListener(OnCheckedChangedListener listener) {
        checkedChangedListener = listener;
    }

    public int dpToPx(float dp) {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // Scales by densityDpi / 160 and rounds: 1.5 dp at 480 dpi is 3 x 1.5 + 0.5 = 5.0, giving
        // 5 px.
        return (int) (((float) metrics.densityDpi / 160) * dp + 0.5f);
    }

    public interface OnCheckedChangedListener {
    }
}
