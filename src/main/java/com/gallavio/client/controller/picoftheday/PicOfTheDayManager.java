/*
 * Entry point for the pic-of-the-day features, combining the repository, the network task executor
 * and the gallery plugin. Imports are scheduled as ImportPicOfTheDayTask, either plain or for
 * sharing; the sharing variant suppresses the already-imported message and reports the gallery id
 * through a callback. Discard and undiscard each run on a new thread and post
 * PicOfTheDayUpdateUIMessage on the bus after the repository call succeeds. Read methods block on
 * the repository, and the new/old flag methods log repository exceptions instead of throwing.
 */
package com.gallavio.client.controller.picoftheday;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.PicOfTheDayUpdateUIMessage;
import com.gallavio.client.engine.NetworkTaskExecutor;
import com.gallavio.client.entity.MetadataBasicInfo;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.dal.IPicOfTheDayRepository;
import com.gallavio.dal.PicOfTheDayRepository;
import com.gallavio.functional.Consumer;
import com.gallavio.storage.QueryResult;
import com.gallavio.util.Log;
import com.gallavio.util.bus.Bus;

import io.reactivex.Maybe;

public class PicOfTheDayManager {
    private static final String TAG_LOG = PicOfTheDayManager.class.getSimpleName();

    private final IPicOfTheDayRepository picOfTheDayRepository;
    private final NetworkTaskExecutor networkTaskExecutor;
    private final SourcePlugin galleryPlugin;

    public static PicOfTheDayManager getNewInstance() {
        Controller controller = Controller.getInstance();
        SourcePlugin plugin = controller.getRefreshablePluginManager().getSourcePlugin(RefreshablePluginManager.GALLERY_ID);            
        return new PicOfTheDayManager(PicOfTheDayRepository.getNewInstance(), controller.getNetworkTaskExecutor(), plugin);
    }

    /**
     * Package-private so that dependencies can be injected; getNewInstance supplies the real ones
     * from Controller.
     */
    PicOfTheDayManager(IPicOfTheDayRepository picOfTheDayRepository, 
                       NetworkTaskExecutor networkTaskExecutor,
                       SourcePlugin galleryPlugin) {
        this.picOfTheDayRepository = picOfTheDayRepository;
        this.networkTaskExecutor = networkTaskExecutor;
        this.galleryPlugin = galleryPlugin;
    }

    public void importPicOfTheDayAsync() {
        ImportPicOfTheDayTask task = ImportPicOfTheDayTask.getNewInstance();
        Log.info(TAG_LOG, () -> "Going to schedule the import pic of the day task");
        scheduleTask(task);
    }

    public void importPicOfTheDayForSharingAsync(Consumer<Long> callbackOnImported) {
        ImportPicOfTheDayTask task = ImportPicOfTheDayTask.getNewInstance()
                                         .withCallbackOnImported(callbackOnImported)
                                         .withImportedMessagesDisabled();
        Log.info(TAG_LOG, () -> "Going to schedule the import pic of the day task for sharing");
        scheduleTask(task);        
    }

    public MetadataBasicInfo getPicOfTheDay() throws Exception {
        Maybe<MetadataBasicInfo> maybePicOfTheDay = picOfTheDayRepository.getPicOfTheDay();        
        // An empty Maybe becomes null. The Maybe is subscribed twice, once for isEmpty and once
        // for the value.
        return (maybePicOfTheDay.isEmpty().blockingGet()) ? null : maybePicOfTheDay.blockingGet();
    }

    public boolean updatePicOfTheDay() throws Exception {
        // Returns true when the repository currently yields a pic of the day.
        return getPicOfTheDay() != null;
    }

    /**
     * onDone runs in finally on the worker thread, whether the discard succeeded or failed; the UI
     * message is sent only on success.
     */
    public void discardPicOfTheDayAsync(Runnable onDone) {
        new Thread(() -> {
            try {
                picOfTheDayRepository.discardCurrentPicOfTheDay();
                sendMessageToUpdateUI();
            } catch (Exception ex) {
                Log.error(TAG_LOG, () -> "Error discarding the pic of the day", ex);
            } finally {
                if (onDone != null) {
                    onDone.run();
                }
            }
        }).start();
    }

    /**
     * There is no completion callback, and a failure is only logged, so the UI is not told to
     * update.
     */
    public void undiscardPicOfTheDayAsync() {
        new Thread(() -> {
            try {
                picOfTheDayRepository.undiscardCurrentPicOfTheDay();
                sendMessageToUpdateUI();
            } catch (Exception ex) {
                Log.error(TAG_LOG, () -> "Error undoing the discard of the pic of the day", ex);
            } 
        }).start();
    }

    public long getIdOfItemNearPicOfTheDay() throws Exception {
        // Reads the cached pic of the day and returns the key of the first gallery item with the
        // same creation date. It throws when there is no cached pic or no such item.
        MetadataBasicInfo currentPicOfTheDay = picOfTheDayRepository.getPicOfTheDayFromCache().blockingGet();        
        if (currentPicOfTheDay == null) {
            throw new Exception("Cannot execute getIdOfItemNearPicOfTheDay: pic of the day is not present");
        }

        QueryResult qrNear = null;
        try {
            qrNear = galleryPlugin.getItemsWithSameCreationDate(currentPicOfTheDay.getCreationDate());
            if (qrNear != null && qrNear.getCount() != 0) {
                return (Long)qrNear.nextElement().getKey();
            } else {
                throw new Exception("Cannot execute getIdOfItemNearPicOfTheDay: query result is null or empty");
            }
        } finally {
            // The query result is closed on every path, including the throwing ones.
            if (qrNear != null) qrNear.close();
        }
    }

    public boolean isCurrentPicOfTheDayNew() {
        try {
            // A repository error is logged and reported as false.
            return picOfTheDayRepository.isCurrentPicOfTheDayNew();
        } catch (Exception e) {
            Log.error(TAG_LOG, () -> "Error in isCurrentPicOfTheDayNew", e);
            return false;
        }        
    }

    public void setCurrentPicOfTheDayAsOld() {
        try {
            picOfTheDayRepository.setCurrentPicOfTheDayAsOld();
        } catch (Exception e) {
            Log.error(TAG_LOG, () -> "Error in setCurrentPicOfTheDayAsOld", e);
        }        
    }

    private void scheduleTask(ImportPicOfTheDayTask task) {
        // Both import variants are scheduled here with the same fixed arguments.
        networkTaskExecutor.scheduleTaskWithPriority(task, 90, 10);
    }

    private void sendMessageToUpdateUI() {
        Bus.getInstance().sendMessage(new PicOfTheDayUpdateUIMessage());
    }
}
