/*
 * Supplies a share intent asynchronously; an empty Optional means there is nothing to share.
 */
package com.gallavio.client.share.intent.impl;

import android.content.Intent;

import com.gallavio.functional.Optional;

import io.reactivex.Single;

public interface IIntentProvider {

    Single<Optional<Intent>> getIntent();
}
