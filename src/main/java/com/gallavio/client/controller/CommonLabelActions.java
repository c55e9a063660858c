package com.gallavio.client.controller;

import com.gallavio.client.source.Label;

/**
 * The actions offered on a label by its menu.
 */
public interface CommonLabelActions {

    void promptLabelName(Label label);

    void removeLabel(Label label);

    void removeShareLabel(Label label);

    void getLink(Label label);

    void shareLink(Label label);

    void addToLaunchPicker(Label label);

    void setCoverLaunchPicker(Label label);

    void playLabelMontage(Label label);
}
