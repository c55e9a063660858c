/*
 * Android controller for the selective upload screen that supplies its one content fragment
 * through FragmentGenerator. showWidgetPlatform asks FragmentHelper to show fragment id 1000 in
 * the screen's activity, passing this controller for the createFragment and getFragmentTag
 * callbacks. That fragment is the target source plugin's selective upload widget, tagged with the
 * plugin's tag. Both callbacks return null for any other id.
 */
package com.gallavio.android.controller;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.gallavio.android.activities.FragmentGenerator;
import com.gallavio.android.activities.FragmentHelper;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.SelectiveUploadScreenController;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.transfer.upload.PendingUploadRepository;
import com.gallavio.client.ui.SelectiveUploadScreen;
import com.gallavio.client.ui.Widget;

/**
 * Platform specific implementation of {@link SelectiveUploadScreenController} for Android. It
 * creates the view widget of the selective upload screen as a fragment.
 */
public class AndroidSelectiveUploadScreenController extends SelectiveUploadScreenController
implements FragmentGenerator {

    private static final String TAG_LOG = AndroidSelectiveUploadScreenController.class.getSimpleName();
    /**
     * The one id the three methods agree on; every other id is unknown to this generator.
     */
    private static final int SELECTIVE_UPLOAD_FRAGMENT_ID = 1000;

    public AndroidSelectiveUploadScreenController(SelectiveUploadScreen selectiveUploadScreen,
                                                  Controller controller, SourcePlugin targetSource,
                                                  PendingUploadRepository pendingUploadRepository) {
        super(selectiveUploadScreen, controller, targetSource, pendingUploadRepository);
    }

    @Override
    public Fragment createFragment(int fragmentId) {

        Fragment fragment = null;

        if (fragmentId == SELECTIVE_UPLOAD_FRAGMENT_ID) {
            // Create the widget based on the target source specific view
            SourcePlugin targetSource = getSourcePlugin();
            // The source's selective upload widget must be a Fragment for this cast.
            fragment = (Fragment) targetSource.createSourceSelectiveUploadWidget();
        }
        return fragment;
    }

    @Override
    public String getFragmentTag(int id) {
        String tag = null;

        if (id == SELECTIVE_UPLOAD_FRAGMENT_ID) {
            RefreshablePlugin refreshablePlugin = getSourcePlugin();
            // Without a source plugin the tag stays null.
            if (refreshablePlugin != null) {
                tag = refreshablePlugin.getTag();
            }
        }
        return tag;
    }

    @Override
    protected Widget showWidgetPlatform() {
        // The screen must be a FragmentActivity.
        FragmentActivity activity = (FragmentActivity)screen;
        return (Widget) FragmentHelper.showFragment(SELECTIVE_UPLOAD_FRAGMENT_ID, this, activity);
    }
}
