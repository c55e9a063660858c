package com.gallavio.client.controller;

import com.gallavio.client.source.Label;

import java.util.Vector;

/**
 * The actions offered on a label by its menu.
 */
public interface CommonLabelActions {

    void promptLabelName(Label label);

    void removeLabel(Label label);

    void leaveLabel(Label label);

    void renameLabel(Label label);

    void addToLabel(Vector<Long> itemIds, Label label, boolean createLabel);

    /**
     * @param item the one item whose image becomes the label's cover
     */
    void setCover(Long item, Label label);

    void removeShareLabel(Label label);

    void getLink(Label label);

    void shareLink(Label label);

    void addToLaunchPicker(Label label);

    void setCoverLaunchPicker(Label label);

    void playLabelMontage(Label label);
}
