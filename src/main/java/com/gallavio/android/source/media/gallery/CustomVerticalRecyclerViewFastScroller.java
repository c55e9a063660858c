package com.gallavio.android.source.media.gallery;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

import com.gallavio.android.activities.adapter.SectionItem;

import xyz.danoz.recyclerviewfastscroller.calculation.VerticalScrollBoundsProvider;
import xyz.danoz.recyclerviewfastscroller.calculation.position.VerticalScreenPositionCalculator;
import xyz.danoz.recyclerviewfastscroller.calculation.progress.TouchableScrollProgressCalculator;
import xyz.danoz.recyclerviewfastscroller.calculation.progress.VerticalLinearLayoutManagerScrollProgressCalculator;
import xyz.danoz.recyclerviewfastscroller.sectionindicator.SectionIndicator;
import xyz.danoz.recyclerviewfastscroller.vertical.VerticalRecyclerViewFastScroller;

/**
 * Vertical recycler view fast scroller with a section title indicator, fade in and fade out animations of the
 * handle and support for grid and staggered grid layout managers.
 *
 * All methods listed here are new, others are overriden to implement needful logic
 */

public class CustomVerticalRecyclerViewFastScroller extends VerticalRecyclerViewFastScroller {


    private static final String TAG_LOG = "CustomVerticalRecyclerViewFastScroller";

    private static final int FADE_IN_ANIMATION_DURATION = 600;
    private static final int FADE_OUT_ANIMATION_DURATION = 600;
    private static final int SCROLLBAR_PADDING = 10;
    private static final int DEFAULT_COLS_COUNT = 1;
    private static final int NORMALIZE_DELIMITERS_COUNT = 2;

    private CustomSectionTitleIndicator mSectionIndicator;
    private VSGLMScrollProgressCalculator mScrollProgressCalculator;
    private float mPreviousScrollOffset;
    private float mPreviousScrollRange;
    protected RecyclerView mRecyclerView;
    private boolean mIsSectionIndicatorShown;
    private VerticalScreenPositionCalculator mScreenPositionCalculator;
    private FastScrollerContainer fastScrollerContainer;


    public CustomVerticalRecyclerViewFastScroller(Context context) {
        super(context);
        // Every touch on the scroller goes through this listener. It consumes every event, so the
        // base class never handles these touches.
        setOnTouchListener(new FastScrollerOnTouchListener());
        // The scroller starts fully transparent. The first fade-in animates from this alpha up to
        // 1.
        setAlpha(getStartAlpha());
        // With clipping off, child views such as the handle and the section title can draw outside
        // their own bounds and into the padding.
        setClipChildren(false);
        setClipToPadding(false);
    }

    public void setFastScrollerContainer(FastScrollerContainer container) {
        this.fastScrollerContainer = container;
    }

    /**
     * Moves the handle position to the given {@param position}
     *
     * @param position - the next handle position
     */
    @Override
    public void moveHandleToPosition(float position) {
        // Negative progress is ignored. The position calculator stays null until the bounds have
        // been built, either on a size change or on the handle's first layout.
        if (mScreenPositionCalculator != null && position >= 0) {
            moveHandleToY(mScreenPositionCalculator.getYPositionFromScrollProgress(position));
        }
    }

    protected View getScrollBucket() {
        return mHandle;
    }

    /**
     * @return - a special implementation of scroll progress calculator, that considers the recycler view type and
     * number of items that are visible wehn position changes
     */
    @Override
    protected TouchableScrollProgressCalculator getScrollProgressCalculator() {
        return mScrollProgressCalculator;
    }

    /**
     * Creates scroll progress calculator
     */
    @Override
    protected void onCreateScrollProgressCalculator() {
        createProgressAndPositionCalculator(createBoundsProvider());
    }

    /**
     * Creates progress and position calculator for the fastscroller scroller
     */
    private void createProgressAndPositionCalculator(VerticalScrollBoundsProvider verticalScrollBoundsProvider) {
        mScrollProgressCalculator = new VSGLMScrollProgressCalculator(verticalScrollBoundsProvider);
        mScreenPositionCalculator = new VerticalScreenPositionCalculator(verticalScrollBoundsProvider);
    }

    /**
     * @return handle bounds provider
     */
    private VerticalScrollBoundsProvider createBoundsProvider() {
        // Example: bar bottom 1000, view bottom 900, handle height 60. Then maxY = 900 - 60 - 10 =
        // 830, so the handle's top stops at 830 and its bottom stays 10 px above the lower edge.
        float maxY = Math.min(mBar.getBottom(), getBottom()) - mHandle.getHeight() - SCROLLBAR_PADDING;
        return new VerticalScrollBoundsProvider(mBar.getTop(), maxY);
    }

    /**
     * Detects touch events on the fastscroller
     */
    private class FastScrollerOnTouchListener implements OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // getAction() is compared directly with the constants. A second finger's pointer-down
            // or pointer-up carries index bits, matches no case and only gets consumed.
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // On press the section title is hidden while the handle fades in. The title
                    // comes back through animationOnScrollTo on the first move that scrolls.
                    startTimeFrameFadeOut();
                    startFadeInAnimation();
                    break;
                case MotionEvent.ACTION_MOVE:
                    final float fastScrollerYCoord = motionEvent.getY();
                    // The bounds are strict, so moves exactly on the bar edges or outside the bar
                    // never scroll the list.
                    if (fastScrollerYCoord > mBar.getTop() && fastScrollerYCoord < mBar.getBottom() && mRecyclerView != null) {
                        final float scrollProgress = getScrollProgress(motionEvent);
                        scrollTo(scrollProgress, true);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // On release the section title is shown, if it is enabled, while the handle
                    // fades out over 600 ms.
                    startTimeFrameFadeIn();
                    startFadeOutAnimation();
                    setBarsVisibleIfNeeded(motionEvent);
                    break;
            }

            // Returning true for every action keeps ACTION_MOVE and ACTION_UP arriving after
            // ACTION_DOWN.
            return true;
        }

    }

    private VerticalScrollBoundsProvider createDefaultBoundsProvider() {
        // These bounds are used after the handle's first layout and also leave room for the
        // toolbar and bottom bar. Example: bottom 1920, handle 60, bottom bar 120, toolbar 150
        // gives maxY = 1920 - 10 - 60 - 120 - 150 = 1580.
        float maxY = getBottom() - SCROLLBAR_PADDING - mHandle.getHeight();
        if (fastScrollerContainer != null) {
            View bottomView = fastScrollerContainer.getBottomBarView();
            if (bottomView != null) {
                maxY -= bottomView.getHeight();
            }
            View toolbarView = fastScrollerContainer.getToolbarView();
            if (toolbarView != null) {
                maxY -= toolbarView.getHeight();
            }
        }
        return new VerticalScrollBoundsProvider(mBar.getTop(), maxY);
    }

    @Override
    public void setRecyclerView(RecyclerView recyclerView) {
        super.setRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
        // The averages in getProgressPercent are seeded with the current offset and range, so the
        // first average does not start from 0. recyclerView must be non-null here.
        mPreviousScrollOffset = recyclerView.computeVerticalScrollOffset();
        mPreviousScrollRange = recyclerView.computeVerticalScrollRange();
    }

    @Override
    public void setSectionIndicator(SectionIndicator sectionIndicator) {
        super.setSectionIndicator(sectionIndicator);
        // The indicator must be a CustomSectionTitleIndicator, otherwise this cast throws
        // ClassCastException.
        mSectionIndicator = (CustomSectionTitleIndicator) sectionIndicator;
    }

    /**
     * Scrolls Recycler view to this particular position
     *
     * @param position         - scroll progress from 0 to 1
     * @param scrollRecyclerView
     */
    @Override
    public void scrollTo(float position, boolean scrollRecyclerView) {
        // Nothing happens until setRecyclerView has been called.
        if (mRecyclerView == null) {
            return;
        }

        int colsCount = getColumnsCount(mRecyclerView);
        int nextRVPosition = getItemPositionFromProgress(position, colsCount);
        // This jumps straight to the row's first item with no smooth scroll.
        mRecyclerView.scrollToPosition(nextRVPosition);
        updateSectionMessage();
        animationOnScrollTo();
    }

    /**
     * Helps set proper animation when scrolling using recycler view scroller
     *
     * @param newState - a particular recycler view state
     */
    public void onSimpleScroll(int newState) {
        switch (newState) {
            case RecyclerView.SCROLL_STATE_IDLE:
                startTimeFrameFadeOut();
                startFadeOutAnimation();
                break;
            case RecyclerView.SCROLL_STATE_DRAGGING:
            case RecyclerView.SCROLL_STATE_SETTLING:
                startTimeFrameFadeIn();
                startFadeInAnimation();
                break;
        }
        // The section title is refreshed on every state change, including idle.
        updateSectionMessage();
    }

    /**
     * Shows or hides section indicator. In metadata multi-select mode we should hide it for example
     */
    public void setSectionIndicatorShown(boolean sectionIndicatorShown) {
        mIsSectionIndicatorShown = sectionIndicatorShown;
    }

    /* Helps animate handle and show scroller animation smoothly */
    protected void animationOnScrollTo() {
        startTimeFrameFadeIn();
        startFadeInAnimation();
    }

    /**
     * Hides time frame bucket
     */
    protected void startTimeFrameFadeOut() {
        if (mSectionIndicator != null) {
            mSectionIndicator.setViewGone();
        }
    }

    /**
     * Shows time frame bucket
     */
    protected void startTimeFrameFadeIn() {
        // The title appears only after setSectionIndicatorShown(true); the flag defaults to false.
        if (mIsSectionIndicatorShown && mSectionIndicator != null) {
            mSectionIndicator.setViewVisible();
        }
    }

    /**
     * Starts fade in animation of handle scroller
     */
    protected void startFadeInAnimation() {
        if (isFadeInAnimationAllowed()) {
            // Clearing any running fade means a fade-in and a fade-out never run together. The new
            // fade starts from the view's current alpha property.
            Animation running = getAnimation();
            if (running != null) {
                running.setAnimationListener(null);
            }
            clearAnimation();
            Animation fadeIn = new AlphaAnimation(getAlpha(), 1);
            fadeIn.setInterpolator(new DecelerateInterpolator());
            fadeIn.setDuration(FADE_IN_ANIMATION_DURATION);
            fadeIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // This is needed because a finished fade-out leaves the view GONE.
                    setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // AlphaAnimation only changes how the view is drawn. The end value is written
                    // to the alpha property so it stays after the animation and the next fade
                    // starts from it.
                    setAlpha(1);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            startAnimation(fadeIn);
        }
    }

    /**
     * Starts fade out animation for handle scroller
     */
    protected void startFadeOutAnimation() {
        if (isFadeOutAnimationAllowed()) {
            clearAnimation();
            Animation fadeOut = new AlphaAnimation(getAlpha(), 0);
            fadeOut.setInterpolator(new DecelerateInterpolator());
            fadeOut.setDuration(FADE_OUT_ANIMATION_DURATION);
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    setAlpha(0);
                    // GONE keeps the hidden scroller out of layout and touch handling until the
                    // next fade-in.
                    setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            startAnimation(fadeOut);
        }
    }

    /**
     * Updates section title upon scrolling motion
     */
    protected void updateSectionMessage() {
        // only update the section if the indicator is set
        if (mSectionIndicator != null) {
            onSectionComputed(computeCurrentSection());
        }
    }

    /**
     * Called when section associated with the current position has been computed. It displays the given section on
     * the title label, or hide the section view if {@code null}.
     *
     * @param section the new section
     */
    private void onSectionComputed(SectionItem.Section section) {
        if (mSectionIndicator != null) {
            if (section != null) {
                mSectionIndicator.setSection(section.toString());
            } else {
                mSectionIndicator.setViewGone();
            }
        }
    }

    /**
     * Computed section highly depends on the layout manager and currently visible position in it
     *
     * @return - returns section which relates to particular view position
     */
    private SectionItem.Section computeCurrentSection() {
        final int firstVisiblePosition = getMinFirstFullyVisiblePosition();
        // The adapter must implement SectionItem, otherwise this cast throws ClassCastException.
        return ((SectionItem) mRecyclerView.getAdapter()).getItemSection(firstVisiblePosition);
    }


    /**
     * @return - returns the first visible fully position based on the layout manager
     */
    private int getMinFirstFullyVisiblePosition() {
        final RecyclerView.LayoutManager layoutManager = mRecyclerView.getLayoutManager();
        int minFirstFullyVisibleItemPosition = Integer.MAX_VALUE;

        if (layoutManager instanceof StaggeredGridLayoutManager) {
            // Despite the variable name, these are the first visible positions (not fully
            // visible). The smallest one across all spans is kept.
            for (int firstFullyVisibleItemPosition : ((StaggeredGridLayoutManager) layoutManager).findFirstVisibleItemPositions(null)) {
                if (firstFullyVisibleItemPosition < minFirstFullyVisibleItemPosition) {
                    minFirstFullyVisibleItemPosition = firstFullyVisibleItemPosition;
                }
            }
        } else if (layoutManager instanceof GridLayoutManager) {
            minFirstFullyVisibleItemPosition = ((GridLayoutManager) layoutManager).findFirstVisibleItemPosition();
        } else if (layoutManager instanceof LinearLayoutManager) {
            minFirstFullyVisibleItemPosition = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
        }

        return minFirstFullyVisibleItemPosition;
    }

    /**
     * Moves the scroller handle up by the given height change, keeping it within the bar bounds.
     *
     * @param translationY - the height change
     */
    private void translateHandleY(float translationY) {
        // The handle always moves up by the size of the height change, clamped to the bar.
        // Example: handle at y 500, height change 840, bar top 0: 500 - 840 < 0, so the handle
        // goes to the bar top.
        float delta = Math.abs(translationY);
        float newPositionUp = getScrollBucket().getY() - delta;
        if (newPositionUp < mBar.getTop()) {
            moveHandleToY(mBar.getTop());
        } else {
            moveHandleToY(newPositionUp);
        }
    }

    /**
     * Moves the scroller to the next position
     *
     * @param nextY - the new position of the scroller handle
     */
    private void moveHandleToY(float nextY) {
        getScrollBucket().setY(nextY);
    }

    /**
     * Helps normalize items count when count is not the exact number of items
     * For example 1 | 2 | 3
     * 4 | 5
     * The position is rounded down to the first item of its row, and the last position is
     * kept within the adapter item count
     */
    private int getItemPositionFromProgress(float position, int colsCount) {
        // Example: 50 items, 3 columns, progress 0.5. (int)(25.0) = 25, 25 / 3 = 8, 8 * 3 = 24,
        // which is the first item of the ninth row.
        int nextPosition = ((int) ((mRecyclerView.getAdapter().getItemCount() * position)) / colsCount) * colsCount;
        // Only an exact match with the item count is pulled back. For example, 48 items, 3 columns
        // and progress 1 give 48, which becomes 47.
        if (nextPosition == mRecyclerView.getAdapter().getItemCount()) {
            return nextPosition - 1;
        } else
            return nextPosition;
    }

    /**
     * Shows additional bars when the handle is released close to the top or the bottom of the bar
     */
    protected boolean setBarsVisibleIfNeeded(MotionEvent motionEvent) {
        // A release within 10 px of the bar top reports "going up"; near the bottom it reports
        // "going down". The top check runs first, so on a very short bar it wins.
        if (motionEvent.getY() - SCROLLBAR_PADDING <= mBar.getTop()) {
            setBarsVisible(true, true);
            return true;
        } else if (motionEvent.getY() + SCROLLBAR_PADDING >= mBar.getBottom()) {
            setBarsVisible(true, false);
            return true;
        }
        return false;
    }

    private void setBarsVisible(boolean visible, boolean goingUp) {
        if (fastScrollerContainer != null) {
            fastScrollerContainer.updateBottomAndTabsBar(visible, goingUp);
        }
    }

    /**
     * Returns scroll progress from 0 to 1 (how much we scrolled really)
     */
    private float getProgressPercent(RecyclerView recyclerView, int spansCount) {
        // Offset, extent and range are all multiplied by the same span count.
        final float newScrollOffset = recyclerView.computeVerticalScrollOffset() * spansCount;
        final float newScrollExtend = recyclerView.computeVerticalScrollExtent() * spansCount;
        final float newScrollRange = recyclerView.computeVerticalScrollRange() * spansCount;
        // Each call averages the new value with the previous average, which damps jumps. Example:
        // previous offset 1000, new 2000 gives 1500; another 2000 gives 1750. The caller clamps
        // the result to 0..1.
        mPreviousScrollOffset = (mPreviousScrollOffset + newScrollOffset) / NORMALIZE_DELIMITERS_COUNT;
        mPreviousScrollRange = (mPreviousScrollRange + newScrollRange) / NORMALIZE_DELIMITERS_COUNT;
        return mPreviousScrollOffset / (mPreviousScrollRange - newScrollExtend);
    }

    /**
     * Returns spans count for particular layouts manager. Used to identify the columns count to
     * extract proper number of items from recycler view count
     *
     * @param recyclerView - recycler view which is shown
     * @return number of columns that can be counted later for scroll progress counting
     */
    private int getColumnsCount(RecyclerView recyclerView) {
        final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof StaggeredGridLayoutManager) {
            return ((StaggeredGridLayoutManager) layoutManager).getSpanCount();
        } else if (layoutManager instanceof GridLayoutManager) {
            return ((GridLayoutManager) layoutManager).getSpanCount();
        }
        // LinearLayoutManager and any other manager count as a single column.
        return DEFAULT_COLS_COUNT;
    }

    /**
     * As soon as current screen is updated we need to update the layout as well
     * for the time when orientation is changed for example and
     * set new handle position
     *
     * @param w    - new screen width
     * @param h    - new screen height
     * @param oldw - old screen width
     * @param oldh - old screen height
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // get translation in the y-axis
        if (oldh != h && oldh != 0) {
            onCreateScrollProgressCalculator();
            // This is positive when the view shrinks, for example 1920 - 1080 = 840.
            float translationY = oldh - h;
            translateHandleY(translationY);
        } else {
            /* this check is necessary as h and oldh can be equal but handle position not set yet If oldh and h are both
             * 0 then onSize changed is triggered for the first time */
            mHandle.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    createProgressAndPositionCalculator(createDefaultBoundsProvider());
                    // The listener removes itself, so the default bounds are built only once.
                    // Later size changes go through the branch above.
                    mHandle.removeOnLayoutChangeListener(this);
                }
            });
        }
    }

    /**
     * Scroll progress calculator which, when the handle is dragged up and the layout manager is not a staggered
     * grid, subtracts the share of items currently on screen from the touch progress. The recycler view progress
     * is computed from averaged scroll offset and range.
     */
    private class VSGLMScrollProgressCalculator extends VerticalLinearLayoutManagerScrollProgressCalculator {

        private float oldPositionY;

        private VSGLMScrollProgressCalculator(VerticalScrollBoundsProvider verticalScrollBoundsProvider) {
            super(verticalScrollBoundsProvider);
        }

        @Override
        public float calculateScrollProgress(MotionEvent motionEvent) {
            float scrollProgressFromTouchEvent = super.calculateScrollProgress(motionEvent);
            // oldPositionY starts at 0. Moving down, or staying at the same Y, returns the raw
            // touch progress.
            if (oldPositionY <= motionEvent.getY()) {
                oldPositionY = motionEvent.getY();
                return scrollProgressFromTouchEvent;
            } else {
                oldPositionY = motionEvent.getY();
                if (!(mRecyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager)) {
                    // While dragging up, the share of items on screen is subtracted. Example: 20
                    // visible of 200 items gives 0.1, so 0.6 becomes 0.5.
                    float maxPercentError = getElementsOnScreenCount(mRecyclerView) / (float) mRecyclerView.getAdapter().getItemCount();
                    return scrollProgressFromTouchEvent - maxPercentError;
                }
                return scrollProgressFromTouchEvent;
            }
        }

        private int getElementsOnScreenCount(RecyclerView recyclerView) {
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            int itemCount = layoutManager.getItemCount();

            if (itemCount == 0) {
                return 0;
            } else {
                // GridLayoutManager is a LinearLayoutManager, so grids are also counted here from
                // the first and last visible positions.
                if (layoutManager instanceof LinearLayoutManager) {
                    LinearLayoutManager llm = (LinearLayoutManager) layoutManager;
                    int firstItem = llm.findFirstVisibleItemPosition();
                    int lastItem = llm.findLastVisibleItemPosition();
                    return (lastItem - firstItem) + 1;
                } else { // assume staggered grid layout
                    int count = 0;
                    StaggeredGridLayoutManager sglm = (StaggeredGridLayoutManager) layoutManager;
                    int[] lastItems = sglm.findLastVisibleItemPositions(null);
                    int[] firstItems = sglm.findFirstVisibleItemPositions(null);

                    for (int i = 0; i < lastItems.length; i++) {
                        // Each span contributes the size of its own visible range, and the spans
                        // are summed.
                        int item = (lastItems[i] - firstItems[i]) + 1;
                        count += item;
                    }
                    return count;
                }
            }

        }

        @Override
        public float calculateScrollProgress(RecyclerView recyclerView) {
            final float scrollPercent = getProgressPercent(recyclerView, getColumnsCount(recyclerView));
            // The averaged ratio can leave 0..1 during fast changes, so it is clamped.
            if (scrollPercent > 1) {
                return 1;
            } else if (scrollPercent < 0) {
                return 0;
            } else {
                return scrollPercent;
            }
        }
    }


    /**
     * @return true if fade in is possible to be shown
     */
    private boolean isFadeInAnimationAllowed() {
        return true;
    }

    /**
     * @return true if fade out is possible to be shown
     */
    private boolean isFadeOutAnimationAllowed() {
        return true;
    }

    /**
     * Starts alpha if scroller view when viewing just began
     */
    protected float getStartAlpha() {
        // Subclasses can override this to start the scroller partly or fully visible.
        return 0.0f;
    }

    public interface FastScrollerContainer {

        View getBottomBarView();

        View getToolbarView();

        /**
         * dragHandleUp is true when the handle was released near the top of the bar.
         */
        void updateBottomAndTabsBar(boolean visible, boolean dragHandleUp);

    }
}
