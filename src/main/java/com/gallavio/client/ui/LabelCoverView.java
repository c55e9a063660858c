package com.gallavio.client.ui;

public interface LabelCoverView {

    void reloadLabel();
}
