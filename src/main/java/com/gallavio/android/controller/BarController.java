/*
 * Composite notification bar controller that passes each refresh and each bus message on to every
 * bar added to it, in the order they were added.
 */
package com.gallavio.android.controller;

import android.content.Context;

import com.gallavio.util.bus.BusMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * A controller that forwards refreshes and bus messages to a group of bar controllers
 */
public class BarController extends NotificationBarController {

    /**
     * Adding the same controller twice makes it receive each call twice; no bar is ever removed.
     */
    private List<NotificationBarController> bars;

    public BarController (Context context) {
        super(context);
        bars = new ArrayList<NotificationBarController>();
    }

    public void addBarController(NotificationBarController barController) {
        bars.add(barController);
    }

    @Override
    public void refresh() {
        for(NotificationBarController barController : bars) {
            barController.refresh();
        }
    }

    @Override
    public void receiveMessage(BusMessage msg) {
        for(NotificationBarController barController : bars) {
            barController.receiveMessage(msg);
        }
    }
}
