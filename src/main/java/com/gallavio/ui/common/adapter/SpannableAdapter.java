package com.gallavio.ui.common.adapter;

/**
 * An adapter told how many columns (spans) its recycler view shows.
 */
public interface SpannableAdapter {

    void setSpanCount(int spanCount);
}
