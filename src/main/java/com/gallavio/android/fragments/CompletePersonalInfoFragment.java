/*
 * Personal-info form built on BasicPersonalInfoFragment that adds a confirm menu action.
 * Confirming hides the soft keyboard and asks the EditPersonalInfoController to validate and save
 * the fields. It passes a callback that reports an EDIT_ACCOUNT_INFO event to the monitor, and
 * unsaved-change checks are delegated to the same controller.
 */
package com.gallavio.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.EditPersonalInfoController;
import com.gallavio.client.monitor.MonitorReporterUtils;
import com.jazz.androidsync.R;

public class CompletePersonalInfoFragment extends BasicPersonalInfoFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, viewGroup, savedInstanceState);
        // Enables the options menu, so the confirm item reaches onOptionsItemSelected.
        setHasOptionsMenu(true);

        return view;
    }

    public CompletePersonalInfoFragment() {
        super();
        // Assigned in the constructor, so the inherited controller field is set before any
        // lifecycle callback runs.
        editPersonalInfoController = new EditPersonalInfoController(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemID = item.getItemId();
        if (itemID == R.id.menuid_edit_profile_confirm) {
            // The keyboard is hidden only when some view has focus, since the window token comes
            // from that view.
            View focusedView = getActivity().getCurrentFocus();
            if (focusedView != null) {
                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
            }

            // The lambda is passed to the controller, which decides when to run it; this method
            // only starts validation and saving.
            getController().checkFieldsAndSaveIfValid(() -> {
                Controller.getInstance().getMonitor().sendEvent(MonitorReporterUtils.Event.EDIT_ACCOUNT_INFO.toString());
            });

            return true;
        }

        // Returning false lets other handlers process every item except confirm.
        return false;
    }

    public boolean hasUnsavedChanges() {
        return getController().hasUnsavedChanges();
    }
}
