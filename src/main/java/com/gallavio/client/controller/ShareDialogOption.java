package com.gallavio.client.controller;

import java.util.Vector;

/**
 * An entry of the share dialog.
 */
public interface ShareDialogOption {

    void onClick();

    void onClick(Vector<Long> itemsIds);
}
