/*
 * Spaces the cells of a GridLayoutManager list: every cell gets a bottom gap and half a gap on
 * each side, and only the first row gets a top gap.
 */
package com.gallavio.android.source.media.gallery;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridSpaceItemDecoration extends RecyclerView.ItemDecoration {

    private final int mSpace;

    public GridSpaceItemDecoration(int space) {
        this.mSpace = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The cast needs a GridLayoutManager; any other layout manager throws ClassCastException
        // here.
        int columnNr = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();
        int position = parent.getChildLayoutPosition(view);

        // A view being removed reports position -1 and keeps the offsets it was given.
        if (position >= 0) {
            // Example with 3 columns: position 2 is in row 0 and gets a top gap; position 4 is in
            // row 1 and gets none.
            int row = position / columnNr;
            if (row == 0) {
                outRect.top = mSpace;
            }
            // Two neighbours each give half, so space 8 yields 4 + 4 = 8 between them; an odd
            // space such as 7 yields 3 + 3 by integer division.
            outRect.left = mSpace / 2;
            outRect.right = mSpace / 2;
            outRect.bottom = mSpace;
        }
    }
}
