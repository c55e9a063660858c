/*
 * A view the controller can ask to redraw itself.
 */
package com.gallavio.client.ui.view;

public interface CollectionView {

    void updateView();
}
