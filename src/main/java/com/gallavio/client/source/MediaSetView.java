package com.gallavio.client.source;

/**
 * The ids of the items a view currently shows, by position.
 */
public interface MediaSetView {

    Long getItemAt(int position);

    int getCount();
}
