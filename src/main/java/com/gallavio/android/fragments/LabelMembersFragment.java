/*
 * Shows the members of one label, whose id comes from the fragment arguments, along with
 * owner-only controls. onCreateView inflates the list and the collaboration switch and then
 * creates a LabelMembersViewController, which supplies the list adapter through setAdapter. The
 * view is refreshed on each resume and whenever a profile-updated bus message arrives; the bus
 * handler is registered in onAttach and unregistered in onDetach. The options menu differs for
 * owners and guests, and its leave and remove-share actions close the screen when the controller
 * reports completion.
 */
package com.gallavio.android.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.gallavio.android.activities.BasicFragment;
import com.gallavio.android.adapters.MemberAdapter;
import com.gallavio.android.controller.LabelMembersViewController;
import com.gallavio.client.controller.AccountSettingsScreenController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;
import com.jazz.androidsync.R;

public class LabelMembersFragment extends BasicFragment implements LabelMembersViewController.LabelMembersView,
        BusMessageHandler {
    private static final String TAG_LOG = LabelMembersFragment.class.getSimpleName();

    private LabelMembersViewController viewController;
    private ListView listView;

    private RelativeLayout switchGroup;
    private SwitchCompat collaborativeSwitch;

    /**
     * True while updateView fills the controls from code, so that setting the switch
     * programmatically is not taken for a user change.
     */
    private boolean initInProgress = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fralabelmembers, container, false);

        setHasOptionsMenu(true);

        listView = (ListView) view.findViewById(R.id.members_list);
        switchGroup = (RelativeLayout) view.findViewById(R.id.enableDisableCollaboration_group);
        collaborativeSwitch = (SwitchCompat) view.findViewById(R.id.enableDisableCollaboration_switch);
        collaborativeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Without this guard, the setChecked call in updateActions would send the label's
            // current state back to the controller as a new setting.
            if (initInProgress) {
                return;
            }
            viewController.setCollaborative(isChecked);
        });

        // The controller is created after the views and the listener are set up, because it may
        // call setAdapter on listView straight away.
        createViewController();
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        BusService.registerMessageHandler(AccountSettingsScreenController.ProfileUpdatedMessage.class, this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        BusService.unregisterMessageHandler(AccountSettingsScreenController.ProfileUpdatedMessage.class, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on every resume so the screen reflects changes made while it was in the
        // background.
        updateView();
    }

    @Override
    public Screen getScreen() {
        return (Screen) getContainerUiScreen();
    }

    @Override
    public void receiveMessage(BusMessage busMessage) {
        // The message handler touches views, so the work is moved to the UI thread.
        getActivity().runOnUiThread(() -> updateView());
    }

    private void updateView() {
        initInProgress = true;
        // The finally clause resets initInProgress even if a refresh step throws; otherwise the
        // switch would ignore user changes from then on.
        try {
            getActivity().setTitle(Controller.getInstance().getLocalization().getLanguage("label_menu_view_members"));
            updateMembers();
            updateActions();
        } finally {
            initInProgress = false;
        }
    }

    private void updateActions() {
        // Starts hidden and is shown only when the user owns the label and is allowed to change
        // the collaboration flag.
        switchGroup.setVisibility(View.GONE);
        if (viewController.isCurrentUserTheLabelOwner()) {
            if (viewController.canUserChangeCollaborationFlag()) {
                switchGroup.setVisibility(View.VISIBLE);
                collaborativeSwitch.setChecked(viewController.isLabelCollaborative());
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Owners and guests get different menu resources; only the guest menu has the leave item,
        // whose title is localized with the label type.
        if (viewController.isCurrentUserTheLabelOwner()) {
            inflater.inflate(R.menu.menu_manage_label_owner, menu);
        } else {
            inflater.inflate(R.menu.menu_manage_label_guest, menu);
            MenuItem item = menu.findItem(R.id.menu_label_leave);
            if (item != null) {
                String labelType = viewController.getLabelType();
                item.setTitle(Controller.getInstance().getLocalization().getLanguageWithTag("label_view_menu_leave_joined", labelType));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_label_leave:
                viewController.leaveLabel(
                        () -> {
                            // RESULT_OK is set before the screen is hidden so the calling activity
                            // can tell the user left the label.
                            getActivity().setResult(Activity.RESULT_OK);
                            Controller.getInstance().getDisplayManager().hideScreen(getScreen());
                        }
                );
                return true;
            case R.id.menu_label_remove_share:
                viewController.removeShareLabel(
                        () -> Controller.getInstance().getDisplayManager().hideScreen(getScreen())
                );
                return true;
            default:
                return false;
        }
    }

    private void updateMembers() {
        viewController.updateMembers();
    }

    @Override
    public void setAdapter(MemberAdapter adapter) {
        listView.setAdapter(adapter);
    }

    private void createViewController() {
        viewController = LabelMembersViewController.getNewInstance(this, getLabelIdFromExtra());
    }

    private Long getLabelIdFromExtra() {
        // Requires arguments to exist; if EXTRA_LABEL_ID is missing, Bundle.getLong returns 0.
        return getArguments().getLong("EXTRA_LABEL_ID");
    }

    @Override
    public boolean runOnSeparateThread() {
        return false;
    }
}
