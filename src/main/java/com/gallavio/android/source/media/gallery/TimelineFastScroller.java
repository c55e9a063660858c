/*
 * Adds a timeline-styled fast scroller over a RecyclerView. A touch gesture is taken only if its
 * DOWN lands on the handle; the rest of the gesture is re-centred on the handle, clamped to the
 * bar and passed to the handle's listener, which scrolls the list and schedules fading. Large list
 * scrolls fade the scroller in and then out after a cool-down, and each global layout hides the
 * handle wrapper unless the content is long enough. Both paths share the two fade runnables, so a
 * pending fade-out can be cancelled and rescheduled from either one.
 */
package com.gallavio.android.source.media.gallery;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ClipDrawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.jazz.androidsync.R;

public class TimelineFastScroller extends CustomVerticalRecyclerViewFastScroller{

    /**
     * ClipDrawable levels run from 0 to 10000, so this shows the left 90% of the handle
     * background's width.
     */
    private static final int CLIP_LEVEL = 9000;

    /**
     * Minimum absolute vertical step, in pixels, in one onScrolled call before the fade timers
     * react; steps of 10 or less are ignored.
     */
    private static final int SCROLL_PROGRESS_DELTA = 10;
    private static final int FADEOUT_COOL_DOWN_MS = 2000;
    private static final int SCROLLER_APPEARANCE_FACTOR = 2;

    private final LinearLayout mScrollWrapper;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public TimelineFastScroller(Context ctx) {
        super(ctx);

        ClipDrawable handle = new ClipDrawable(getResources().getDrawable(R.drawable.timeline_scroll_handle_background), Gravity.LEFT, ClipDrawable.HORIZONTAL);
        handle.setLevel(CLIP_LEVEL);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            mHandle.setBackgroundDrawable(handle);
        } else {
            mHandle.setBackground(handle);
        }

        mHandle.setOnTouchListener(new TimeLineHandleOnTouchListener());
        mScrollWrapper = (LinearLayout) findViewById(R.id.timeline_scroll_handle_wrapper);

        // Clears any touch listener set on this view; its touches are routed by the
        // dispatchTouchEvent override instead.
        setOnTouchListener(null);
        setVisibility(View.VISIBLE);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        // The hit test on DOWN uses the raw y; the normalized y is used for the events forwarded
        // to the handle.
        MotionEvent normalized = normalizeEventForHandle(event);

        try {
            switch (normalized.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Returning false for a DOWN outside the handle makes the framework skip the
                    // rest of that gesture for this view, so the handle only gets gestures that
                    // began on it.
                    return isEventInHitRect(event);
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    return mHandle.dispatchTouchEvent(normalized);
                default:
                    return true;
            }
        } finally {
            // The copy comes from MotionEvent.obtain, so it is recycled only after the handle has
            // handled it.
            normalized.recycle();
        }
    }

    @Override
    public void setRecyclerView(RecyclerView rcv) {
        super.setRecyclerView(rcv);

        //Let's intercept the actual vertical scrolling so we can control how it affects the visibility of the scroller.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Example: a dy of -25 passes and a dy of 8 does not. The fade-out is restarted on
                // each large step, so the scroller fades 2000 ms after the last one.
                if (Math.abs(dy) > SCROLL_PROGRESS_DELTA) {
                    if (Float.compare(getAlpha(), 0f) == 0) {
                        post(fadeInAction);
                    }

                    removeCallbacks(fadeOutAction);
                    postDelayed(fadeOutAction, FADEOUT_COOL_DOWN_MS);
                }
            }
        });

        // This is how we hide or show the scroller depending on the amount of content available.
        mRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                checkIfNeededToShowScroller();
            }
        });
    }

    // This is how we hide or show the scroller depending on the amount of content available.
    private void checkIfNeededToShowScroller() {
        if (mRecyclerView != null) {
            // Example: with a list height of 1000, a range of 2500 shows the wrapper, while a
            // range of 2000 or less hides it.
            if (mRecyclerView.computeVerticalScrollRange() > (SCROLLER_APPEARANCE_FACTOR * mRecyclerView.getHeight())) {
                mScrollWrapper.setVisibility(View.VISIBLE);
            } else {
                mScrollWrapper.setVisibility(View.GONE);
            }
        }
    }

    // Fades out the time frame and the scroller.
    private final Runnable fadeOutAction = new Runnable() {
        @Override
        public void run() {
            startTimeFrameFadeOut();
            startFadeOutAnimation();
        }
    };

    private final Runnable fadeInAction = new Runnable() {
        @Override
        public void run() {
            startFadeInAnimation();
        }
    };


    @Override
    public void onSimpleScroll(int state) {
        // The section message is refreshed for every state, including states not listed here.
        switch (state) {
            case RecyclerView.SCROLL_STATE_IDLE:
                startTimeFrameFadeOut();
                break;
            case RecyclerView.SCROLL_STATE_DRAGGING:
            case RecyclerView.SCROLL_STATE_SETTLING:
                startTimeFrameFadeIn();
                break;
        }

        updateSectionMessage();
    }

    @Override
    protected void animationOnScrollTo() {
        startTimeFrameFadeIn();
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.lay_timeline_fastscroller;
    }

    @Override
    protected View getScrollBucket() {
        return mScrollWrapper;
    }

    private boolean isEventInHitRect(MotionEvent event) {

        Rect hitRect = new Rect();
        mHandle.getHitRect(hitRect);

        // The event is shifted by the wrapper's position before it is tested against the handle's
        // hit rect, which is in its parent's coordinates.
        return hitRect.contains((int) (event.getX() - getScrollBucket().getX()),
                (int) (event.getY() - getScrollBucket().getY()));
    }

    private MotionEvent normalizeEventForHandle(MotionEvent event) {

        // Centres the touch on the handle, then clamps it to the bar. Example: a handle height of
        // 40 and a touch y of 100 give 80; a touch at 5 gives -15, which is raised to a bar top of
        // 10.
        float y = event.getY() - mHandle.getHeight() / 2;

        if (y < mBar.getTop()) {
            y = mBar.getTop();
        } else {
            if (y > mBar.getBottom()) {
                y = mBar.getBottom();
            }
        }

        return MotionEvent.obtain(event.getDownTime(),
                event.getEventTime(),
                event.getAction(),
                event.getX(),
                y,
                event.getMetaState());
    }

    private class TimeLineHandleOnTouchListener implements OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (Float.compare(getAlpha(), 0f) == 0) {
                        post(fadeInAction);
                    }
                    removeCallbacks(fadeOutAction);
                    // Pending fade-outs are cancelled while dragging, so the scroller stays
                    // visible until the finger lifts.
                    scrollTo(getScrollProgress(event), true);
                    break;
                case MotionEvent.ACTION_UP:
                    // Fades out at once when setBarsVisibleIfNeeded returns true, otherwise after
                    // the cool-down.
                    if (setBarsVisibleIfNeeded(event)) {
                        post(fadeOutAction);
                    } else {
                        postDelayed(fadeOutAction, FADEOUT_COOL_DOWN_MS);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    removeCallbacks(fadeOutAction);
                    postDelayed(fadeOutAction, FADEOUT_COOL_DOWN_MS);
                    break;
            }
            return true;
        }
    }
}
