package com.gallavio.client.source;

import com.gallavio.storage.Table;

/**
 * A table whose rows can live inside a folder of the folders table.
 */
public interface FolderChildren {

    Table getChildrenTable();

    String getGuidColumn();

    String getChildIdColumn();

    String getParentFolderIdColumn();
}
