/*
 * Builds and shows themed Android alert, edit-text, single-choice and progress dialogs behind the
 * DialogManager interface. Most Screen overloads fill nulls or an AlertDialogConfig and funnel
 * into showAlertDialog(Screen, AlertDialogConfig), which sets an HTML message, inflates an
 * optional custom layout, wires button and cancel listeners, and passes the builder to
 * buildAndDisplayDialog to be created and shown on the UI thread. The Context overload shows its
 * dialog through a cached RxJava Single scheduled on the main thread. Screens are cast to Context
 * or Activity, so any Screen passed in must also be an Activity. Apart from the log tag, no state
 * is kept between calls.
 */
package com.gallavio.platform;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.Screen;
import com.gallavio.functional.Consumer;
import com.gallavio.util.Log;
import com.jazz.androidsync.R;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

public class AndroidDialogManager implements DialogManager {

    /**
     * Tag passed to every Log.error call in this class.
     */
    private static final String TAG_LOG = "AndroidDialogManager";

    @Override
    public void showAlertDialog(Screen screen, String message) {
        // Empty title and the localized "dialog_ok" label as the only button; this passes through
        // the four-argument overload and ends in the ten-argument one with every callback null.
        showAlertDialog(screen, "", message,
                Controller.getInstance().getLocalization().getLanguage("dialog_ok"));
    }

    /**
     * Shows an alert dialog with an "ok" positive action (using the common
     * "ok" message of the localization)
     * @param activity The Activity where to show the dialog
     * @param message The message of the dialog
     */
    public void showAlertDialog(Activity activity, String message) {
        // An Activity is a Context, so these seven arguments resolve to the Context overload. Its
        // returned Single is dropped here, but that overload subscribes to it itself, so the
        // dialog still appears.
        showAlertDialog(activity, "", message,
                Controller.getInstance().getLocalization().getLanguage("dialog_ok"),
                null, null, null);
    }

    @Override
    public void showAlertDialog(Screen screen, String title, String message,
                                String positiveActionText) {
        // Pads every button, neutral and cancel argument with null.
        showAlertDialog(screen, title, message, positiveActionText, null, null, null, null,
                null, null);
    }

    @Override
    public void showAlertDialog(Screen screen, String title, String message,
                                String positiveActionText, Runnable positiveActionRunnable) {
        // Adds a positive callback and pads the negative, neutral and cancel arguments with null.
        showAlertDialog(screen, title, message, positiveActionText, positiveActionRunnable,
                null, null, null, null, null);
    }

    @Override
    public void showAlertDialog(Screen screen, String title, String message,
                                String positiveActionText, Runnable positiveActionRunnable,
                                String negativeActionText, Runnable negativeActionRunnable) {
        // Pads only the neutral and cancel arguments with null before delegating.
        showAlertDialog(screen, title, message, positiveActionText, positiveActionRunnable,
                negativeActionText, negativeActionRunnable, null, null, null);
    }

    @Override
    public Single<Dialog> showAlertDialog(Context context, String title, String message,
            String positiveActionText, Runnable positiveActionRunnable,
            String negativeActionText, Runnable negativeActionRunnable) {

        // The config is used only as a holder for the arguments, so cancelable keeps its default
        // of true and the neutral and cancel callbacks stay null.
        AlertDialogConfig config = new AlertDialogConfig();
        config.title = title;
        config.message = message;
        config.positiveActionText = positiveActionText;
        config.positiveActionRunnable = positiveActionRunnable;
        config.negativeActionText = negativeActionText;
        config.negativeActionRunnable = negativeActionRunnable;

        // A new ContextThemeWrapper applies base_alert_dialog, so both the builder and any
        // inflated view use that style.
        Context wrappedContext = wrapContext(context);
        AlertDialog.Builder builder = new AlertDialog.Builder(wrappedContext);

        // Set the title
        builder.setTitle(config.title);

        // Set the message
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The message is parsed as HTML (compact mode from API 24, the legacy one-argument
            // call below it), so tags such as links become spans that showDialog later makes
            // clickable, and a literal "<" in plain text is read as markup.
            builder.setMessage(Html.fromHtml(config.message, Html.FROM_HTML_MODE_COMPACT));
        } else {
            //noinspection deprecation
            builder.setMessage(Html.fromHtml(config.message));
        }

        // Set the customizations, if any
        if (config.customLayoutId != null) {
            View customView = LayoutInflater.from(wrappedContext).
                    inflate(config.customLayoutId, null);
            if (customView != null && config.initCustomLayoutAction != null) {
                try {
                    config.initCustomLayoutAction.init(customView);
                } catch (Exception e) {
                    Log.error(TAG_LOG, () -> "Error initializing the custom "
                            + "view of the dialog", e);
                }
            }
            builder.setView(customView);
        }

        // Set the possible actions
        builder.setPositiveButton(config.positiveActionText,
                generateSimpleClickListener(config.positiveActionRunnable));
        builder.setNegativeButton(config.negativeActionText,
                generateSimpleClickListener(config.negativeActionRunnable));
        builder.setNeutralButton(config.neutralActionText,
                generateSimpleClickListener(config.neutralActionRunnable));
        // A null runnable still yields a listener, and that listener does nothing on cancel.
        builder.setOnCancelListener(generateSimpleCancelListener(config.cancelActionRunnable));
        builder.setCancelable(config.cancelable);

        // fromCallable defers creation until subscription; subscribeOn moves building and showing
        // to the main thread whatever thread the caller is on; cache replays the first Dialog to
        // later subscribers instead of creating and showing a new one for each.
        Single<Dialog> single = Single
                .fromCallable(() -> showDialog(builder))
                .subscribeOn(AndroidSchedulers.mainThread())
                .cache();

        // This eager subscription shows the dialog right away. Without it nothing would appear
        // until the caller subscribed, and without the cache each subscriber would open its own
        // dialog.
        single.subscribe();
        return single;
    }

    /**
     * Creates and shows the dialog, then sets LinkMovementMethod on the built-in message TextView
     * so that links from the HTML message respond to taps. Any failure during the link setup is
     * only logged, so the shown dialog is still returned.
     */
    private Dialog showDialog(AlertDialog.Builder builder) {
        AlertDialog dialog = builder.create();
        dialog.show();

        // I have to do this after having shown the dialog
        try {
            if (dialog.findViewById(android.R.id.message) != null) {
                // Allow highlighting of links, if any
                TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
                if (messageText != null) {
                    messageText.setMovementMethod(LinkMovementMethod.getInstance());
                }
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, () -> "Cannot set the click callback of "
                    + "a link (if any) inside the dialog", e);
        }
        return dialog;
    }

    @Override
    public void showEditTextDialog(Screen screen, String title, String initialText,
                                   boolean password, String positiveText, EditTextCallback positiveAction,
                                   String negativeText, EditTextCallback negativeAction) {
        // Delegates with null filters, so the EditText keeps whatever filters its layout gives it.
        showEditTextDialog(screen, title, initialText, password, positiveText, positiveAction,
                negativeText, negativeAction, null);
    }

    @Override
    public void showEditTextDialog(Activity activity, String title, String initialText,
                                   boolean password, String positiveText, EditTextCallback positiveAction,
                                   String negativeText, EditTextCallback negativeAction) {
        // Same as the Screen variant: null filters leave the layout's own filters in place.
        showEditTextDialog(activity, title, initialText, password, positiveText, positiveAction,
                negativeText, negativeAction, null);
    }

    /**
     * Returns a fresh wrapper on each call and keeps no reference to the context.
     */
    private static Context wrapContext(final Context context) {
        return new ContextThemeWrapper(context, R.style.base_alert_dialog);
    }

    @Override
    public void showEditTextDialog(Screen screen, String title, String initialText,
                                   boolean password, String positiveText, EditTextCallback positiveAction,
                                   String negativeText, EditTextCallback negativeAction, InputFilter[] filters) {

        // The Screen is cast to Context here and later to Activity in buildAndDisplayDialog, so an
        // object that is not an Activity fails with ClassCastException.
        Context wrappedContext = wrapContext((Context)screen);

        AlertDialog.Builder posDialogBuilder = new AlertDialog.Builder(wrappedContext);
        posDialogBuilder.setTitle(title);

        // Create the container layout
        LayoutInflater inflater = LayoutInflater.from(wrappedContext);
        // Inflated with no parent. The layout must contain alert_dialog_edit_text; otherwise
        // findViewById returns null and the setText below throws.
        View dialogLayout = inflater.inflate(R.layout.alert_dialog_edit_text_layout, null);

        EditText editText = dialogLayout.findViewById(R.id.alert_dialog_edit_text);
        editText.setText(initialText);
        // The password input type tells the keyboard this is a password field, and the
        // transformation method masks the characters as they are typed.
        if (password){
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }

        // setFilters replaces the EditText's whole filter array, including any filters declared in
        // the layout XML.
        if (filters != null) {
            editText.setFilters(filters);
        }

        posDialogBuilder.setView(dialogLayout);
        // The listener reads the EditText when the button is clicked, so the callback receives the
        // edited text rather than initialText.
        posDialogBuilder.setPositiveButton(positiveText,
                generateSimpleClickListener(editText, positiveAction));
        posDialogBuilder.setNegativeButton(negativeText,
                generateSimpleClickListener(editText, negativeAction));

        // Building happens on the calling thread; only create and show are moved to the UI thread.
        buildAndDisplayDialog(screen, posDialogBuilder);
    }

    @Override
    public void showEditTextDialog(Activity activity, String title, String initialText,
                                   boolean password, String positiveText,
                                   EditTextCallback positiveAction, String negativeText,
                                   EditTextCallback negativeAction, InputFilter[] filters) {
        // Uses the R.style.AppCompatAlertDialogStyle theme on top of the wrapped context
        Context context = wrapContext(activity);
        AlertDialog.Builder posDialogBuilder = new AlertDialog.Builder(context,
                R.style.AppCompatAlertDialogStyle);
        posDialogBuilder.setTitle(title);

        // Create the container layout
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Inflated from the raw activity instead of the themed wrapper, so this layout's views
        // take the activity theme. The Screen variant inflates from the base_alert_dialog wrapper
        // instead.
        View dialogLayout = inflater.inflate(R.layout.alert_dialog_edit_text_layout, null);

        EditText editText = dialogLayout.findViewById(R.id.alert_dialog_edit_text);
        editText.setText(initialText);
        if (password){
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }

        if (filters != null) {
            editText.setFilters(filters);
        }

        posDialogBuilder.setView(dialogLayout);
        posDialogBuilder.setPositiveButton(positiveText,
                generateSimpleClickListener(editText, positiveAction));
        posDialogBuilder.setNegativeButton(negativeText,
                generateSimpleClickListener(editText, negativeAction));

        // Shown through the same UI-thread path, which also focuses the window and opens the soft
        // keyboard.
        buildAndDisplayDialog(activity, posDialogBuilder);
    }

    @Override
    public void showAlertDialog(Screen screen, String title, String message,
                                String positiveActionText, Runnable positiveActionRunnable,
                                String negativeActionText, Runnable negativeActionRunnable,
                                String neutralActionText, Runnable neutralActionRunnable,
                                Runnable cancelActionRunnable) {
        // customLayoutId stays null and cancelable stays true, so this path never adds a custom
        // view and always allows cancelling.
        AlertDialogConfig config = new AlertDialogConfig();
        config.title = title;
        config.message = message;
        config.positiveActionText = positiveActionText;
        config.positiveActionRunnable = positiveActionRunnable;
        config.negativeActionText = negativeActionText;
        config.negativeActionRunnable = negativeActionRunnable;
        config.neutralActionText = neutralActionText;
        config.neutralActionRunnable = neutralActionRunnable;
        config.cancelActionRunnable = cancelActionRunnable;

        showAlertDialog(screen, config);
    }

    @Override
    public void showAlertDialog(Screen screen, AlertDialogConfig config) {
        // Same theming as the other paths; a Screen that is not a Context throws
        // ClassCastException here.
        Context wrappedContext = wrapContext((Context)screen);
        AlertDialog.Builder builder = new AlertDialog.Builder(wrappedContext);

        // Set the title
        builder.setTitle(config.title);

        // Set the message
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Same HTML handling as the Context overload: compact mode on API 24 and above, the
            // legacy call below.
            builder.setMessage(Html.fromHtml(config.message, Html.FROM_HTML_MODE_COMPACT));
        } else {
            //noinspection deprecation
            builder.setMessage(Html.fromHtml(config.message));
        }

        // Set the customizations, if any
        if (config.customLayoutId != null){
            // Create the container layout
            LayoutInflater inflater = LayoutInflater.from(wrappedContext);
            // Inflated with no parent so the builder can attach it to the dialog. The init action
            // gets the view before the dialog exists, and if it throws, the error is logged and
            // the partly set up view is still attached.
            View customView = inflater.inflate(config.customLayoutId, null);
            if (customView != null && config.initCustomLayoutAction != null) {
                try {
                    config.initCustomLayoutAction.init(customView);
                } catch (Exception e) {
                    Log.error(TAG_LOG, () -> "Error initializing the custom " +
                            "view of the dialog", e);
                }
            }
            builder.setView(customView);
        }

        // Set the possible actions
        builder.setPositiveButton(config.positiveActionText,
                generateSimpleClickListener(config.positiveActionRunnable));
        // Each button gets a listener even when its runnable is null, so clicking it still closes
        // the dialog and simply runs nothing.
        builder.setNegativeButton(config.negativeActionText,
                generateSimpleClickListener(config.negativeActionRunnable));
        builder.setNeutralButton(config.neutralActionText,
                generateSimpleClickListener(config.neutralActionRunnable));
        // The cancel callback fires only when the dialog is cancelled, such as by back or an
        // outside touch. It does not fire when a button closes it.
        builder.setOnCancelListener(generateSimpleCancelListener(config.cancelActionRunnable));
        // With cancelable false, back and outside touches do not close the dialog, so
        // cancelActionRunnable cannot be triggered that way.
        builder.setCancelable(config.cancelable);

        buildAndDisplayDialog(screen, builder);
    }

    @Override
    public ProgressDialogHandler showProgressDialog(Screen screen, String title, String message) {
        // Relies on the config defaults: indeterminate and not cancelable.
        ProgressDialogConfig config = new ProgressDialogConfig();
        config.title = title;
        config.message = message;

        return showProgressDialog(screen, config);
    }

    @Override
    public ProgressDialogHandler showProgressDialog(Screen screen, ProgressDialogConfig config) {

        // Uses the unwrapped context, so the base_alert_dialog theme is not applied. It is also
        // shown on the calling thread, which therefore has to be the UI thread.
        ProgressDialog progressDialog = new ProgressDialog((Context)screen);
        progressDialog.setTitle(config.title);
        progressDialog.setMessage(config.message);
        progressDialog.setIndeterminate(config.indeterminate);
        // Indeterminate shows a spinner; otherwise a horizontal bar runs from 0 to maxValue. For
        // example, maxValue 200 and then setProgress(50) on the handler fills a quarter of the
        // bar.
        progressDialog.setProgressStyle(
                config.indeterminate? ProgressDialog.STYLE_SPINNER : ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(config.maxValue);

        progressDialog.setCancelable(config.cancelable);
        progressDialog.setOnCancelListener(generateSimpleCancelListener(config.cancelActionRunnable));

        // Show it
        progressDialog.show();

        // The handler only forwards dismiss and setProgress to this dialog, so callers never hold
        // the ProgressDialog itself.
        return generateProgressDialogHandler(progressDialog);
    }

    /**
     * Shows a generic alert dialog with the behaviour and look of the "normal" alert
     * dialogs
     * @param screen The screen where to show the dialog
     * @param title The title
     * @param view The view
     * @param cancelActionRunnable Run when the dialog is canceled, can be null
     * @return The alert dialog in case it needs to be dismissed manually.
     */
    public AlertDialog showAlertDialog(Screen screen, String title, View view,
                                         Runnable cancelActionRunnable) {
        // The dialog has no message and no buttons, so it can only be closed by cancelling or by
        // calling dismiss on the returned dialog. It is shown on the calling thread.
        Context wrappedContext = wrapContext((Context)screen);
        AlertDialog.Builder builder = new AlertDialog.Builder(wrappedContext);

        // Set the title
        builder.setTitle(title);

        // Set the view
        builder.setView(view);
        // A null cancelActionRunnable yields a listener that does nothing on cancel.
        builder.setOnCancelListener(generateSimpleCancelListener(cancelActionRunnable));

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        return alertDialog;
    }

    @Override
    public void showSingleChoiceDialog(Screen screen, String title, CharSequence[] choices,
                                       int defaultChoice, String positiveActionText, Consumer<Integer> success) {
        Context wrappedContext = wrapContext((Context)screen);
        AlertDialog.Builder builder = new AlertDialog.Builder(wrappedContext);

        // Set the title
        builder.setTitle(title);

        // A one-element array lets the lambdas change the selection. It starts at defaultChoice,
        // so confirming without a tap reports the default. For example, default 1, a tap on item
        // 2, then OK calls success(2); a defaultChoice of -1 preselects nothing and reports -1 if
        // the user never taps.
        final int[] selectedValue = { defaultChoice };

        // Set the items
        builder.setSingleChoiceItems(choices, defaultChoice,
                (dialog, which) -> selectedValue[0] = which);

        // Set the positive action (user confirms selected item)
        builder.setPositiveButton(positiveActionText,
                (dialog, which) -> success.accept(selectedValue[0]));

        // There is no negative button and no cancel listener, so closing with back never calls
        // success.
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Screens must be Activities to reach runOnUiThread.
     */
    private void buildAndDisplayDialog(Screen screen, AlertDialog.Builder builder) {
        buildAndDisplayDialog((Activity) screen, builder);
    }

    private void buildAndDisplayDialog(Activity activity, AlertDialog.Builder builder) {
        // runOnUiThread runs the block at once when already on the UI thread and posts it
        // otherwise, so the builder is always turned into a dialog on the UI thread.
        activity.runOnUiThread(() -> {
            AlertDialog dialog = builder.create();

            // Let the dialog take focus and show the soft keyboard
            Window dialogWindow = dialog.getWindow();
            // Clearing these two flags lets the dialog window take focus and talk to the input
            // method. Together with SOFT_INPUT_STATE_VISIBLE, the keyboard opens as soon as the
            // edit text dialog appears.
            dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            dialogWindow.setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

            // Must come before the message lookup below, which reaches into the dialog's view
            // tree.
            dialog.show();

            // I have to do this after having shown the dialog
            try {
                // Same link setup as showDialog; errors are logged and the dialog stays open.
                if (dialog.findViewById(android.R.id.message) != null) {
                    // Allow highlighting of links, if any
                    TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
                    if (messageText != null) {
                        messageText.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                }
            } catch (Exception e) {
                Log.error(TAG_LOG, () -> "Cannot set the click callback of "
                        + "a link (if any) inside the dialog", e);
            }
        });
    }

    /**
     * Creates a simple dialog cancel listener, which calls the callback
     * when the dialog is canceled, if not null
     * @param callback The callback, or null
     * @return The cancel listener to add to the dialog
     */
    private DialogInterface.OnCancelListener generateSimpleCancelListener(final Runnable callback) {
        // Checking for null here lets every caller pass an optional cancel runnable straight
        // through.
        return new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (callback != null) {
                    callback.run();
                }
            }
        };
    }

    /**
     * Creates a simple dialog click listener, which calls the callback
     * when the button is clicked, if not null
     * @param callback The callback, or null
     * @return The click listener to add to the dialog
     */
    private DialogInterface.OnClickListener generateSimpleClickListener(final Runnable callback) {
        // The button index argument is ignored, so the same factory serves the positive, negative
        // and neutral buttons.
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null) {
                    callback.run();
                }
            }
        };
    }

    /**
     * Creates a simple dialog click listener for an EditText dialog, which passes the text
     * of the edit text to the callback when the button is clicked, if not null
     * @param editText The EditText view to take the text from
     * @param callback The callback, or null
     * @return The click listener to add to the dialog
     */
    private DialogInterface.OnClickListener generateSimpleClickListener(final EditText editText,
                                                                        final EditTextCallback callback) {
        // Passes the current EditText text as a String, never the initial text. A null callback
        // only closes the dialog.
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null) {
                    callback.onCallback(editText.getText().toString());
                }
            }
        };
    }

    /**
     * Generates a basic progress dialog handler
     * @param progressDialog The progress dialog
     * @return The progress dialog handler
     */
    private ProgressDialogHandler generateProgressDialogHandler(final ProgressDialog progressDialog) {
        // Calls go straight to the ProgressDialog with no thread switch, so callers should use
        // this handler from the UI thread.
        return new ProgressDialogHandler() {
            @Override
            public void dismiss() {
                progressDialog.dismiss();
            }

            @Override
            public void setProgress(int progress) {
                progressDialog.setProgress(progress);
            }
        };
    }

}
