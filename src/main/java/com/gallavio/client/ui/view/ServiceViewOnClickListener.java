/*
 * Told which service the user clicked in a service view.
 */
package com.gallavio.client.ui.view;

import com.gallavio.client.services.Service;

public interface ServiceViewOnClickListener {

    void onServiceViewClick(Service service);
}
