/*
 * Shows the user's family members in a list and offers family actions through the options menu. A
 * state object, for owner or non-owner, decides which menu is inflated and which menu item is
 * handled. refreshAllViews re-reads ownership from FamilyHelper, rebuilds the list adapter and
 * invalidates the menu; it runs on resume and whenever a family-change bus message arrives.
 * Leaving or deleting runs a network check, a confirmation dialog, a progress dialog and then an
 * async task whose callback closes the progress dialog, shows a toast and on success asks the
 * manager to dismiss the fragment. Bus handlers are registered in onAttach and removed in
 * onDetach.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.gallavio.android.controller.AndroidFamilyAsyncTasks;
import com.gallavio.client.controller.AccountSettingsScreenController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.client.controller.FeaturesHelper;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.engine.FamilyInvitesMessage;
import com.gallavio.client.engine.FamilyLeaveOrDeleteMessage;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.monitor.MonitorReporterUtils;
import com.gallavio.client.source.family.FamilyModel;
import com.gallavio.client.source.family.FamilyModelChangeBusMessage;
import com.gallavio.client.ui.Screen;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.IntroduceYourselfUtil;
import com.gallavio.util.RXUtils;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.jazz.androidsync.R;

import java.util.HashMap;
import java.util.Vector;

/**
 * Implements BusMessageHandler so that receiveMessage gets invite results, family model changes
 * and profile updates once onAttach has registered it.
 */
public class FamilyMembersFragment extends BasicFragment implements BusMessageHandler {

    // when set it means no progress dialog is shown
    private static final int NO_PROGRESS_DIALOG = Integer.MIN_VALUE;

    /**
     * Both state objects are made once per fragment and swapped by updateMembersViewState; the
     * fragment starts as non-owner until onCreateView checks ownership.
     */
    private final MembersViewState STATE_NOT_OWNER = new NonOwnerViewState();
    private final MembersViewState STATE_OWNER = new OwnerViewState();
    private MembersViewState membersViewState = STATE_NOT_OWNER;


    private Controller controller;
    private Localization localization;

    /**
     * Holds the id the display manager returned for the one progress dialog on screen; leave and
     * delete share it, and dismissProgressDialog resets it so a second dismiss does nothing.
     */
    private int exitProgressDialogId = NO_PROGRESS_DIALOG;

    /**
     * May be null; requestFragmentDismiss then still broadcasts the leave-or-delete message, but
     * nothing closes the fragment directly.
     */
    private MembersFragmentManager membersFragmentManager;

    private ListView mListView;

    /**
     * Implemented by the host of this fragment and called after a leave or delete succeeds.
     */
    public interface MembersFragmentManager {
        void dismissFamilyMembersFragment();
    }

    public void setMembersFragmentManager(MembersFragmentManager membersFragmentManager) {
        this.membersFragmentManager = membersFragmentManager;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with attachToRoot false because the fragment framework adds the returned view
        // to the container itself.
        View res = inflater.inflate(R.layout.frafamilymembers, container, false);
        mListView = res.findViewById(R.id.members_list);
        setHasOptionsMenu(true);

        controller = Controller.getInstance();
        localization = controller.getLocalization();

        // The state must be chosen here, before the framework calls onCreateOptionsMenu, because
        // that method inflates the current state's menu.
        updateMembersViewState();
        return res;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps its fields, including the manager reference and the progress
        // dialog id, when the activity is recreated.
        setRetainInstance(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshAllViews();
    }

    public void refreshAllViews() {
        updateMembersViewState(); //Fist update view state to make sure we have it updated!!
        refreshFamilyViews();
        // invalidateOptionsMenu makes the framework call onCreateOptionsMenu again, so a change
        // from member to owner or back swaps the inflated menu.
        getContainerActivity().invalidateOptionsMenu();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Inflated against mListView so the footer gets list layout params; it is added here
        // because mListView is only set once onCreateView has run.
        View listFooter = LayoutInflater
                .from(mListView.getContext())
                .inflate(R.layout.vwlistfooter, mListView, false);

        mListView.addFooterView(listFooter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        membersViewState.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // findItem returns null when the inflated menu has no item with that id, so each lookup is
        // guarded; the owner and non-owner menus need not hold the same items.
        MenuItem pinToFamilyBtn = menu.findItem(R.id.menuid_pin_to_family);
        if (pinToFamilyBtn != null) {
            pinToFamilyBtn.setVisible(false);
        }

        //The remaining two buttons are displayed only when a family exists
        boolean familyExists = FamilyHelper.getInstance().familyExists();

        MenuItem deleteFamilyBtn = menu.findItem(R.id.menu_delete_family);
        if (deleteFamilyBtn != null) {
            deleteFamilyBtn.setVisible(familyExists);
        }

        MenuItem exitFamilyBtn = menu.findItem(R.id.menu_exit_family);
        if (exitFamilyBtn != null) {
            exitFamilyBtn.setVisible(familyExists);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The current state gets the first chance; only when it returns false does the superclass
        // handle the item.
        return membersViewState.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        setUserVisibleHint(true);
        // These registrations are paired with the unregistrations in onDetach, so the fragment
        // gets no bus messages while detached.
        Bus.getInstance().registerMessageHandler(FamilyInvitesMessage.class, this);
        Bus.getInstance().registerMessageHandler(FamilyModelChangeBusMessage.class, this);
        Bus.getInstance().registerMessageHandler(AccountSettingsScreenController.ProfileUpdatedMessage.class, this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        setUserVisibleHint(false);
        Bus.getInstance().unregisterMessageHandler(FamilyInvitesMessage.class, this);
        Bus.getInstance().unregisterMessageHandler(FamilyModelChangeBusMessage.class, this);
        Bus.getInstance().unregisterMessageHandler(AccountSettingsScreenController.ProfileUpdatedMessage.class, this);
    }

    @Override
    public void receiveMessage(BusMessage message) {
        // Any other message type is ignored.
        if (message instanceof FamilyInvitesMessage) {
            handleFamilyInvitesMessage((FamilyInvitesMessage) message);
        } else if (message instanceof FamilyModelChangeBusMessage) {
            handleFamilyChangeBusMessage();
        } else if (message instanceof AccountSettingsScreenController.ProfileUpdatedMessage) {
            handleProfileUpdateMessage();
        }
    }

    private void updateMembersViewState() {
        // Ownership is read from FamilyHelper on each call rather than cached, so every refresh
        // picks up a change of owner.
        membersViewState = FamilyHelper.getInstance().isUserFamilyOwner() ? STATE_OWNER : STATE_NOT_OWNER;
    }

    private MembersViewState getMembersViewState() {
        return membersViewState;
    }

    private void requestFragmentDismiss() {
        // The leave-or-delete message below is sent even when no manager is set.
        if (membersFragmentManager != null) {
            membersFragmentManager.dismissFamilyMembersFragment();
        }
        Bus.getInstance().sendMessage(new FamilyLeaveOrDeleteMessage());
    }

    private void refreshFamilyViews() {

        // Get family accounts and add invite member item
        Vector<FamilyModel.FamilyItem> items = FamilyHelper.getInstance().getFamilyModel().getAllFamilyItems();

        //If user owner, then add family invite members
        if (FamilyHelper.getInstance().isUserFamilyOwner()) {
            // The invite row goes at index 0 so it is the first list entry; for a non-owner the
            // list holds only the family items.
            items.add(0, new FamilyModel.FamilyInviteMember());
        }

        if (mListView != null) {
            // mListView may still be null here
            FamilyItemsListAdapter familyItemsCustomAdapter = new FamilyItemsListAdapter(items, (Screen) getContainerActivity());
            // A new adapter is built on each refresh from the items just read, so the list shows
            // the current model.
            mListView.setAdapter(familyItemsCustomAdapter);
            getMembersViewState().updateViews();
            // Any click reported by the adapter's observer starts the invite flow; errors on that
            // stream are only logged.
            familyItemsCustomAdapter.getClickObserver().subscribe(__ -> tryToInvite(), RXUtils.LOG_ERROR);
        }
    }

    private void onDeleteFamilyMenuClicked() {
        // Without a connection only a toast is shown and no dialog opens; exit and invite follow
        // the same pattern.
        if (isNetworkConnected()) {
            showDeleteFamilyConfirmationDialog();
        } else {
            Toast.makeText(getContainerActivity(), R.string.no_connection_toast, Toast.LENGTH_SHORT).show();
        }
    }

    private void showDeleteFamilyConfirmationDialog() {
        // The cancel action is an empty lambda, so cancelling just closes the question.
        controller.getDisplayManager().askOkCancelQuestion(
                (Screen) getContainerActivity(),
                localization.getLanguage("family_delete_dialog_message"),
                () -> onDeleteFamilyConfirmationOk(),
                () -> {},
                0L);
    }

    private void onExitFamilyMenuClicked() {
        if (isNetworkConnected()) {
            showExitFamilyConfirmationDialog();
        } else {
            Toast.makeText(getContainerActivity(), R.string.no_connection_toast, Toast.LENGTH_SHORT).show();
        }
    }

    private void showExitFamilyConfirmationDialog() {
        controller.getDisplayManager().askOkCancelQuestion(
                (Screen) getContainerActivity(),
                localization.getLanguage("family_exit_dialog_message"),
                () -> onLeaveFamilyConfirmationOk(),
                () -> {},
                0L);
    }

    private void showDeleteFamilyProgressDialog() {
        showProgressDialog(localization.getLanguage("family_delete_progress_message"));
    }

    private void showExitFamilyProgressDialog() {
        showProgressDialog(localization.getLanguage("family_exit_progress_message"));
    }

    private void showProgressDialog(String progressMessage) {
        // A later call overwrites the stored id, so only the most recent dialog can be closed
        // through dismissProgressDialog.
        exitProgressDialogId = controller.getDisplayManager().showProgressDialog((Screen) getContainerActivity(), progressMessage);
    }

    private void dismissProgressDialog() {
        if (exitProgressDialogId != NO_PROGRESS_DIALOG) {
            controller.getDisplayManager().dismissProgressDialog((Screen) getContainerActivity(), exitProgressDialogId);
            exitProgressDialogId = NO_PROGRESS_DIALOG;
        }
    }

    private void fireLeaveFamilyTask() {
        AndroidFamilyAsyncTasks.FamilyOperationCallback callback = createExitFamilyCallback();
        // The task reports back through the callback, which closes the progress dialog on both
        // success and failure.
        new AndroidFamilyAsyncTasks.Exit(getContainerActivity(), callback).execute();
    }

    private void fireDeleteFamilyTask() {
        AndroidFamilyAsyncTasks.FamilyOperationCallback callback = createDeleteFamilyCallback();
        new AndroidFamilyAsyncTasks.Delete(getContainerActivity(), callback).execute();
    }


    private void onLeaveFamilyConfirmationOk() {
        // The progress dialog is shown before the task starts so that exitProgressDialogId already
        // holds its id when the callback calls dismissProgressDialog.
        showExitFamilyProgressDialog();
        fireLeaveFamilyTask();

        // The event carries the localized text of the action tag, built by
        // createBundleWithActionName.
        MonitorReporterUtils.reportEvent(
                MonitorReporterUtils.Event.FAMILYHUB.toString(), createBundleWithActionName("monitor_tag_family_leave"));
    }

    private void onDeleteFamilyConfirmationOk() {
        showDeleteFamilyProgressDialog();
        fireDeleteFamilyTask();

        MonitorReporterUtils.reportEvent(
                MonitorReporterUtils.Event.FAMILYHUB.toString(), createBundleWithActionName("monitor_tag_family_delete"));
    }

    private HashMap<String, String> createBundleWithActionName(String action) {
        // Holds a single entry: for action "monitor_tag_family_delete", the ACTION key maps to
        // whatever localization returns for that key.
        HashMap<String, String> params = new HashMap<>();
        params.put(MonitorReporterUtils.Extra.ACTION.toString(), localization.getLanguage(action));
        return params;
    }

    private boolean isNetworkConnected() {
        // A new network status object is created for each check.
        return PlatformFactory.createNetworkStatus().isConnected();
    }

    private AndroidFamilyAsyncTasks.FamilyOperationCallback createExitFamilyCallback() {
        return new AndroidFamilyAsyncTasks.FamilyOperationCallback() {
            @Override
            public void onFamilyOperationSuccess() {
                dismissProgressDialog();
                Toast.makeText(
                        getContainerActivity(),
                        localization.getLanguage("family_exit_success_message"),
                        Toast.LENGTH_SHORT)
                        .show();
                // The fragment is dismissed only on success; on failure it stays open and the
                // task's description is shown in a toast.
                requestFragmentDismiss();
            }

            @Override
            public void onFamilyOperationFailure(String description) {
                dismissProgressDialog();
                Toast.makeText(getContainerActivity(), description, Toast.LENGTH_SHORT).show();
            }
        };
    }

    private AndroidFamilyAsyncTasks.FamilyOperationCallback createDeleteFamilyCallback() {
        return new AndroidFamilyAsyncTasks.FamilyOperationCallback() {
            @Override
            public void onFamilyOperationSuccess() {
                dismissProgressDialog();
                Toast.makeText(
                        getContainerActivity(),
                        localization.getLanguage("family_delete_success_message"),
                        Toast.LENGTH_SHORT)
                        .show();
                // Same flow as the exit callback, differing only in the success message text.
                requestFragmentDismiss();
            }

            @Override
            public void onFamilyOperationFailure(String description) {
                dismissProgressDialog();
                Toast.makeText(getContainerActivity(), description, Toast.LENGTH_SHORT).show();
            }
        };
    }

    private void handleProfileUpdateMessage() {
        // The null callback means no result comes back here; a profile change only starts a member
        // list update task.
        new AndroidFamilyAsyncTasks.UpdateFamilyMembers(getContainerActivity(), null).execute();
    }

    private void handleFamilyChangeBusMessage() {
        // refreshAllViews touches views and the menu, so it is posted to the UI thread.
        getContainerActivity().runOnUiThread(this::refreshAllViews);
    }

    private void handleFamilyInvitesMessage(FamilyInvitesMessage familyInvitesMessage) {
        // code 1 is a failure, code 0 a success
        if (familyInvitesMessage.getCode() == 1) {
            // Both outcomes are posted to the UI thread; any code other than 0 or 1 is ignored.
            getContainerActivity().runOnUiThread(
                    () -> onFamilyInviteFailure(familyInvitesMessage.getDescription(), familyInvitesMessage.getAddresses()));
        } else if (familyInvitesMessage.getCode() == 0) {
            getContainerActivity().runOnUiThread(
                    () -> onFamilyInviteSuccess());
        }
    }

    private void onFamilyInviteFailure(String message, final String[] addresses) {
        // The cast relies on the display manager being the Android one, which provides the snack
        // bar.
        AndroidDisplayManager manager = (AndroidDisplayManager) Controller.getInstance().getDisplayManager();
        String retryButtonText = Controller.getInstance().getLocalization().getLanguage("retry_button");
        // The retry action re-runs the invite with the same addresses that the failed message
        // carried.
        manager.showSnackBar(mListView, message, retryButtonText, () ->
                new AndroidFamilyAsyncTasks.Invite(getContainerActivity()).execute(addresses));
    }

    private void onFamilyInviteSuccess() {
        //Currently do nothing
    }

    private void tryToInvite() {
        if (isNetworkConnected()) {
            // The introduce-yourself flow runs inviteToFamily as its follow-up action.
            IntroduceYourselfUtil.getNewInstance().showIntroduceYourselfForAction(
                    (Screen) getContainerUiScreen(),
                    131,
                    this::inviteToFamily);
        } else {
            Toast.makeText(getContainerActivity(), R.string.no_connection_toast, Toast.LENGTH_SHORT).show();
        }
    }

    private void inviteToFamily() {
        // When the server supports FAMILY_VIA_A2A_INVITATION, an invitation link is fetched
        // asynchronously; otherwise the invite-members screen is opened.
        if(FeaturesHelper.isFeatureSupported(ServerCaps.Feature.FAMILY_VIA_A2A_INVITATION)) {
            //retrieve from server a link
            new AndroidFamilyAsyncTasks.GetInvitationLink((Screen) getContainerActivity()).execute();

        } else {
            Controller.getInstance().getDisplayManager().showScreen(Controller.ScreenID.INVITE_FAMILY_MEMBERS_SCREEN_ID);
        }
    }

    /**
     * Each implementation picks the menu resource to inflate and the single menu item it handles;
     * the fragment delegates menu creation and selection to the current one.
     */
    private interface MembersViewState {
        void onCreateOptionsMenu(Menu menu, MenuInflater inflater);
        boolean onOptionsItemSelected(MenuItem item);
        void updateViews();
    }

    private class NonOwnerViewState implements MembersViewState {
        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            inflater.inflate(R.menu.menu_family_show_members_non_owner, menu);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // The non-owner handles only the exit item; every other id returns false so the
            // superclass can handle it.
            switch (item.getItemId()) {
                case R.id.menu_exit_family:
                    onExitFamilyMenuClicked();
                    return true;
                default:
                    return false;
            }
        }
        /**
         * Both states leave updateViews empty, so the call from refreshFamilyViews changes
         * nothing.
         */
        @Override
        public void updateViews() {}
    }

    private class OwnerViewState implements MembersViewState {
        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            inflater.inflate(R.menu.menu_family_show_members_owner, menu);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // The owner handles only the delete item.
            switch (item.getItemId()) {
                case R.id.menu_delete_family:
                    onDeleteFamilyMenuClicked();
                    return true;
                default:
                    return false;
            }
        }
        @Override
        public void updateViews() {}
    }

    // bus messages are handled on the calling thread
    @Override
    public boolean runOnSeparateThread() {
        // This is why each handler that touches views posts its work with runOnUiThread.
        return false;
    }
}
