/*
 * Screen that can redraw its menu and is told whether import was activated.
 */
package com.gallavio.client.ui;

public interface ServiceSettingsScreen extends Screen {

    void invalidateMenu();

    void setImportActivatedResult(boolean activated);
}
