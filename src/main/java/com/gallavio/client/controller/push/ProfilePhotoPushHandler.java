/*
 * Schedules on the network task executor a fetch of the account profile picture. After the fetch
 * it posts a profile updated message on the bus so the screens can refresh.
 */
package com.gallavio.client.controller.push;

import com.gallavio.client.controller.AccountSettingsScreenController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.account.AccountInformationHandler;
import com.gallavio.util.Log;
import com.gallavio.util.bus.Bus;

/**
 * The profile picture changed on the server: fetch it again and tell the screens.
 */
public class ProfilePhotoPushHandler implements PushHandler {

    private static final String TAG_LOG = ProfilePhotoPushHandler.class.getSimpleName();

    @Override
    public void run() {
        Controller controller = Controller.getInstance();
        // The fetch runs on the executor rather than the caller's thread. If it throws, the bus
        // message is skipped and the error is only logged.
        controller.getNetworkTaskExecutor().scheduleSimpleNetworkOperation(() -> {
            try {
                new AccountInformationHandler(controller.getConfiguration()).getAccountProfilePicture();
                Bus.getInstance().sendMessage(new AccountSettingsScreenController.ProfileUpdatedMessage());
            } catch (Exception e) {
                Log.error(TAG_LOG, "Failed to retrieve account picture profile", e);
            }
        });
    }
}
