/*
 * Looks up the service named in the intent and closes at once if it is unknown. Otherwise it shows
 * a padded scrolling column of three texts from ServiceViewConnectionScreenController: the intro,
 * the account name and the description. The single menu entry hands the disconnect to that
 * controller, whose result arrives in setAccountDisconnectionResult. That result is set without
 * finishing the activity, so the caller receives it when the screen closes.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ServiceViewConnectionScreenController;
import com.gallavio.client.services.Service;
import com.gallavio.client.ui.ServiceInfoScreen;

/**
 * The connection of one external service (SERVICE_NAME_PARAM): the account it is connected with
 * and the menu entry that disconnects it. The caller gets RESULT_ACCOUNT_DISCONNECTED back.
 */
public class AndroidServiceInfoScreen extends BasicFragmentBackActivity implements ServiceInfoScreen {

    public static final String SERVICE_NAME_PARAM = "SERVICE_NAME_PARAM";
    public static final String RESULT_ACCOUNT_DISCONNECTED = "RESULT_ACCOUNT_DISCONNECTED";

    /**
     * The item id that onOptionsItemSelected matches to start the disconnect.
     */
    private static final int MENU_DISCONNECT = 1;

    private ServiceViewConnectionScreenController screenController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Controller controller = Controller.getInstance();
        Service service = controller.getExternalServices().getService(getIntent().getStringExtra(SERVICE_NAME_PARAM));
        // screenController stays null on this path, which is why onDestroy checks it.
        if (service == null) {
            finish();
            return;
        }
        screenController = new ServiceViewConnectionScreenController(this, service, controller);
        setTitle(screenController.getScreenTitle());

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels; at density 2.0 this gives 32 px, and the cast truncates any
        // fraction.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        addText(layout, screenController.getIntroText());
        addText(layout, screenController.getAccountName());
        addText(layout, screenController.getDescriptionText());

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(layout);
        setContentView(scrollView);
    }

    private void addText(LinearLayout layout, String text) {
        TextView textView = new TextView(this);
        textView.setText(text);
        layout.addView(textView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_DISCONNECT, Menu.NONE, Controller.getInstance().getLocalization()
                .getLanguage("service_viewconnection_screen_menu_disconnect"));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_DISCONNECT) {
            screenController.disconnectMenuOptionSelected();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called from the controller's disconnect thread.
     */
    @Override
    public void setAccountDisconnectionResult(boolean disconnected) {
        Intent result = new Intent();
        result.putExtra(RESULT_ACCOUNT_DISCONNECTED, disconnected);
        // RESULT_OK is set even when disconnected is false; the extra carries the outcome. The
        // screen stays open.
        setResult(Activity.RESULT_OK, result);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when onCreate finished early because the service was unknown.
        if (screenController != null) {
            screenController.onDestroy();
        }
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SERVICE_VIEW_CONNECTION_SCREEN_ID;
    }
}
