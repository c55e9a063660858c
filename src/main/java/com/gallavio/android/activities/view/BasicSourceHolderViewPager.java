package com.gallavio.android.activities.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.gallavio.util.Log;

/**
 * The pager of the open-item pages. Its pages hold zoomable images, whose multi-touch gestures can
 * leave ViewPager with a pointer index it no longer has: such events are dropped instead of
 * crashing the screen.
 */
public class BasicSourceHolderViewPager extends ViewPager {

    private static final String TAG_LOG = BasicSourceHolderViewPager.class.getSimpleName();

    public BasicSourceHolderViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            Log.error(TAG_LOG, "Dropping touch event the pager cannot intercept", e);
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            Log.error(TAG_LOG, "Dropping touch event the pager cannot handle", e);
            return false;
        }
    }
}
