package com.gallavio.android.activities.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.jazz.androidsync.R;

/**
 * This class lets you add a horizontal line to your recycler view
 * in order to do it just add this class on your recycler view:
 *
 * <code>
 * LineDividerItemDecoration(this);
 * </code>
 *
 */
public class LineDividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable mDivider;

    /**
     * @param context setup the line decoration using the given context to get the draw
     */
    public LineDividerItemDecoration(Context context) {
        mDivider = context.getResources().getDrawable(R.drawable.line_divider);
    }

    /**
     * Draws a divider below each visible child except the last, spanning the parent's width inside
     * its padding.
     */
    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        // Stops one short of the last child, so no line follows it. Zero or one child draws
        // nothing.
        for (int i = 0; i < childCount - 1; i++) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // Starts below the child's bottom margin. The line is as tall as the drawable's
            // intrinsic height.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + mDivider.getIntrinsicHeight();

            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }
}
