/*
 * Builds the labels screen from its launch extras: it sets the title from the origin, picks the
 * fragment class by origin (the face origin gets FaceLabelsFragment), copies the extras into the
 * fragment's arguments with a grid layout, and puts the fragment in as the whole content.
 */
package com.gallavio.android.activities;

import android.content.Intent;
import android.os.Bundle;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.Labels;

/**
 * All the labels of one origin of a source ("more" on a row of the search page): people, places or
 * scenes, in a grid. People can be selected together (to merge them).
 */
public class AndroidLabelsScreen extends BasicFragmentBackActivity {

    public static final String EXTRA_REFRESHABLE_PLUGIN_ID = "EXTRA_REFRESHABLE_PLUGIN_ID";
    public static final String EXTRA_LABELS_SUPPORT_MULTISELECT = "EXTRA_LABELS_SUPPORT_MULTISELECT";
    public static final String EXTRA_ORIGIN = "EXTRA_ORIGIN";
    public static final String EXTRA_ORDER_BY = "EXTRA_ORDER_BY";

    private static final String LABELS_FRAGMENT_TAG = LabelsFragment.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String origin = intent.getStringExtra(EXTRA_ORIGIN);
        // String.valueOf turns a missing origin into "null", so the lookup key becomes
        // "search_by_null" instead of throwing.
        setTitle(Controller.getInstance().getLocalization().getLanguage("search_by_" + String.valueOf(origin).toLowerCase()));
        // On recreation the fragment manager has already restored the tagged fragment, so
        // returning here avoids adding a second copy; the title is still set each time.
        if (getSupportFragmentManager().findFragmentByTag(LABELS_FRAGMENT_TAG) != null) {
            return;
        }
        LabelsFragment labelsFragment = Labels.Origin.FACE.toString().equals(origin)
                ? new FaceLabelsFragment() : new LabelsFragment();
        Bundle args = new Bundle();
        // Falls back to the gallery plugin id when the launcher gave none.
        args.putInt("REFRESHABLE_PLUGIN_ID_PARAM", intent.getIntExtra(EXTRA_REFRESHABLE_PLUGIN_ID, RefreshablePluginManager.GALLERY_ID));
        // The fragment takes a list of origins; this screen always passes exactly one.
        args.putStringArray(LabelsFragment.EXTRA_LABELS_VIEW_ORIGINS, new String[] {origin});
        args.putBoolean(EXTRA_LABELS_SUPPORT_MULTISELECT, intent.getBooleanExtra(EXTRA_LABELS_SUPPORT_MULTISELECT, false));
        args.putString(EXTRA_ORDER_BY, intent.getStringExtra(EXTRA_ORDER_BY));
        args.putString(LabelsFragment.EXTRA_LAYOUT_TYPE, LabelsFragment.LAYOUT_TYPE_GRID);
        labelsFragment.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, labelsFragment, LABELS_FRAGMENT_TAG)
                .commit();
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.LABELS_SCREEN;
    }
}
