/*
 * Reports a labels analytics event with its custom parameters as name-value pairs.
 */
package com.gallavio.client.ui.view;

import java.util.HashMap;

public interface LabelsAnalyticsReporterView {

    void reportAnalytics(String eventName, HashMap<String, String> customParams);
}
