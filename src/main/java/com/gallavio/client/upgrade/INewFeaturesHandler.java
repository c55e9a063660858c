package com.gallavio.client.upgrade;

import com.gallavio.client.controller.ServerCaps;

import java.util.List;

/**
 * Acts on the server features that became supported since the last capabilities check.
 */
public interface INewFeaturesHandler {

    void handleNewFeatures(List<ServerCaps.Feature> features);
}
