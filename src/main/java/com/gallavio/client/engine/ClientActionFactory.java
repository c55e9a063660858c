/*
 * Maps a URI to a ClientAction by its path alone; scheme, host and query are ignored, and anything
 * but an exact match of one of the three paths gives UNSUPPORTED.
 */
package com.gallavio.client.engine;

import java.net.URI;

/**
 *
 * Class responsible to map the uri to the corresponding ClientAction object.
 *
 */
public class ClientActionFactory implements ClientActionUrlManager.AbstractClientActionFactory {
    protected static final String FAMILY_INVITE = "/client-action/family/invite/";
    protected static final String JOIN_LABEL = "/client-action/label/join/";
    protected static final String GOTO_SCREEN = "/client-action/screen/";

    @Override
    public ClientAction createClientAction(URI uri) {
        ClientAction ca = ClientAction.UNSUPPORTED;
        String path = uri.getPath();
        // Matching is exact, so the trailing slash is required: "/client-action/label/join"
        // without it is UNSUPPORTED.
        switch (path) {
            case FAMILY_INVITE:
                ca = ClientAction.FAMILY_INVITE;
                break;
            case JOIN_LABEL:
                ca = ClientAction.JOIN_LABEL;
                break;
            case GOTO_SCREEN:
                ca = ClientAction.GOTO_SCREEN;
                break;
        }

        return ca;
    }
}
