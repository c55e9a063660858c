package com.gallavio.client.engine;

import com.gallavio.client.controller.Controller;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.net.URI;

/**
 * Keeps the token of a family invitation link; the family view asks to join once it is shown.
 */
public class ClientActionFamilyInvite implements ClientActionUrlManager.ClientActionHandler {

    private static final String TAG_LOG = ClientActionFamilyInvite.class.getSimpleName();

    @Override
    public void handle(URI uri) {
        String token = ClientActionUrlManager.getQueryParameter(uri, "token");
        if (StringUtil.isNullOrEmpty(token)) {
            Log.error(TAG_LOG, "Family invitation without token");
            return;
        }
        Controller.getGlobalProperties().put(Controller.GlobalProperty.PENDING_FAMILY_INVITE_TOKEN, token);
    }
}
