/*
 * Shows the entries of a ConfigurationScreenController in a vertical RecyclerView. The controller
 * publishes the entry list through an observable, and each emission installs a new adapter on the
 * main thread. The privacy entry calls back into showPrivacyScreen, which opens the privacy web
 * view with its URL and title.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.gallavio.android.activities.adapter.ConfigurationPageEntryAdapter;
import com.gallavio.client.controller.ConfigurationScreenController;
import com.gallavio.client.controller.Controller;
import com.gallavio.util.RXUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.HashMap;

/**
 * The "more" page of the drawer: contacts, the phone backups (when the user has the feature),
 * settings, help, privacy and about, each opening its screen.
 */
public class AndroidConfigurationScreen extends BasicFragmentBackActivity {

    private RecyclerView entriesView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(Controller.getInstance().getLocalization().getLanguage("sidemenu_more"));
        entriesView = new RecyclerView(this);
        entriesView.setLayoutManager(new LinearLayoutManager(this));
        setContentView(entriesView);

        ConfigurationScreenController screenController = new ConfigurationScreenController(this::showPrivacyScreen);
        // The subscription is added to cd(). observeOn is needed because setAdapter touches the
        // view; errors are only passed to RXUtils.LOG_ERROR.
        cd().add(screenController.getEntriesObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(entries -> entriesView.setAdapter(new ConfigurationPageEntryAdapter(entries)),
                        RXUtils.LOG_ERROR));
    }

    private void showPrivacyScreen(String url, String title) {
        // Passed as screen parameters. With AndroidDisplayManager they become String intent extras
        // under exactly these keys.
        HashMap<String, Object> params = new HashMap<>();
        params.put("PARAM_URL", url);
        params.put("PARAM_TITLE", title);
        Controller.getInstance().getDisplayManager().showScreen(Controller.ScreenID.PRIVACY_WEBVIEW, params);
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.CONFIGURATION_SCREEN_ID;
    }
}
