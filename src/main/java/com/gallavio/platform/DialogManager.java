package com.gallavio.platform;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.InputFilter;
import android.view.View;

import com.gallavio.client.ui.Screen;
import com.gallavio.functional.Consumer;

import io.reactivex.Single;

/**
 * A dialog manager for generating basic Android dialogs
 */

public interface DialogManager {

    // Generic alert dialogs

    /**
     * Shows a generic alert dialog with a confirm button
     * @param screen To screen from where the call is made
     * @param message The message to show
     */
    void showAlertDialog(Screen screen, String message);

    /**
     * Shows a generic alert dialog with a confirm button
     * @param screen To screen from where the call is made
     * @param title The title of the dialog
     * @param message The message to show
     * @param positiveActionText The text of the positive action
     */
    void showAlertDialog(Screen screen, String title, String message,
                         String positiveActionText);

    /**
     * Shows a generic alert dialog with a confirm button
     * @param screen To screen from where the call is made
     * @param title The title of the dialog
     * @param message The message to show
     * @param positiveActionText The text of the positive action
     * @param positiveActionRunnable Run when the first positive button is clicked,
     *                               can be null
     */
    void showAlertDialog(Screen screen, String title, String message,
                         String positiveActionText, Runnable positiveActionRunnable);

    /**
     * Shows a generic alert dialog with a cancel and confirm button
     * @param screen To screen from where the call is made
     * @param title The title of the dialog
     * @param message The message to show
     * @param positiveActionText The text of the positive action
     * @param positiveActionRunnable Run when the first positive button is clicked,
     *                               can be null
     * @param negativeActionText The text of the negative action
     * @param negativeActionRunnable Run when the first negative button is clicked,
     *                               can be null
     */
    void showAlertDialog(Screen screen, String title, String message,
                         String positiveActionText, Runnable positiveActionRunnable,
                         String negativeActionText, Runnable negativeActionRunnable);

    /**
     * Shows a generic alert dialog with buttons.
     *
     * @param context The context from where the call is made (must be a valid context for
     *                a dialog)
     * @param title The title of the dialog
     * @param message The message to show
     * @param positiveActionText The text of the positive action
     * @param positiveActionRunnable Run when the first positive button is clicked,
     *                               can be null
     * @param negativeActionText The text of the negative action
     * @param negativeActionRunnable Run when the first negative button is clicked,
     *                               can be null
     * @return A single that emits the dialog once it is shown.
     */
    Single<Dialog> showAlertDialog(Context context, String title, String message,
                                   String positiveActionText, Runnable positiveActionRunnable,
                                   String negativeActionText, Runnable negativeActionRunnable);

    /**
     * Shows a generic alert dialog with a confirm button and an option to get back the text
     * @param screen To screen from where the call is made
     * @param title The title of the dialog
     * @param initialText Initial text to put inside the edit text
     * @param password True if the text is a password, false otherwise. It only matters
     *                 when the dialog creates an EditText, and it's used to obscure the text.
     * @param positiveText The text of the positive action
     * @param positiveAction Run when the first positive button is clicked, can be null. Passed the
     *                       inserted text as parameter
     * @param negativeText The text of the negative action
     * @param negativeAction Run when the first negative button is clicked, can be null. Passed the
     *                       inserted text as parameter
     */
    void showEditTextDialog(Screen screen, final String title, final String initialText, boolean password,
                            final String positiveText, final EditTextCallback positiveAction,
                            final String negativeText, final EditTextCallback negativeAction);

    /**
     * Same as the Screen variant without filters. The implementation shows it on this Activity's
     * UI thread.
     */
    void showEditTextDialog(Activity activity, String title, String initialText,
                            boolean password, String positiveText,
                            EditTextCallback positiveAction, String negativeText,
                            EditTextCallback negativeAction);

    /**
     * Shows a generic alert dialog with a confirm button and an option to get back the text
     * @param screen To screen from where the call is made
     * @param title The title of the dialog
     * @param initialText Initial text to put inside the edit text
     * @param password True if the text is a password, false otherwise. It only matters
     *                 when the dialog creates an EditText, and it's used to obscure the text.
     * @param positiveText The text of the positive action
     * @param positiveAction Run when the first positive button is clicked, can be null. Passed the
     *                       inserted text as parameter
     * @param negativeText The text of the negative action
     * @param negativeAction Run when the first negative button is clicked, can be null. Passed the
     *                       inserted text as parameter
     * @param filters The optional filters (null if there are none)
     */
    void showEditTextDialog(Screen screen, final String title, final String initialText,
                            boolean password, final String positiveText,
                            final EditTextCallback positiveAction, final String negativeText,
                            final EditTextCallback negativeAction, InputFilter[] filters);

    /**
     * Same as the Screen variant with filters, attached to this Activity. A null filters array
     * leaves the EditText's existing filters in place.
     */
    void showEditTextDialog(Activity activity, String title, String initialText, boolean password,
                            String positiveText, EditTextCallback positiveAction, String negativeText,
                            EditTextCallback negativeAction, InputFilter[] filters);

    /**
     * Shows a generic alert dialog with buttons or a custom layout.
     * @param screen To screen from where the call is made
     * @param title The title of the dialog
     * @param message The message to show
     * @param positiveActionText The text of the positive action
     * @param positiveActionRunnable Run when the positive button is clicked, can be null
     * @param negativeActionText The text of the negative action
     * @param negativeActionRunnable Run when the first negative button is clicked, can be null
     * @param neutralActionText The text of the neutral action
     * @param neutralActionRunnable Run when the neutral button is clicked, can be null
     * @param cancelActionRunnable Run when the dialog is canceled, can be null
     */
    void showAlertDialog(Screen screen, String title, String message,
                         String positiveActionText, Runnable positiveActionRunnable,
                         String negativeActionText, Runnable negativeActionRunnable,
                         String neutralActionText, Runnable neutralActionRunnable,
                         Runnable cancelActionRunnable);

    /**
     * Shows a generic alert dialog with buttons or a custom layout.
     *
     * @param screen To screen from where the call is made
     * @param config The dialog configuration
     */
    void showAlertDialog(Screen screen, AlertDialogConfig config);

    /**
     * Interface for the action to run when initializing the components of a custom layout in an
     * alert dialog. The indicated custom layout view is passed to init and can be manipulated.
     * NOTE: Do not store references to the given view, it may be destroyed or changed later
     * unexpectedly
     */
    interface AlertDialogInitAction {
        /**
         * Init method
         * @param layoutView The layout view inflated from the custom layout passed in the
         *                   [AlertDialogConfig]
         *                   NOTE: Do not store references to it, it may be destroyed or changed later
         *                   unexpectedly
         */
        void init(View layoutView);
    }

    /**
     * Configures a progress dialog. The defaults are: indeterminate mode and not cancelable.
     */
    class ProgressDialogConfig {
        /**
         * The title and message are set as given on the dialog. The message is not parsed as HTML,
         * unlike the alert dialogs.
         */
        public String title;
        public String message;
        /**
         * True shows a spinner and ignores progress updates. False shows a horizontal bar whose
         * range is 0 to maxValue.
         */
        public boolean indeterminate = true;
        /**
         * Used only when indeterminate is false. It defaults to 0, so set it before showing a
         * determinate bar, or setProgress will have no visible effect.
         */
        public int maxValue;
        /**
         * By default back and outside touches do nothing, so the caller must close the dialog
         * through ProgressDialogHandler.dismiss().
         */
        public boolean cancelable = false;

        /**
         * Runs only when cancelable is true and the user cancels; dismissing through the handler
         * does not trigger it.
         */
        public Runnable cancelActionRunnable;
    }

    /**
     * Generic alert dialogs with buttons or a custom layout.
     * The dialog is cancelable by default.
     */
    class AlertDialogConfig {
        /** Title of the dialog */
        public String title;
        /** Message  of the dialog */
        public String message;
        /** Text of the positive action */
        public String positiveActionText;
        /** Action to execute in the positive button, can be null */
        public Runnable positiveActionRunnable;
        /** Text of the negative action */
        public String negativeActionText;
        /** Action to execute in the negative button, can be null */
        public Runnable negativeActionRunnable;
        /** Text of the neutral action */
        public String neutralActionText;
        /** Action to execute in the neutral button, can be null */
        public Runnable neutralActionRunnable;
        /** Action to execute when the dialog is canceled, can be null */
        public Runnable cancelActionRunnable;
        /** Layout file id of the custom layout, null if no custom layout is used */
        public Integer customLayoutId;
        /** Initialization action of the custom layout, can be null */
        public AlertDialogInitAction initCustomLayoutAction;
        /** Whether the dialog is cancelable or not */
        public boolean cancelable = true;
    }

    /**
     * Interface for a handler of a progress dialog
     */
    interface ProgressDialogHandler {
        /**
         * Dismisses the progress dialog
         */
        void dismiss();

        /**
         * Sets the progress in the progress dialog. The total is specified when creating
         * the progress dialog
         * @param progress the progress value
         */
        void setProgress(int progress);
    }

    /**
     * Shows a dialog with a progress signaled with a progress bar or with an indeterminate
     * progress scheme (spinner...)
     * @param screen To screen from where the call is made
     * @param title The dialog title
     * @param message The message (such as "Please wait")
     * @return A handler to operate on this progress dialog
     */
    ProgressDialogHandler showProgressDialog(Screen screen, String title, String message);

    /**
     * Shows a dialog with a progress signaled with a progress bar or with an indeterminate
     * progress scheme (spinner...)
     * @param screen To screen from where the call is made
     * @param config The progress dialog configuration
     * @return A handler to operate on this progress dialog
     */
    ProgressDialogHandler showProgressDialog(Screen screen, ProgressDialogConfig config);

    /**
     * Callback interface used by edittext dialogs
     */
    interface EditTextCallback {
        /**
         * Receives the EditText content as it is when the button is clicked, never the initial
         * text unless it was left unchanged. EMPTY is a no-op callback for buttons that only need
         * to close the dialog.
         */
        void onCallback(String editText);

        // A callback that does nothing
        EditTextCallback EMPTY = result -> {
        };
    }

    /**
     * defaultChoice is the index checked on opening, or -1 for none. Tapping an item only records
     * it. success runs only on the positive button and receives the last tapped index, or
     * defaultChoice if none was tapped. There is no negative button, so leaving by back or outside
     * touch never calls success.
     */
    void showSingleChoiceDialog(Screen screen, String title, CharSequence[] items,
                                int defaultChoice, String positiveActionText, Consumer<Integer> success);
}
