/*
 * Creates tooltip builders that share one look and dismissal rule, with or without an anchor id.
 */
package com.gallavio.android.controller;

import com.jazz.androidsync.R;

import it.sephiroth.android.library.tooltip.Tooltip;

public class GallavioTooltipBuilder {
    private static final int HIDE_TOOLTIP_TIMEOUT = 20000;

    public static Tooltip.Builder getBuilder() {
        return prepare(new Tooltip.Builder());
    }

    public static Tooltip.Builder getBuilder(int anchor) {
        return prepare(new Tooltip.Builder(anchor));
    }

    private static Tooltip.Builder prepare(Tooltip.Builder builder) {
        // TOUCH_NONE keeps touches from closing the tooltip, so it goes away only after
        // HIDE_TOOLTIP_TIMEOUT; it is fitted to the screen and drawn with an arrow, no overlay and
        // the app's balloon style.
        Tooltip.Builder prepared = builder.closePolicy(Tooltip.ClosePolicy.TOUCH_NONE, HIDE_TOOLTIP_TIMEOUT).fitToScreen(true)
                .withArrow(true).withOverlay(false).withStyleId(R.style.tool_tip_balloon_layout);
        return prepared;
    }
}
