/*
 * Keeps a RecyclerView's column (span) count in step with its width, orientation and pinch-zoom
 * gestures. The constructor hooks a scale detector into touch events and schedules one update
 * after the first layout. The owner must forward configuration changes to onConfigurationChanged,
 * which clears the cached count and updates after the next layout. Subclasses supply the count
 * through getRecyclerViewSpansCount. Each update pushes it into a SpannableAdapter and into a grid
 * or staggered layout manager, and then rebinds the data. The gestures and the dynamic subclass
 * share currentRecyclerViewSpansCount, where -1 means "recompute".
 */
package com.gallavio.ui.util.recyclerView;

import android.app.Activity;
import android.content.res.Configuration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.ScaleGestureDetector;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

import com.gallavio.ui.common.adapter.SpannableAdapter;
import com.gallavio.util.Log;

public abstract class RecyclerViewLayoutChangeListener {

    private static final String TAG_LOG = RecyclerViewLayoutChangeListener.class.getSimpleName();

    private static final int DEFAULT_FIXED_COLUMN_COUNT_PORTRAIT = 1;
    private static final int DEFAULT_FIXED_COLUMN_COUNT_LANDSCAPE = 2;

    /**
     * Columns used for a GridLayoutManager when width gives fewer; subclasses may change it
     * through getDefaultGridViewColumns.
     */
    public static final int GRID_VIEW_COLUMNS_COUNT_DEFAULT = 3;
    public static final int MOSAIC_VIEW_COLUMNS_COUNT_DEFAULT = 2;
    /**
     * Target thumbnail width used to derive the dynamic column count, and the smallest width a
     * zoom-out may shrink thumbnails to.
     */
    private static final int RECYCLER_VIEW_THUMB_DEFAULT_SIZE_DIP = 160;
    private static final int RECYCLER_VIEW_THUMB_MIN_SIZE_DIP = 80;

    private final RecyclerView recyclerView;

    // -1 means the spans count has to be computed again
    int currentRecyclerViewSpansCount = -1;

    /**
     * Package-visible so subclasses can read resources such as orientation and display density.
     */
    final Activity activity;

    public RecyclerViewLayoutChangeListener(Activity activity, RecyclerView recyclerView) {
        this.activity = activity;
        this.recyclerView = recyclerView;

        // Detect zoom change gesture to automatically adjust the number of columns of the album.
        final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(activity,
                new ScaleListener());

        // Returning false lets the RecyclerView still scroll and handle touches; the detector only
        // watches the same events.
        recyclerView.setOnTouchListener((view, motionEvent) -> {
            scaleDetector.onTouchEvent(motionEvent);
            return false;
        });

        // Waits for the first layout so the measured width is known before the count is derived; a
        // width of 0 would yield only the default.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Only the first layout is needed.
                        recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                        // False keeps any count already cached instead of forcing a recompute.
                        updateRecyclerViewSpansCount(false);
                    }
                });

    }

    /**
     * Fixed counts come from the orientation, while dynamic counts come from the measured width
     * and the pinch gesture.
     */
    public static RecyclerViewLayoutChangeListener createForFixedColumns(Activity activity,
                                                                         RecyclerView recyclerView,
                                                                         int columnCountPortrait,
                                                                         int columnCountLandscape) {

        return new FixedRecyclerViewLayoutChangeListener(activity, recyclerView,
                columnCountPortrait, columnCountLandscape);
    }

    /**
     * One column in portrait and two in landscape.
     */
    public static RecyclerViewLayoutChangeListener createForFixedColumns(Activity activity,
            RecyclerView recyclerView) {
        return createForFixedColumns(activity, recyclerView, DEFAULT_FIXED_COLUMN_COUNT_PORTRAIT,
                DEFAULT_FIXED_COLUMN_COUNT_LANDSCAPE);
    }

    public static RecyclerViewLayoutChangeListener createForDynamicColumns(Activity activity, RecyclerView recyclerView) {
        return new DynamicRecyclerViewLayoutChangeListener(activity, recyclerView);
    }

    /**
     * Invoked whenever the device configuration changes
     */
    public void onConfigurationChanged(Configuration newConfig) {

        // The update is deferred to the next layout so the new width is measured first, and true
        // clears the cached count so it is derived again.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Gets called for configuration change.
                        recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                        updateRecyclerViewSpansCount(true);
                    }
                });


    }

    protected int getDefaultGridViewColumns() {
        return GRID_VIEW_COLUMNS_COUNT_DEFAULT;
    }
    int getThumbDefaultSizeDip() {
        return RECYCLER_VIEW_THUMB_DEFAULT_SIZE_DIP;
    }

    private int getThumbMinSizeDip() {
        return RECYCLER_VIEW_THUMB_MIN_SIZE_DIP;
    }

    /**
     * Zoom In -> Decrease number of columns
     * @return Number of columns to be displayed in the recycler view.
     */
    protected int decrementRecyclerViewSpansCount() {

        // Never goes below one column.
        if (currentRecyclerViewSpansCount > 1) {
            currentRecyclerViewSpansCount--;
        }
        return currentRecyclerViewSpansCount;
    }

    /**
     * Zoom Out -> Increase number of columns
     * @return Number of columns to be displayed in the recycler view.
     */
    protected int incrementRecyclerViewSpansCount() {
        int widthDip = getRecyclerViewWidthDip();
        // Adds a column only if each column would stay wider than 80 dip. For a 400 dip list at 3
        // columns, 400 / 4 = 100 > 80 gives 4; then 400 / 5 = 80 is not above 80, so it stays 4.
        if ((widthDip/(currentRecyclerViewSpansCount+1)) > getThumbMinSizeDip()) {
            currentRecyclerViewSpansCount++;
        }
        return currentRecyclerViewSpansCount;
    }

    private class ScaleListener
            extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            try {
                // A factor above 1 means the fingers spread apart (zoom in, so fewer and larger
                // items); a factor below 1 means a pinch (more columns).
                if (detector.getScaleFactor() == 0) {
                    return;
                }
                if (detector.getScaleFactor() > 1) {
                    decrementRecyclerViewSpansCount();
                } else if (detector.getScaleFactor() < 1) {
                    incrementRecyclerViewSpansCount();
                }
                // The fade and re-layout run even when the factor is exactly 1 or the count hit a
                // limit.
                animateRecyclerLayoutChange();

            } catch (Exception e) {
                Log.error(TAG_LOG, () -> "Error Scaling recycler layout", e);
            }

        }
    }

    /**
     * Fades the list to half opacity over 100 ms, applies the new span count while it is dimmed,
     * and then fades it back over 100 ms.
     */
    private void animateRecyclerLayoutChange() {

        final Animation out = new AlphaAnimation(1.0f, 0.5f);
        out.setInterpolator(new DecelerateInterpolator());
        out.setDuration(100);

        out.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                // False keeps the count the gesture just changed rather than deriving it again.
                updateRecyclerViewSpansCount(false);

                final Animation in = new AlphaAnimation(0.5f, 1.0f);
                in.setInterpolator(new AccelerateInterpolator());
                in.setDuration(100);
                recyclerView.startAnimation(in);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }

        });

        recyclerView.startAnimation(out);
    }

    protected void updateRecyclerViewSpansCount(boolean configChange) {
        // Config changed
        if (configChange) {
            invalidateRecyclerViewSpansCount();
        }

        // The adapter gets the count before the layout manager, so items rebound after the span
        // change see the new value.
        final RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();

        // Update 'spanCount' of the SpannableAdapter
        if (recyclerViewAdapter instanceof SpannableAdapter) {
            ((SpannableAdapter)recyclerViewAdapter).setSpanCount(getRecyclerViewSpansCount());
        }

        // Other layout managers are left unchanged, and the data is then not rebound.
        final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // Now update the layoutManager
        if (layoutManager instanceof GridLayoutManager) {
            ((GridLayoutManager)layoutManager).setSpanCount(getRecyclerViewSpansCount());
            // Rebinds all items so that each one is measured again for the new column width.
            recyclerView.getAdapter().notifyDataSetChanged();

        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            ((StaggeredGridLayoutManager)layoutManager).setSpanCount(getRecyclerViewSpansCount());
            recyclerView.getAdapter().notifyDataSetChanged();

        }
    }

    /**
     * Called up to three times per update, so it must give the same value each time within one
     * update.
     */
    protected abstract int getRecyclerViewSpansCount();

    /**
     * The dynamic subclass derives the count again on its next read.
     */
    protected void invalidateRecyclerViewSpansCount() {
        currentRecyclerViewSpansCount = -1;
    }

    /**
     * Converts pixels to dip with the display density: 1080 px at a density of 2.7 gives 400 dip.
     */
    int getRecyclerViewWidthDip() {
        int widthPixels = recyclerView.getMeasuredWidth();
        float scale = activity.getResources().getDisplayMetrics().density;
        return (int) (widthPixels/scale);
    }

    /**
     * Gives 3 for a grid (or the subclass override), 2 for a staggered grid, and 1 for any other
     * layout manager.
     */
    int getRecyclerViewSpansCountDefault() {
        int spanCountDefault = 1;

        final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

        if (layoutManager instanceof GridLayoutManager) {
            // GRID
            spanCountDefault = this.getDefaultGridViewColumns();
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            // MOSAIC
            spanCountDefault = MOSAIC_VIEW_COLUMNS_COUNT_DEFAULT;
        }
        return spanCountDefault;
    }
}
