/*
 * Builds the configuration screen's entry list as an RxJava stream. getEntriesObservable combines
 * a cached contacts entry list, optional phone backup entries and the general entries into one
 * list, in that order. Phone backup entries appear only when the customization enables SMS backup
 * and the user feature repository reports the PHONEBACKUP feature as ACTIVE, and the list is
 * emitted again when that status changes. Each entry's listener opens a screen through the
 * Controller's DisplayManager or, for privacy, through the injected privacy opener.
 */
package com.gallavio.client.controller;

import android.support.annotation.NonNull;

import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.dal.UserFeatureRepository;
import com.gallavio.domain.privacy.PrivacyScreenOpener;
import com.gallavio.sapi.models.features.Feature;
import com.gallavio.util.RxLog;
import com.gallavio.util.StringUtil;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class ConfigurationScreenController {

    private static final String TAG_LOG = ConfigurationScreenController.class.getSimpleName();
    private final PrivacyScreenOpener privacyScreenOpener;
    /**
     * Resolved lazily from UserFeatureRepository.getInstance unless withUserFeatureRepository has
     * set it first.
     */
    private UserFeatureRepository userFeatureRepository;

    public ConfigurationScreenController(PrivacyScreenOpener privacyScreenOpener) {
        this.privacyScreenOpener = privacyScreenOpener;
    }

    public Observable<List<ConfigurationPageEntry>> getEntriesObservable() {
        // Without the SMS backup customization flag the feature repository is never queried, and
        // the result is just the contacts entries followed by the general ones.
        if (!isPhoneBackupEnabled()) {
            return Observable.combineLatest(getPimEntries(), getGeneralEntries(), (pimEntries, generalEntries) -> {
                pimEntries.addAll(generalEntries);
                return pimEntries;
            });
        }
        return Observable.combineLatest(getPimEntries(),
                getPhoneBackupEntriesObservable().startWith(new ArrayList<ConfigurationPageEntry>()),
                getGeneralEntries(),
                (pimEntries, phoneBackupEntries, generalEntries) -> {
                    List<ConfigurationPageEntry> all = new ArrayList<>();
                    all.addAll(pimEntries);
                    all.addAll(phoneBackupEntries);
                    all.addAll(generalEntries);
                    return all;
                }).compose(RxLog.log("COMBINE"));
    }

    private Observable<List<ConfigurationPageEntry>> getPhoneBackupEntriesObservable() {
        return getUserFeatureRepository().getFeature(UserFeatureRepository.UserFeature.PHONEBACKUP)
                .map(feature -> feature.getStatus() == Feature.Status.ACTIVE).distinctUntilChanged()
                .map(this::getPhoneBackupEntries)
                .defaultIfEmpty(new ArrayList<>());
    }

    UserFeatureRepository getUserFeatureRepository() {
        if (userFeatureRepository == null) {
            userFeatureRepository = UserFeatureRepository.getInstance();
        }
        return userFeatureRepository;
    }

    /**
     * Replaces the repository used by later getUserFeatureRepository calls and returns this for
     * chaining.
     */
    public ConfigurationScreenController withUserFeatureRepository(UserFeatureRepository userFeatureRepository) {
        this.userFeatureRepository = userFeatureRepository;
        return this;
    }

    /**
     * A true flag yields the SMS, call log and app list entries in that order; false yields an
     * empty list, which leaves them out of the combined result.
     */
    private List<ConfigurationPageEntry> getPhoneBackupEntries(Boolean isSMSBackupEnabledAsUserFeature) {
        List<ConfigurationPageEntry> list = new ArrayList<>();

        DisplayManager displayManager = Controller.getInstance().getDisplayManager();

        if (isSMSBackupEnabledAsUserFeature) {
            list.add(new ConfigurationPageEntry(ConfigurationPageEntry.Icon.sms, getString("menu_sms"),
                    view -> displayManager.showScreen(Controller.ScreenID.SMS_BACKUP_SCREEN)));
            list.add(new ConfigurationPageEntry(ConfigurationPageEntry.Icon.call_log, getString("menu_calllog"),
                    view -> displayManager.showScreen(Controller.ScreenID.CALL_LOG_BACKUP_SCREEN)));
            list.add(new ConfigurationPageEntry(ConfigurationPageEntry.Icon.app_list, getString("menu_applist"),
                    view -> displayManager.showScreen(Controller.ScreenID.APP_LIST_BACKUP_SCREEN)));
        }
        return list;
    }

    @NonNull
    private Observable<List<ConfigurationPageEntry>> getGeneralEntries() {
        // Settings always comes first and About always comes last. Help is added only when the
        // customization has a non-empty help URL, and Privacy only when the customization flag
        // asks for it, so the list has two to four entries.
        List<ConfigurationPageEntry> list = new ArrayList<>();
        DisplayManager displayManager = Controller.getInstance().getDisplayManager();

        list.add(new ConfigurationPageEntry(ConfigurationPageEntry.Icon.settings, getString("menu_settings"),
                view -> displayManager.showScreen(Controller.ScreenID.SETTINGS_SCREEN_ID)));

        if (StringUtil.isNotNullNorEmpty(Controller.getInstance().getCustomization().getHelpFromUrl())) {
            list.add(new ConfigurationPageEntry(ConfigurationPageEntry.Icon.help, getString("menu_help"),
                    view -> showHelpScreen()));
        }

        if (Controller.getInstance().getCustomization().isPrivacyEntryInConfigurationScreen()) {
            list.add(new ConfigurationPageEntry(ConfigurationPageEntry.Icon.privacy, getString("menu_privacy"),
                    view -> showPrivacyScreen()));
        }

        list.add(new ConfigurationPageEntry(ConfigurationPageEntry.Icon.about, getString("menu_about"),
                view -> displayManager.showScreen(Controller.ScreenID.ABOUT_SCREEN_ID)));

        return Observable.just(list);
    }

    private void showPrivacyScreen() {
        String url = Controller.getInstance().getCustomization().getPrivacyPageUrl();
        String title = Controller.getInstance().getLocalization().getLanguage("privacy_page_title");
        privacyScreenOpener.showPrivacyScreen(url, title);
    }

    /**
     * Cached contacts entry stream. getPimEntries builds it on first use and returns the same
     * Observable, and therefore the same list instance, on every later call.
     */
    Observable<List<ConfigurationPageEntry>> pimEntries;

    private Observable<List<ConfigurationPageEntry>> getPimEntries() {
        if (pimEntries == null) {
            List<ConfigurationPageEntry> list = new ArrayList<>();
            DisplayManager displayManager = Controller.getInstance().getDisplayManager();
            list.add(new ConfigurationPageEntry(ConfigurationPageEntry.Icon.contacts, getString("type__contacts"),
                    view -> displayManager.showScreen(Controller.ScreenID.CONTACTS_SCREEN_ID)));
            pimEntries = Observable.just(list);
            return pimEntries;
        }
        return pimEntries;
    }

    boolean isPhoneBackupEnabled() {
        return Controller.getInstance().getCustomization().isSMSBackupEnabled();
    }

    private void showHelpScreen() {
        Customization customization = Controller.getInstance().getCustomization();
        Localization localization = Controller.getInstance().getLocalization();
        DisplayManager displayManager = Controller.getInstance().getDisplayManager();
        // The help URL is checked again at click time, and an empty URL opens nothing.
        if (StringUtil.isNotNullNorEmpty(customization.getHelpFromUrl())) {
            // Hashtable rejects null values, so a null help callback or title makes put throw
            // NullPointerException.
            Hashtable<String, String> params = new Hashtable<>();
            params.put("PARAM_URL", customization.getHelpFromUrl());
            params.put("PARAM_CALLBACK", customization.getHelpCallback());
            params.put("PARAM_TITLE", localization.getLanguage("helpscreen_title"));
            displayManager.showScreen(Controller.ScreenID.WEB_VIEW_SCREEN_ID, params);
        }
    }

    private String getString(String key) {
        return Controller.getInstance().getLocalization().getLanguage(key);
    }

}
