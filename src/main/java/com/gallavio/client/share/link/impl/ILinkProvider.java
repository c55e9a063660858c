package com.gallavio.client.share.link.impl;

import com.gallavio.functional.Optional;

import io.reactivex.Single;

/**
 * Gives the public web link to what is shared; empty when the server gave none.
 */
public interface ILinkProvider {

    Single<Optional<String>> getLink();
}
