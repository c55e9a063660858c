/*
 * A fragment whose whole view is a ContactSourceSettingsViewAlternate, built fresh on each
 * onCreateView and released in onDestroyView. The refreshable plugin it reports is the contacts
 * source plugin, looked up through AppInitializer.
 */
package com.gallavio.android.source.pim.contact;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.BasicFragment;
import com.gallavio.android.source.pim.PimView;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;

/**
 * The contacts widget: the contacts backup settings (switch, status and count).
 */
public class ContactView extends BasicFragment implements PimView {

    private ContactSourceSettingsViewAlternate settingsView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        settingsView = new ContactSourceSettingsViewAlternate(getActivity());
        return settingsView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The null check covers a destroy with no view created before it. Clearing the field lets
        // a later onCreateView build a new settings view.
        if (settingsView != null) {
            settingsView.onDestroyView();
            settingsView = null;
        }
    }

    @Override
    public RefreshablePlugin getRefreshablePlugin() {
        return AppInitializer.i(getActivity()).getRefreshablePluginManager().getSourcePlugin(RefreshablePluginManager.CONTACTS_ID);
    }
}
