/*
 * Asks the user for an email address, while EmailRequestScreenController owns the logic. The
 * activity sets up the toolbar and the email field, then forwards setup, the continue tap and back
 * presses to the controller, which reads and writes the field through getEmail and setEmail. When
 * the controller calls goToNextScreen, the activity asks the startup flow for the next intent,
 * starts it and finishes itself.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.controller.AndroidController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.EmailRequestScreenController;
import com.gallavio.client.ui.EmailRequestScreen;
import com.gallavio.platform.font.FontUtils;
import com.gallavio.ui.CompositionRoot;
import com.jazz.androidsync.R;

public class AndroidEmailRequestScreen extends ScreenBasicFragmentActivity implements EmailRequestScreen {

    private EditText emailEditField;
    private EmailRequestScreenController emailRequestScreenController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AndroidController controller = AppInitializer.i(this).getController();

        setContentView(R.layout.actemailrequest);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        emailEditField = (EditText) findViewById(R.id.emailrequestscreen_lblemail);
        // Combines text input with the email-address variation, so the keyboard offers
        // email-friendly keys.
        emailEditField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        final Button continueButton = (Button) findViewById(R.id.emailrequestscreen_btncontinue);
        // The listener uses the controller assigned a few lines below. That works because a click
        // can only arrive after onCreate has returned.
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emailRequestScreenController.continuePressed();
            }
        });

        emailRequestScreenController = new EmailRequestScreenController(this, controller);
        // initScreen runs after emailEditField is assigned, so any setEmail call it makes finds
        // the field.
        emailRequestScreenController.initScreen();
    }

    @Override
    public void goToNextScreen() {
        // Set startup flow and proceed to the next screen
        Intent nextScreenIntent = CompositionRoot.getStartupFlowIntentSupplier(true).getIntentForNextScreen(getScreenId(), this);

        CompositionRoot.getNavigationManager().startActivity(this, nextScreenIntent);
        // Finishing removes this screen from the back stack, so pressing back on the next screen
        // does not return here.
        this.finish();
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.EMAIL_REQUEST_SCREEN_ID;
    }

    @Override
    public String getEmail() {
        return emailEditField.getText().toString();
    }

    @Override
    public void setEmail(String email) {
        emailEditField.setText(email);
    }

    @Override
    public void onBackPressed() {
        // The controller gets the first chance to handle back. The default behavior runs only when
        // it returns false.
        if (!emailRequestScreenController.backPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The font is applied in onPostCreate, after onCreate has installed the toolbar as the
        // action bar.
        FontUtils.setToolbarCustomFont(toolbar, this);
    }

    @Override
    public Activity getUiScreen() {
        return this;
    }
}
