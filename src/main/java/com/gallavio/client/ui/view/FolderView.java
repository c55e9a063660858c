/*
 * A view bound to one folder that can be enabled or disabled and clicked through the
 * platform-neutral OnClickListener.
 */
package com.gallavio.client.ui.view;

import com.gallavio.client.source.Folder;

public interface FolderView {

    Folder getFolder();

    void setFolder(Folder folder);

    void setViewEnabled(boolean enabled);

    void setOnClickListener(OnClickListener listener);
}
