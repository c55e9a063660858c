/*
 * Relaunches the app's startup flow when its broadcast arrives, carrying over the broadcast's
 * extras, and offers a builder for intents aimed at this receiver, such as one carrying a widget
 * id.
 */
package com.gallavio.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gallavio.client.controller.MainScreenController;
import com.gallavio.ui.CompositionRoot;
import com.gallavio.ui.IntentBuilder;

public class StartApplicationIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Built from the application context, asking the supplier not to clear the back stack.
        Intent startApplicationIntent = CompositionRoot.getStartupFlowIntentSupplier(true).withClearStack(false).apply(context.getApplicationContext());
        startApplicationIntent.putExtras(intent);
        // A receiver's context is not an Activity, and starting an activity from such a context
        // requires a new task.
        startApplicationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(startApplicationIntent);
    }

    public static StartApplicationIntentBuilder getIntentBuilder() {
        return new StartApplicationIntentBuilder(StartApplicationIntentReceiver.class);
    }

    public static class StartApplicationIntentBuilder extends IntentBuilder {

        protected StartApplicationIntentBuilder(Class activityClass) {
            super(activityClass);
        }

        public static StartApplicationIntentBuilder getBuilder(Class activityClass) {
            return new StartApplicationIntentBuilder(activityClass);
        }

        public StartApplicationIntentBuilder withWidget(MainScreenController.WidgetId widgetId) {
            // onReceive copies all extras onto the startup intent, so this widget id reaches the
            // launched flow.
            bundle.putSerializable("EXTRA_WIDGET_ID", widgetId);
            return this;
        }

    }


}
