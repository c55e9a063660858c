/*
 * Action mode callback that announces the start and end of an action mode on the app's bus, so
 * other components can react without holding a reference to it. Each message carries the
 * ActionMode itself.
 */
package com.gallavio.android.controller;

import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;

public class BusNotifiedActionModeCallback implements ActionMode.Callback {

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        Bus.getInstance().sendMessage(new ActionModeCreatedBusMessage(mode));
        // The created message is sent first. Returning true then tells the framework to start
        // the action mode.
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        Bus.getInstance().sendMessage(new ActionModeDestroyedBusMessage(mode));
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Returning false leaves item clicks unhandled by this callback.
        return false;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // False tells the framework that neither the menu nor the mode was updated.
        return false;
    }

    private class ActionModeBusMessage extends BusMessage {
        private ActionMode mode;

        public ActionModeBusMessage(ActionMode mode) {
            this.mode = mode;
        }

        public ActionMode getActionMode () {
            return this.mode;
        }
    }

    /**
     * These message classes are inner, not static, so each instance is tied to a callback
     * instance. Receivers tell creation from destruction by the message class.
     */
    public class ActionModeCreatedBusMessage extends ActionModeBusMessage {
        public ActionModeCreatedBusMessage(ActionMode mode) {
            super(mode);
        }
    }

    public class ActionModeDestroyedBusMessage extends ActionModeBusMessage {
        public ActionModeDestroyedBusMessage(ActionMode mode) {
            super(mode);
        }
    }

}
