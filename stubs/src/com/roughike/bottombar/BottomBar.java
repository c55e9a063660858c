package com.roughike.bottombar;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jazz.androidsync.R;

/**
 * Stand-in for the BottomBar library (not served): a row of tabs, each an icon over a title, in
 * an outer container with id bb_bottom_bar_outer_container (whose height ScrollbarShrinkingBehavior
 * reads). One tab is selected at a time; a tap selects it and is reported by position.
 */
public class BottomBar extends FrameLayout {

    public interface OnTabSelectListener {
        void onTabSelected(int position);
    }

    public interface OnTabReselectListener {
        void onTabReSelected(int position);
    }

    private final LinearLayout outerContainer;
    private int currentTabPosition = -1;
    private OnTabSelectListener onTabSelectListener;
    private OnTabReselectListener onTabReselectListener;

    public BottomBar(Context context) {
        this(context, null);
    }

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        outerContainer = new LinearLayout(context);
        outerContainer.setId(R.id.bb_bottom_bar_outer_container);
        outerContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(outerContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Adds a tab at the end; the first tab added is selected. */
    public void addTab(CharSequence title, int iconResId) {
        TextView tab = new TextView(getContext());
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        tab.setCompoundDrawablesWithIntrinsicBounds(0, iconResId, 0, 0);
        final int position = outerContainer.getChildCount();
        tab.setOnClickListener(v -> onTabClicked(position));
        outerContainer.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        if (currentTabPosition == -1) {
            showSelected(position);
        }
    }

    public int getCurrentTabPosition() {
        return currentTabPosition;
    }

    /** Selects the tab; the select listener hears of it when the selection changes. */
    public void selectTabAtPosition(int position) {
        if (position == currentTabPosition) {
            return;
        }
        showSelected(position);
        if (onTabSelectListener != null) {
            onTabSelectListener.onTabSelected(position);
        }
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        onTabSelectListener = listener;
    }

    public void setOnTabReselectListener(OnTabReselectListener listener) {
        onTabReselectListener = listener;
    }

    /** The selected tab is kept across a recreation (the bar needs an id for that, as any view). */
    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable("superstate", super.onSaveInstanceState());
        state.putInt("currentTabPosition", currentTabPosition);
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable("superstate"));
        selectTabAtPosition(bundle.getInt("currentTabPosition"));
    }

    private void onTabClicked(int position) {
        if (position == currentTabPosition) {
            if (onTabReselectListener != null) {
                onTabReselectListener.onTabReSelected(position);
            }
        } else {
            selectTabAtPosition(position);
        }
    }

    private void showSelected(int position) {
        currentTabPosition = position;
        for (int i = 0; i < outerContainer.getChildCount(); i++) {
            View tab = outerContainer.getChildAt(i);
            tab.setSelected(i == position);
            tab.setAlpha(i == position ? 1f : 0.6f);
        }
    }
}
