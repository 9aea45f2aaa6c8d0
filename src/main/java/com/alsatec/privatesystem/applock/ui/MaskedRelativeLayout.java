/*
 * A RelativeLayout that fills its whole canvas with colorPrimary in onDraw, on top of its own
 * background. Every constructor calls initPaint, which builds the fill paint and enables drawing,
 * because a ViewGroup otherwise skips onDraw. Children are drawn after onDraw, so they appear
 * above the fill.
 */
package com.alsatec.privatesystem.applock.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.alsatec.privatesystem.R;

public class MaskedRelativeLayout extends RelativeLayout {

    private Paint mPaint;

    public MaskedRelativeLayout(Context context) {
        super(context);
        initPaint();
    }


    public MaskedRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public MaskedRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), mPaint);
    }

    private void initPaint() {
        mPaint = new Paint();
        mPaint.setColor(getResources().getColor(R.color.colorPrimary));
        mPaint.setStyle(Paint.Style.FILL);
        // Without this, a ViewGroup with no background never calls onDraw and the fill would not
        // appear.
        setWillNotDraw(false);
    }


}
