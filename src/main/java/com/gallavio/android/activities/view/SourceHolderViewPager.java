/*
 * A pager that registers itself as its own page change listener and sets a page gap. It answers
 * scroll callbacks by calling the superclass's scroll handling.
 */
package com.gallavio.android.activities.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class SourceHolderViewPager extends BasicSourceHolderViewPager implements ViewPager.OnPageChangeListener {

    private OnPageChangeListener mOnPageChangeListener;
    private boolean mInPageScrolled;

    public SourceHolderViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPageMargin(50);
        mOnPageChangeListener = this;
        setOnPageChangeListener(mOnPageChangeListener);
    }

    public OnPageChangeListener getOnPageScrollListener() {
        return mOnPageChangeListener;
    }

    @Override
    public void onPageScrolled(int i, float offset, int offsetPixels) {
        // Passes straight to ViewPager's own handling, once per scroll step. The other two callbacks do nothing.
        if (mInPageScrolled) {
            return;
        }
        // The flag makes any call that arrives while the superclass handling is still running
        // return at once, so this listener cannot recurse into itself; the finally block clears
        // the flag even if that handling throws.
        mInPageScrolled = true;
        try {
            super.onPageScrolled(i, offset, offsetPixels);
        } finally {
            mInPageScrolled = false;
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {}

    @Override
    public void onPageSelected(int i) {}
}
