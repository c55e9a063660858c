package com.gallavio.android.activities;

import com.gallavio.client.controller.ItemLocation;
import com.gallavio.client.refreshable.RefreshablePlugin;

/**
 * A page whose item can be sent to the cast device.
 */
public interface CastItemSourceHolderFragment {

    void castItem(boolean isFamily, RefreshablePlugin plugin, ItemLocation currLocation);
}
