package com.gallavio.client.ui.view;

import com.gallavio.client.source.Label;

public interface LabelActionsView {

    /**
     * What the pick items screen is opened for.
     */
    enum LaunchPickItemOptions {
        CREATE,
        ADDTO,
        SETCOVER
    }

    void promptLabelName(Label label);

    void launchPickItemActivity(Label label, LaunchPickItemOptions options);
}
