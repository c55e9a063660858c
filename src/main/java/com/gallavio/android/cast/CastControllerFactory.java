package com.gallavio.android.cast;

import android.content.Context;

import com.gallavio.android.cast.chromecast.ChromecastController;
import com.gallavio.client.controller.Cast;

/**
 * Gives the cast controller of this platform: Chromecast.
 */
public class CastControllerFactory {

    private static CastControllerFactory factory;

    private CastControllerFactory() {
    }

    /**
     * Created on the first call; every later call returns the same factory.
     */
    public static CastControllerFactory getFactory() {
        if (factory == null) {
            factory = new CastControllerFactory();
        }
        return factory;
    }

    /**
     * The cast controller, set up with the given context.
     */
    public Cast getCastByFactory(Context context) {
        ChromecastController castController = ChromecastController.getInstance();
        castController.setContext(context);
        return castController;
    }
}
