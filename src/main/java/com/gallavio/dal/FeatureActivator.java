/*
 * Contract for something that turns on a given feature asynchronously.
 */
package com.gallavio.dal;

import com.gallavio.sapi.models.features.Feature;

import io.reactivex.Completable;

interface FeatureActivator {
    Completable activate(Feature feature);
}
