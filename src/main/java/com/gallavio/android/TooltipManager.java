package com.gallavio.android;

import android.content.Context;
import android.view.View;

import com.jazz.androidsync.R;

import it.sephiroth.android.library.tooltip.Tooltip;

/**
 * Shows the balloons that point the user at a view of the screen, and takes them away.
 */
public class TooltipManager {

    /**
     * The balloon closes on any touch, without consuming it.
     */
    public static void showBaloonOnView(Context context, View anchor, String text, Tooltip.Gravity gravity) {
        Tooltip.make(context,
                new Tooltip.Builder()
                        .anchor(anchor, gravity)
                        .closePolicy(Tooltip.ClosePolicy.TOUCH_ANYWHERE_NO_CONSUME, 0)
                        .fitToScreen(true)
                        .text(text)
                        .withArrow(true)
                        .withOverlay(false)
                        .withStyleId(R.style.tool_tip_balloon_layout)).show();
    }

    public static void dismissAllBaloons(Context context) {
        Tooltip.removeAll(context);
    }
}
