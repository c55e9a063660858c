/*
 * Collects a share request and hands it to a chooser: one of the with methods picks how the
 * content becomes an intent, and show() subscribes to that intent and opens the system share
 * sheet. File variants turn item ids into local content URIs, downloading full-size or
 * low-resolution copies when needed, while link variants share a text link for items or a label.
 * Each with call replaces the earlier choice, so only the last one counts, and show() must follow
 * at least one of them.
 */
package com.gallavio.client.share.intent;

import android.content.Context;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.share.intent.impl.FullSizeItemsProvider;
import com.gallavio.client.share.intent.impl.IIntentProvider;
import com.gallavio.client.share.intent.impl.ItemsIntentProvider;
import com.gallavio.client.share.intent.impl.LinkIntentProvider;
import com.gallavio.client.share.intent.impl.LowResItemsProvider;
import com.gallavio.client.share.intent.impl.ShareWithChooser;
import com.gallavio.client.share.link.impl.ItemsLinkProvider;
import com.gallavio.client.share.link.impl.LabelLinkProvider;
import com.gallavio.client.source.Label;

import io.reactivex.disposables.Disposable;

import java.util.Arrays;
import java.util.List;

/**
 * Builder class to share items via intents
 */
public class ShareVia {

    private final Context context;
    private final Controller controller;

    /**
     * Set by the most recent with call; show() reads it, so it must be set before show() runs.
     */
    private IIntentProvider intentProvider;

    public static ShareVia from(Context context, Controller controller) {
        return new ShareVia(context, controller);
    }

    private ShareVia(Context context, Controller controller) {
        this.context = context;
        this.controller = controller;
    }

    /**
     * Wraps the single id in a one-element list and delegates, so single and batch sharing follow
     * the same path.
     */
    public ShareVia withFullSizeItem(Long itemId, RefreshablePlugin refreshablePlugin) {
        return withFullSizeItems(Arrays.asList(itemId), refreshablePlugin);
    }

    public ShareVia withFullSizeItems(List<Long> itemsId, RefreshablePlugin refreshablePlugin) {
        // Only the Single is built here; downloading starts when show() subscribes to it, not at
        // this call.
        intentProvider = ItemsIntentProvider.with(
                new FullSizeItemsProvider(
                        itemsId,
                        refreshablePlugin,
                        context,
                        controller.getMediaUtils()
                ).get()
        );
        return this;
    }

    public ShareVia withLowResItem(Long itemId, RefreshablePlugin refreshablePlugin) {
        return withLowResItems(Arrays.asList(itemId), refreshablePlugin);
    }

    public ShareVia withLowResItems(List<Long> itemsId, RefreshablePlugin refreshablePlugin) {
        intentProvider = ItemsIntentProvider.with(
                new LowResItemsProvider(
                        itemsId,
                        refreshablePlugin,
                        context,
                        controller.getMediaUtils()
                ).get()
        );
        return this;
    }

    public ShareVia withItemsLink(List<Long> itemsId, RefreshablePlugin refreshablePlugin) {
        intentProvider = LinkIntentProvider.with(
                ItemsLinkProvider.with(
                        itemsId,
                        refreshablePlugin,
                        null
                )
        );
        return this;
    }

    public ShareVia withLabel(Label label, RefreshablePlugin refreshablePlugin) {
        intentProvider = LinkIntentProvider.with(
                LabelLinkProvider.with(
                        label,
                        refreshablePlugin
                )
        );
        return this;
    }

    /**
     * Subscribes right away and returns the subscription, which the caller can dispose to drop a
     * share that has not finished.
     */
    public Disposable show() {
        return ShareWithChooser
                .with(
                        intentProvider,
                        context,
                        controller.getDisplayManager(),
                        controller.getLocalization(),
                        controller
                ).show();
    }
}
