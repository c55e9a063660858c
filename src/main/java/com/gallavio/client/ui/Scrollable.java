/*
 * A view that can scroll to its top or to the item with the given id.
 */
package com.gallavio.client.ui;

public interface Scrollable {

    void scrollToTop();

    void scrollToItem(long itemId);
}
