package com.gallavio.android.activities;

import com.gallavio.client.controller.FullSourceViewController;

/**
 * Full view of a source whose items are shown in time order, grouped in time sections.
 * Subclasses pick the source with setRefreshablePlugin in their constructor.
 */
public class AndroidChronologicalSourceView extends AndroidFullSourceView {

    @Override
    protected FullSourceViewController createController() {
        return new AndroidChronologicalFullViewController(this, globalController);
    }

    @Override
    public boolean showTimeFrameBucket() {
        return true;
    }
}
