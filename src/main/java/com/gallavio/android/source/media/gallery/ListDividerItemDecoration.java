/*
 * Draws a divider drawable under each child the RecyclerView currently shows. Each divider spans
 * the list's width inside its horizontal padding and is as tall as the drawable's intrinsic
 * height.
 */
package com.gallavio.android.source.media.gallery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.jazz.androidsync.R;

public class ListDividerItemDecoration extends RecyclerView.ItemDecoration {

    private Drawable mDivider;

    public ListDividerItemDecoration(Context context) {
        // The drawable is loaded once and redrawn, with new bounds, for each child.
        mDivider = ContextCompat.getDrawable(context, R.drawable.divider);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Left and right stay the same for every row, so they are computed once outside the loop.
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // Placed below the child's bottom margin, so the margin stays as gap and the divider
            // follows it.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + mDivider.getIntrinsicHeight();

            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }

}
