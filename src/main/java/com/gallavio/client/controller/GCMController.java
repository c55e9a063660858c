/*
 * Static helpers for push messaging. They refresh the device's messaging token and register it
 * with the server, and they dispatch incoming push payloads. A payload is handled only when its
 * userId is absent or equals the logged-in user's id; the handler chosen by PushHandlerFactory
 * then runs on the calling thread.
 */
package com.gallavio.client.controller;

import com.gallavio.client.controller.push.PushHandlerFactory;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class GCMController {

    private static final String TAG_LOG = GCMController.class.getSimpleName();

    /**
     * A message with no recipient is accepted; otherwise the id must equal the configured
     * profile's user id exactly.
     */
    private static boolean isAcceptMessageFor(String userId) {
        if (userId == null) {
            Log.debug(TAG_LOG, "we got a message without a recipient, assuming it's ok.");
            return true;
        } else {
            String loggedUserId = Controller.getInstance().getConfiguration().getProfileModel().getUserid();
            return userId.equals(loggedUserId);
        }
    }

    public static void updateTokenAndSendToServer() {
        ProfileHelper profileHelper = new ProfileHelper(Controller.getInstance());
        updateTokenAndSendToServer(profileHelper);
    }

    protected static void updateTokenAndSendToServer(ProfileHelper profileHelper) {
        // The stored token is cleared first and written back only after the server accepts it, so
        // a failure to fetch or send leaves no token in the configuration.
        removeTokenFromConfig();
        String token = null;
        try {
            token = getToken();
            if (sendTokenToServer(token, profileHelper)) {
                saveTokenToConfig(token);
            }
        } catch (IOException e) {
            Log.info(TAG_LOG, "Unable to retrieve GCM token");
        }
    }

    /**
     * Any exception from the profile update is caught and reported as false, so the caller only
     * decides whether to save the token.
     */
    protected static boolean sendTokenToServer(String token, ProfileHelper profileHelper) {
        try {
            profileHelper.updateDeviceToken(token);
            return true;
        } catch (Exception ex) {
            Log.info(TAG_LOG, "Unable to send GCM token to server");
            return false;
        }
    }

    protected static void removeTokenFromConfig() {
        saveTokenToConfig(null);
    }

    private static void saveTokenToConfig(String token) {
        Log.debug(TAG_LOG, "Saving token to config ");
        Controller.getInstance().getConfiguration().setGoogleCloudMessagingToken(token);
    }

    protected static String getToken() throws IOException {
        return PlatformFactory.getGoogleCloudMessagingTokenProvider().getToken();
    }

    /**
     * Process the push messages.
     *
     * @param type   the message type
     * @param userId the recipient user id
     * @deprecated use handlePush(Map<String, ? extends Object> extras)
     */
    @Deprecated
    public static void handlePush(String type, String userId) {
        // Builds the map form with "type" and "userId" keys and delegates to it.
        Map<String, Object> extras = new HashMap<>();
        extras.put("type", type);
        extras.put("userId", userId);
        handlePush(extras);
    }

    /**
     * Process the push messages.
     *
     * @param extras map of all the parameters available in the push
     */
    public static void handlePush(Map<String, ? extends Object> extras) {
        Log.info(TAG_LOG, "handling push message with map " + extras);

        // A missing userId entry yields null, which isAcceptMessageFor accepts.
        String userId = (String) extras.get("userId");
        if (!isAcceptMessageFor(userId)) {
            Log.debug(TAG_LOG, "The message is for another user, discarding it");
            return;
        }
        PushHandlerFactory.getHandler(extras).run();
    }
}
