package com.gallavio.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.Screen;
import com.jazz.androidsync.R;

/**
 * Main activity used in the Expand Your Phone flow
 */
public class ExpandPhoneActivity extends ScreenBasicFragmentActivity
                                 implements Screen  {

    private static final String TAG_LOG = ExpandPhoneActivity.class.getSimpleName();

    public static final String BUNDLE_KEY_FORCE = "should_force_flow";

    protected ExpandPhoneFragment expandPhoneFragment;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_expand_phone);

        AppInitializer.i(getApplicationContext());

        // The fragment is added only on first creation. After recreation the FragmentManager
        // restores the existing one, and expandPhoneFragment is looked up from it.
        if (savedInstanceState == null) {

            expandPhoneFragment = new ExpandPhoneFragment();

            if (getIntent().getExtras() != null) {
                Bundle args = new Bundle();
                // Only the force flag is forwarded from the intent extras, and it defaults to
                // false. Without extras the fragment gets no arguments.
                args.putBoolean(BUNDLE_KEY_FORCE,
                    getIntent().getExtras().getBoolean(BUNDLE_KEY_FORCE, false));
                expandPhoneFragment.setArguments(args);
            }

            getSupportFragmentManager().beginTransaction().add(R.id.expandphone_container, expandPhoneFragment).commit();
        } else {
            expandPhoneFragment = (ExpandPhoneFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.expandphone_container);
        }

        if (getSupportActionBar() != null) {
            // Up is enabled here and handled in onOptionsItemSelected.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Injects here custom behavior to provide custom navigate up behavior for some the use cases.
     *
     * @param item NavigationId in we want to perform different logic.
     * @return true, if the action was performed. False otherwise
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up behaves like Back, so it returns to the previous screen instead of a declared
            // parent.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.EXPAND_PHONE_SCREEN_ID;
    }

    /**
     * Handle here all the click listeners of the activity view.
     */
    public void handleViewClicked(View view) {
        // The two ids are checked separately. Both branches use the controller held by
        // expandPhoneFragment.
        if(view.getId() == R.id.expandphone_alert_checkbox){
            CheckBox chb = (CheckBox)view;
            expandPhoneFragment.getExpandPhoneController().onCheckboxClicked(chb.isChecked());
        }
        if(view.getId() == R.id.expandphone_learn_more_label){
            expandPhoneFragment.getExpandPhoneController().onLearnMoreClicked();
        }
    }

    public Activity getUiScreen() {
        return this;
    }

}
