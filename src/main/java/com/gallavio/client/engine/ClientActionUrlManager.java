package com.gallavio.client.engine;

import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.net.URI;
import java.util.Map;
import java.util.Vector;

/**
 * Handles a client-action link opened in the app: the action factory tells which action the uri
 * asks for, the handler factory gives the handler that performs it.
 */
public class ClientActionUrlManager {

    private static final String TAG_LOG = ClientActionUrlManager.class.getSimpleName();

    public interface AbstractClientActionFactory {
        ClientAction createClientAction(URI uri);
    }

    public interface AbstractClientActionHandlerFactory {
        ClientActionHandler createActionHandler(ClientAction clientAction);
    }

    public interface ClientActionHandler {
        void handle(URI uri);
    }

    private final AbstractClientActionFactory actionFactory;
    private final AbstractClientActionHandlerFactory handlerFactory;

    public ClientActionUrlManager(AbstractClientActionFactory actionFactory,
                                  AbstractClientActionHandlerFactory handlerFactory) {
        this.actionFactory = actionFactory;
        this.handlerFactory = handlerFactory;
    }

    public void handleNewUri(URI uri) {
        ClientAction clientAction = actionFactory.createClientAction(uri);
        Log.info(TAG_LOG, "Client action " + clientAction + " for " + uri.getPath());
        handlerFactory.createActionHandler(clientAction).handle(uri);
    }

    /**
     * The first value of the given query parameter of the uri, or null.
     */
    static String getQueryParameter(URI uri, String name) {
        Map<String, Vector<String>> params = StringUtil.getUrlQueryParameters(uri.toString());
        Vector<String> values = params.get(name);
        return values == null || values.isEmpty() ? null : values.firstElement();
    }
}
