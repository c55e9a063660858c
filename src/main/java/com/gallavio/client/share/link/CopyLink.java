/*
 * Builds a copy-link action for one item, a list of items or a label, then runs it through
 * CopyLinkToClipboard. Each with* call replaces the stored link provider, so only the last one
 * called before toClipboard counts. A with* call must come before toClipboard, since the provider
 * is never set anywhere else.
 */
package com.gallavio.client.share.link;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.share.link.impl.CopyLinkToClipboard;
import com.gallavio.client.share.link.impl.ILinkProvider;
import com.gallavio.client.share.link.impl.ItemsLinkProvider;
import com.gallavio.client.share.link.impl.LabelLinkProvider;
import com.gallavio.client.source.Label;

import io.reactivex.disposables.Disposable;

import java.util.List;

public class CopyLink {

    /**
     * Overwritten by every with* call and read only by toClipboard.
     */
    private ILinkProvider linkProvider;

    private final Controller controller;

    public static CopyLink from(Controller controller) {
        return new CopyLink(controller);
    }

    private CopyLink(Controller controller) {
        this.controller = controller;
    }

    public CopyLink withItem(Long itemId, RefreshablePlugin refreshablePlugin) {
        // A null description is passed on to the item link provider.
        return withItem(itemId, refreshablePlugin, null);
    }

    public CopyLink withItem(Long itemId, RefreshablePlugin refreshablePlugin, String description) {
        this.linkProvider = ItemsLinkProvider.with(itemId, refreshablePlugin, description);
        return this;
    }

    public CopyLink withItems(List<Long> items, RefreshablePlugin refreshablePlugin) {
        return withItems(items, refreshablePlugin, null);
    }

    public CopyLink withItems(List<Long> items, RefreshablePlugin refreshablePlugin, String description) {
        this.linkProvider = ItemsLinkProvider.with(items, refreshablePlugin, description);
        return this;
    }

    public CopyLink withLabel(Label label, RefreshablePlugin refreshablePlugin) {
        this.linkProvider = LabelLinkProvider.with(label, refreshablePlugin);
        return this;
    }

    /**
     * The returned Disposable cancels the pending link request and its message callbacks. A fresh
     * CopyLinkToClipboard is built on every call.
     */
    public Disposable toClipboard() {
        return CopyLinkToClipboard.with(linkProvider, controller).copy();
    }

}
