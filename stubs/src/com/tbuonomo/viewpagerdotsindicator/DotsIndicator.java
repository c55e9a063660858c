/*
 * XML attributes reach only LinearLayout, and the current dot is only made opaque, while the
 * library's indicator reads dot colour and size from XML and widens the current dot.
 */
package com.tbuonomo.viewpagerdotsindicator;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ViewPager dots indicator library (not served): one dot per page of the
 * ViewPager it is given, the dot of the current page fully opaque and the others faded.
 */
public class DotsIndicator extends LinearLayout {

    private static final float UNSELECTED_ALPHA = 0.4f;

    private ViewPager viewPager;
    private int pointsColor = Color.GRAY;

    public DotsIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showCurrentPage();
            }
        });
        refreshDots();
    }

    public void setPointsColor(int color) {
        pointsColor = color;
        refreshDots();
    }

    private void refreshDots() {
        removeAllViews();
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }
        int size = (int) (8 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < viewPager.getAdapter().getCount(); i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(pointsColor);
            View dotView = new View(getContext());
            dotView.setBackground(dot);
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(size / 2, 0, size / 2, 0);
            addView(dotView, params);
        }
        showCurrentPage();
    }

    private void showCurrentPage() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setAlpha(i == viewPager.getCurrentItem() ? 1f : UNSELECTED_ALPHA);
        }
    }
}
