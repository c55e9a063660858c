/*
 * A Builder's settings are read only when show() runs, which adds a full-window layer holding the
 * balloon to the activity's decor view and records the tooltip in a static list. remove and
 * removeAll find tooltips in that list by activity and id, and a tooltip leaves the list when it
 * is hidden. Only two close policies and only the TOP and BOTTOM sides exist here, while the
 * library offers more of each.
 */
package it.sephiroth.android.library.tooltip;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the target-tooltip library (not served): a text balloon shown over the activity
 * next to an anchor view, above or below it. It closes after its duration, on a touch when its
 * close policy says so, or when removed by id. No arrow or overlay is drawn.
 */
public final class Tooltip {

    public enum Gravity {
        TOP, BOTTOM
    }

    public static final class ClosePolicy {

        /** Only the duration closes the tooltip. */
        public static final ClosePolicy TOUCH_NONE = new ClosePolicy(false);
        /** Any touch closes the tooltip and still reaches the views below. */
        public static final ClosePolicy TOUCH_ANYWHERE_NO_CONSUME = new ClosePolicy(true);

        private final boolean closeOnTouch;

        private ClosePolicy(boolean closeOnTouch) {
            this.closeOnTouch = closeOnTouch;
        }
    }

    public static final class Builder {

        private final int id;
        private View anchor;
        private Gravity gravity = Gravity.TOP;
        private ClosePolicy closePolicy = ClosePolicy.TOUCH_NONE;
        private long duration;
        private boolean fitToScreen;
        private CharSequence text;
        private int styleId;

        public Builder() {
            this(0);
        }

        public Builder(int id) {
            this.id = id;
        }

        public Builder anchor(View anchor, Gravity gravity) {
            this.anchor = anchor;
            this.gravity = gravity;
            return this;
        }

        /** duration in milliseconds; 0 keeps the tooltip until it is closed otherwise. */
        public Builder closePolicy(ClosePolicy closePolicy, long duration) {
            this.closePolicy = closePolicy;
            this.duration = duration;
            return this;
        }

        public Builder fitToScreen(boolean fitToScreen) {
            this.fitToScreen = fitToScreen;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder withArrow(boolean withArrow) {
            // no arrow is drawn
            return this;
        }

        public Builder withOverlay(boolean withOverlay) {
            // no overlay is drawn
            return this;
        }

        /** The style of the balloon's text view. */
        public Builder withStyleId(int styleId) {
            this.styleId = styleId;
            return this;
        }

        public Builder build() {
            return this;
        }
    }

    private static final List<Tooltip> shown = new ArrayList<>();

    private final Activity activity;
    private final Builder builder;
    private FrameLayout layer;

    private Tooltip(Activity activity, Builder builder) {
        this.activity = activity;
        this.builder = builder;
    }

    public static Tooltip make(Context context, Builder builder) {
        return new Tooltip(activityOf(context), builder);
    }

    public static void remove(Context context, int id) {
        Activity activity = activityOf(context);
        for (Tooltip tooltip : new ArrayList<>(shown)) {
            if (tooltip.activity == activity && tooltip.builder.id == id) {
                tooltip.hide();
            }
        }
    }

    public static void removeAll(Context context) {
        Activity activity = activityOf(context);
        for (Tooltip tooltip : new ArrayList<>(shown)) {
            if (tooltip.activity == activity) {
                tooltip.hide();
            }
        }
    }

    public void show() {
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();

        TextView balloon = new TextView(activity, null, 0, builder.styleId);
        balloon.setText(builder.text);
        balloon.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        int[] anchorLocation = new int[2];
        builder.anchor.getLocationInWindow(anchorLocation);
        int x = anchorLocation[0] + (builder.anchor.getWidth() - balloon.getMeasuredWidth()) / 2;
        int y = builder.gravity == Gravity.TOP
                ? anchorLocation[1] - balloon.getMeasuredHeight()
                : anchorLocation[1] + builder.anchor.getHeight();
        if (builder.fitToScreen) {
            x = Math.max(0, Math.min(x, root.getWidth() - balloon.getMeasuredWidth()));
            y = Math.max(0, Math.min(y, root.getHeight() - balloon.getMeasuredHeight()));
        }

        // A layer over the whole window: it sees every touch but consumes none.
        layer = new FrameLayout(activity) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                if (builder.closePolicy.closeOnTouch && event.getAction() == MotionEvent.ACTION_DOWN) {
                    hide();
                }
                return false;
            }
        };
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = x;
        params.topMargin = y;
        layer.addView(balloon, params);
        root.addView(layer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        shown.add(this);

        if (builder.duration > 0) {
            layer.postDelayed(this::hide, builder.duration);
        }
    }

    private void hide() {
        if (shown.remove(this)) {
            ((ViewGroup) layer.getParent()).removeView(layer);
        }
    }

    private static Activity activityOf(Context context) {
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return (Activity) context;
    }
}
