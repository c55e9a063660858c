package com.gallavio.client.ui;

import android.app.Activity;
import android.os.Bundle;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.DialogOption;
import com.gallavio.client.controller.NotificationData;
import com.gallavio.client.controller.OpenItemScreenController;
import com.gallavio.client.controller.QueryResultProvider;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.Label;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

/**
 * Interface to be implemented by different platforms (mobile, tv, etc.)
 * 
 */
public interface DisplayManager extends OpenItemScreenController.ActionBarListener {

    /**
     * Key used to pass the id of the item to open.
     */
    String ITEM_ID_PARAM = "id";
    /**
     * Key used to pass the RefreshablePlugin in a Bundle
     */
    String REFRESHABLE_PLUGIN_ID_PARAM = "REFRESHABLE_PLUGIN_ID_PARAM";

    /**
     * Key used to pass the QueryResultProvider used to open the item in a Bundle
     */
    String OPEN_ITEM_QUERY_RESULT_PROVIDER_PARAM = "OPEN_ITEM_QUERY_RESULT_PROVIDER_PARAM";
    /**
     * Bundle or map keys for passing screen parameters.
     */
    String PARENT_VIEW_PARAM = "PARENT_VIEW_PARAM";
    String SERVICE_NAME_PARAM = "SERVICE_NAME_PARAM";
    /**
     * The EXTRA_LABEL_ keys carry a label's name, id, origin and notification type.
     */
    String EXTRA_LABEL_NAME = "EXTRA_LABEL_NAME";
    String EXTRA_LABEL_ID = "EXTRA_LABEL_ID";
    String EXTRA_LABEL_ORIGIN = "EXTRA_LABEL_ORIGIN";
    String EXTRA_LABEL_NOTIFICATION_TYPE = "EXTRA_LABEL_NOTIFICATION_TYPE";

    /**
     * Typed as Object so each platform returns its own screen type.
     */
    Object getCurrentUiScreen();

    /**
     * Shows a screen
     * @param id Specifies the screen. See Controller.ScreenID
     */
    void showScreen(Controller.ScreenID id);

    /**
     * Maps a screen id to the platform class that implements it.
     */
    Class<?> getScreenClass(Controller.ScreenID id);

    /**
     * Shows a screen
     * @param id Specifies the screen. See Controller.ScreenID
     * @param initBundle Data to initialize the screen (null for no initialization data)
     */
    void showScreen(Controller.ScreenID id, Bundle initBundle);

    /**
     * Shows the edit fragment of the RefreshablePlugin
     *
     * @param refreshablePlugin The RefreshablePlugin
     */
    void showScreen(Controller.ScreenID id, RefreshablePlugin refreshablePlugin);

    /**
     * fromWidget is the widget the item is opened from.
     */
    void showOpenItemScreen(RefreshablePlugin refreshablePlugin, QueryResultProvider queryResultProvider, int itemId, Widget fromWidget);

    /**
     * Opens a screen by its class rather than by ScreenID.
     */
    void showScreen(Class<? extends Screen> clazz, Bundle initBundle);

    /**
     * Shows a screen
     * @param id Specifies the screen. See Controller.ScreenID
     * @param initParams a hash of parameters needed to initialize the screen
     */
    void showScreen(Controller.ScreenID id, Hashtable<String,String> initParams);

    /**
     * Unlike the Hashtable overload, values here may be any Object.
     */
    void showScreen(Controller.ScreenID id, Map<String,Object> initParams);

    /**
     * Combines a plugin with extra initialization parameters.
     */
    void showScreen(Controller.ScreenID id, RefreshablePlugin plugin, Map<String,Object> initParams);
    /**
     * Chooses the target by an action string and a set of categories.
     */
    void showScreen(Controller.ScreenID id, String action, Set<String> categories);
    /**
     * fadeIn asks for a fade-in when the screen opens.
     */
    void showScreen(Controller.ScreenID id, boolean fadeIn);

    /**
     * Open a screen as a result of an activity. In most implementations this is
     * compatible with showScreen but some implementations might create special
     * animation at the beginning
     * 
     * @param id
     * @param parent
     */
    void showScreenFromParent(Controller.ScreenID id, Screen parent, Map<String, Object> initParams);
    /**
     * Same as above, carrying a plugin instead of a parameter map.
     */
    void showScreenFromParent(Controller.ScreenID id, RefreshablePlugin plugin, Screen parent);
    /**
     * Same as above, with no parameters.
     */
    void showScreenFromParent(Controller.ScreenID id, Screen parent);

    /**
     * Opens a screen and register a listener (identified by the request code)
     * which will be called when the subscreen is closed
     * 
     * @param id
     * @param initParams
     * @param requestCode
     * @param listener
     */
    void showScreenForResult(Controller.ScreenID id, Map<String, Object> initParams, int requestCode,
            Screen listener);
    
    /**
     * Same as above, but the result goes to a Widget instead of a Screen.
     */
    void showScreenForResult(Controller.ScreenID id, Map<String, Object> initParams, int requestCode,
            Widget listener);
    
    void showScreenForRunnable(Controller.ScreenID id, Map<String, Object> initParams, int requestCode,
            Screen listener, Runnable runnable);

    /**
     * Free-text report to the monitor.
     */
    void reportToMonitor(String log);
    /**
     * Report with a category id and key-value properties.
     */
    void reportToMonitor(String categoryId, HashMap<String,String> properties);
    default void reportToMonitor(String categoryId, Map<String,String> properties) {
        reportToMonitor(categoryId, new HashMap<String,String>(properties));
    }

    // ******************************************************
    // Methods to display dialog messages to the user
    //
    void showMessage(String message);

    /**
     * Shows the message over the given parent screen.
     */
    void showMessage(Screen parent, String message);

    /**
     * The returned id must be passed to dismissProgressDialog with the same parent.
     */
    int showProgressDialog(Activity parent, String message);

    int showProgressDialog(Screen parent, String message);

    /**
     * onCancel runs if the user cancels the dialog.
     */
    int showProgressDialog(Screen parent, String message, Runnable onCancel);

    void dismissProgressDialog(Activity parent, int dialogId);

    void dismissProgressDialog(Screen parent, int dialogId);

    /**
     * dialogId is the value returned by promptMultiChoiceSelection or promptSelection.
     */
    void dismissSelectionDialog(Screen parent, int dialogId);

    /* Child of this interface have to implement this */
    interface MultipleSelectionClickListener {
        /**
         * The dialog is passed as Object to keep this interface platform-neutral.
         */
        public void onPositiveButtonClick(Object dialog);
        public void onNegativeButtonClick(Object dialog);
        /**
         * which is the item index in the items array; isChecked is its new state.
         */
        public void onSelectionClick(Object dialog, int which, boolean isChecked);
    }

    /**
     * checkedItems gives the initial state of items at the same index. The returned id is what
     * dismissSelectionDialog takes.
     */
    int promptMultiChoiceSelection(Screen screen, String title, String negativeString,
            String positiveString, String[] items, boolean[] checkedItems,
            MultipleSelectionClickListener listener);
    
    /**
     * defaultIndex picks the option selected at start.
     */
    @Deprecated
    int promptSelection(Screen screen, String title, DialogOption[] options, int defaultIndex);

    /**
     * Ask a generic question to the user where the two available actions are
     * labelled with the specified strings.
     *
     * @param parent The parent screen
     * @param question The question text
     * @param firstAction The action to execute in case the user selects the first button
     * @param firstActionLabel The first button label
     * @param secondAction The action to execute in case the user selects the second button
     * @param secondActionLabel The second button label
     * @param timeout The timeout or Constants.NO_POP_UP_CALLBACK_TIMEOUT for no timeout
     * @return The timer handle to be used to cancel the timer
     */
    int askGeneralTwoAnswersQuestion(Screen parent,
                                      String question,
                                      Runnable firstAction,
                                      String firstActionLabel,
                                      Runnable secondAction,
                                      String secondActionLabel,
                                      long timeout);

    /**
     * Ask a generic question to the user where the ok and cancel buttons are shown.
     *
     * @param parent The parent screen
     * @param question The question text
     * @param onOk The action to execute in case of ok
     * @param onCancel The action to execute in case of cancel
     * @param timeout The timeout or Constants.NO_POP_UP_CALLBACK_TIMEOUT for no timeout
     * @return The timer handle to be used to cancel the timer
     */
    int askOkCancelQuestion(Screen parent,
                             String question,
                             Runnable onOk,
                             Runnable onCancel,
                             long timeout);

    /**
     * Ask a generic question to the user where the yes and no buttons are shown.
     *
     * @param parent The parent screen
     * @param question The question text
     * @param onYes The action to execute in case of yes
     * @param onNo The action to execute in case of no
     * @param timeout The timeout or Constants.NO_POP_UP_CALLBACK_TIMEOUT for no timeout
     * @return The timer handle to be used to cancel the timer
     */
    int askYesNoQuestion(Screen parent,
                          String question,
                          Runnable onYes,
                          Runnable onNo,
                          String title,
                          long timeout);

    /**
     * Same as the titled overload above, without a title.
     */
    int askYesNoQuestion(Screen parent,
                          String question,
                          Runnable onYes,
                          Runnable onNo,
                          long timeout);

    /**
     * Takes an Activity instead of a Screen and lets the caller label the no button.
     */
    int askYesNoQuestion(Activity parent,
                          String question,
                          String title,
                          Runnable onYes,
                          String noLabel,
                          Runnable onNo,
                          long timeout);

    /**
     * Ask a generic question to the user where the two available actions are
     * labelled with the specified strings.
     *
     * @param parent The parent screen
     * @param question The question text
     * @param firstAction The action to execute in case the user selects the first button
     * @param firstActionLabel The first button label
     * @param secondAction The action to execute in case the user selects the second button
     * @param secondActionLabel The second button label
     * @param title The alert title
     * @param timeout The timeout or Constants.NO_POP_UP_CALLBACK_TIMEOUT for no timeout
     * @return The timer handle to be used to cancel the timer
     */
    int askGeneralTwoAnswersQuestion(Screen parent,
            String question,
            Runnable firstAction,
            String firstActionLabel,
            Runnable secondAction,
            String secondActionLabel,
            String title,
            long timeout);

    /**
     * Ask a generic question to the user where the provided actions are
     * labelled with the specified strings.
     *
     * @param parent The parent screen
     * @param question The question text
     * @param firstAction The action to execute in case the user selects the first button
     * @param firstActionLabel The first button label
     * @param secondAction The action to execute in case the user selects the second button
     * @param secondActionLabel The second button label
     * @param thirdAction The action to execute in case the user selects the third button
     * @param thirdActionLabel The third button label
     * @param timeout The timeout or Constants.NO_POP_UP_CALLBACK_TIMEOUT for no timeout
     * @return The timer handle to be used to cancel the timer
     */
    int askGeneralTwoAnswersQuestion(Screen parent,
                                      String question,
                                      Runnable firstAction,
                                      String firstActionLabel,
                                      Runnable secondAction,
                                      String secondActionLabel,
                                      Runnable thirdAction,
                                      String thirdActionLabel,
                                      long timeout);

    /**
     * Ask a generic question to the user where the provided actions are
     * labelled with the specified strings.
     *
     * @param parent The parent screen
     * @param question The question text
     * @param firstAction The action to execute in case the user selects the first button
     * @param firstActionLabel The first button label
     * @param secondAction The action to execute in case the user selects the second button
     * @param secondActionLabel The second button label
     * @param thirdAction The action to execute in case the user selects the third button
     * @param thirdActionLabel The third button label
     * @param title The alert title
     * @param timeout The timeout or Constants.NO_POP_UP_CALLBACK_TIMEOUT for no timeout
     * @return The timer handle to be used to cancel the timer
     */
    int askGeneralTwoAnswersQuestion(Screen parent,
                                      String question,
                                      Runnable firstAction,
                                      String firstActionLabel,
                                      Runnable secondAction,
                                      String secondActionLabel,
                                      Runnable thirdAction,
                                      String thirdActionLabel,
                                      String title,
                                      long timeout);

    /**
     * Ask the user whether the trash must be emptied, showing the yes and no buttons.
     *
     * @param parent The parent screen
     * @param question The question text
     * @param onYes The action to execute in case of yes
     * @param onNo The action to execute in case of no
     * @param timeout The timeout or Constants.NO_POP_UP_CALLBACK_TIMEOUT for no timeout
     * @return The timer handle to be used to cancel the timer
     */
    int askEmptyTrashQuestion(Screen parent,
                               String question,
                               Runnable onYes,
                               Runnable onNo,
                               long timeout);

    /**
     * Load a remote browser to the given URL
     * @param parent the parent screen
     * @param url the URL to be opened
     */
    void loadBrowser(Screen parent, String url);

    /**
     * Shows the home screen
     * @param item can be the index or the id of a view.
     *        if index is specified it must be a negative integer to distinct between indexes and ids: 0->-1  1->-2 2->-3 ...
     * @param isScreenFadeInRequired true if a fade in should be applied when opening the home screen
     */
    void showHomeScreen(int item, boolean isScreenFadeInRequired);

    /**
     * On dismiss sync of an item this method hide properly the ui screen
     * @param screen the screen that must be hidden
     */
    void hideScreen(Screen screen);

    // ******************************************************
    // Methods to manage crouton notifications
    //
    /**
     * Show a Crouton
     * 
     * @param crouton the content of the Crouton to show
     */
    public void showCrouton(CroutonContent crouton);
    
    /**
     * Hides the last Crouton shown
     */
    public void hideLastCrouton();

    /**
     * Shows last Crouton
     */
    public void showLastCrouton();

    /**
     * Hides the Crouton which content equals the given one.
     * 
     * @param crouton the content of the Crouton to hide
     */
    public void hideCrouton(CroutonContent crouton);

    /**
     * Hides all the Crouton with the given category.
     * 
     * @param category the CroutonCategory to hide. If null hides every single Crouton categories
     */
    public void hideAllCroutons(CroutonContent.CroutonCategory category);
    
    /**
     * Hides all the active Croutons, independently from their category
     */
    public void hideAllCroutons();

    /**
     * Ask the display manager if the app is in background.
     *
     * @return true if no activity is visible.
     */
    boolean isAppInBackground();

    /**
     * @return true if the app is in foreground
     */
    boolean isInForeground();

    // ******************************************************
    // Methods to manage notifications
    boolean isNotificationActive(int reason);

    /**
     * Show a notification message
     *
     * @param data the notification to be displayed
     */
    public void showNotification(NotificationData data);

    /**
     * Hide notification relative to the given reason.
     *
     * @param reason
     */
    public void hideNotification(int reason);

    /**
     * Hide all active notifications.
     */
    public void hideAllNotifications();
    
    /**
     * Enables UI notifications
     */
    public void enableNotifications();

    /**
     * Disables UI notifications
     */
    public void disableNotifications();

    /**
     * Returns the current message to be shown to the user
     */
    String readAndResetLastMessage();

    /**
     * Check if it is possible to connect to the Internet
     *
     * @return true if it is possible to connect to the Internet, false otherwise
     */
    boolean isConnectionAvailableOrDisplayMessage();

    /**
     * Same check, showing the given message when there is no connection.
     */
    boolean isConnectionAvailableOrDisplayMessage(String message);

    /**
     * Same check, showing the message over the given parent.
     */
    boolean isConnectionAvailableOrDisplayMessage(Screen parent, String message);

    /**
     * Hands the URL to the platform rather than to loadBrowser.
     */
    void nativeOpenUrl(String url);

    void showLabel(Label label);

    /**
     * origin is passed along with the label; see EXTRA_LABEL_ORIGIN.
     */
    void showLabel(Label label, String origin);

    /**
     * Runs the runnable on the main looper thread.
     */
    void postOnMainLooper(Runnable runnable);

    /**
     * options and actions are two arrays paired by index.
     */
    void nativeMultiOptionDialog(Controller controller, String title, String[] options, Runnable[] actions);


    void showSnackBar(Screen screen, String message );
    /**
     * onYes runs when the action is tapped; onDismiss runs when the snackbar goes away.
     */
    void showSnackBar(Screen screen, String message, String action, Runnable onYes, Runnable onDismiss);
}
