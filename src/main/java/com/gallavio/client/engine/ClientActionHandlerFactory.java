/*
 * Returns a new handler object for each ClientAction on every call, with UNSUPPORTED and any other
 * unlisted constant falling back to the unsupported handler.
 */
package com.gallavio.client.engine;

/**
 *
 * Class responsible to get the ClientActionHandler object that can handle
 * the passed ClientAction.
 */
public class ClientActionHandlerFactory implements ClientActionUrlManager.AbstractClientActionHandlerFactory {

    @Override
    public ClientActionUrlManager.ClientActionHandler createActionHandler(ClientAction clientAction) {
        switch (clientAction) {
            case FAMILY_INVITE:
                return new ClientActionFamilyInvite();
            case JOIN_LABEL:
                return new ClientActionJoinLabel();
            case GOTO_SCREEN:
                return new ClientActionGoToSecificScreen();
            // Shares the default branch, so unsupported and unexpected actions are handled the
            // same way.
            case UNSUPPORTED:
            default:
                return new ClientActionUnsupportedHandler();
        }
    }
}
