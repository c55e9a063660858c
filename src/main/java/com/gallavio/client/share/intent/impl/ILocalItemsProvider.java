package com.gallavio.client.share.intent.impl;

import io.reactivex.Single;

import java.util.List;

/**
 * Gives the local files (as shareable URIs) of the items to share.
 */
public interface ILocalItemsProvider {

    Single<List<ShareItemInfo>> get();
}
