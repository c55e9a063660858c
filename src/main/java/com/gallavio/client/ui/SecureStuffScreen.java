/*
 * Screen showing the protection status of each source: every setter takes a source id and updates
 * that source's spinner, message, counter, icon background or buttons, and uploads are reported to
 * analytics.
 */
package com.gallavio.client.ui;

public interface SecureStuffScreen extends Screen {

    void setSourceSyncInProgress(int sourceId, boolean showSpinningWheel);

    void setSourceMessage(int sourceId, String message);

    void setSourceTitleCounter(int sourceId, int counter);

    void setSourceIconBackground(int sourceId, boolean isThereUnprotectedItem);

    void setSourceButtons(int sourceId, boolean isThereProtectedItem, boolean isThereUnprotectedItem);

    void reportUploadToAnalytics(String itemName);
}
