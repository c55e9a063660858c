package com.gallavio.android.activities.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The pager of the collection item previews (layouts actcollectionfileitem and
 * actocollectionitempreview).
 */
public class CollectionItemPreviewViewPager extends BasicSourceHolderViewPager {

    public CollectionItemPreviewViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
