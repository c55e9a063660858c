/*
 * Merges three inputs into a single trouble status stream: the platform's battery saver status, an
 * auto import trouble flag raised by newAutoImportTrouble, and the most recent trouble the user
 * closed. Any emission is dropped while the credentials check is pending, while automatic import
 * is off, or if that status is saved as closed in Configuration. The instance is a lazily created
 * singleton shared by the dialog and the notification. Each call to getTroubleShootingStatus
 * builds a new combined stream over the same two subjects.
 */
package com.gallavio.android.jobs.media.autoimport.troubleshooting;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.BatteryLevelController;
import com.gallavio.client.controller.Controller;
import com.gallavio.platform.PlatformFactory;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 *
 *  This class is the model of AutoImport trouble resolution helper.
 *
 *  It expose an {@link Observable} that emits trouble statuses
 *  filtered by the relevant domain logic conditions.
 *
 *  Clients of this class report an AutoImport trouble
 *  with call of method {@link #newAutoImportTrouble()}.
 */
public class AutoImportTroubleshootingModel {

    private static final String CONF_KEY_TROUBLE_CLOSED_FORMAT =
            "CONF_KEY_TROUBLE_CLOSED_%s";

    /**
     * The default false gives combineLatest a value at once. Only newAutoImportTrouble writes to
     * it, and it always writes true.
     */
    private final Subject<Boolean> autoImportTrouble = BehaviorSubject.createDefault(false);
    /**
     * startWith in troublesClosedIntents seeds this stream with ALL_RIGHT, so the combination can
     * emit before anything is closed.
     */
    private final Subject<TroubleShootingStatus> troublesClosed = PublishSubject.create();

    private static AutoImportTroubleshootingModel instance;

    public static synchronized AutoImportTroubleshootingModel getInstance() {
        if (instance == null) {
            instance = new AutoImportTroubleshootingModel();
        }
        return instance;
    }

    private AutoImportTroubleshootingModel() {
    }

    /**
     * combineLatest emits only once every source has emitted, so nothing comes out until the
     * battery saver observer emits. The filters read Configuration anew on each emission.
     */
    public Observable<TroubleShootingStatus> getTroubleShootingStatus () {
        return Observable.combineLatest(batterySaverStatusIntents(),
                autoImportTroubleIntents(),
                troublesClosedIntents(),
                this::troubleshooting)
                .filter(this::isUserLoggedIn)
                .filter(this::isAutoImportEnabled)
                .filter(this::isTroubleOpen);
    }

    public void newAutoImportTrouble () {
        autoImportTrouble.onNext(true);
    }

    private Observable<TroubleShootingStatus> troublesClosedIntents () {
        return troublesClosed.startWith(TroubleShootingStatus.ALL_RIGHT);
    }

    private Observable<Boolean> autoImportTroubleIntents () {
        return autoImportTrouble;
    }

    private Observable<BatteryLevelController.BatterySaverStatus> batterySaverStatusIntents () {
        return PlatformFactory.getBatteryLevelController().getBatterySaverStatusObserver();
    }

    /**
     * Closes the trouble.
     * <p>
     * Uses the Configuration to remember that the exposed
     * trouble must be closed.
     */
    public void closeTrouble (TroubleShootingStatus status) {
        // The closed flag is saved before the status is emitted. That way the isTroubleOpen filter
        // already sees it when the emission makes subscribers recompute.
        Configuration conf = Controller.getInstance().getConfiguration();
        conf.saveBooleanKey(String.format(CONF_KEY_TROUBLE_CLOSED_FORMAT, status.toString()), true);
        conf.save();
        troubleClosed(status);
    }

    private void troubleClosed (TroubleShootingStatus trouble) {
        troublesClosed.onNext(trouble);
    }


    /**
     * Battery saver ON gives BATTERY_SAVER_TROUBLE. OFF gives AUTO_IMPORT_TROUBLE if the flag is
     * true, otherwise ALL_RIGHT, and any other value gives ALL_RIGHT. If the last closed trouble
     * equals the computed one, the result is ALL_RIGHT. For example, with battery saver ON and
     * BATTERY_SAVER_TROUBLE just closed, the result is ALL_RIGHT.
     */
    private TroubleShootingStatus troubleshooting (BatteryLevelController.BatterySaverStatus batterySaverStatus,
            Boolean autoImportTrouble, TroubleShootingStatus trouble) {
        TroubleShootingStatus status;
        switch (batterySaverStatus) {
            case ON: status = TroubleShootingStatus.BATTERY_SAVER_TROUBLE;
                break;
            case OFF:
                if (autoImportTrouble) {
                    status = TroubleShootingStatus.AUTO_IMPORT_TROUBLE;
                } else {
                    status = TroubleShootingStatus.ALL_RIGHT;
                }
                break;
            default: status = TroubleShootingStatus.ALL_RIGHT;
                break;
        }

        if (status.equals(TroubleShootingStatus.ALL_RIGHT)) {
            return status;
        }

        if (trouble.equals(status)) {
            return TroubleShootingStatus.ALL_RIGHT;
        }

        return status;
    }

    /**
     * A pending credentials check counts as not logged in. The status itself is not used.
     */
    private boolean isUserLoggedIn (TroubleShootingStatus ignored) {
        return !Controller.getInstance().getConfiguration().isCredentialsCheckPending();
    }

    private boolean isAutoImportEnabled (TroubleShootingStatus ignored) {
        return Controller.getInstance()
                .getConfiguration()
                .isAutomaticImportItemsIntoDigitalLife();
    }

    private boolean isTroubleOpen (TroubleShootingStatus status) {
        return !isTroubleClosed(status);
    }

    /**
     * Statuses that were never closed read as false, so they count as open.
     */
    private boolean isTroubleClosed (TroubleShootingStatus status) {
        Configuration conf = Controller.getInstance().getConfiguration();
        return conf.loadBooleanKey(String.format(CONF_KEY_TROUBLE_CLOSED_FORMAT,
                status.toString()), false);
    }

}
