/*
 * Handles a label push by asking the platform refresh scheduler for a refresh, passing true and an
 * empty id list; getNewInstance just builds a fresh handler.
 */
package com.gallavio.client.controller.push;

import com.gallavio.platform.PlatformFactory;

import java.util.ArrayList;

public class LabelPushHandler implements PushHandler {

    /**
     *
     * @return a new instance of LabelPushHandler.
     */
    public static LabelPushHandler getNewInstance() {
        return new LabelPushHandler();
    }

    @Override
    public void run() {
        PlatformFactory.createRefreshScheduler().schedule(true, new ArrayList<Integer>());
    }
}
