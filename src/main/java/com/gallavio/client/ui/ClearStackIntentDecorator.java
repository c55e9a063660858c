package com.gallavio.client.ui;

import android.content.Intent;

/**
 * Makes an intent start its activity on a new task, closing every screen opened before it.
 */
public class ClearStackIntentDecorator {

    public static Intent decorate(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }
}
