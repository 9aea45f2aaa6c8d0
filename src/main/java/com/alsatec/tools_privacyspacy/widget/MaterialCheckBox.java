/*
 * Draws a square checkbox on a Canvas in one of three looks: a rounded outline, a filled rounded
 * box with a two-stroke check mark, or a fill that grows from the centre by animFraction.
 * initAttributes reads colors and border size from styled XML attributes and builds the paints.
 * onSizeChanged scales the check mark points and padding to the view's larger side. onDraw then
 * chooses a drawing path from the checked and done flags.
 */
package com.alsatec.tools_privacyspacy.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.alsatec.tools_privacyspacy.R;

/**
 * CheckBox with Material Design
 */
public class MaterialCheckBox extends View {

    /**
     * Scales by densityDpi over the 160 baseline and adds 0.5 before truncating; for example, 1.5
     * dp at 320 dpi gives 3.5, which truncates to 3.
     */
    public int dpToPx(float n) {
        int density = getContext().getResources().getDisplayMetrics().densityDpi;
        return (int) (density / 160f * n + 0.5f);
    }

    // paints
    private Paint checkedPaint;
    private Paint uncheckedPaint;
    private Paint donePaint;

    // params: colors, widths, ovalSize
    private int checkedColor = 0xFF0000FF; // checked fill
    private int uncheckedColor = 0xFF888888;// unchecked border
    private int doneColor = 0xFFffffff; // check mark
    private int width;
    private int height;
    private int borderSize;
    private int strokeWidth;
    private float padding;
    private boolean checked;        // if is checked

    // checking
    private float[] checkPoints = new float[8];

    // animator
    private int duration = 200;

    private boolean done;
    private float doneFraction;
    private CheckedChangedListener listener;

    public MaterialCheckBox(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaterialCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MaterialCheckBox);

        // A 1.5 dp default applies when the borderSize attribute is absent, and the stroke width
        // then copies whatever border size results.
        strokeWidth = borderSize = dpToPx(1.5f);

        borderSize = (int) typedArray.getDimension(R.styleable.MaterialCheckBox_borderSize,
                borderSize);
        strokeWidth = borderSize;


        checkedColor = typedArray.getColor(R.styleable.MaterialCheckBox_checkedColor, checkedColor);
        uncheckedColor = typedArray.getColor(R.styleable.MaterialCheckBox_unCheckedColor, uncheckedColor);
        doneColor = typedArray.getColor(R.styleable.MaterialCheckBox_doneColor, doneColor);

        // Every attribute is read before this point, because a recycled TypedArray must not be
        // read again.
        typedArray.recycle();

        // checkedPaint keeps the default fill style, so its rounded rects are solid, while
        // uncheckedPaint below strokes only the outline.
        checkedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        checkedPaint.setStrokeWidth(strokeWidth);
        checkedPaint.setColor(checkedColor);


        uncheckedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        uncheckedPaint.setStyle(Paint.Style.STROKE);
        uncheckedPaint.setStrokeWidth(strokeWidth);
        uncheckedPaint.setColor(uncheckedColor);

        donePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        donePaint.setStrokeWidth(borderSize);
        donePaint.setColor(doneColor);

        done = false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Both dimensions take the larger side so the box stays square; on a non-square view the
        // drawing runs past the shorter side.
        height = width = Math.max(w, h);


        // The points are fractions of the side: (0,1) starts the short stroke, (2,3) is the bottom
        // corner, and (4,5) to (6,7) is the long stroke; at width 100 the corner sits near (43.1,
        // 66.4).
        checkPoints[0] = 0.26719576f * width;
        checkPoints[1] = 0.5f * width;
        checkPoints[2] = 0.43121693f * width;
        checkPoints[3] = 0.66402113f * width;
        checkPoints[4] = 0.39417988f * width;
        checkPoints[5] = 0.66137564f * width;
        checkPoints[6] = 0.73544973f * width;
        checkPoints[7] = 0.3227513f * width;

        // At width 100 the padding is about 15.1, so the box spans roughly 15.1 to 84.9.
        padding = 0.15079366f * width;


    }

    @Override
    protected void onDraw(Canvas canvas) {
        // checked wins over done, so a checked view always takes the animated path even when done
        // is also set.
        if (checked) {
            drawDone(canvas);
        } else if (done) {
            drawChecked(canvas);
        } else {
            drawUnchecked(canvas);
        }
    }

    private void drawChecked(Canvas canvas) {
        checkedPaint.setColor(checkedColor);

        // borderSize also serves as the corner radius.
        canvas.drawRoundRect(new RectF(padding, padding, width - padding, height - padding),
                borderSize, borderSize, checkedPaint);

        drawCheckMark(canvas, 1f);

    }

    private void drawUnchecked(Canvas canvas) {
        uncheckedPaint.setColor(uncheckedColor);
        canvas.drawRoundRect(new RectF(padding, padding, width - padding, height - padding),
                borderSize, borderSize, uncheckedPaint);

    }

    // animator
    float animFraction;

    /**
     * When done is set, the outline is drawn beneath the fill. The fill is inset from each side by
     * half the padded side times (1 - animFraction); at width 100 and animFraction 0.5 that gives
     * about 36.3 to 63.7, and at 1 it covers the whole padded box.
     */
    private void drawDone(Canvas canvas) {
        if (done) {
            canvas.drawRoundRect(new RectF(padding, padding, width - padding, height - padding),
                    borderSize, borderSize, uncheckedPaint);
        }

        float vertical = (height - padding) / 2.0f * (1.0f - animFraction);
        float horizontal = (width - padding) / 2.0f * (1.0f - animFraction);

        RectF oval = new RectF(
                padding + horizontal, padding + vertical,
                width - padding - horizontal, height - padding - vertical
        );
        checkedPaint.setColor(checkedColor);
        canvas.drawRoundRect(oval, borderSize, borderSize, checkedPaint);

        drawCheckMark(canvas, doneFraction);

        Log.d("wxy", "done " + doneFraction + " , " + animFraction);
    }


    private void drawCheckMark(Canvas canvas, float doneFraction) {

        // In the first third the short stroke grows from its start by doneFraction of its length.
        // From then up to 1 the short stroke is drawn whole and the long stroke is drawn from its
        // start by doneFraction of its length. Values above 1 draw no mark, while negative values
        // fall into the second branch.
        if (doneFraction >= 0 && doneFraction < 1.0f / 3.0f) {
            float x2 = checkPoints[0] + (checkPoints[2] - checkPoints[0]) * (doneFraction);
            float y2 = checkPoints[1] + (checkPoints[3] - checkPoints[1]) * (doneFraction);

            canvas.drawLine(checkPoints[0], checkPoints[1], x2, y2, donePaint);
        } else if (doneFraction <= 1.0f) {
            float x2 = checkPoints[4] + (checkPoints[6] - checkPoints[4]) * (doneFraction);
            float y2 = checkPoints[5] + (checkPoints[7] - checkPoints[5]) * (doneFraction);
            canvas.drawLine(checkPoints[0], checkPoints[1], checkPoints[2], checkPoints[3], donePaint);
            canvas.drawLine(checkPoints[4], checkPoints[5], x2, y2, donePaint);
        }

    }


    /**
     * Only the field is stored here; drawUnchecked copies it into uncheckedPaint on the redraw
     * that invalidate requests.
     */
    public void setUncheckedColor(int color) {
        uncheckedColor = color;

        invalidate();
    }

    /**
     * The paint is updated directly because no drawing method resets donePaint's color.
     */
    public void setDoneShapeColor(int color) {
        doneColor = color;
        donePaint.setColor(color);
        invalidate();
    }

    /**
     * drawChecked and drawDone copy this field into checkedPaint on the next draw.
     */
    public void setCheckedColor(int color) {
        checkedColor = color;

        invalidate();
    }


    /**
     * Only the corner radius follows this value, at the next redraw, since the paints' stroke
     * widths were fixed in initAttributes and no invalidate is requested.
     */
    public void setBorderSize(int borderSize) {
        this.borderSize = borderSize;
    }

    public void setOnCheckedChangedListener(CheckedChangedListener listener) {
        this.listener = listener;
    }


    public interface CheckedChangedListener {

    }
}
