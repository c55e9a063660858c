package com.gallavio.client.source.order;

/**
 * A SQL selection with the values of its '?' placeholders, in order.
 */
public class SelectionInfo {

    private final String selection;
    private final String[] selectionArgs;

    public SelectionInfo(String selection, String[] selectionArgs) {
        this.selection = selection;
        this.selectionArgs = selectionArgs;
    }

    public String getSelection() {
        return selection;
    }

    public String[] getSelectionArgs() {
        return selectionArgs;
    }
}
