/*
 * Plugs contact synchronization into the source-plugin framework: it builds a vCard 2.1 SyncML
 * source config, picks a changes tracker, and creates the ContactSyncSource that uses them. Most
 * entry points first check the contacts runtime permission and return null or do nothing without
 * it. One ContactManager is created lazily and shared by the data store, the trackers and the sync
 * source; creating it also records native address book support and account details in the app
 * configuration. Separately, it makes sure a contact-visibility settings row exists for an account
 * so that ungrouped contacts are shown.
 */
package com.gallavio.android.source.pim.contact;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract.Settings;

import com.gallavio.android.AndroidAccountManager;
import com.gallavio.android.AndroidConfiguration;
import com.gallavio.android.AndroidCustomization;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.runtime.permissions.Permissions;
import com.gallavio.android.source.AndroidSourcePlugin;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.engine.ItemPreviewDownloader;
import com.gallavio.client.refreshable.RefreshablePluginConfig;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.metadata.MetadataItemInfoFactory;
import com.gallavio.client.source.order.MediaOrderedView;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.client.ui.Widget;
import com.gallavio.platform.storage.StringKeyValueSQLiteStore;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncSource;
import com.gallavio.sync.client.ChangesTracker;
import com.gallavio.syncml.spds.SyncMLAnchor;
import com.gallavio.syncml.spds.SyncMLSourceConfig;
import com.gallavio.util.Log;

import java.util.HashMap;
import java.util.Vector;

/**
 * The Android implementation of the contact source plugin.
 */
public class ContactSourcePlugin extends AndroidSourcePlugin {

    private static final String TAG_LOG = ContactSourcePlugin.class.getSimpleName();

    public static final String SAPI_MEDIA_TYPE = "contact";

    private ContactManager contactManager = null;

    public ContactSourcePlugin() {
        super(RefreshablePluginManager.CONTACTS_ID, "contacts");
    }

    @Override
    public void init(Controller controller) {
        // The base init runs first, and only then is the plugin config obtained through getConfig
        // marked as having finished source setup.
        super.init(controller);

        RefreshablePluginConfig ptc = getConfig();
        ptc.sourceSetupCompleted();
    }

    @Override
    protected SyncSource setupSyncSource(SourceConfig sc) {
        ChangesTracker changesTracker;

        // Without the contacts permission no sync source is built and callers receive null.
        if (!Permissions.Check.from(getAppContext()).isContactsPermissionGranted()) {
            return null;
        }

        // The cached-version tracker is used only when native data sync is enabled and the native
        // address book is available. Its state lives in a string key-value SQLite table named
        // after the source config, so each source keeps separate entries. Otherwise the dirty-flag
        // tracker is used.
        if (((AndroidCustomization)customization).isNativeDataSyncEnable() && ((AndroidConfiguration)configuration).isNativeAddressBookAvailable()) {
            // This local shadows the inherited customization field; the instance from
            // AppInitializer supplies the database name.
            AndroidCustomization customization = AppInitializer.i(getAppContext()).getCustomization();
            StringKeyValueSQLiteStore stringKeyValueStore = new StringKeyValueSQLiteStore(
                    getAppContext(), customization.getGallavioSQLiteDbName(), sc.getName());

            changesTracker = new NativeAddressbookVersionCacheTracker(stringKeyValueStore, getAppContext(), getContactManager());
        } else {
            changesTracker = new DirtyChangesTracker(getAppContext(), getContactManager());
        }

        // The same lazily created ContactManager goes to the tracker and to the sync source, so
        // both work on one instance.
        return new ContactSyncSource(sc, changesTracker, controller, this, getContactManager());
    }

    @Override
    public Widget createSourceDetailedWidget() {
        return new ContactView();
    }

    /**
     * SyncItems for contact are sent using the MIME-DIR vCard format version
     * "2.1" which will be handled by PIM.
     */
    @Override
    protected SourceConfig createSourceConfig() {

        // Returns null without the permission, so no SyncML config or data store is created.
        if (!Permissions.Check.from(getAppContext()).isContactsPermissionGranted()) {
            return null;
        }

        // The data store is keyed as contacts with MIME type text/x-vcard and version 2.1, and it
        // shares the cached ContactManager.
        SourceConfig sc = new SyncMLSourceConfig(
                "contacts", // name
                "text/x-vcard", // sync type
                "card",
                createDataStore("contacts", "text/x-vcard", "2.1", getContactManager()));

        // By default we send and receive the items without any encoding
        sc.setEncoding("none");

        // Set the default sync mode
        sc.setSyncMode(200);

        // Create and set the anchor
        sc.setSyncAnchor(new SyncMLAnchor());

        return sc;
    }

    @Override
    protected RefreshablePluginConfig setupSourcePluginConfig(SourceConfig sourceConfig) {
        // Persisted flags are loaded before the migration decision; on a first run the
        // dirty-tracker flag reads as false.
        ContactSourcePluginConfig pluginConfig = new ContactSourcePluginConfig(this, customization, configuration);
        pluginConfig.load(sourceConfig);

        if (Permissions.Check.from(getAppContext()).isContactsPermissionGranted()) {
            boolean useDirtyChangesTracker = pluginConfig.getUseDirtyChangesTracker();

            if (!useDirtyChangesTracker) {
                // A non-zero last anchor means an earlier sync happened, so existing tracker state
                // is migrated; with a last anchor of 0 there is nothing to move.
                if ( ((SyncMLAnchor)sourceConfig.getSyncAnchor()).getLast() != 0) {
                    // Any Throwable is logged and swallowed, so config setup still completes and
                    // the flag below is still set.
                    try {
                        ContactSyncSource.migrateToDirtyChangesTracker(sourceConfig, getContactManager(), getAppContext());
                    } catch (Throwable t) {
                        Log.error(TAG_LOG,"Failed to migrate changes tracker store", t);
                    }
                }
                // Once the true flag is saved, later loads skip this block, so migration is
                // attempted at most once per stored configuration.
                pluginConfig.setUseDirtyChangesTracker(true);
                pluginConfig.save();
            }
        }

        return pluginConfig;
    }

    @Override
    public void accountCreated(String accountName, String accountType) {
        // Each newly created account gets a visibility settings row if it has none.
        enableContactVisibility(accountName, accountType);
    }

    /**
     * For each address book created in the native phone, there are settings to indicate whether
     * or not the contacts stored in that address book are visible.
     * In case there's no setting info for the account we're using, we add settings info
     * that makes its ungrouped contacts visible.
     */
    public void enableContactVisibility() {
        // Targets the native contacts account reported by AndroidAccountManager.
        Account account = AndroidAccountManager.getNativeAccount(getAppContext());
        enableContactVisibility(account);
    }

    public void enableContactVisibility(Account account) {
        String selection = "account_name = ? AND account_type = ?";
        String[] args;
        ContentValues values;
        Cursor cursor = null;

        try {

            if (!Permissions.Check.from(getAppContext()).isContactsPermissionGranted()) {
                return;
            }

            Log.trace(TAG_LOG,"Setting address book visibility");

            // Polls every 500 ms while any settings row exists for this account type and gives up
            // after 5000 ms, at most ten sleeps, then proceeds either way.
            long timeout = 5000;

            while(!isAccountSettingsEmpty(account.type) && timeout > 0) {
                Log.debug(TAG_LOG, "Account settings are not empty. Waiting 500ms");
                try {
                    Thread.sleep(500);
                    timeout = timeout - 500;
                } catch(Exception e) {}
            }

            ContentResolver resolver = getAppContext().getContentResolver();

            // First query for existing settings
            args = new String[] {
                    account.name, account.type
            };

            // Only rows for this exact name and type pair are checked; an existing row is left
            // alone whatever its value.
            cursor = resolver.query(
                    Settings.CONTENT_URI, new String[] { Settings.UNGROUPED_VISIBLE }, selection,
                    args, null);

            // If there are no settings, make the contacts visible
            if (cursor == null || cursor.getCount() == 0) {
                values = new ContentValues();
                values.put(Settings.ACCOUNT_NAME, account.name);
                values.put(Settings.ACCOUNT_TYPE, account.type);
                values.put(Settings.UNGROUPED_VISIBLE, 1);
                resolver.insert(Settings.CONTENT_URI, values);
            }
        } catch (Exception e) {
            // Provider errors are logged and not rethrown; the finally block closes the cursor on
            // every path, including the early permission return.
            Log.error(TAG_LOG, e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public void enableContactVisibility(String name, String type) {
        enableContactVisibility(new Account(name, type));
    }

    /**
     * Returns true when the provider gives a null cursor or a cursor with no rows for the account
     * type; the cursor is closed after the check.
     */
    private boolean isAccountSettingsEmpty(String accountType) {
        ContentResolver resolver = getAppContext().getContentResolver();
        String selection = Settings.ACCOUNT_TYPE + "=?";
        Cursor cursor = resolver.query(Settings.CONTENT_URI, null, selection, new String[] { accountType }, null);

        if (cursor == null) {
            return true;
        }
        try {
            return !cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * Created on the first call and cached in the field for later calls.
     */
    private ContactManager getContactManager() {
        if(contactManager == null) {
            contactManager = createContactManager();
        }
        return contactManager;
    }

    private ContactManager createContactManager() {
        AndroidConfiguration conf = AppInitializer.i(getAppContext()).getConfiguration();

        // On a device rejected by isDeviceSupported, the stored support status is overwritten with
        // 0 and saved, so the status check below fails.
        if (!isDeviceSupported()) {
            conf.setNativeAddressSupportStatus(0);
            conf.save();
        }

        // Native address book handling runs only when the stored status is exactly 2 and the
        // customization enables native data sync.
        boolean supportedNativeAddress = 2 == conf.getNativeAddressSupportStatus();

        if (supportedNativeAddress && ((AndroidCustomization)customization).isNativeDataSyncEnable()) {
            GallavioNativeContactManager nativeContactManager =
                    new GallavioNativeContactManager(getAppContext());
            // Use the native address book only if the app account holds no contacts
            if (!nativeContactManager.hasContactsOnAppAccount()) {
                // Load the native contacts account
                nativeContactManager.loadNativeContactsAccount();
                Log.trace(TAG_LOG,"Native addressbook found:  " + nativeContactManager.getAccountType());
                // Store the native address book info
                if (nativeContactManager.getAccountName() != null
                        && nativeContactManager.getAccountType() != null) {
                    conf.setNativeAddressBookInfo(
                            nativeContactManager.getAccountName(),
                            nativeContactManager.getAccountType());
                    Log.trace(TAG_LOG,"Disabling the custom contacts editor added by Gallavio");
                    AppInitializer.i(getAppContext()).disableCustomContactsEditor(
                                getAppContext());
                }
            } else {
                // When contacts already exist on the app account, the status becomes 3 and the
                // native account is not loaded.
                conf.setNativeAddressSupportStatus(3);
                Log.trace(TAG_LOG,
                        "This device already contacts in OMH account, we won't sync the native version");
            }
        }

        // The returned manager always comes from ContactManagerFactory; the native manager built
        // above serves only for the checks and lookups.
        return ContactManagerFactory.getInstance(getAppContext());
    }

    private boolean isDeviceSupported() {
        boolean isSupported = true;

        String manufacturer = Build.MANUFACTURER;

        // Compares the build manufacturer case-insensitively against a single name; every other
        // manufacturer counts as supported.
        if (manufacturer.equalsIgnoreCase("Xiaomi")) {
            isSupported = false;
        }

        return isSupported;
    }

    @Override
    public Vector<String> getSapiMediaTypes() {
        // Contacts map to exactly one SAPI media type.
        Vector<String> res = new Vector<String>(1);
        res.add(SAPI_MEDIA_TYPE);
        return res;
    }

    /**
     * Contacts have no preview downloader, metadata factory, casting, ordered media view, labels,
     * directories, content resolver, GUID mapping, default grid layout or selective upload widget,
     * so these overrides return null or false.
     */
    @Override
    public ItemPreviewDownloader createItemPreviewDownloader(Tuple media) {
        return null;
    }

    @Override
    public MetadataItemInfoFactory getMetadataItemInfoFactory(Tuple media) {
        return null;
    }

    @Override
    public boolean supportsItemCast() {
        return false;
    }

    @Override
    public MediaOrderedView createDetailedMediaOrderedView(Table recentTable) {
        return null;
    }

    @Override
    public String getLabelType() {
        return null;
    }

    @Override
    public String getLabelCoverMediaType() {
        return null;
    }

    @Override
    public String getTempDirectory() {
        return null;
    }

    @Override
    public String getDefaultStoreToDirectory() {
        return null;
    }

    @Override
    public com.gallavio.client.source.ContentResolver getContentResolver() {
        return null;
    }

    @Override
    public HashMap<String, Long> getGuidsIdsMapping() {
        return null;
    }

    @Override
    public ThumbnailsGridView.LayoutType getLayoutTypeDefault() {
        return null;
    }

    @Override
    public Widget createSourceSelectiveUploadWidget(){
        return null;
    }
}
