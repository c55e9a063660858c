/*
 * Contacts settings screen that shows sync progress or sync-state text and an optional import
 * button, and that routes sync start and stop to ContactsSyncScheduler. From construction until
 * onDestroyView it observes the global ContactsSyncMonitor status on the main thread and redraws
 * the description and progress bar on each change. After the contacts permission is granted it
 * asks the contact plugin to ensure ungrouped contacts are visible; on denial it chooses between a
 * snackbar and a toast.
 */
package com.gallavio.android.source.pim.contact;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.ContactsImporter;
import com.gallavio.android.activities.settings.AndroidSourceSettingsViewAlternate;
import com.gallavio.android.controller.ContactsSyncScheduler;
import com.gallavio.android.jobs.contacts.ContactsSyncMonitor;
import com.gallavio.android.jobs.contacts.ContactsSyncStatus;
import com.gallavio.android.runtime.permissions.Permissions;
import com.gallavio.android.source.AbstractDataManager;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.RXUtils;
import com.jazz.androidsync.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

public class ContactSourceSettingsViewAlternate extends AndroidSourceSettingsViewAlternate {

    private static final String SNACKBAR_MSG_KEY = "permissions_snackbar_message_contacts";
    private static final String TOAST_MSG_KEY = "permissions_toast_message_contacts";


    private final Disposable disposable;

    public ContactSourceSettingsViewAlternate(Activity activity) {
        // The id 1 passed here matches the value from getSourcePluginId.
        super(activity, 1);
        // Subscribing in the constructor lets status updates arrive as soon as the view exists;
        // the subscription is disposed in onDestroyView.
        disposable = bindContactsSyncMonitor();
    }

    @Override
    protected AbstractDataManager<Contact> getDataManager(final Activity activity) {
        // Uses the shared instance from ContactManagerFactory, the same factory the plugin uses
        // for its own manager.
        return ContactManagerFactory.getInstance(activity.getApplicationContext());
    }

    @Override
    public void initSettingsViewAfterPermissionsGranted() {
        super.initSettingsViewAfterPermissionsGranted();

        ((ContactSourcePlugin) sourcePlugin).enableContactVisibility();
    }

    /**
     * Bind changes of the current synchronization status to the UI.
     * The disposable is disposed in the lifecycle method {@link #onDestroyView()}.
     */
    private Disposable bindContactsSyncMonitor() {
        final ContactsSyncMonitor monitor = ContactsSyncMonitor.getInstance();
        return monitor.getStatus()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(status -> update(status), RXUtils.LOG_ERROR);
    }

    @MainThread
    private void update(final ContactsSyncStatus status) {
        final boolean syncRunning = ContactsSyncStatus.Running.equals(status);
        final TextView descExtendedView = (TextView) findViewById(R.id.sourcebasicsettings_lblDescExtended);
        final ProgressBar progressView = (ProgressBar) findViewById(R.id.sourcebasicsettings_progress);
        // Only the Running status shows the spinner; any other status hides it and shows either
        // the in-sync text with the item count or the not-in-sync text.
        if (syncRunning) {
            progressView.setVisibility(View.VISIBLE);
            final String desc = loc.getLanguageWithSource("source_sync_in_progress", sourcePlugin.getTag());
            descExtendedView.setText(desc);
        } else {
            progressView.setVisibility(View.GONE);
            if (isSourceInSync()) {
                final String msg = loc.getLanguageWithNumber("source_is_in_sync", sourcePlugin.getTag(),
                        getItemsCount());
                descExtendedView.setText(msg);
            } else {
                final String msg = loc.getLanguageWithSource("source_not_in_sync", sourcePlugin.getTag());
                descExtendedView.setText(msg);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Disposing here stops status updates from reaching views after the view is destroyed.
        RXUtils.dispose(disposable);
    }

    @Override
    protected void addButtons() {
        // The import button stays hidden unless the customization enables contacts import, and it
        // is set up before the base buttons are added.
        if (customization.getContactsImportEnabled()) {
            final Button importButton = (Button) findViewById(R.id.sourcebasicsettings_importbtn);
            importButton.setText(AppInitializer.i(getContext()).getLocalization().getLanguage("import_button_title"));
            importButton.setOnClickListener(new ImportButtonClickListener(activity));
            importButton.setVisibility(View.VISIBLE);
        }
        super.addButtons();
    }

    @Override
    protected void triggerSync() {
        // Sync requests go to ContactsSyncScheduler, and cancelSync below disables sync through
        // the same scheduler.
        ContactsSyncScheduler.with(getContext()).trySchedule(true);
    }

    @Override
    protected void cancelSync() {
        ContactsSyncScheduler.with(getContext()).disable();
    }

    @Override
    @TargetApi(23)
    public void onRequestPermissionsResult(int requestCode, @NonNull int[] grantResults) {
        // requestCode and grantResults are ignored and the permission is checked again directly.
        // When it is denied and Android reports that no rationale should be shown, as after a
        // permanent refusal, a snackbar appears; otherwise a toast does.
        if (Permissions.Check.from(getContext()).isContactsPermissionGranted()) {
            initSettingsViewAfterPermissionsGranted();
        } else {
            if (!activity.shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
                showSnackBar(this, getSnackBarText());
            } else {
                Toast.makeText(activity, getToastText(), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected String getSnackBarText() {
        return Controller.getInstance().getLocalization().getLanguage(SNACKBAR_MSG_KEY);
    }

    @Override
    protected String getToastText() {
        return Controller.getInstance().getLocalization().getLanguage(TOAST_MSG_KEY);
    }

    @Override
    protected String getPermissionGroup() {
        return Manifest.permission_group.CONTACTS;
    }

    @Override
    protected int getSourcePluginId() {
        return 1;
    }

    private class ImportButtonClickListener implements View.OnClickListener {

        Activity act;

        ImportButtonClickListener(Activity act) {
            this.act = act;
        }

        @Override
        public void onClick(View v) {
            // The activity is cast to Screen, so the hosting activity must implement Screen or the
            // click throws ClassCastException.
            ContactsImporter importer = new ContactsImporter(act);
            importer.importContacts((Screen) act);
        }
    }
}
