package com.gallavio.android.activities;

import android.content.Intent;
import android.os.Bundle;

import com.gallavio.client.controller.push.PushHandlerFactory;
import com.gallavio.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * The home screen opened from a push notification: it runs the push's handler (extras with a
 * "type"), then behaves as the home screen.
 */
public class AndroidHomeScreen extends AndroidMainScreen {

    private static final String TAG_LOG = "AndroidHomeScreen";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (savedInstanceState == null
                && (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
            handlePush(intent);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handlePush(intent);
    }

    private void handlePush(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null && bundle.containsKey("type")) {
            Log.info(TAG_LOG, "Handling push of type " + bundle.get("type"));
            Map<String, Object> push = new HashMap<>();
            for (String key : bundle.keySet()) {
                push.put(key, bundle.get(key));
            }
            PushHandlerFactory.getHandler(push).run();
            // Handled once, also if the activity is recreated
            intent.removeExtra("type");
        }
    }
}
