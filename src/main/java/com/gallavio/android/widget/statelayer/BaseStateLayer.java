package com.gallavio.android.widget.statelayer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

/**
 * A view laid over a thumbnail that draws the state mark of its item (upload, download, over
 * quota or the origin service) in its bottom right corner. The marks come from the
 * StateLayerWrapper that created it.
 */
public class BaseStateLayer extends ImageView {

    private final StateLayerWrapper wrapper;
    private boolean animating = false;

    BaseStateLayer(Context context, StateLayerWrapper wrapper) {
        super(context);
        this.wrapper = wrapper;
    }

    /**
     * The image set on this layer keeps its own size and is centered, not stretched to the
     * layer.
     */
    public void removeScaling() {
        setScaleType(ScaleType.CENTER);
    }

    /**
     * Called by the wrapper when a mark changes; it may come from any thread.
     */
    void refresh() {
        post(new Runnable() {
            @Override
            public void run() {
                boolean animate = wrapper.isAnimated();
                if (animate && !animating) {
                    Animation blink = new AlphaAnimation(1.0f, 0.3f);
                    blink.setDuration(600);
                    blink.setRepeatMode(Animation.REVERSE);
                    blink.setRepeatCount(Animation.INFINITE);
                    startAnimation(blink);
                } else if (!animate && animating) {
                    clearAnimation();
                }
                animating = animate;
                invalidate();
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Drawable mark = wrapper.getMarkDrawable(getContext());
        if (mark == null) {
            return;
        }
        int size = Math.min(Math.min(getWidth(), getHeight()) / 3, Math.max(mark.getIntrinsicWidth(), 1));
        int right = getWidth() - getPaddingRight();
        int bottom = getHeight() - getPaddingBottom();
        mark.setBounds(right - size, bottom - size, right, bottom);
        mark.draw(canvas);
    }
}
