package com.gallavio.client.source;

import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;

/**
 * Keeps a source's metadata in line with the items on the device: moved items get their new
 * path, items deleted locally are restored to remote or removed.
 */
public interface ContentResolver {

    void updateRemoteStatus(Tuple mediaItem, Table mediaTable);

    void updateLocalDeletes();
}
