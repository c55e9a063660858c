/*
 * Device filter whose action bar title is the filtered device's description text, taken directly
 * from the Device rather than from a localized string.
 */
package com.gallavio.android.source.filters;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.Device;

public class ViewDeviceFilter extends AndroidViewFilter<Device> {

    public ViewDeviceFilter(Device filter) {
        super(filter);
    }

    @Override
    public ID getFilterId() {
        return ID.DEVICE;
    }

    @Override
    public String getActionBarTitle(Localization localization) {
        return filter.getDeviceDescription();
    }

}
