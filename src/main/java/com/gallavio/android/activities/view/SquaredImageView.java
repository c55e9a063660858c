/*
 * Image view whose measured size is always square, using the larger of the two sides that the
 * normal measure pass gives.
 */
package com.gallavio.android.activities.view;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class SquaredImageView extends AppCompatImageView {
    public SquaredImageView(Context context) {
        this(context, null);
    }

    public SquaredImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SquaredImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int width = getMeasuredWidth();
        final int height = getMeasuredHeight();
        // The usual measure runs first, then the shorter side is widened to match: a 120 by 80
        // result becomes 120 by 120.
        final int maxSize = Math.max(width, height);
        setMeasuredDimension(maxSize, maxSize);
    }
}
