package com.gallavio.client.ui.view;

import com.gallavio.storage.QueryResult;

public interface LabelsView {

    void setLabels(QueryResult labels);

    void setLoadingViewVisibility(boolean visible);

    boolean isLabelPicker();

    /**
     * Draws the labels shown again, after their content changed.
     */
    void updateView();
}
