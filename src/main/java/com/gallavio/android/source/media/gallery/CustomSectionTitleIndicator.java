package com.gallavio.android.source.media.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import xyz.danoz.recyclerviewfastscroller.sectionindicator.title.SectionTitleIndicator;

/**
 * Section title shown beside the fast scroller handle (the time frame bucket of the timeline).
 * The scroller shows and hides it and gives it the title of the section under the handle.
 */
public class CustomSectionTitleIndicator extends SectionTitleIndicator<String> {

    public CustomSectionTitleIndicator(Context context) {
        super(context);
    }

    public CustomSectionTitleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setSection(String section) {
        // Only the text changes: the scroller decides when the title is shown
        setTitleText(section);
    }

    public void setViewVisible() {
        setVisibility(View.VISIBLE);
    }

    public void setViewGone() {
        setVisibility(View.GONE);
    }
}
