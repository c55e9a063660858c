/*
 * Wraps StaggeredGridLayoutManager and changes one behaviour: predictive item animations are
 * turned off, while both constructors pass their arguments to the parent unchanged.
 */
package com.gallavio.android.activities;

import android.content.Context;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;

/**
 * StaggeredGridLayoutManager with predictive item animations disabled.
 */

class CustomStaggeredViewLayoutManager extends StaggeredGridLayoutManager {

    public CustomStaggeredViewLayoutManager(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomStaggeredViewLayoutManager(int spanCount, int orientation) {
        super(spanCount, orientation);
    }

    /**
     * Returning false makes RecyclerView skip the predictive pre-layout pass for this layout
     * manager.
     */
    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
