/*
 * Activity base that tracks a named state string for monitor reporting. Switching to a new state
 * runs a full onPause and onResume cycle so that subclasses' reportSessionToMonitor can report the
 * session again under the new state.
 */
package com.gallavio.android.activities;

import android.app.Activity;

import com.gallavio.client.controller.Controller;

public abstract class BasicFragmentStateBasedActivity extends ScreenBasicFragmentActivity {

    protected String state;

    public void reportSwitchState(String switchingState) {
        // Switching to the current state does nothing; switchingState must not be null.
        if (!switchingState.equals(state)){
            // pause and resume around the state change so the new state gets reported
            onPause();
            state = switchingState;
            onResume();
        }
    }

    public void initializeState(String defaultState) {
        // Sets the state without a pause and resume cycle, so no state switch is reported.
        state = defaultState;
    }

    @Override
    abstract protected void reportSessionToMonitor(Activity activity);

    @Override
    abstract public Controller.ScreenID getScreenId();
}
