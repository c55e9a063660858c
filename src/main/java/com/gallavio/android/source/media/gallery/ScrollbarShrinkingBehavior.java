/*
 * Keeps a scrollbar placeholder clear of the bottom bar and the app bar by setting its bottom
 * margin to their combined visible height. CoordinatorLayout calls onDependentViewChanged whenever
 * either dependency changes. That call records the parent, drops cached views that no longer
 * overlap it, looks them up again, registers an app bar offset listener, and then recomputes the
 * margin. The listener only stores the app bar's scroll offset, which the next margin calculation
 * reads. Subclasses can swap in their own listener through getOnAppBarOffsetChangedListener.
 */
package com.gallavio.android.source.media.gallery;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.jazz.androidsync.R;
import com.roughike.bottombar.BottomBar;

import java.util.List;

/**
 * This class handle a layout change listener on appbar and bottombar, to resize the scrollbox
 * View in the Labels List.
 */
public class ScrollbarShrinkingBehavior extends CoordinatorLayout.Behavior<ViewGroup> {

    /**
     * Cached together with mScrollBarContainer and cleared with it in invalidateView, so both are
     * looked up again at the same time.
     */
    private AppBarLayout mAppBarLayout;
    protected CoordinatorLayout currentParent;
    private RelativeLayout mScrollBarContainer;
    /**
     * Pixels of the app bar scrolled away, written by the offset listener; it is subtracted from
     * appBarLayoutHeight.
     */
    protected int appBarLayoutTranslationY;
    /**
     * Height of the toolbar inside the app bar, taken when an AppBarLayout dependency changes.
     */
    protected int appBarLayoutHeight;
    private int mBottomBarHeight;
    /**
     * Created lazily and kept, so the listener removed is the same instance that was added; set to
     * null after removal.
     */
    protected AppBarOffsetChangeListener mOnAppBarOffsetChangeListener;

    public ScrollbarShrinkingBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, ViewGroup child, View dependency) {
        return dependency instanceof BottomBar || dependency instanceof AppBarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, ViewGroup child, View dependency) {
        // The parent must be recorded first, because the invalidation check and the lookups both
        // search from it. Invalidation runs before initView, so stale references are replaced in
        // the same pass.
        updateParent(parent);
        invalidateIfNeeded();
        initView();
        // Returns true only for the BottomBar and AppBarLayout dependencies, telling
        // CoordinatorLayout that the child was changed.
        return calculateMarginForDependency(child, dependency);
    }

    protected AppBarOffsetChangeListener getOnAppBarOffsetChangedListener() {
        return new AppBarOffsetChangeListener();
    }

    private AppBarOffsetChangeListener getCurrentOnAppBarOffsetChangedListener() {
        if (mOnAppBarOffsetChangeListener == null) {
            mOnAppBarOffsetChangeListener = getOnAppBarOffsetChangedListener();
        }
        return mOnAppBarOffsetChangeListener;
    }

    private void invalidateIfNeeded() {
        // A null container counts as not overlapping, so the first call also runs this reset.
        // Because the app bar is still null then, it only clears the listener.
        if (!isViewOverlapWithParent(mScrollBarContainer)) {
            removeListener();
            invalidateView();
        }
    }

    private boolean isViewOverlapWithParent(View view) {
        // CoordinatorLayout.doViewsOverlap requires both views to be visible and their bounds to
        // intersect. A placeholder left in a hidden or off-screen layout therefore fails.
        return view != null && currentParent != null && currentParent.doViewsOverlap(currentParent, view);
    }

    private void calculateMargins(CoordinatorLayout parent, ViewGroup child) {
        if (mScrollBarContainer != null) {
            // Example: bottom bar 56 px tall and translated 20 px down leaves 36 px. A 56 px
            // toolbar scrolled 56 px away leaves 0, so the margin is 36.
            float translationY = getTranslationY(parent, child, BottomBar.class);
            int bottomBarHeight = mBottomBarHeight - (int) translationY; //Height of Bottom Bar is the min value of translation
            int appBarHeight = appBarLayoutHeight - appBarLayoutTranslationY;

            RelativeLayout.LayoutParams childLp = (RelativeLayout.LayoutParams) mScrollBarContainer.getLayoutParams();
            // Only the bottom margin is set; the other three sides are reset to 0.
            childLp.setMargins(0, 0, 0, bottomBarHeight + appBarHeight);
            mScrollBarContainer.setLayoutParams(childLp);
        }
    }

    private float getTranslationY(CoordinatorLayout parent, ViewGroup child, Class view) {
        float translationY = 0.f;

        List<View> dependencies = parent.getDependencies(child);
        // If several dependencies match, the last one wins; if none overlap the child, the
        // translation stays 0.
        for (int i = 0, count = dependencies.size(); i < count; i++) {
            View dependency = dependencies.get(i);
            if (view.isInstance(dependency) && parent.doViewsOverlap(child, dependency)) {
                translationY = ViewCompat.getTranslationY(dependency);
            }
        }
        return translationY;
    }

    private void updateParent(CoordinatorLayout parent) {
        if (currentParent != parent) {
            currentParent = parent;
        }
    }

    private void invalidateView() {
        // Clearing both makes the next initView look them up again.
        mScrollBarContainer = null;
        mAppBarLayout = null;
    }

    private void removeListener() {
        if (mAppBarLayout != null) {
            // Removes the cached instance; clearing it afterwards means the next registration gets
            // a new one from getOnAppBarOffsetChangedListener.
            mAppBarLayout.removeOnOffsetChangedListener(getCurrentOnAppBarOffsetChangedListener());
        }
        mOnAppBarOffsetChangeListener = null;
    }

    private void initView() {
        if (mScrollBarContainer == null){
            // Looked up from the current parent first; the wider search runs only when that result
            // is missing or does not overlap.
            mScrollBarContainer = (RelativeLayout) currentParent.findViewById(R.id.fullsource_scrollbar_place_holder);
            // this is to re-init the container in the case that the normal one is not present.
            if (!isViewOverlapWithParent(mScrollBarContainer)) {
                inflateCorrectScrollbarContainer();
            }
        }

        if (mAppBarLayout == null) {
            // The parent must contain a view with id appbar, or this throws. The listener is added
            // once per cache cycle, because the app bar stays cached until the next invalidation.
            mAppBarLayout = (AppBarLayout) currentParent.findViewById(R.id.appbar);
            mAppBarLayout.addOnOffsetChangedListener(getCurrentOnAppBarOffsetChangedListener());
        }
    }

    private void inflateCorrectScrollbarContainer() {
        // Searches the fragment container from the root view. It checks each child's placeholder
        // and keeps the last one that overlaps the current parent.
        ViewGroup parentViewForChild = (ViewGroup) currentParent.getRootView().findViewById(R.id.common_fragmentcontainer);
        if(parentViewForChild != null) {
            int children = parentViewForChild.getChildCount();
            for (int i = 0; i < children; i++) {
                View view = parentViewForChild.getChildAt(i);
                View scrollBarView = view.findViewById(R.id.fullsource_scrollbar_place_holder);
                if(isViewOverlapWithParent(scrollBarView)) {
                    mScrollBarContainer = (RelativeLayout) scrollBarView;
                }
            }
        }
    }

    private boolean calculateMarginForDependency(ViewGroup labelsScrollBarView, View dependency) {
        boolean dependencySupported = false;
        if (dependency instanceof BottomBar) {
            dependencySupported = true;
            // Uses the height of the bar's outer container, not the height of the BottomBar view
            // itself.
            View outerContainer = dependency.findViewById(R.id.bb_bottom_bar_outer_container);
            mBottomBarHeight = outerContainer.getHeight();
            calculateMargins(currentParent, labelsScrollBarView);
        } else if (dependency instanceof AppBarLayout) {
            dependencySupported = true;
            View appBarContainer = dependency.findViewById(R.id.toolbar);
            // Uses the toolbar's height rather than the whole AppBarLayout, so other content in
            // the app bar is not counted.
            appBarLayoutHeight = appBarContainer.getHeight();
            calculateMargins(currentParent, labelsScrollBarView);
        }
        return dependencySupported;
    }

    protected class AppBarOffsetChangeListener implements AppBarLayout.OnOffsetChangedListener {

        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
            // AppBarLayout reports 0 when fully expanded and negative values as it scrolls up; the
            // absolute value is the distance scrolled away. It takes effect at the next margin
            // calculation, not here.
            int modifiedOffset = Math.abs(verticalOffset);
            // This is also the translation because we don't change the height of the appBar (collapsing)
            appBarLayoutTranslationY = modifiedOffset;
        }
    }
}
