/*
 * Forwards a list of new highlight labels to the NotificationController given at construction,
 * which shows the new-highlight notification.
 */
package com.gallavio.client.controller;

import com.gallavio.client.source.Label;

import java.util.List;

public class HighlightsNotificationHandler {


    private NotificationController notificationController;

    public HighlightsNotificationHandler(NotificationController notificationController) {
        this.notificationController = notificationController;
    }

    public void notifyNewHighlights(List<Label> highlights) {
        notificationController.showNotificationNewHighlight(highlights);
    }

}
