/*
 * Turns the client's display requests into Android calls. Activities report themselves into two
 * stacks, one for resumed and one for visible activities. The top resumed activity is the default
 * parent for screens, dialogs and croutons, and an empty visible stack means the app is in the
 * background. Screen ids resolve to activity classes whose parameters are copied into intent
 * extras. Dialogs get increasing ids and stay in a table until dismissed; croutons are kept in a
 * list and the last one is drawn as a snackbar; notification ids are remembered so they can be
 * cancelled together. UI work goes through postOnMainLooper.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.controller.AndroidQueryResultProvider;
import com.gallavio.android.AndroidLocalization;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.DialogOption;
import com.gallavio.client.controller.MainScreenController;
import com.gallavio.client.controller.NotificationData;
import com.gallavio.client.controller.QueryResultProvider;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.ui.CroutonContent;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.Widget;
import com.gallavio.domain.service.notification.ChannelIdProvider;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.Log;
import com.jazz.androidsync.R;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Android implementation of the DisplayManager: screens are activities started through intents,
 * messages are toasts, questions and progress are dialogs and notifications go to the status bar.
 */
public class AndroidDisplayManager implements DisplayManager {

    private static final String TAG_LOG = "AndroidDisplayManager";

    /**
     * The application context rather than the one passed in, so this long-lived object keeps no
     * activity. It serves toasts, intents started without an activity, and system services.
     */
    private final Context context;
    private final Localization localization;
    /**
     * Bound to the main looper, so posted runnables, timed dialog dismissals and
     * showScreenForRunnable's runnable all run on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Activities that are running (resumed), most recent last. */
    private final Vector<Activity> activityStack = new Vector<>();
    /** Activities that are visible to the user, most recent last. */
    private final Vector<Activity> visibleActivityStack = new Vector<>();

    /**
     * Shown dialogs keyed by the id returned to callers. An entry leaves the table on any
     * dismissal, so a stale id finds nothing.
     */
    private final Hashtable<Integer, Dialog> dialogs = new Hashtable<>();
    /**
     * Incremented before use, so the first id is 1. nextDialogId is synchronized so that
     * concurrent callers get distinct ids.
     */
    private int lastDialogId = 0;

    /**
     * Croutons not yet hidden, most recent last. lastCrouton is the one to draw, and croutonBar is
     * its snackbar, or null once dismissed.
     */
    private final Vector<CroutonContent> croutons = new Vector<>();
    private CroutonContent lastCrouton;
    private Snackbar croutonBar;

    /**
     * Ids of the notifications this manager has posted and not yet cancelled; hideAllNotifications
     * cancels only these.
     */
    private final Vector<Integer> activeNotifications = new Vector<>();
    private boolean notificationsEnabled = true;
    /**
     * Text of the last toast. readAndResetLastMessage returns it once and then clears it.
     */
    private String lastMessage;

    public AndroidDisplayManager(Context context, Localization localization) {
        this.context = context.getApplicationContext();
        this.localization = localization;
    }

    public static AndroidDisplayManager from(Context context) {
        return AppInitializer.i(context).getDisplayManager();
    }

    // ******************************************************
    // Activity stacks

    public void addActivityOnStack(Activity activity) {
        // Removing first keeps one entry per activity and moves a re-resumed activity to the top.
        // For example, [A, B] becomes [B, A] when A resumes again.
        activityStack.remove(activity);
        activityStack.add(activity);
    }

    public void removeActivityFromStack(Activity activity) {
        activityStack.remove(activity);
    }

    public void addVisibleActivityOnStack(Activity activity) {
        // Same move-to-top rule as the running stack. isAppInBackground treats an empty visible
        // stack as background.
        visibleActivityStack.remove(activity);
        visibleActivityStack.add(activity);
    }

    public void removeVisibleActivityFromStack(Activity activity) {
        visibleActivityStack.remove(activity);
    }

    private Activity getTopActivity() {
        // Locking the Vector makes the empty check and lastElement a single step, so a concurrent
        // removal between them cannot throw.
        synchronized (activityStack) {
            return activityStack.isEmpty() ? null : activityStack.lastElement();
        }
    }

    @Override
    public Object getCurrentUiScreen() {
        return getTopActivity();
    }

    @Override
    public boolean isAppInBackground() {
        return visibleActivityStack.isEmpty();
    }

    @Override
    public boolean isInForeground() {
        return !isAppInBackground();
    }

    // ******************************************************
    // Screens

    @Override
    public Class<?> getScreenClass(Controller.ScreenID id) {
        // The controller's activity class provider maps the id to a class. A null class makes
        // createIntent log the id and return null.
        return AppInitializer.i(context).getController().getActivityClassProvider().getScreenClass(id);
    }

    private Intent createIntent(Controller.ScreenID id) {
        Class<?> screenClass = getScreenClass(id);
        if (screenClass == null) {
            Log.error(TAG_LOG, "No screen for " + id);
            return null;
        }
        return new Intent(context, screenClass);
    }

    /**
     * Every start path accepts a null intent and does nothing. Without a parent, the top running
     * activity starts the intent. With no activity at all, the application context is used, which
     * needs FLAG_ACTIVITY_NEW_TASK to start an activity.
     */
    private void startActivity(Activity parent, Intent intent) {
        if (intent == null) {
            return;
        }
        if (parent == null) {
            parent = getTopActivity();
        }
        if (parent != null) {
            parent.startActivity(intent);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    private static Activity getActivity(Screen screen) {
        return screen != null ? screen.getUiScreen() : null;
    }

    /**
     * Copies a parameter of any of the types used by the screens into the intent.
     */
    private static void putExtra(Intent intent, String key, Object value) {
        // Null values add no extra. Types are tried in order so the most specific Intent.putExtra
        // overload applies. For example, a Double falls to the Serializable branch; only values
        // that are neither Parcelable nor Serializable are stored as toString().
        if (value == null) {
            return;
        }
        if (value instanceof String) {
            intent.putExtra(key, (String) value);
        } else if (value instanceof Integer) {
            intent.putExtra(key, (Integer) value);
        } else if (value instanceof Long) {
            intent.putExtra(key, (Long) value);
        } else if (value instanceof Boolean) {
            intent.putExtra(key, (Boolean) value);
        } else if (value instanceof long[]) {
            intent.putExtra(key, (long[]) value);
        } else if (value instanceof int[]) {
            intent.putExtra(key, (int[]) value);
        } else if (value instanceof String[]) {
            intent.putExtra(key, (String[]) value);
        } else if (value instanceof Bundle) {
            // Checked before Parcelable, because a Bundle is also Parcelable and must take the
            // Bundle overload.
            intent.putExtra(key, (Bundle) value);
        } else if (value instanceof Parcelable) {
            intent.putExtra(key, (Parcelable) value);
        } else if (value instanceof Serializable) {
            intent.putExtra(key, (Serializable) value);
        } else {
            intent.putExtra(key, value.toString());
        }
    }

    private static void putExtras(Intent intent, Map<String, ?> params) {
        if (intent != null && params != null) {
            for (Map.Entry<String, ?> entry : params.entrySet()) {
                putExtra(intent, entry.getKey(), entry.getValue());
            }
        }
    }

    private Intent createIntent(Controller.ScreenID id, RefreshablePlugin plugin, Map<String, ?> params) {
        // The music source's items open in its player.
        Intent intent = id == Controller.ScreenID.OPEN_ITEM_SCREEN_ID && plugin != null && plugin.getId() == RefreshablePluginManager.MUSIC_ID
                ? new Intent(context, AndroidOpenTrackScreen.class) : createIntent(id);
        // An unknown screen id yields null, which is returned as is. Otherwise the plugin id is
        // added when a plugin is given, then every parameter is added.
        if (intent != null) {
            if (plugin != null) {
                intent.putExtra(REFRESHABLE_PLUGIN_ID_PARAM, plugin.getId());
            }
            putExtras(intent, params);
        }
        return intent;
    }

    @Override
    public void showScreen(Controller.ScreenID id) {
        startActivity(null, createIntent(id));
    }

    @Override
    public void showScreen(Controller.ScreenID id, Bundle initBundle) {
        Intent intent = createIntent(id);
        if (intent != null && initBundle != null) {
            intent.putExtras(initBundle);
        }
        startActivity(null, intent);
    }

    @Override
    public void showScreen(Controller.ScreenID id, RefreshablePlugin refreshablePlugin) {
        startActivity(null, createIntent(id, refreshablePlugin, null));
    }

    @Override
    public void showOpenItemScreen(RefreshablePlugin refreshablePlugin, QueryResultProvider queryResultProvider,
                                   int itemId, Widget fromWidget) {
        Intent intent = createIntent(Controller.ScreenID.OPEN_ITEM_SCREEN_ID, refreshablePlugin, null);
        if (intent == null) {
            return;
        }
        // The query result provider is attached only when it is the Android type; other provider
        // types are not passed to the item screen.
        intent.putExtra(ITEM_ID_PARAM, itemId);
        if (queryResultProvider instanceof AndroidQueryResultProvider) {
            intent.putExtra(OPEN_ITEM_QUERY_RESULT_PROVIDER_PARAM, (AndroidQueryResultProvider) queryResultProvider);
        }
        Activity parent = null;
        // When the widget's container is an activity, it becomes the parent, so the item screen is
        // started from it.
        if (fromWidget != null && fromWidget.getContainerUiScreen() instanceof Activity) {
            parent = (Activity) fromWidget.getContainerUiScreen();
        }
        startActivity(parent, intent);
    }

    @Override
    public void showScreen(Class<? extends Screen> clazz, Bundle initBundle) {
        Intent intent = new Intent(context, clazz);
        if (initBundle != null) {
            intent.putExtras(initBundle);
        }
        startActivity(null, intent);
    }

    @Override
    public void showScreen(Controller.ScreenID id, Hashtable<String, String> initParams) {
        startActivity(null, createIntent(id, null, initParams));
    }

    @Override
    public void showScreen(Controller.ScreenID id, Map<String, Object> initParams) {
        startActivity(null, createIntent(id, null, initParams));
    }

    @Override
    public void showScreen(Controller.ScreenID id, RefreshablePlugin plugin, Map<String, Object> initParams) {
        startActivity(null, createIntent(id, plugin, initParams));
    }

    @Override
    public void showScreen(Controller.ScreenID id, String action, Set<String> categories) {
        Intent intent = createIntent(id);
        if (intent != null) {
            intent.setAction(action);
            if (categories != null) {
                for (String category : categories) {
                    intent.addCategory(category);
                }
            }
        }
        startActivity(null, intent);
    }

    @Override
    public void showScreen(Controller.ScreenID id, boolean fadeIn) {
        // The parent is read before the start so the fade applies to the same activity that
        // started the new screen. overridePendingTransition affects the transition only right
        // after startActivity.
        Activity parent = getTopActivity();
        startActivity(parent, createIntent(id));
        if (fadeIn && parent != null) {
            parent.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    /**
     * The parent gets the screen's result with the screen id's ordinal as request code.
     */
    private void startActivityFromParent(Controller.ScreenID id, Screen parent, Intent intent) {
        // When the parent screen has no activity, the screen still opens but no result comes back.
        Activity activity = getActivity(parent);
        if (intent != null && activity != null) {
            // The request code is id.ordinal(), so reordering ScreenID changes the codes that
            // parents receive.
            activity.startActivityForResult(intent, id.ordinal());
        } else {
            startActivity(null, intent);
        }
    }

    @Override
    public void showScreenFromParent(Controller.ScreenID id, Screen parent, Map<String, Object> initParams) {
        startActivityFromParent(id, parent, createIntent(id, null, initParams));
    }

    @Override
    public void showScreenFromParent(Controller.ScreenID id, RefreshablePlugin plugin, Screen parent) {
        startActivityFromParent(id, parent, createIntent(id, plugin, null));
    }

    @Override
    public void showScreenFromParent(Controller.ScreenID id, Screen parent) {
        startActivityFromParent(id, parent, createIntent(id));
    }

    /**
     * Opens a screen from a fragment, so the result comes back to the fragment.
     */
    public void showScreenFromFragment(Controller.ScreenID id, Fragment fragment, Map<String, Object> initParams) {
        Intent intent = createIntent(id, null, initParams);
        if (intent != null) {
            // No fallback here: a missing screen class opens nothing, and a non-null fragment is
            // required when an intent exists.
            fragment.startActivityForResult(intent, id.ordinal());
        }
    }

    @Override
    public void showScreenForResult(Controller.ScreenID id, Map<String, Object> initParams, int requestCode,
                                    Screen listener) {
        Intent intent = createIntent(id, null, initParams);
        Activity activity = getActivity(listener);
        if (intent != null && activity != null) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            startActivity(null, intent);
        }
    }

    @Override
    public void showScreenForResult(Controller.ScreenID id, Map<String, Object> initParams, int requestCode,
                                    Widget listener) {
        Intent intent = createIntent(id, null, initParams);
        // A Fragment widget gets the result itself; otherwise the widget's containing activity
        // gets it. With neither, the screen opens without a result.
        if (intent != null && listener instanceof Fragment) {
            ((Fragment) listener).startActivityForResult(intent, requestCode);
        } else if (intent != null && listener != null && listener.getContainerUiScreen() instanceof Activity) {
            ((Activity) listener.getContainerUiScreen()).startActivityForResult(intent, requestCode);
        } else {
            startActivity(null, intent);
        }
    }

    @Override
    public void showScreenForRunnable(Controller.ScreenID id, Map<String, Object> initParams, int requestCode,
                                      Screen listener, Runnable runnable) {
        showScreenForResult(id, initParams, requestCode, listener);
        if (runnable != null) {
            // Posted after the start request, so the runnable runs on a later main-loop pass even
            // when this method is called on the main thread.
            mainHandler.post(runnable);
        }
    }

    @Override
    public void showHomeScreen(int item, boolean isScreenFadeInRequired) {
        Intent intent = createIntent(Controller.ScreenID.HOME_SCREEN_ID);
        if (intent == null) {
            return;
        }
        // An item with no widget leaves the extra out, and the home screen opens without a chosen
        // widget.
        MainScreenController.WidgetId widgetId = getWidgetId(item);
        if (widgetId != null) {
            intent.putExtra(com.gallavio.client.ui.MainScreen.EXTRA_WIDGET_ID, widgetId);
        }
        // CLEAR_TOP together with SINGLE_TOP brings an existing home activity to the front. The
        // activities above it are finished, and the existing instance gets this intent instead of
        // a new instance being created.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Activity parent = getTopActivity();
        startActivity(parent, intent);
        if (isScreenFadeInRequired && parent != null) {
            parent.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    /**
     * @param item a negative bottom bar index (0 -> -1, 1 -> -2...) or the id of a source plugin
     */
    private MainScreenController.WidgetId getWidgetId(int item) {
        if (item < 0) {
            String[] tabs = AppInitializer.i(context).getCustomization().getBottomBarTabNames();
            // For example, item -2 gives index 1, the second tab name, which must match a WidgetId
            // constant or valueOf throws. Item -5 with four tabs returns null.
            int index = -item - 1;
            return index < tabs.length ? MainScreenController.WidgetId.valueOf(tabs[index]) : null;
        }
        // Non-negative items are plugin ids; only these four have a home widget, and any other id
        // is logged and returns null.
        switch (item) {
            case RefreshablePluginManager.GALLERY_ID:
                return MainScreenController.WidgetId.GALLERY_WIDGET;
            case RefreshablePluginManager.FILES_ID:
                return MainScreenController.WidgetId.DOCS_WIDGET;
            case RefreshablePluginManager.MUSIC_ID:
                return MainScreenController.WidgetId.MUSIC_WIDGET;
            case RefreshablePluginManager.FAMILY_ID:
                return MainScreenController.WidgetId.FAMILY_WIDGET;
            default:
                Log.error(TAG_LOG, "No home widget for " + item);
                return null;
        }
    }

    @Override
    public void hideScreen(Screen screen) {
        final Activity activity = getActivity(screen);
        if (activity != null) {
            // Routed through postOnMainLooper so finish runs on the UI thread, whatever thread
            // calls hideScreen.
            postOnMainLooper(activity::finish);
        }
    }

    @Override
    public void showLabel(Label label) {
        showLabel(label, null);
    }

    /**
     * Shared labels open in the collection screen, faces in the face view, highlights in the
     * highlight view, every other label in the album view.
     */
    @Override
    public void showLabel(Label label, String origin) {
        if (label == null) {
            Log.error(TAG_LOG, "Cannot show a null label");
            return;
        }
        // An origin that cannot be parsed is logged and leaves labelOrigin null, which falls to
        // the album view branch.
        Labels.Origin labelOrigin = null;
        try {
            labelOrigin = Labels.Origin.from(label.getOrigin());
        } catch (Labels.Origin.InvalidOriginException e) {
            Log.error(TAG_LOG, "Unknown label origin " + label.getOrigin());
        }
        Intent intent;
        if (labelOrigin == Labels.Origin.SHARED) {
            intent = createIntent(Controller.ScreenID.ALBUM_COLLECTION_SCREEN_ID);
            if (intent == null) {
                return;
            }
            // Shared labels are addressed by guid and cover id. Other labels become a filter on
            // the gallery plugin keyed by getId().
            intent.putExtra(EXTRA_LABEL_ID, label.getGuid());
            intent.putExtra(EXTRA_LABEL_NAME, label.getName());
            intent.putExtra(EXTRA_LABEL_ORIGIN, label.getOrigin());
            intent.putExtra(AndroidAlbumCollectionScreen.EXTRA_ALBUM_COVER_ID, label.getCoverId());
        } else {
            intent = new Intent(context, labelOrigin == Labels.Origin.FACE ? AndroidFaceLabelView.class
                    : labelOrigin == Labels.Origin.FLASHBACK || labelOrigin == Labels.Origin.EVENT
                    ? AndroidSingleHighlightView.class : AndroidAlbumView.class);
            intent.putExtra(com.gallavio.client.ui.SourceFilteredView.REFRSHABLE_PLUGIN_ID, RefreshablePluginManager.GALLERY_ID);
            intent.putExtra(com.gallavio.client.ui.SourceFilteredView.LABEL_FILTER, label.getId());
            intent.putExtra(EXTRA_LABEL_NAME, label.getName());
        }
        // This is the caller's notification type, separate from the label's own origin.
        if (origin != null) {
            intent.putExtra(EXTRA_LABEL_NOTIFICATION_TYPE, origin);
        }
        startActivity(null, intent);
    }

    @Override
    public void onActionBarVisibilityChanged(boolean toVisible) {
        // Acts only on the top running activity, and only when it is an AppCompatActivity that has
        // a support action bar.
        Activity activity = getTopActivity();
        if (activity instanceof android.support.v7.app.AppCompatActivity) {
            android.support.v7.app.ActionBar actionBar =
                    ((android.support.v7.app.AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                if (toVisible) {
                    actionBar.show();
                } else {
                    actionBar.hide();
                }
            }
        }
    }

    /**
     * Shows the settings screen scrolled to the given setting.
     */
    public void showSpecificSettingLayout(int layoutId) {
        Intent intent = createIntent(Controller.ScreenID.SETTINGS_SCREEN_ID);
        if (intent != null) {
            intent.putExtra(AndroidSettingsScreen.EXTRA_SPECIFIC_SETTING_LAYOUT, layoutId);
        }
        startActivity(null, intent);
    }

    // ******************************************************
    // Monitor

    @Override
    public void reportToMonitor(String log) {
        Controller controller = AppInitializer.i(context).getController();
        // The event is sent only when a controller exists and the monitor is both enabled and
        // allowed by the user; otherwise the report is dropped without notice.
        if (controller != null && controller.isMonitorFrameworkEnabledAndAllowedByUserToSentInformation()) {
            controller.getMonitor().sendEvent(log, null);
        }
    }

    @Override
    public void reportToMonitor(String categoryId, HashMap<String, String> properties) {
        Controller controller = AppInitializer.i(context).getController();
        if (controller != null && controller.isMonitorFrameworkEnabledAndAllowedByUserToSentInformation()) {
            controller.getMonitor().sendEvent(categoryId, properties);
        }
    }

    // ******************************************************
    // Messages and dialogs

    @Override
    public void showMessage(final String message) {
        // Stored before posting, so readAndResetLastMessage sees the text even before the toast
        // appears.
        lastMessage = message;
        postOnMainLooper(() -> Toast.makeText(context, message, Toast.LENGTH_LONG).show());
    }

    @Override
    public void showMessage(Screen parent, final String message) {
        final Activity activity = getActivity(parent);
        lastMessage = message;
        // Falls back to the application context when the screen has no activity.
        postOnMainLooper(() -> Toast.makeText(activity != null ? activity : context, message,
                Toast.LENGTH_LONG).show());
    }

    private synchronized int nextDialogId() {
        return ++lastDialogId;
    }

    /**
     * Returns the dialog registered with the given id, used by the activities' onCreateDialog.
     */
    public Dialog createDialog(int id) {
        // Returns null for an id never shown, already dismissed, or still waiting to be built on
        // the main thread.
        return dialogs.get(id);
    }

    private int showDialog(final Activity activity, final DialogBuilder builder) {
        // The id is reserved and returned at once, while building happens later on the main
        // thread. With a null activity the id is still returned, but no dialog ever uses it.
        final int id = nextDialogId();
        if (activity == null) {
            Log.error(TAG_LOG, "Cannot show a dialog without an activity");
            return id;
        }
        postOnMainLooper(() -> {
            // No dialog is shown over a finishing activity, and the id then never enters the
            // table.
            if (activity.isFinishing()) {
                return;
            }
            Dialog dialog = builder.build(activity);
            // Set before show, so every dismissal, whether by button, back key or dismissDialog,
            // drops the table entry.
            dialog.setOnDismissListener(d -> dialogs.remove(id));
            dialogs.put(id, dialog);
            dialog.show();
        });
        return id;
    }

    private interface DialogBuilder {
        Dialog build(Activity activity);
    }

    private void dismissDialog(final int dialogId) {
        postOnMainLooper(() -> {
            // Removing first means the dismiss listener's own removal later finds nothing.
            Dialog dialog = dialogs.remove(dialogId);
            if (dialog != null && dialog.isShowing()) {
                try {
                    dialog.dismiss();
                } catch (IllegalArgumentException e) {
                    Log.error(TAG_LOG, "Dialog no longer attached", e);
                }
            }
        });
    }

    private int showProgressDialog(Activity parent, final String message, final Runnable onCancel) {
        return showDialog(parent, activity -> {
            ProgressDialog dialog = new ProgressDialog(activity);
            dialog.setMessage(message);
            dialog.setIndeterminate(true);
            // The back key cancels the dialog only when a cancel action exists, and that action
            // then runs.
            dialog.setCancelable(onCancel != null);
            if (onCancel != null) {
                dialog.setOnCancelListener(d -> onCancel.run());
            }
            return dialog;
        });
    }

    @Override
    public int showProgressDialog(Activity parent, String message) {
        return showProgressDialog(parent, message, null);
    }

    @Override
    public int showProgressDialog(Screen parent, String message) {
        return showProgressDialog(getActivity(parent), message, null);
    }

    @Override
    public int showProgressDialog(Screen parent, String message, Runnable onCancel) {
        return showProgressDialog(getActivity(parent), message, onCancel);
    }

    @Override
    public void dismissProgressDialog(Activity parent, int dialogId) {
        dismissDialog(dialogId);
    }

    @Override
    public void dismissProgressDialog(Screen parent, int dialogId) {
        dismissDialog(dialogId);
    }

    @Override
    public void dismissSelectionDialog(Screen parent, int dialogId) {
        dismissDialog(dialogId);
    }

    @Override
    public int promptMultiChoiceSelection(Screen screen, final String title, final String negativeString,
                                          final String positiveString, final String[] items,
                                          final boolean[] checkedItems,
                                          final MultipleSelectionClickListener listener) {
        // Item and button clicks are forwarded to listener, which therefore must not be null.
        return showDialog(getActivity(screen), activity -> new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMultiChoiceItems(items, checkedItems,
                        (dialog, which, isChecked) -> listener.onSelectionClick(dialog, which, isChecked))
                .setPositiveButton(positiveString, (dialog, which) -> listener.onPositiveButtonClick(dialog))
                .setNegativeButton(negativeString, (dialog, which) -> listener.onNegativeButtonClick(dialog))
                .create());
    }

    @Override
    @Deprecated
    public int promptSelection(Screen screen, final String title, final DialogOption[] options, final int defaultIndex) {
        // Each option's description becomes a row. A tap dismisses the dialog and then runs that
        // option; a defaultIndex of -1 preselects none.
        final String[] labels = new String[options.length];
        for (int i = 0; i < options.length; i++) {
            labels[i] = options[i].getDescription();
        }
        return showDialog(getActivity(screen), activity -> new AlertDialog.Builder(activity)
                .setTitle(title)
                .setSingleChoiceItems(labels, defaultIndex, (dialog, which) -> {
                    dialog.dismiss();
                    options[which].run();
                })
                .create());
    }

    /**
     * Shows a question with up to three buttons; the dialog goes away after the timeout (if
     * positive) with no action run.
     */
    private int askQuestion(Screen parent, final String question, final String title,
                            final Runnable firstAction, final String firstActionLabel,
                            final Runnable secondAction, final String secondActionLabel,
                            final Runnable thirdAction, final String thirdActionLabel, long timeout) {
        // Not cancelable, so only a button or the timeout closes it. The neutral third button
        // appears only when it has a label, and a null title leaves the dialog untitled.
        final int id = showDialog(getActivity(parent), activity -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setMessage(question)
                    .setCancelable(false)
                    .setPositiveButton(firstActionLabel, (dialog, which) -> runIfNotNull(firstAction))
                    .setNegativeButton(secondActionLabel, (dialog, which) -> runIfNotNull(secondAction));
            if (title != null) {
                builder.setTitle(title);
            }
            if (thirdActionLabel != null) {
                builder.setNeutralButton(thirdActionLabel, (dialog, which) -> runIfNotNull(thirdAction));
            }
            return builder.create();
        });
        // The delay counts from this call, so 5000 closes the dialog 5 seconds later with no
        // action run. A timeout of zero or less keeps it open until it is answered.
        if (timeout > 0) {
            mainHandler.postDelayed(() -> dismissDialog(id), timeout);
        }
        return id;
    }

    private static void runIfNotNull(Runnable runnable) {
        if (runnable != null) {
            runnable.run();
        }
    }

    @Override
    public int askGeneralTwoAnswersQuestion(Screen parent, String question, Runnable firstAction,
                                            String firstActionLabel, Runnable secondAction,
                                            String secondActionLabel, long timeout) {
        return askQuestion(parent, question, null, firstAction, firstActionLabel, secondAction,
                secondActionLabel, null, null, timeout);
    }

    @Override
    public int askOkCancelQuestion(Screen parent, String question, Runnable onOk, Runnable onCancel, long timeout) {
        return askQuestion(parent, question, null, onOk, localization.getLanguage("dialog_ok"), onCancel,
                localization.getLanguage("dialog_cancel"), null, null, timeout);
    }

    @Override
    public int askYesNoQuestion(Screen parent, String question, Runnable onYes, Runnable onNo, String title,
                                long timeout) {
        return askQuestion(parent, question, title, onYes, localization.getLanguage("dialog_yes"), onNo,
                localization.getLanguage("dialog_no"), null, null, timeout);
    }

    @Override
    public int askYesNoQuestion(Screen parent, String question, Runnable onYes, Runnable onNo, long timeout) {
        return askYesNoQuestion(parent, question, onYes, onNo, null, timeout);
    }

    @Override
    public int askYesNoQuestion(Activity parent, final String question, final String title, final Runnable onYes,
                                final String noLabel, final Runnable onNo, long timeout) {
        final int id = showDialog(parent, activity -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setMessage(question)
                    .setCancelable(false)
                    .setPositiveButton(localization.getLanguage("dialog_yes"), (dialog, which) -> runIfNotNull(onYes))
                    .setNegativeButton(noLabel != null ? noLabel : localization.getLanguage("dialog_no"),
                            (dialog, which) -> runIfNotNull(onNo));
            if (title != null) {
                builder.setTitle(title);
            }
            return builder.create();
        });
        // Same timeout rule as askQuestion: the timed dismissal runs neither action.
        if (timeout > 0) {
            mainHandler.postDelayed(() -> dismissDialog(id), timeout);
        }
        return id;
    }

    @Override
    public int askGeneralTwoAnswersQuestion(Screen parent, String question, Runnable firstAction,
                                            String firstActionLabel, Runnable secondAction,
                                            String secondActionLabel, String title, long timeout) {
        return askQuestion(parent, question, title, firstAction, firstActionLabel, secondAction,
                secondActionLabel, null, null, timeout);
    }

    @Override
    public int askGeneralTwoAnswersQuestion(Screen parent, String question, Runnable firstAction,
                                            String firstActionLabel, Runnable secondAction,
                                            String secondActionLabel, Runnable thirdAction,
                                            String thirdActionLabel, long timeout) {
        return askQuestion(parent, question, null, firstAction, firstActionLabel, secondAction,
                secondActionLabel, thirdAction, thirdActionLabel, timeout);
    }

    @Override
    public int askGeneralTwoAnswersQuestion(Screen parent, String question, Runnable firstAction,
                                            String firstActionLabel, Runnable secondAction,
                                            String secondActionLabel, Runnable thirdAction,
                                            String thirdActionLabel, String title, long timeout) {
        return askQuestion(parent, question, title, firstAction, firstActionLabel, secondAction,
                secondActionLabel, thirdAction, thirdActionLabel, timeout);
    }

    @Override
    public int askEmptyTrashQuestion(Screen parent, String question, Runnable onYes, Runnable onNo, long timeout) {
        return askYesNoQuestion(parent, question, onYes, onNo, timeout);
    }

    @Override
    public void nativeMultiOptionDialog(Controller controller, final String title, final String[] options,
                                        final Runnable[] actions) {
        // Uses the top running activity; with none, nothing is shown. actions must have an entry
        // for every option index.
        showDialog(getTopActivity(), activity -> new AlertDialog.Builder(activity)
                .setTitle(title)
                .setItems(options, (dialog, which) -> runIfNotNull(actions[which]))
                .create());
    }

    @Override
    public void showSnackBar(Screen screen, String message) {
        showSnackBar(screen, message, null, null, null);
    }

    /**
     * A snackbar anchored to a view of the screen, with an action.
     */
    public void showSnackBar(final View anchor, final String message, final String action, final Runnable onYes) {
        postOnMainLooper(() -> {
            Snackbar snackbar = Snackbar.make(anchor, message, Snackbar.LENGTH_LONG);
            if (action != null) {
                snackbar.setAction(action, v -> runIfNotNull(onYes));
            }
            snackbar.show();
        });
    }

    @Override
    public void showSnackBar(Screen screen, final String message, final String action, final Runnable onYes,
                             final Runnable onDismiss) {
        final Activity activity = getActivity(screen);
        // Without an activity, the message falls back to a toast, and the action, onYes and
        // onDismiss are all dropped.
        if (activity == null) {
            showMessage(message);
            return;
        }
        postOnMainLooper(() -> {
            View root = activity.findViewById(android.R.id.content);
            Snackbar snackbar = Snackbar.make(root, message, Snackbar.LENGTH_LONG);
            if (action != null) {
                snackbar.setAction(action, v -> runIfNotNull(onYes));
            }
            snackbar.addCallback(new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar transientBottomBar, int event) {
                    // onDismiss runs for a swipe, timeout or replacement, but not after the action
                    // button, where onYes has already run.
                    if (event != DISMISS_EVENT_ACTION) {
                        runIfNotNull(onDismiss);
                    }
                }
            });
            snackbar.show();
        });
    }

    @Override
    public void loadBrowser(Screen parent, String url) {
        // Opened by whichever app handles ACTION_VIEW for the URL. A null parent falls back to the
        // top activity, or to a new task.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(getActivity(parent), intent);
    }

    @Override
    public void nativeOpenUrl(String url) {
        loadBrowser(null, url);
    }

    @Override
    public void postOnMainLooper(Runnable runnable) {
        // Runs synchronously on the main thread, so the effect is visible when the call returns;
        // from other threads, the work follows the handler queue order.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    // ******************************************************
    // Croutons: shown as a bar at the bottom of the visible activity

    @Override
    public void showCrouton(CroutonContent crouton) {
        if (crouton == null) {
            return;
        }
        // Showing a crouton again moves it to the end, so it becomes last without being listed
        // twice.
        croutons.remove(crouton);
        croutons.add(crouton);
        lastCrouton = crouton;
        displayCrouton(crouton);
    }

    private void displayCrouton(final CroutonContent crouton) {
        final Activity activity = getTopActivity();
        // Nothing is drawn when no activity runs or the top screen returns false from
        // showCrouton(). The crouton stays listed, so showLastCrouton can draw it later.
        if (activity == null || (activity instanceof ScreenBasicFragmentActivity
                && !((ScreenBasicFragmentActivity) activity).showCrouton())) {
            return;
        }
        postOnMainLooper(() -> {
            View root = activity.findViewById(android.R.id.content);
            if (root == null) {
                return;
            }
            // Permanent croutons stay until dismissed, and others last the long snackbar duration.
            // Only a non-default color replaces the bar's background.
            croutonBar = Snackbar.make(root, crouton.getText(),
                    crouton.isPermanent() ? Snackbar.LENGTH_INDEFINITE : Snackbar.LENGTH_LONG);
            if (crouton.getBackgroundColor() != CroutonContent.DEFAULT_COLOR) {
                croutonBar.getView().setBackgroundColor(crouton.getBackgroundColor());
            }
            croutonBar.getView().setOnClickListener(v -> {
                // A click hides the crouton only when its onClick, given the activity as a Screen,
                // returns true.
                if (activity instanceof Screen && crouton.onClick((Screen) activity)) {
                    hideCrouton(crouton);
                }
            });
            croutonBar.show();
        });
    }

    @Override
    public void hideLastCrouton() {
        if (lastCrouton != null) {
            hideCrouton(lastCrouton);
        }
    }

    @Override
    public void showLastCrouton() {
        // Redraws the last crouton only if it has not been hidden since.
        if (lastCrouton != null && croutons.contains(lastCrouton)) {
            displayCrouton(lastCrouton);
        }
    }

    @Override
    public void hideCrouton(CroutonContent crouton) {
        croutons.remove(crouton);
        // Only hiding the last crouton dismisses the bar, and the new last one is not redrawn
        // until showLastCrouton. For example, with [A, B] and B shown, hiding B leaves lastCrouton
        // A and no bar; hiding A instead leaves B on screen.
        if (crouton == lastCrouton) {
            lastCrouton = croutons.isEmpty() ? null : croutons.lastElement();
            dismissCroutonBar();
        }
    }

    private void dismissCroutonBar() {
        postOnMainLooper(() -> {
            // Nulled after dismissal so a repeated dismiss finds nothing to act on.
            if (croutonBar != null) {
                croutonBar.dismiss();
                croutonBar = null;
            }
        });
    }

    @Override
    public void hideAllCroutons(CroutonContent.CroutonCategory category) {
        if (category == null) {
            hideAllCroutons();
            return;
        }
        // Iterates over a copy because hideCrouton removes entries from croutons during the loop.
        for (CroutonContent crouton : new Vector<>(croutons)) {
            if (crouton.getCategory() == category) {
                hideCrouton(crouton);
            }
        }
    }

    @Override
    public void hideAllCroutons() {
        croutons.clear();
        lastCrouton = null;
        dismissCroutonBar();
    }

    // ******************************************************
    // Notifications

    @Override
    public boolean isNotificationActive(int reason) {
        return activeNotifications.contains(reason);
    }

    /**
     * Builds a status bar notification. When the data carries a list of screen ids (its tag) the
     * notification opens them as a back stack, else it opens its activity class or the home screen.
     */
    @Override
    public void showNotification(NotificationData data) {
        // While notifications are disabled they are dropped, not queued, and enableNotifications
        // does not replay them.
        if (!notificationsEnabled) {
            return;
        }
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // Tag entries that are not ScreenIDs, or that have no screen class, are skipped.
        if (data.getTag() instanceof Vector) {
            for (Object target : (Vector) data.getTag()) {
                if (target instanceof Controller.ScreenID) {
                    Intent intent = createIntent((Controller.ScreenID) target);
                    if (intent != null) {
                        stackBuilder.addNextIntent(intent);
                    }
                }
            }
        }
        // The fallback applies only when no tag entry produced an intent.
        if (stackBuilder.getIntentCount() == 0) {
            Intent intent = data.getActivityClass() != null ? new Intent(context, data.getActivityClass())
                    : createIntent(Controller.ScreenID.HOME_SCREEN_ID);
            if (intent != null) {
                stackBuilder.addNextIntent(intent);
            }
        }
        if (data.getExtras() != null && stackBuilder.getIntentCount() > 0) {
            // Extras go only on the last intent, the screen that is on top when the notification
            // is opened.
            putExtras(stackBuilder.editIntentAt(stackBuilder.getIntentCount() - 1), data.getExtras());
        }
        // The notification id doubles as the request code, so each id has its own PendingIntent.
        // FLAG_UPDATE_CURRENT replaces the extras of an existing one with the same id.
        PendingIntent pendingIntent = stackBuilder.getIntentCount() > 0
                ? stackBuilder.getPendingIntent(data.getId(), PendingIntent.FLAG_UPDATE_CURRENT) : null;

        // Every notification posted here uses this one channel.
        String channelId = ChannelIdProvider.from(context, new AndroidLocalization(context))
                .getNotificationChannelId(ChannelIdProvider.Channel.FIREBASE_NOTIFICATION_CHANNEL);
        // An icon resource of 0 selects the default notification logo. Persistent notifications
        // are ongoing and stay after a tap; others are removed when tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(data.getIconResource() != 0 ? data.getIconResource() : R.drawable.ic_logo_notify)
                .setContentTitle(data.getTitle())
                .setContentText(data.getMessage())
                .setTicker(data.getTicker())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(data.getMessage()))
                .setOngoing(data.isPersistent())
                .setAutoCancel(!data.isPersistent());
        if (data.getBitmapPreview() != null) {
            builder.setLargeIcon(data.getBitmapPreview());
        }
        if (data.getMakeSound()) {
            builder.setDefaults(NotificationCompat.DEFAULT_SOUND);
        }
        if (pendingIntent != null) {
            builder.setContentIntent(pendingIntent);
        }
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting an id that is already shown replaces that notification, and the id is recorded
        // only once.
        notificationManager.notify(data.getId(), builder.build());
        if (!activeNotifications.contains(data.getId())) {
            activeNotifications.add(data.getId());
        }
    }

    @Override
    public void hideNotification(int reason) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(reason);
        // Integer.valueOf makes Vector.remove delete the value rather than the element at index
        // reason.
        activeNotifications.remove(Integer.valueOf(reason));
    }

    @Override
    public void hideAllNotifications() {
        // Iterates over a copy because hideNotification removes each id from activeNotifications.
        for (Integer id : new Vector<>(activeNotifications)) {
            hideNotification(id);
        }
    }

    @Override
    public void enableNotifications() {
        notificationsEnabled = true;
    }

    @Override
    public void disableNotifications() {
        notificationsEnabled = false;
    }

    @Override
    public String readAndResetLastMessage() {
        String message = lastMessage;
        lastMessage = null;
        return message;
    }

    // ******************************************************
    // Connection

    @Override
    public boolean isConnectionAvailableOrDisplayMessage() {
        // Uses the localized no-connection text as the default message.
        return isConnectionAvailableOrDisplayMessage(null, localization.getLanguage("no_connection_toast"));
    }

    @Override
    public boolean isConnectionAvailableOrDisplayMessage(String message) {
        return isConnectionAvailableOrDisplayMessage(null, message);
    }

    @Override
    public boolean isConnectionAvailableOrDisplayMessage(Screen parent, String message) {
        // The network status is checked at call time. Without a connection the message is toasted
        // on the parent's activity, or on the application context when there is no parent, and
        // false is returned.
        if (PlatformFactory.createNetworkStatus().isConnected()) {
            return true;
        }
        if (parent != null) {
            showMessage(parent, message);
        } else {
            showMessage(message);
        }
        return false;
    }
}
