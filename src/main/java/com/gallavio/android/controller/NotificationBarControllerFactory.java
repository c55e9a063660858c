/*
 * Builds the notification bar controller: a new composite BarController with a connectivity bar
 * controller added to it, created on each call.
 */
package com.gallavio.android.controller;

import android.content.Context;

import com.gallavio.util.Log;

public class NotificationBarControllerFactory {
	
	/**
	 * Class.toString() prefixes the name with "class ", so log entries carry the tag in that form.
	 */
	private static final String TAG_LOG = NotificationBarControllerFactory.class.toString();
	
	// Avoid instantiation of NotificationBarControllerFactory utility class
	private NotificationBarControllerFactory() {
	}
	
	public static NotificationBarController getNotificationBarController(Context ctx) {
		
		Log.trace(TAG_LOG, "getNotificationBarController");

        BarController controller = new BarController(ctx);
        controller.addBarController(new ConnectivityBarController(ctx));

        return controller;
	}
}
