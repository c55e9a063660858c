package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.IntroduceYourselfUtil;
import com.jazz.androidsync.R;

/**
 * Fragment responsible to manage the views and processes from family plan creation.
 *
 * @see Screen
 */

public class FamilyCreateFragment extends BasicFragment {

    private Configuration mConfiguration;
    private CheckBox      mFamilyAlertCheckBox;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frafamilycreate, container, false);

        // Read here because initAlertCheckbox needs it and is called from this method.
        mConfiguration = Controller.getInstance().getConfiguration();

        Button createFamilyButton = (Button) rootView.findViewById(R.id.frafamilycreate_button);
        createFamilyButton.setOnClickListener(v -> onCreateButtonClick());

        mFamilyAlertCheckBox = (CheckBox) rootView.findViewById(R.id.frafamilycreate_sidemenu_alert_checkbox);
        initAlertCheckbox();

        return rootView;
    }

    /**
     * Initialize the Alert CheckBox. Set the check status from configuration parameter, and a
     * on click listener to save the boolean parameter in the configuration.
     */
    private void initAlertCheckbox() {
        // The stored state is applied before the listener is attached, so this initial setChecked
        // does not trigger a save.
        mFamilyAlertCheckBox.setChecked(mConfiguration.isFamilyCreateSidemenuAlertCheckBoxStatusEnabled());
        mFamilyAlertCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Every toggle is persisted at once.
            mConfiguration.setFamilyCreateSidemenuAlertCheckBoxStatusEnabled(isChecked);
            mConfiguration.save();
        });
    }

    /**
     * Method called when the create button is clicked.
     * If a connection is available, shows the introduce yourself step before
     * opening the intermediate screen.
     */
    private void onCreateButtonClick() {
        String language = Controller.getInstance().getLocalization().getLanguage("no_connection_toast");
        // When offline this shows the given message itself and returns false, so nothing further
        // happens.
        boolean isConnectionAvailable = Controller.getInstance().
            getDisplayManager().
            isConnectionAvailableOrDisplayMessage((Screen) getContainerUiScreen(), language);

        if ( isConnectionAvailable ) {
            // The intermediate screen opens only from this callback, after the introduce-yourself
            // step.
            IntroduceYourselfUtil.getNewInstance().showIntroduceYourselfForAction((Screen) getContainerUiScreen(), 131,
                () -> showIntermediateScreen());
        }
    }

    private void showIntermediateScreen() {
        Controller.getInstance().
            getDisplayManager().
            showScreenForResult(Controller.ScreenID.FAMILY_INVITATION_INTERMEDIATE_SCREEN, null,
                137,
                (Screen) getContainerUiScreen());
    }
}
