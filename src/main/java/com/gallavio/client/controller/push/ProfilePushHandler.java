/*
 * Handles a profile push by queuing a network operation on the controller's executor that reloads
 * the user profile and then broadcasts a profile-updated message on the bus.
 */
package com.gallavio.client.controller.push;

import com.gallavio.client.controller.AccountSettingsScreenController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ProfileHelper;
import com.gallavio.sapisync.SapiException;
import com.gallavio.util.bus.Bus;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

public class ProfilePushHandler implements PushHandler {
    @Override
    public void run() {
        Controller controller = Controller.getInstance();
        controller.getNetworkTaskExecutor().scheduleSimpleNetworkOperation(() -> {
            try {
                getProfileHelper().getUserProfile();
            } catch (SapiException e) {
              ThrowableExtension.printStackTrace(e);
            }
            // Posted after the fetch whether or not it threw SapiException, which is only printed.
            Bus.getInstance().sendMessage(new AccountSettingsScreenController.ProfileUpdatedMessage());
        });
    }

    /**
     * Builds a new helper on each call; subclasses can override it to supply a different one.
     */
    protected ProfileHelper getProfileHelper() {
        return new ProfileHelper(Controller.getInstance());
    }
}
