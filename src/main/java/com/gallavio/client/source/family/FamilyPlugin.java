/*
 * Plugs the family hub into the refreshable plugin framework. init builds the items and members
 * tables, a stored RefreshablePluginConfig, a FamilySyncSource that writes into the items table
 * using thumbnail and temp directories under private data, and a NoItemPlayer. The framework then
 * reads these through the RefreshablePlugin getters, many of which return null or false because
 * the hub has no local content, projections or ordered views of its own. Tab views are built by
 * reflection from classes set beforehand. Several getters read fields that only init sets, so init
 * must run before them.
 */
package com.gallavio.client.source.family;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.controller.NoItemPlayer;
import com.gallavio.client.controller.ThumbnailsGridViewController;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginConfig;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.ContentResolver;
import com.gallavio.client.source.DigitalLifeItemInfoFactory;
import com.gallavio.client.source.MetadataBusProxy;
import com.gallavio.client.source.ThumbnailsNameProvider;
import com.gallavio.client.source.metadata.MetadataItemInfoFactory;
import com.gallavio.client.source.order.MediaOrderedView;
import com.gallavio.client.source.scanner.MediaSourcePluginScanner;
import com.gallavio.client.ui.Widget;
import com.gallavio.platform.FileAdapter;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sapisync.SapiRemoteItemsRetriever;
import com.gallavio.sapisync.SapiSyncAnchor;
import com.gallavio.sapisync.SapiSyncHandler;
import com.gallavio.sapisync.source.SapiSyncSource;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncAnchor;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.Map;
import java.util.Vector;

/**
 * The family hub: the items the members of the user's family posted, refreshed from the server
 * like a media source (id 1024, tag "family"), and the members table. It is not a source of the
 * device, so it has no local items, scanner or content resolver.
 */
public class FamilyPlugin implements RefreshablePlugin {

    private static final String TAG_LOG = "FamilyPlugin";

    private final Controller controller;

    /**
     * These three are copied from the controller in init and stay null until then.
     */
    private Configuration configuration;
    private Localization localization;
    private Customization customization;

    private String label;
    private String bottomBarLabel;
    /**
     * Set once in init by getSourcePosition and returned by getUiSourceIndex.
     */
    private int uiSourceIndex;

    private FamilyItemsMetadata familyItemsMetadata;
    private FamilyMembers familyMembers;
    private RefreshablePluginConfig config;
    private SyncSource syncSource;
    private ItemPlayer player;

    /**
     * Set from outside through the setters below; createTabView needs a class it can instantiate
     * with no arguments, otherwise the widget methods return null.
     */
    private Class galleryTabViewClass;
    private Class docsTabViewClass;
    private Class membersTabViewClass;

    public FamilyPlugin(Controller controller) {
        this.controller = controller;
    }

    /**
     * Builds the tables, loads the stored config and creates the sync source. The controller
     * given to the constructor must be set.
     */
    public void init() {
        configuration = controller.getConfiguration();
        localization = controller.getLocalization();
        customization = controller.getCustomization();
        label = localization.getLanguageWithSource("type", getTag());
        bottomBarLabel = localization.getLanguageWithSource("bottom_bar_label", getTag());
        // getTag returns a constant, so the labels above can be read first; the position needs the
        // customization read a few lines earlier.
        uiSourceIndex = getSourcePosition(getTag(), customization);

        familyItemsMetadata = new FamilyItemsMetadata();
        familyMembers = new FamilyMembers();
        // getMetadataTable reads familyItemsMetadata, so this must follow its creation; the
        // observer is registered before the sync source exists, so it is already in place for the
        // first change the table notifies (FamilyItemsMetadata.updateItem with notify false skips
        // observers).
        getMetadataTable().registerObserver(new MetadataBusProxy(this, getMetadataTable()));

        // The defaults set here go into config.load below, and the same SourceConfig object is
        // then handed to FamilySyncSource, so both work on one instance.
        SourceConfig sourceConfig = new SourceConfig(getTag(), "application/*", getTag());
        sourceConfig.setEncoding("none");
        sourceConfig.setSyncMode(200);
        sourceConfig.setSyncAnchor(new SapiSyncAnchor());

        config = new RefreshablePluginConfig(this, customization, configuration);
        config.load(sourceConfig);

        // The directories are created before FamilySyncSource receives their paths; a failure is
        // only logged and init carries on.
        initPrivateDataDirectory();
        syncSource = new FamilySyncSource(sourceConfig, familyItemsMetadata, getThumbnailsDirectory(),
                getTempDirectory(), controller);
        player = new NoItemPlayer(this, configuration);
    }

    private void initPrivateDataDirectory() {
        String[] dirs = new String[] { getThumbnailsDirectory(), getTempDirectory() };
        // Each directory is handled on its own, so a failure on the first does not stop the
        // second.
        for (String dir : dirs) {
            try {
                FileAdapter dirFile = new FileAdapter(dir);
                if (!dirFile.exists()) {
                    dirFile.mkdirs();
                }
            } catch (IOException e) {
                Log.error(TAG_LOG, "Cannot create directory " + dir, e);
            }
        }
    }

    private String getThumbnailsDirectory() {
        // With private data directory P and separator "/", thumbnails go to P/<tag>/.thumbnails
        // while temp files go to P/.tmp/<tag>; the nesting order differs between the two.
        return PlatformFactory.getPrivateDataDirectory() + FileAdapter.getFileSeparator() + getTag()
                + FileAdapter.getFileSeparator() + ".thumbnails";
    }

    private String getTempDirectory() {
        return PlatformFactory.getPrivateDataDirectory() + FileAdapter.getFileSeparator() + ".tmp"
                + FileAdapter.getFileSeparator() + getTag();
    }

    /**
     * Same rule as the sources: the index in the customized order, after the listed ones when
     * missing, the id when there is no order.
     */
    private int getSourcePosition(String tag, Customization customization) {
        String[] sourcesOrder = customization.getRefreshablesOrder();
        if (sourcesOrder == null) {
            return getId();
        }
        int i;
        // Example: order {"photos","family","videos"} with tag "family" returns 1; order
        // {"photos","videos"} ends the loop with i at 2 and returns 2, the array length; the first
        // equal entry wins.
        for (i = 0; i < sourcesOrder.length; i++) {
            if (sourcesOrder[i].equals(tag)) {
                return i;
            }
        }
        return i;
    }

    public FamilyItemsMetadata getFamilyItemsMetadata() {
        return familyItemsMetadata;
    }

    public Table getFamilyMembersTable() {
        return familyMembers.getTable();
    }

    public boolean isEnabled() {
        // False before init, because config is still null.
        return config != null && config.getEnabled();
    }

    /**
     * Resets the sync anchor and the last sync status, so the next refresh is a full one, and
     * empties the hub's items.
     */
    public void reset() {
        // Each step checks its field for null, so calling reset before init skips that step
        // instead of throwing.
        if (syncSource != null) {
            SyncAnchor anchor = syncSource.getSyncAnchor();
            if (anchor != null) {
                anchor.reset();
            }
        }
        if (config != null) {
            // The never-synced status is saved before the table is emptied.
            config.setLastSyncStatus(RefreshablePluginConfig.STATUS_NEVER_SYNCED);
            config.save();
        }
        if (familyItemsMetadata != null) {
            Table items = getMetadataTable();
            try {
                items.open();
                // The table is opened around the reset and closed afterwards; a failure on open or
                // reset is logged and reset returns normally.
                items.reset();
                items.close();
            } catch (IOException e) {
                Log.error(TAG_LOG, "Cannot reset the family items", e);
            }
        }
    }

    public void setGalleryTabViewClass(Class galleryTabViewClass) {
        this.galleryTabViewClass = galleryTabViewClass;
    }

    public void setDocsTabViewClass(Class docsTabViewClass) {
        this.docsTabViewClass = docsTabViewClass;
    }

    public void setMembersTabViewClass(Class membersTabViewClass) {
        this.membersTabViewClass = membersTabViewClass;
    }

    public Object createGalleryDetailedWidget() {
        return createTabView(galleryTabViewClass);
    }

    public Object createDocsDetailedWidget() {
        return createTabView(docsTabViewClass);
    }

    public Object createMembersDetailedWidget() {
        return createTabView(membersTabViewClass);
    }

    /**
     * A new instance of the tab view class set at start, null if none was set or it cannot be
     * built.
     */
    private Object createTabView(Class tabViewClass) {
        // An unset class yields null, which createSourceDetailedWidget then passes on.
        if (tabViewClass == null) {
            return null;
        }
        try {
            // Any exception from building the instance, including from its constructor, is caught,
            // logged with the class name, and turned into null.
            return tabViewClass.newInstance();
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot create family tab view " + tabViewClass.getName(), e);
            return null;
        }
    }

    @Override
    public int getId() {
        return RefreshablePluginManager.FAMILY_ID;
    }

    @Override
    public String getTag() {
        return FamilySyncSource.FAMILY_DATA_TAG;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public String getBottomBarLabel() {
        return bottomBarLabel;
    }

    @Override
    public RefreshablePluginConfig getConfig() {
        return config;
    }

    @Override
    public boolean isMedia() {
        return true;
    }

    @Override
    public int getUiSourceIndex() {
        return uiSourceIndex;
    }

    @Override
    public SyncSource getSyncSource() {
        return syncSource;
    }

    /**
     * Direction 0 gives sync mode 205 and direction 1 gives 203, as for the sources.
     */
    @Override
    public int prepareRefresh(int direction) {
        switch (direction) {
            case 0:
                return 205;
            case 1:
                return 203;
            // Only 0 and 1 are accepted; any other direction throws instead of returning a mode.
            default:
                throw new IllegalArgumentException("Invalid refresh direction " + direction);
        }
    }

    @Override
    public Table getMetadataTable() {
        // Throws NullPointerException before init, since familyItemsMetadata is only set there.
        return familyItemsMetadata.getMetadataTable();
    }

    @Override
    public Table getExcludedMetadataTable() {
        return null;
    }

    /**
     * Family items live only on the server, so there is nothing to resolve on the device.
     */
    @Override
    public ContentResolver getContentResolver() {
        return null;
    }

    @Override
    public ItemPlayer getItemPlayer() {
        return player;
    }

    @Override
    public Vector<String> getSapiMediaTypes() {
        // A new one-element vector on each call, holding the same tag that getTag returns.
        Vector<String> mediaTypes = new Vector<String>();
        mediaTypes.add(FamilySyncSource.FAMILY_DATA_TAG);
        return mediaTypes;
    }

    @Override
    public String getLabelType() {
        return null;
    }

    @Override
    public SapiRemoteItemsRetriever getSapiRemoteItemsRetriever() {
        // Null before init or for a sync source that is not a SapiSyncSource; otherwise each call
        // builds a new retriever with a new SapiSyncHandler made from the global controller's
        // configuration.
        if (syncSource instanceof SapiSyncSource) {
            return ((SapiSyncSource) syncSource).createSapiRemoteItemsRetriever(
                    new SapiSyncHandler(Controller.getInstance().getConfiguration()));
        }
        return null;
    }

    @Override
    public ThumbnailsNameProvider getThumbnailsNameProvider() {
        if (syncSource instanceof SapiSyncSource) {
            // The sync source itself serves as the thumbnail name provider when it is a
            // SapiSyncSource.
            return (SapiSyncSource) syncSource;
        }
        return null;
    }

    @Override
    public boolean getUseAsyncMetadataAdapter() {
        return false;
    }

    @Override
    public boolean getForceSelectionOfDownloadLocation() {
        return false;
    }

    @Override
    public boolean getSupportsPostToFamilyHub() {
        return false;
    }

    @Override
    public boolean supportPreviewsWhenSharingItems() {
        return false;
    }

    @Override
    public boolean supportsItemCast() {
        return false;
    }

    /**
     * The family hub opens on its gallery tab.
     */
    @Override
    public Widget createSourceDetailedWidget() {
        Object view = createGalleryDetailedWidget();
        // Null when the gallery class is unset, cannot be built, or builds something that is not a
        // Widget.
        return view instanceof Widget ? (Widget) view : null;
    }

    @Override
    public String[] createDataProjection() {
        return null;
    }

    @Override
    public Map<String, String> createDataProjectionMap() {
        return null;
    }

    @Override
    public MediaOrderedView createDetailedMediaOrderedView(Table metadataTable,
            ThumbnailsGridViewController.ViewOrder viewOrder) {
        return null;
    }

    @Override
    public MediaOrderedView createDetailedMediaOrderedViewForLabelItems(Table metadataTable) {
        return null;
    }

    /**
     * The info of the item's media type, plus the date it was posted to the family.
     */
    @Override
    public MetadataItemInfoFactory getMetadataItemInfoFactory(Tuple item) {
        // A new wrapper on each call, around the factory MediaTypePluginManager picks for this
        // item's media type.
        return new DigitalLifeItemInfoFactory(MediaTypePluginManager.getMetadataItemInfoFactory(item),
                familyItemsMetadata);
    }

    /**
     * Family items live on the server only: there is nothing local to scan.
     */
    @Override
    public MediaSourcePluginScanner getMediaScanner() {
        return null;
    }
}
