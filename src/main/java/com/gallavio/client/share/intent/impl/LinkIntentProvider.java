/*
 * Turns an optional link from a link provider into a plain-text send intent, or into an empty
 * Optional when no link is present; the intent is built on the computation scheduler.
 */
package com.gallavio.client.share.intent.impl;

import android.content.Intent;

import com.gallavio.client.share.link.impl.ILinkProvider;
import com.gallavio.functional.Optional;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

public class LinkIntentProvider implements IIntentProvider {

    public static LinkIntentProvider with(ILinkProvider linkProvider) {
        return new LinkIntentProvider(linkProvider);
    }

    protected LinkIntentProvider(ILinkProvider linkProvider) {
        this.linkProvider = linkProvider;
    }

    @Override
    public Single<Optional<Intent>> getIntent() {
        return linkProvider
                .getLink()
                .observeOn(Schedulers.computation())
                .map(this::computeIntent);
    }

    private Optional<Intent> computeIntent(Optional<String> link) {
        if (!link.isPresent()) {
            return Optional.empty();
        }

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        // The link goes in both the sms_body extra and the standard text extra, so messaging apps
        // that read either key receive it.
        shareIntent.putExtra("sms_body", link.get());
        shareIntent.putExtra(Intent.EXTRA_TEXT, link.get());
        shareIntent.setType("text/plain");

        return Optional.of(shareIntent);
    }

    private final ILinkProvider linkProvider;
}
