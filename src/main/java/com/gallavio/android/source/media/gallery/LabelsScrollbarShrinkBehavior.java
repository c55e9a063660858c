package com.gallavio.android.source.media.gallery;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.jazz.androidsync.R;

/**
 * Scrollbar shrinking behavior that also accounts for the cover album view of a label
 */
public class LabelsScrollbarShrinkBehavior extends ScrollbarShrinkingBehavior {

    public LabelsScrollbarShrinkBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected AppBarOffsetChangeListener getOnAppBarOffsetChangedListener() {
        return new LabelsAppBarOffsetChangeListener();
    }

    /**
     * With the cover album view present, the offset becomes the container height minus the toolbar
     * height minus |offset|. For example, 600 - 150 - 100 = 350. Without that view it is just
     * |offset|.
     */
    private int calculateOffsetDependsOnBarSize(int verticalOffset) {
        int modifiedOffset = Math.abs(verticalOffset);
        // The app bar container looks different and has an additional height for the cover album view
        RelativeLayout appBarContainer = (RelativeLayout) currentParent.findViewById(R.id.cover_album_details);
        if(appBarContainer != null) {
            modifiedOffset = appBarContainer.getHeight() - appBarLayoutHeight - modifiedOffset;
        }
        return modifiedOffset;
    }

    protected class LabelsAppBarOffsetChangeListener extends AppBarOffsetChangeListener {

        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
            // The base listener stores the adjusted value as appBarLayoutTranslationY.
            super.onOffsetChanged(appBarLayout, calculateOffsetDependsOnBarSize(verticalOffset));
        }
    }
}
