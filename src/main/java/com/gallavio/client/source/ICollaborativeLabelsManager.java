package com.gallavio.client.source;

import com.gallavio.storage.QueryResult;

/**
 * Reads and changes the collaborative state of labels.
 */
public interface ICollaborativeLabelsManager {

    /**
     * The collaborative labels, sorted by the given field.
     */
    QueryResult getCollaborativeLabels(String field, boolean asc);

    void setLabelCollaboration(Label label, boolean isCollaborative) throws Exception;
}
