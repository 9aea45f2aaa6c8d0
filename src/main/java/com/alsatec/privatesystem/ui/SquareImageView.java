/*
 * ImageView that becomes square when its width is fixed and its height is not.
 */
package com.alsatec.privatesystem.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SquareImageView extends ImageView {
    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // With width EXACTLY 300, height AT_MOST 200 gives 300 x 200 and height UNSPECIFIED gives
        // 300 x 300. Any other mix of modes uses ImageView's own measuring.
        if (widthMode == MeasureSpec.EXACTLY && heightMode != MeasureSpec.EXACTLY) {

            int width = MeasureSpec.getSize(widthMeasureSpec);
            setMeasuredDimension(width,
                    heightMode == MeasureSpec.AT_MOST ? Math.min(width, MeasureSpec.getSize(heightMeasureSpec)) : width
            );
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
