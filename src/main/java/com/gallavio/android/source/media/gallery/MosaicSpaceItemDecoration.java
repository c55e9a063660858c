/*
 * Gives each laid-out item the same space on all four sides, so two neighbouring items end up
 * twice that space apart.
 */
package com.gallavio.android.source.media.gallery;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class MosaicSpaceItemDecoration extends RecyclerView.ItemDecoration {

    private final int mSpace;

    public MosaicSpaceItemDecoration(int space) {
        this.mSpace = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildLayoutPosition(view);

        // Views without a layout position (-1, such as removed views) keep their offsets
        // unchanged.
        if (position >= 0) {
            outRect.top = mSpace;
            outRect.left = mSpace;
            outRect.right = mSpace;
            outRect.bottom = mSpace;
        }
    }
}
