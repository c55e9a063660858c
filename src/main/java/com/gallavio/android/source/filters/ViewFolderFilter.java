/*
 * Folder filter whose title and description are localized texts keyed with the plugin's tag. Its
 * action bar title counts the matching items and names the folder.
 */
package com.gallavio.android.source.filters;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.Folder;
import com.gallavio.util.StringUtil;

public class ViewFolderFilter extends AndroidViewFilter<Folder> {

    public ViewFolderFilter(Folder filter) {
        super(filter);
    }

    @Override
    public String getTitle(Localization localization) {
        return localization.getLanguageWithSource(
                "source_placeholder_fullview_title", plugin.getTag());
    }

    @Override
    public String getDescription(Localization localization) {
        return localization.getLanguageWithSource(
                "source_placeholder_fullview_foldertext", plugin.getTag());
    }

    /**
     * The count comes from the controller's metadata size, so setController must have run first.
     * Then "${FOLDER}" in the localized template is replaced with the folder's name.
     */
    @Override
    public String getActionBarTitle(Localization localization) {
        final String title = localization
                .getLanguageWithNumber("actionbar_items_filtered_with_folder", controller.getMetadataSize());
        return StringUtil.replaceAll(title, "${FOLDER}", filter.getName());
    }

    @Override
    public ID getFilterId() {
        return ID.FOLDER;
    }
}
