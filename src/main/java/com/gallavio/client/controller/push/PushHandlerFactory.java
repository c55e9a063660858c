/*
 * Turns a push payload into a Runnable: the "type" entry picks a Push constant, and each constant
 * maps to a handler or an inline refresh lambda; nothing runs until the caller runs the result.
 */
package com.gallavio.client.controller.push;

import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.Log;

import java.util.Map;

public class PushHandlerFactory {

    private static final String TAG_LOG = PushHandlerFactory.class.getSimpleName();

    public static Runnable getHandler(Map<String, ? extends Object> data) {
        String typeStr = (String) data.get("type");
        Push type;
        try{
            // valueOf throws for a null or unknown name (for example "photos"), so such pushes get
            // a handler that only logs and discards them.
            type = Push.valueOf(typeStr);
        } catch (Exception e) {
            return () -> Log.debug(TAG_LOG, () -> String.format("The push type  %s is not supported, discarding it", typeStr));
        }

        switch (type) {
            case family:
                // Both family and familystatus schedule the same refresh of the family plugin.
                return () -> PlatformFactory.createRefreshScheduler().schedule(true, Integer.valueOf(RefreshablePluginManager.FAMILY_ID));
            case familystatus:
                return () -> PlatformFactory.createRefreshScheduler().schedule(true, Integer.valueOf(RefreshablePluginManager.FAMILY_ID));
            case profile:
                return new ProfilePushHandler();
            case profilephoto:
                return new ProfilePhotoPushHandler();
            case label:
                return LabelPushHandler.getNewInstance();
            case openurl:
                // The open-URL handler is built from the whole payload, not just the type.
                return OpenUrlPushHandler.from(data);
        }
        return () -> Log.debug(TAG_LOG, () -> "unable to handle push type " + type);
    }
}
