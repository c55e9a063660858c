/*
 * Wraps a folder tree of the full source view controller as the FOLDER_TREE view filter, and keeps
 * the inherited action bar title.
 */
package com.gallavio.android.source.filters;

import com.gallavio.client.controller.FullSourceViewController;

public class ViewFolderTreeFilter extends AndroidViewFilter<FullSourceViewController.FolderTree> {

    public ViewFolderTreeFilter(FullSourceViewController.FolderTree filter) {
        super(filter);
    }

    @Override
    public ID getFilterId() {
        return ID.FOLDER_TREE;
    }
}
