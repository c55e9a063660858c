/*
 * Base for the screen where a user picks items of one source to upload; a platform subclass
 * supplies the view through showWidgetPlatform, which initScreen stores. Most other methods
 * forward to that view's controller, so they need initScreen to have run first. An upload goes
 * through the bandwidth saver. On either continue or cancel, the selected items are imported,
 * handed to an UploadAndNotifyTrigger on the io scheduler, and the screen is hidden. Lifecycle
 * calls pause, resume and destroy the view, and swap or clear the screen reference used for
 * messages and hiding.
 */
package com.gallavio.client.controller;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.transfer.upload.PendingUploadRepository;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.SelectiveUploadScreen;
import com.gallavio.client.ui.Widget;
import com.gallavio.client.ui.view.SelectiveUploadView;
import com.gallavio.concurrent.TaskExecutor;
import com.gallavio.util.RXUtils;

import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.Objects;
import java.util.Vector;

/**
 * SelectiveUploadScreenController is the controller for the screen allowing the user to browse the items of
 * a source and to select those which have to be uploaded.
 */
public abstract class SelectiveUploadScreenController implements ScreenController {

    private static final String TAG_LOG = "SelectiveUploadScreenController";

    protected SelectiveUploadScreen screen;
    protected Controller controller;
    protected SelectiveUploadView selectiveUploadView;
    protected SourcePlugin sourcePlugin;
    protected Localization localization;
    protected DisplayManager displayManager;
    protected TaskExecutor taskExecutor;
    /**
     * Passed in by the constructor and not used by the methods of this class.
     */
    protected final PendingUploadRepository pendingUploadRepository;

    protected SourcePlugin getSourcePlugin() {
        return sourcePlugin;
    }

    protected TaskExecutor getTaskExecutor() {
        return taskExecutor;
    }

    public SelectiveUploadScreenController(SelectiveUploadScreen screen,
                                           Controller controller,
                                           SourcePlugin sourcePlugin,
                                           PendingUploadRepository pendingUploadRepository) {
        this.screen = screen;
        this.sourcePlugin = sourcePlugin;
        this.controller = controller;
        this.localization = controller.getLocalization();
        this.displayManager = controller.getDisplayManager();
        this.taskExecutor = new TaskExecutor();
        this.pendingUploadRepository = pendingUploadRepository;
        // Subclasses reach this single-thread executor through getTaskExecutor.
        getTaskExecutor().setMaxThreads(1);
    }

    /**
     * Method to be called to initialize the screen and start to show the widgets.
     *
     * @param lazyLoad not used here
     */
    public void initScreen(boolean lazyLoad) {
        // The cast throws if the subclass returns a Widget that is not a SelectiveUploadView.
        selectiveUploadView = (SelectiveUploadView) showWidgetPlatform();
    }

    /**
     * Show the appropriate SelectiveUploadView-derived class for this platform.
     */
    protected abstract Widget showWidgetPlatform();

    protected void setSelectiveUploadScreen(SelectiveUploadScreen screen) {
        this.screen = screen;
    }

    public void onPause() {
        if (selectiveUploadView != null) {
            selectiveUploadView.pause();
        }
    }

    public void onResume(Screen screen) {
        // Each resume replaces the screen reference with the screen being resumed, and onDestroy
        // sets it to null. Messages and hideScreen therefore target the screen most recently
        // resumed. The cast requires a SelectiveUploadScreen.
        setSelectiveUploadScreen((SelectiveUploadScreen)screen);
        if (selectiveUploadView != null) {
            selectiveUploadView.resume();
        }
        // Redisplays the last crouton message on the resumed screen.
        controller.getDisplayManager().showLastCrouton();
    }

    public void onDestroy() {
        // remove reference of the screen
        setSelectiveUploadScreen(null);
        if (selectiveUploadView != null) {
            selectiveUploadView.destroy();
        }
    }

    /**
     * Returns false while no view exists. This method does not check whether the view's controller
     * is null.
     */
    public boolean onSearchPressed() {
        if (selectiveUploadView != null) {
            return selectiveUploadView.getController().onSearchPressed();
        } else {
            return false;
        }
    }

    public boolean supportsSearchFilter() {
        // Unlike the forwarding methods below, this tolerates both a missing view and a missing
        // view controller.
        if(selectiveUploadView == null || selectiveUploadView.getController() == null) {
            return false;
        }
        return selectiveUploadView.getController().supportsSearchFilter();
    }


    /**
     * This and the following forwarders dereference the view and its controller directly, so they
     * need initScreen to have run first.
     */
    public void selectAllItems() {
        selectiveUploadView.getController().selectAllItems();
    }

    public void unselectAllItems() {
        selectiveUploadView.getController().unselectAllItems();
    }

    public int countSelectedItems() {
        return selectiveUploadView.getController().getSelectedItemsCount();
    }

    public void cancelFilter() {
        selectiveUploadView.getController().cancelFilter();
    }

    public boolean isFilteredBySearch() {
        return selectiveUploadView.getController().isFilteredBySearch();
    }

    public void setMultiSelectEnabled(boolean state) {
        selectiveUploadView.getController().setMultiSelectEnabled(state);
    }

    //call every time a new illicit item has been selected
    public void onNewSelectedIllicitItems() {
        // Zero selected illicit items shows nothing. Exactly one shows the singular error, but
        // only if its tuple still exists in the excluded metadata table. Two or more show the
        // plural error without any lookup.
        int howManyIllicitItemsSelected = selectiveUploadView.getController().getSelectedIllicitItemsCount();
        if (howManyIllicitItemsSelected == 1) {
            Vector<Long> illicitItems = selectiveUploadView.getController().getSelectedIllicitItemsIds();
            if (!illicitItems.isEmpty()) {
                Long id = illicitItems.firstElement();
                //item might not exists anymore in repository
                if (MediaMetadataUtils.retrieveItemTuple(id, getSourcePlugin().getExcludedMetadataTable()) != null) {
                    String errorMessage = localization.getLanguageWithSource("illicit_item_share_error_long", getSourcePlugin().getTag());
                    controller.getDisplayManager().showMessage(screen, errorMessage);
                }
            }
        } else if (howManyIllicitItemsSelected > 1) {
            String errorMessage = localization.getLanguageWithSource("illicit_items_share_error_long", getSourcePlugin().getTag());
            controller.getDisplayManager().showMessage(screen, errorMessage);
        }
    }

    public void uploadSelectedItems() {
        // The largest selected size is captured once, before the bandwidth check. For example,
        // with a 50 MB maxSize and a 20 MB limit, transfersItemsBiggerThan returns true.
        final long maxSize = selectiveUploadView.getController().getSelectedItemsMaxSize();
        BandwidthSaverController.ContinueTask continueTask = new BandwidthSaverController.ContinueTask() {
            @Override
            public void run(boolean canUseNetworkNow) {
                // The upload itself starts on the io scheduler when the import emits its ids.
                // hideScreen is called right after subscribing and does not wait for it.
                selectiveUploadView.getController()
                    .importSelectedItems()
                    .observeOn(Schedulers.io())
                    .subscribe(items -> startItemsUpload(items, canUseNetworkNow), RXUtils.LOG_ERROR);
                controller.getDisplayManager().hideScreen(screen);
            }

            @Override
            public boolean transfersItemsBiggerThan(long sizeLimitInBytes) {
                return (maxSize > sizeLimitInBytes);
            }
        };

        // Cancelling still imports the items and queues the upload, but with uploadNow false, and
        // tells the user it will happen on the next Wi-Fi connection.
        BandwidthSaverController.CancelTask cancelTask = () -> {
            selectiveUploadView.getController()
                    .importSelectedItems()
                    .observeOn(Schedulers.io())
                    .subscribe(items -> startItemsUpload(items, false), RXUtils.LOG_ERROR);
            controller.getDisplayManager().showMessage(screen, localization.getLanguage("upload_will_take_place_upon_next_wifi"));
            controller.getDisplayManager().hideScreen(screen);
        };
        controller.getBandwidthSaverController().performTaskUnderBandwidthSaverControl(screen,
                continueTask,
                cancelTask,
                false,
                true,
                false);
    }

    private void startItemsUpload(List<Long> importedItems, boolean uploadNow) {
        final UploadAndNotifyTrigger uploadTrigger = new UploadAndNotifyTrigger(controller);
        // The action receives a copy of the imported ids as a Vector. Its commit clears the
        // bandwidth saver's operations-needed flag.
        uploadTrigger.start(Objects.requireNonNull(uploadTrigger).new ActionToPerformAfterUpload(getSourcePlugin(), new Vector<Long>(importedItems)) {
            @Override
            protected void commit() {
                controller.getBandwidthSaverController().setOperationsNeeded(false);
            }
        }, uploadNow);
    }

    public boolean onBackPressed() {
        // The view controller handles the back press first. The screen is hidden only when the
        // view controller does not consume it. This method always reports the press as handled.
        if (!selectiveUploadView.getController().onBackPressed()) {
            displayManager.hideScreen(screen);
        }
        return true;
    }

    //return if all items on the screen are selected for upload
    public boolean areAllItemsFromScreenSelected() {
        //no media screen has been initialized yet, so nothing has been selected
        if (selectiveUploadView.getController() == null) {
            return false;
        } else {
            return selectiveUploadView.getController().areAllItemsSelected();
        }
    }

    //return true if there is at least one item selected to be uploaded
    public boolean areSomeItemsFromScreenSelected() {
        boolean isSelected = false;
        //no media screen has been initialized yet, so nothing has been selected
        if (selectiveUploadView.getController() != null) {
            // A positive selected count means at least one item is selected; it stays false while
            // no view controller exists.
            isSelected = selectiveUploadView.getController().getSelectedItemsCount() > 0;
        }
        return isSelected;
    }
}
