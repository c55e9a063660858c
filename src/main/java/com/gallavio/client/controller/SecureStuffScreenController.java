/*
 * Keeps the gallery and music rows of the secure-stuff screen up to date by turning bus messages
 * and explicit refresh calls into recomputed backup counts. Scan and metadata messages, and
 * loadDataFromDb, push a source id into a publish subject. For each source, a filtered stream maps
 * that id to a PluginBackupStatus of secured and unsecured counts and drops repeats. That stream
 * is then combined with the source's pending-uploads stream, and updateLabel redraws the row. Bus
 * handling starts only after registerToBusService and stops when the selective upload screen
 * opens. onDestroy disposes the redraw subscriptions.
 */
package com.gallavio.client.controller;

import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.MetadataBusMessage;
import com.gallavio.client.source.MetadataMultipleOperationsBusMessage;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.scanner.ScanMessage;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.SecureStuffScreen;
import com.gallavio.domain.backup.PluginBackupStatus;
import com.gallavio.util.Pair;
import com.gallavio.util.RXUtils;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

public class SecureStuffScreenController implements ScreenController, BusMessageHandler {

    private static final String TAG_LOG = "SecureStuffScreenController";

    private final SecureStuffScreen screen;
    private final Controller controller;
    private final Configuration configuration;
    private final Localization localization;
    private final DisplayManager displayManager;
    private final UnprotectedItemsNotifier unprotectedItemsNotifier;
    private final RefreshablePluginManager refreshablePluginManager;
    private final RefreshablePlugin galleryRefreshablePlugin;
    private final RefreshablePlugin musicRefreshablePlugin;
    /**
     * Carries the id of a source whose counts may have changed. A PublishSubject replays nothing,
     * so an id pushed before the flows subscribe is lost; this is why each status stream also
     * starts with its own computed value.
     */
    private final PublishSubject<Integer> sourcePluginUpdated;
    /**
     * Holds both combineLatest subscriptions so that onDestroy can end them together.
     */
    private final CompositeDisposable updateDisposable = new CompositeDisposable();

    public SecureStuffScreenController(SecureStuffScreen screen,
                                       Controller controller,
                                       UnprotectedItemsNotifier unprotectedItemsNotifier,
                                       Observable<Integer> galleryPendingUploads,
                                       Observable<Integer> musicPendingUploads) {
        this.screen = screen;
        this.controller = controller;
        this.configuration = controller.getConfiguration();
        this.localization = controller.getLocalization();
        this.displayManager = controller.getDisplayManager();
        this.unprotectedItemsNotifier = unprotectedItemsNotifier;
        this.refreshablePluginManager = controller.getRefreshablePluginManager();
        this.galleryRefreshablePlugin = controller.getRefreshablePluginManager().getRefreshablePlugin(RefreshablePluginManager.GALLERY_ID);
        this.musicRefreshablePlugin = controller.getRefreshablePluginManager().getRefreshablePlugin(RefreshablePluginManager.MUSIC_ID);
        this.sourcePluginUpdated = PublishSubject.create();
        setupRxFlows(galleryPendingUploads, musicPendingUploads);
    }

    private void setupRxFlows(Observable<Integer> galleryPendingUploads, Observable<Integer> musicPendingUploads) {
        // share() gives both filtered status streams a single upstream subscription to the subject
        // instead of one each.
        final Observable<Integer> sharedSourcePluginUpdated = sourcePluginUpdated.share();
        // The startWith argument is evaluated eagerly while the chain is built, so the first
        // gallery count runs on the constructing thread, not on the io scheduler.
        // distinctUntilChanged compares statuses with equals and skips a redraw when a refresh
        // yields the same counts.
        final Observable<PluginBackupStatus> galleryStatus = sharedSourcePluginUpdated
            .subscribeOn(Schedulers.io())
            .filter(pluginId -> pluginId == RefreshablePluginManager.GALLERY_ID)
            .map(this::getPluginStatus)
            .startWith(getPluginStatus(RefreshablePluginManager.GALLERY_ID))
            .distinctUntilChanged();
        final Observable<PluginBackupStatus> musicStatus = sharedSourcePluginUpdated
            .subscribeOn(Schedulers.io())
            .filter(pluginId -> pluginId == RefreshablePluginManager.MUSIC_ID)
            .map(this::getPluginStatus)
            .startWith(getPluginStatus(RefreshablePluginManager.MUSIC_ID))
            .distinctUntilChanged();
        // combineLatest emits only once both inputs have a value. The status side starts at once,
        // so the first label waits for the first pending-uploads value. After that, a change on
        // either side redraws. Both are subscribed off the calling thread: a first label drawn
        // within this controller's constructor, which the screen's onCreate calls before it sets
        // its thisDeviceScreenController field, would reach a screen that has no controller yet.
        updateDisposable.add(Observable.combineLatest(musicPendingUploads, musicStatus, Pair::new)
            .subscribeOn(Schedulers.io())
            .subscribe(pair -> updateLabel(pair.getLeft(), pair.getRight()), RXUtils.LOG_ERROR));
        updateDisposable.add(Observable.combineLatest(galleryPendingUploads, galleryStatus, Pair::new)
            .subscribeOn(Schedulers.io())
            .subscribe(pair -> updateLabel(pair.getLeft(), pair.getRight()), RXUtils.LOG_ERROR));
    }

    @NonNull
    private PluginBackupStatus getPluginStatus(Integer pluginId) {
        // Each call asks the notifier for two counts, secured and then unsecured, for the source
        // plugin with this id, and recomputes them every time.
        return PluginBackupStatus.create(pluginId, getSecuredItems(pluginId), getUnsecuredItems(pluginId));
    }

    /**
     * Until this runs, scans and metadata changes do not refresh the rows; only loadDataFromDb
     * can.
     */
    public void registerToBusService() {
        BusService.registerMessageHandler(ScanMessage.class, this);
        BusService.registerMessageHandler(MetadataBusMessage.class, this);
        BusService.registerMessageHandler(MetadataMultipleOperationsBusMessage.class, this);
    }

    public void unregisterToBusService() {
        BusService.unregisterMessageHandler(ScanMessage.class, this);
        BusService.unregisterMessageHandler(MetadataBusMessage.class, this);
        BusService.unregisterMessageHandler(MetadataMultipleOperationsBusMessage.class, this);
    }

    public String getScreenTitle() {
        return controller.getLocalization().getLanguage("thisdevice_secure_title");
    }

    public void startScan() {
        unprotectedItemsNotifier.triggerMediaScan(false);
    }

    @Override
    public void receiveMessage(BusMessage message) {
        if (message instanceof ScanMessage) {
            ScanMessage scanMessage = (ScanMessage) message;
            // Code 0 marks the plugin as syncing and code 1 ends that state and triggers a
            // recount. Any other code is ignored.
            if (scanMessage.getCode() == 0) {
                scanStarted(scanMessage.getSourcePlugin());
            } else if (scanMessage.getCode() == 1) {
                scanCompleted(scanMessage.getSourcePlugin());
            }
        } else if (message instanceof MetadataBusMessage) {
            MetadataBusMessage metadataMessage = (MetadataBusMessage) message;
            // Only a change to the table that the source plugin reports as its excluded metadata
            // table triggers a recount. Messages from plugins that are not a SourcePlugin are
            // ignored.
            if (metadataMessage.getRefreshablePlugin() instanceof SourcePlugin &&
                    ((SourcePlugin) metadataMessage.getRefreshablePlugin()).getExcludedMetadataTable() == metadataMessage.getTable()) {
                sourcePluginUpdated.onNext(metadataMessage.getRefreshablePlugin().getId());
            }
        } else if (message instanceof MetadataMultipleOperationsBusMessage) {
            MetadataMultipleOperationsBusMessage multipleMessage = (MetadataMultipleOperationsBusMessage) message;
            // Only the first message is forwarded, so a batch refreshes at most one source, even
            // when its messages touch several. An empty batch does nothing.
            if (!multipleMessage.getMetadataBusMessages().isEmpty()) {
                //We pick the first one and simulate the reception of one event
                receiveMessage(multipleMessage.getMetadataBusMessages().get(0));
            }
        }
    }

    private void scanStarted(SourcePlugin plugin) {
        screen.setSourceSyncInProgress(plugin.getId(), true);
    }

    /**
     * The in-progress flag is cleared before the recount is requested, so the redraw that follows
     * reflects the finished scan.
     */
    private void scanCompleted(SourcePlugin plugin) {
        screen.setSourceSyncInProgress(plugin.getId(), false);
        sourcePluginUpdated.onNext(plugin.getId());
    }

    /**
     * Computed synchronously on each call, on the thread that asks for it.
     */
    public int getUnsecuredItems(int id){
        return unprotectedItemsNotifier.computeUnprotectedItemsCount(controller.getRefreshablePluginManager().getSourcePlugin(id));
    }

    public int getSecuredItems(int id){
        SourcePlugin pluginById = controller.getRefreshablePluginManager().getSourcePlugin(id);
        return unprotectedItemsNotifier.computeProtectedItemsCount(pluginById);
    }


    public boolean isUnprotectedItems() {
        return configuration.isSecureStuffHasUnprotectedItem();
    }

    public String thisDeviceHeaderTitleUnsecuredText(){
        return localization.getLanguage("thisDevice_header_title_unsecured");
    }

    public String getHeaderMessageUnsecuredText(){
        return localization.getLanguage("thisDevice_header_message_unsecured");
    }

    public String getHeaderTitleSecuredText(){
        return localization.getLanguage("thisDevice_header_title_secured");
    }

    public String getHeaderMessageSecuredText(){
        return localization.getLanguage("thisDevice_header_message_secured");
    }

    public String getSourcesRowWidgetTagGallery(){
        return galleryRefreshablePlugin.getLabel();
    }

    public String getSourcesRowWidgetTagMusic(){
        return musicRefreshablePlugin.getLabel();
    }

    /**
     * Opening selective upload stops this controller from handling bus messages. They resume only
     * if registerToBusService is called again. The plugin tag is lowercased before it is reported
     * to analytics.
     */
    public void showSelectiveUploadScreen(RefreshablePlugin plugin){
        displayManager.showScreen(Controller.ScreenID.SELECTIVE_UPLOAD_SCREEN_ID, plugin);
        unregisterToBusService();
        screen.reportUploadToAnalytics(plugin.getTag().toLowerCase());
    }

    public void setCheckboxStatus(boolean newCheckboxStatus){
        if(newCheckboxStatus){
            configuration.setSecureStuffAlertCheckBoxEnabled(true);
        }else {
            configuration.setSecureStuffAlertCheckBoxEnabled(false);
        }
        // The flag is written to persistent configuration right away, not batched.
        configuration.save();
        controller.getMainScreenController();
    }

    public String getThisDeviceSourcesTitleCounter(int unsecuredItemsCount){
        return localization.getLanguageWithNumber("thisDevice_body_source_advice_unsecure", unsecuredItemsCount);
    }

    @Override
    public boolean runOnSeparateThread() {
        return true;
    }

    @VisibleForTesting
    protected String getSourceMessage(int pluginId, int securedItemsCount, int unsecuredItemsCount) {
        String advice = null;
        if (securedItemsCount == 0 && unsecuredItemsCount == 0) {
            advice = localization.getLanguage("thisDevice_body_source_advice_none_found_to_secured");
        }
        if (securedItemsCount == 0 && unsecuredItemsCount > 0) {
            advice = localization.getLanguage("thisDevice_body_source_advice_none_secured");
        }
        if (securedItemsCount == 1 && unsecuredItemsCount == 0) {
            advice = localization.getLanguageWithNumber("thisDevice_body_source_full_secured",
                refreshablePluginManager.getSourcePlugin(pluginId).getTag(), 1);
            advice = StringUtil.replaceAll(advice, "${N}", String.valueOf(securedItemsCount));
        }
        if (securedItemsCount > 0 && unsecuredItemsCount == 0) {
            advice = localization.getLanguageWithNumber("thisDevice_body_source_full_secured",
                refreshablePluginManager.getSourcePlugin(pluginId).getTag(), securedItemsCount);
        }
        if (securedItemsCount > 0 && unsecuredItemsCount > 0) {
            advice = localization.getLanguageWithNumber("thisDevice_body_source_advice_secure", securedItemsCount);
        }
        return advice;
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume(Screen screen) {
    }

    @Override
    public void onDestroy() {
        // Disposing ends both redraw subscriptions. After this, ids pushed into the subject no
        // longer reach the screen.
        if (!updateDisposable.isDisposed()) {
            updateDisposable.dispose();
        }
    }

    /**
     * Forces a recount of both sources. A row is redrawn only if its new status differs from the
     * last one and its pending-uploads stream has already emitted.
     */
    public void loadDataFromDb() {
        for (int pluginId : new int[]{RefreshablePluginManager.GALLERY_ID, RefreshablePluginManager.MUSIC_ID}) {
            sourcePluginUpdated.onNext(pluginId);
        }
    }

    protected void updateLabel(final Integer pendingUploads, final PluginBackupStatus pluginBackupStatus) {
        int pluginId = pluginBackupStatus.pluginId();
        int securedItemsCount = pluginBackupStatus.securedCount();
        int unsecuredItemsCount = pluginBackupStatus.unsecuredCount();

        // Pending uploads take priority over the secured and unsecured advice. The counter, icon
        // and buttons still come from the status counts. Example: with pending 3, secured 5 and
        // unsecured 2, the row shows the pending text with 3, a counter of 2, a highlighted icon,
        // and both buttons on.
        String sourceMessage = pendingUploads > 0 ?
            localization.getLanguageWithNumber("thisDevice_body_source_pending_uploads", pendingUploads.intValue()) :
            getSourceMessage(pluginId, securedItemsCount, unsecuredItemsCount);
        screen.setSourceMessage(pluginId, sourceMessage);
        screen.setSourceTitleCounter(pluginId, unsecuredItemsCount);
        screen.setSourceIconBackground(pluginId, unsecuredItemsCount > 0);
        screen.setSourceButtons(pluginId, securedItemsCount > 0, unsecuredItemsCount > 0);
    }

    public void showWatchFoldersSelectionScreen() {
        controller.getDisplayManager().showScreen(Controller.ScreenID.WATCHFOLDER_SELECTION_SCREEN_ID);
    }
}
