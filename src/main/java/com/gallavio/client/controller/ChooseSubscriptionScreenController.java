/*
 * Drives the subscription chooser. A background thread loads the activatable plans and the user's
 * current subscription. A small status machine then walks the user through accepting the terms,
 * confirming a plan, purchasing, renewing or cancelling. setStatus is the single dispatcher: each
 * dialog it opens holds runnables that call setStatus again with the next step, until a worker
 * thread calls the subscription handler. UI callbacks and worker threads share the plan list, the
 * current plan info and the progress-dialog id. Results and errors come back as localized alerts,
 * and confirming a success alert leaves the screen.
 */
package com.gallavio.client.controller;

import com.gallavio.client.account.AccountQuotaHandler;
import com.gallavio.client.account.SubscriptionHandler;
import com.gallavio.client.account.SubscriptionInfo;
import com.gallavio.client.account.SubscriptionPlan;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.ChooseSubscriptionScreen;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sapi.models.subscription.Plan;
import com.gallavio.sapisync.PaymentRequiredException;
import com.gallavio.sapisync.SapiException;
import com.gallavio.util.DateUtil;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import io.reactivex.Observable;

import java.io.IOException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Acts as a login listener, so a login started after a successful plan change moves the screen on.
 */
public class ChooseSubscriptionScreenController implements LoginSuccessfulListener {

    private static final String TAG_LOG = "ChooseSubscriptionScreenController";

    /**
     * Status meaning no step is in progress; the cancel buttons of the dialogs return here, and
     * setStatus does nothing for it.
     */
    public static final int IDLE = -1;

    /**
     * Step codes dispatched by setStatus; the values only need to be distinct from each other and
     * from IDLE.
     */
    public static final int SHOW_TERMS_DIALOG = 0;
    public static final int SHOW_PURCHASE_DIALOG = 1;
    public static final int PROCEED_TO_PURCHASE = 2;
    public static final int SHOW_TERMS_ACTIVITY = 3;
    public static final int CONTINUE = 4;
    public static final int EXIT = 5;
    public static final int CANCEL_RENEWAL = 6;
    public static final int RENEW = 7;

    /**
     * Key under which the chosen plan's name is passed to the terms-of-service screen.
     */
    public static final String BUNDLE_PLAN = "plan";
    private static final String SUBSCRIPTION_CONTEXT = "subscription";

    private static final String TERMS_FIELD = "accepted-terms-and-conditions";

    /**
     * Reference to the screen
     */
    private ChooseSubscriptionScreen screen = null;
    /**
     * Launch mode; the value "updatePlan" skips the terms step before purchase and closes the
     * screen when loading plans fails.
     */
    private String action;
    /**
     * Reference to the controller.
     */
    private  Controller controller;
    /**
     * Reference to the configuration.
     */
    private Configuration configuration;
    private Localization localization = null;
    private DisplayManager displayManager = null;
    /**
     * Holds only plans the server marks activatable and is refilled by each load; name lookups for
     * plan selection search only this list.
     */
    private Vector<Plan> activablePlans = new Vector<Plan>();
    private SubscriptionHandler subscriptionHandler;
    /**
     * Last step passed to setStatus; a nested call, such as CONTINUE going to EXIT, leaves the
     * final step here.
     */
    private int status = -1;

    /**
     * Must be set before the cancel and renew dialogs open, because both read its display name and
     * the renew dialog also reads its price.
     */
    protected Plan currentPlan = null;
    /**
     * Filled by the init thread and stays null when the server reports no current subscription;
     * the renewal and cancel dialogs read its next renewal date.
     */
    protected SubscriptionInfo currentPlanInfo = null;

    /**
     * Sent to the terms screen when no plan was picked, since a Hashtable does not accept null
     * values.
     */
    private final String NOT_SPECIFIED_PLAN = "notSpecifiedPlan";

    /**
     * Static, so one id is shared by all instances of this controller; -1 means no progress dialog
     * is showing.
     */
    private static int pDialogId = -1;

    /**
     * Configuration, localization and the display manager are read from the controller once here
     * and kept for the controller's lifetime.
     */
    public ChooseSubscriptionScreenController(Controller contr,
                                              ChooseSubscriptionScreen siScreen,
                                              String action, SubscriptionHandler subscriptionHandler) {
        super();
        this.controller = contr;
        this.configuration = controller.getConfiguration();
        this.localization = controller.getLocalization();
        this.displayManager = controller.getDisplayManager();
        this.screen = siScreen;
        this.subscriptionHandler = subscriptionHandler;
        this.status = IDLE;
        this.action = action;

    }

    // Thread is used to init the screen
    public void initScreen() {
        new InitSubscriptionsThread().start();
    }

    /**
     * Uses data the caller already fetched when both pieces are present; otherwise it falls back
     * to a full background load.
     */
    public void initScreen(final SubscriptionInfo subscriptionInfo, final Vector plans) {
        if (subscriptionInfo != null && plans != null) {
            screen.setSubscriptions(plans, subscriptionInfo);
        } else {
            initScreen();
        }
    }

    /**
     * The returned id is kept so that hideProgressDialog can dismiss this exact dialog.
     */
    private void showProgressDialog(Runnable external) {
        String pleaseWaitMessage = localization.getLanguage("message_please_wait");
        pDialogId = displayManager.showProgressDialog(screen, pleaseWaitMessage, external);
    }

    private void hideProgressDialog() {
        // Resetting to -1 makes a second call a no-op, so the finally blocks of the worker threads
        // can call it unconditionally.
        if(pDialogId != -1) {
            displayManager.dismissProgressDialog(screen, pDialogId);
            pDialogId = -1;
        }
    }

    /**
     * Entry point for a plan change. It rejects a non-activatable plan with an alert unless told
     * to ignore the flag; otherwise it saves the plan on a worker thread.
     */
    public void updateSubscriptionPlan(Plan plan, boolean ignoreActivateable) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "updateSubscription: " + plan.getName());
        }
        // The renew path passes true here, so the current plan is saved again even if the server
        // marks it non-activatable.
        if (!ignoreActivateable && !plan.getActivateable()) {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "The selected subscription is not activatable: " + plan.getDisplayname());
            }
            PlatformFactory.getDialogManager().showAlertDialog(screen, getErrorMessageFromPlanMessage(plan.getMessagecode()));
            return;
        }
        new UpdateSubscriptionThread(plan).start();
    }

    /**
     * With no code, the generic error text is returned; otherwise the code's localized text
     * replaces ${DETAILS} in the not-activatable template.
     */
    private String getErrorMessageFromPlanMessage(String planMessageCode) {
        String errorMessage = localization.getLanguage("choosesubscription_msgNotActivatable");
        return StringUtil.isNullOrEmpty(planMessageCode)?
                localization.getLanguage("status_generic_error"):
                StringUtil.replaceAll(errorMessage,
                        "${DETAILS}",
                        localization.getLanguageWithErrorCode(planMessageCode));
    }

    /**
     * Both success alerts use this as their OK action, and the EXIT step calls it too.
     */
    public void exit() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "exit" );
        }
        screen.goToNextScreen();
    }

    /**
     * Skips the terms dialog when the screen was opened to update a plan or the terms are already
     * accepted; either way the chosen plan travels with the step.
     */
    public void startPurchaseProcess(Plan plan) {
        if ((action != null && action.equals("updatePlan")) ||
                configuration.getTermsAndConditionsAccepted()) {
            setStatus(ChooseSubscriptionScreenController.SHOW_PURCHASE_DIALOG, plan);
        } else {
            setStatus(ChooseSubscriptionScreenController.SHOW_TERMS_DIALOG, plan);
        }
    }

    // if the status change to SHOW_TERMS_DIALOG the plan choose by user
    // is passed to it in order to perform the next step after the user ACCEPT the terms
    // or during the previous screen
    public void setStatus(int status) {
        setStatus(status, (Plan)null);
    }

    /**
     * An unknown or null name resolves to a null plan, and the purchase confirmation then shows
     * nothing.
     */
    public void setStatus(int status, String plan) {
        setStatus(status, getCorrectPlanByName(plan));
    }

    public void setStatus(int status, Plan plan) {
        // Stored before dispatching, so steps that call setStatus again overwrite it.
        this.status = status;

        switch (status) {
            case SHOW_TERMS_DIALOG:
                // When terms are not shown at login or are already accepted, there is no break,
                // and control falls through to the purchase confirmation for the same plan.
                if(controller.getCustomization().isTermsAndConditionsShownAtLogin() &&
                        !configuration.getTermsAndConditionsAccepted()) {
                    showTermsAndConditionsDialog(plan);
                    break;
                }
            case SHOW_PURCHASE_DIALOG:
                showAcceptPlanDialog(plan);
                break;
            case PROCEED_TO_PURCHASE:
                updateSubscriptionPlan(plan, false);
                break;
            // Hands the plan name to the terms screen and hides this one, so the terms screen
            // takes over from here.
            case SHOW_TERMS_ACTIVITY:
                Hashtable<String, String> planAsProperty = new Hashtable<String, String>();
                planAsProperty.put(BUNDLE_PLAN, ((plan == null) ? NOT_SPECIFIED_PLAN : plan.getName()));
                displayManager.hideScreen(screen);
                displayManager.showScreen(Controller.ScreenID.TERMS_OF_SERVICE_SCREEN_ID, planAsProperty);
                break;
            // Finishing without a purchase still requires the terms when login demands them: this
            // opens the terms dialog with no plan, and its accept button then exits.
            case ChooseSubscriptionScreenController.CONTINUE:
                if(controller.getCustomization().isTermsAndConditionsShownAtLogin() &&
                        !configuration.getTermsAndConditionsAccepted()) {
                    setStatus(ChooseSubscriptionScreenController.SHOW_TERMS_DIALOG);
                    break;
                }
                setStatus(ChooseSubscriptionScreenController.EXIT);
                break;
            case ChooseSubscriptionScreenController.EXIT:
                exit();
                break;
            case ChooseSubscriptionScreenController.CANCEL_RENEWAL:
                showCancelSubscription();
                break;
            case ChooseSubscriptionScreenController.RENEW:
                showRenewSubscription();
                break;
            case ChooseSubscriptionScreenController.IDLE:
            default:
                break;
        }
    }

    /**
     * Requires currentPlan and currentPlanInfo, because the message reads the plan name and its
     * next renewal date. Continue cancels on a worker thread; cancel returns to IDLE.
     */
    protected void showCancelSubscription() {

        Runnable continueRunnable = new Runnable() {
            @Override
            public void run() {
                new CancelSubscriptionThread().start();
            }
        };

        Runnable cancelRunnable = new Runnable() {
            @Override
            public void run() {
                setStatus(IDLE);
            }
        };

        String message = localization.getLanguage("dialog_cancel_renewal");
        String msgCurrent = StringUtil.replaceAll(message, "${CURRENT_PLAN}", currentPlan.getDisplayname());
        Calendar calendar = DateUtil.parseDateTime(currentPlanInfo.getNextRenewal());
        String date = localization.getDateFormattedLikeOSSettings(calendar.getTime().getTime());
        String auxMsg = StringUtil.replaceAll(msgCurrent, "${EXPIRATION_DATE}", date);
        // The same formatted date fills both ${EXPIRATION_DATE} and ${NEXT_RENEWAL}, so the
        // localized template may use either placeholder.
        message = StringUtil.replaceAll(auxMsg, "${NEXT_RENEWAL}", date);

        displayManager.askGeneralTwoAnswersQuestion(screen, message,
                continueRunnable, localization.getLanguage("dialog_continue"),
                cancelRunnable, localization.getLanguage("dialog_cancel"),
                0);

    }

    /**
     * Fills ${CURRENT_PLAN}, ${PRICE} and ${CURRENCY} in the given template from currentPlan,
     * which must be set.
     */
    public String managePaymentRequiredMethod(String message) {

        String msgCurrent = StringUtil.replaceAll(message, "${CURRENT_PLAN}", currentPlan.getDisplayname());
        String price = String.valueOf(currentPlan.getPrice());
        String price2Decimals;
        // Pads a single decimal digit: a price rendered as "9.5" becomes "9.50", while "9.99" or
        // "10" stay unchanged.
        if (price.contains(".") && price.substring(price.indexOf(".")).length() == 2) {
            price2Decimals = price + "0";
        } else {
            price2Decimals = price;
        }

        String auxMsg = StringUtil.replaceAll(msgCurrent, "${PRICE}", price2Decimals);
        message = StringUtil.replaceAll(auxMsg, "${CURRENCY}", currentPlan.getCurrency());
        return message;

    }

    /**
     * Continue re-saves the current plan on a worker thread to turn renewal back on; the message
     * shows the price, the currency and the next renewal date.
     */
    protected void showRenewSubscription() {

        Runnable continueRunnable = new Runnable() {
            @Override
            public void run() {
                updateSubscriptionPlan(currentPlan, true);
            }
        };

        Runnable cancelRunnable = new Runnable() {
            @Override
            public void run() {
                setStatus(IDLE);
            }
        };

        String message = localization.getLanguage("dialog_enable_renewal");
        String msgCurrent = StringUtil.replaceAll(message, "${CURRENT_PLAN}", currentPlan.getDisplayname());
        String price = String.valueOf(currentPlan.getPrice());
        String price2Decimals;
        if (price.contains(".") && price.substring(price.indexOf(".")).length() == 2) {
            price2Decimals = price + "0";
        } else {
            price2Decimals = price;
        }

        String auxMsg = StringUtil.replaceAll(msgCurrent, "${PRICE}", price2Decimals);
        String aux2Msg = StringUtil.replaceAll(auxMsg, "${CURRENCY}", currentPlan.getCurrency());
        Calendar calendar = DateUtil.parseDateTime(currentPlanInfo.getNextRenewal());
        String date = localization.getDateFormattedLikeOSSettings(calendar.getTime().getTime());
        message = StringUtil.replaceAll(aux2Msg, "${RENEWAL_DATE}", date);

        displayManager.askGeneralTwoAnswersQuestion(screen, message,
                continueRunnable, localization.getLanguage("dialog_continue"),
                cancelRunnable, localization.getLanguage("dialog_cancel"),
                0);

    }

    /**
     * Offers three buttons: read the terms, accept them, or cancel. The plan is captured so that
     * accepting can resume the purchase where it left off.
     */
    private void showTermsAndConditionsDialog(final Plan plan) {
        final String msg = StringUtil.replaceAll(
                localization.getLanguage("accept_terms"),
                "${TERMS_AND_CONDITIONS}",
                localization.getLanguage("common_lblTermsAndConditions"));

        final String acceptLabel = localization.getLanguage("accept_button");
        Runnable acceptRunnable = new Runnable() {
            public void run() {
                // Acceptance is stored through the handler and also in the local configuration,
                // which is saved before the next step.
                new TermsAndConditionsHandler(controller).saveAcceptanceStatus(true);

                configuration.setTermsAndConditionsAccepted(true);
                configuration.save();
                // A null plan means the user came from CONTINUE, so accepting just leaves the
                // screen.
                if(plan == null){
                    setStatus(ChooseSubscriptionScreenController.EXIT);
                } else {
                    setStatus(ChooseSubscriptionScreenController.SHOW_PURCHASE_DIALOG, plan);
                }

            }
        };

        final String cancelLabel = localization.getLanguage("cancel_button");
        Runnable rejectRunnable = new Runnable() {
            public void run() {
                setStatus(IDLE);
            }
        };

        Runnable termsRunnable = new Runnable() {
            public void run() {
                setStatus(SHOW_TERMS_ACTIVITY, plan);
            }
        };

        displayManager.askGeneralTwoAnswersQuestion(screen, msg,
                        termsRunnable, localization.getLanguage("common_lblTermsAndConditions"),
                        acceptRunnable, acceptLabel,
                        rejectRunnable, cancelLabel,
                        0);
    }

    protected void showAcceptPlanDialog(String planName) {
        showAcceptPlanDialog(getCorrectPlanByName(planName));
    }
    
    /**
     * Asks the user to confirm the plan. Yes proceeds to the purchase step and no returns to IDLE;
     * with a null plan no dialog is shown.
     */
    protected void showAcceptPlanDialog(Plan plan) {
        String msg;
        
        // The wording names the existing subscription when currentPlan is set.
        if (currentPlan != null) {
            //there is a current subscription
            msg = StringUtil.replaceAll(localization.getLanguage("dialog_subscribe_with_current_plan"),
                                        "${CURRENT_SUBSCRIPTION}", 
                                        currentPlan.getDisplayname());
        } else {
            msg = localization.getLanguage("dialog_subscribe");
        }
        
        if (plan != null) {
            
            msg  = StringUtil.replaceAll(msg,
                                         "${SUBSCRIPTION}", 
                                         plan.getDisplayname());
            
            Runnable positiveRunnable = new Runnable() {
                @Override
                public void run() {
                    setStatus(PROCEED_TO_PURCHASE, plan);
                }
            };
            
            Runnable negativeRunnable = new Runnable() {
                @Override
                public void run() {
                    setStatus(IDLE);
                }
            };
            String alertLabel = localization.getLanguage("choosesubscription_unsubscription_confirmation_alert_message_2");
            displayManager.askYesNoQuestion(screen, msg, positiveRunnable, negativeRunnable,alertLabel, 0);
            
        } 
    }

    /**
     * Linear search by exact name; returns the first match, or null when no plan matches or the
     * name is null.
     */
    protected Plan getCorrectPlanByName(String name){
        for(int i=0; i < activablePlans.size(); i++){
            if(activablePlans.get(i).getName().equals(name)){
                return activablePlans.get(i);
            }
        }
        return null;

    }

    public Plan getCurrentPlan() {
        return currentPlan;
    }

    /**
     * A SubscriptionPlan is assigned to a Plan field, so it is a Plan subtype.
     */
    public void setCurrentPlan(SubscriptionPlan currentPlan) {
        this.currentPlan = currentPlan;
    }


    /**
     * Picks the success text in priority order: a migration target first, then the plan with its
     * renewal date, and otherwise the plain success message.
     */
    public String getMessageFromSaveSubscriptionPlanResponse(SubscriptionHandler.SaveSubscriptionPlanResponse response) {
        String updateSucceededMessage = localization.getLanguage("choosesubscription_msgUpdateSucceeded");

        if (response != null) {

            if (StringUtil.isNotNullNorEmpty(response.getMigrateToPlan())) {

                String migrateToPlan = response.getMigrateToPlan();
                String activablePlanDisplayName = null;
                // There is no break, so if several plans share the name, the last one's display
                // name wins; if none matches, the raw migration target name is shown.
                for (Plan plan: activablePlans) {

                    if (plan.getName().equals(migrateToPlan)) {
                        activablePlanDisplayName = plan.getDisplayname();

                    }
                }
                String planDisplayName = activablePlanDisplayName != null ? activablePlanDisplayName : migrateToPlan;

                updateSucceededMessage = localization.getLanguage("choosesubscription_msgUpdateSucceeded_migratetoplan");
                updateSucceededMessage = updateSucceededMessage.replace("${MIGRATETOPLAN}", planDisplayName);


            } else {
                // Both the plan and the next renewal are needed; if either is missing, the plain
                // message is kept.
                if (StringUtil.isNotNullNorEmpty(response.getPlan()) && StringUtil.isNotNullNorEmpty(response.getNextRenewal())) {
                    updateSucceededMessage = localization.getLanguage("choosesubscription_msgUpdateSucceeded_plan");
                    String plan = response.getPlan();
                    updateSucceededMessage = updateSucceededMessage.replace("${PLAN}", plan);
                    try {
                        Calendar calendar = DateUtil.parseDateTime(response.getNextRenewal());
                        String expirationDate = localization.getDateFormattedLikeOSSettings(calendar.getTime().getTime());
                        updateSucceededMessage = updateSucceededMessage.replace("${EXPIRATION_DATE}", expirationDate);
                    } catch (Exception e) {
                        // When the date fails to parse, the error is logged, ${EXPIRATION_DATE}
                        // stays unreplaced, and the message is still returned.
                        Log.error(TAG_LOG, "Error trying to parse and write next renewal in message. Next renewal value: " + response.getNextRenewal(), e);
                    }
                }
            }
        }
        return updateSucceededMessage;
    }

    /**
     * Loads plans and the current subscription off the UI thread and hands both to the screen; any
     * failure shows a load error instead.
     */
    private class InitSubscriptionsThread extends Thread {

        @Override
        public void run() {

            try {
                Vector availablePlans;
                availablePlans = subscriptionHandler.getAvailableSubscriptionPlans(true);
                // Keeps only activatable plans, and blockingGet collects the filtered list
                // synchronously on this thread. Example: server plans A (activatable) and B (not)
                // leave only A.
                List filtered = Observable.fromIterable((Vector<Plan>) availablePlans).filter(
                        candidate -> candidate.getActivateable()
                ).toList().blockingGet();
                // Clearing and then adding replaces the contents in place, keeping the same Vector
                // instance.
                activablePlans.clear();
                activablePlans.addAll(filtered);


                try {
                    currentPlanInfo = subscriptionHandler.getCurrentSubscriptionInfo();
                } catch (SapiException e) {
                    // SUB-1002 means there is no current subscription
                    if (!e.getCode().equals("SUB-1002")) {
                        throw e;
                    }
                }

                // The account quota is refreshed as part of the same load, so a failure here also
                // counts as a failed init.
                AccountQuotaHandler accountQuotaHandler = new AccountQuotaHandler(configuration);
                accountQuotaHandler.getAndUpdateAccountQuota();

                if (currentPlanInfo == null) {
                    screen.setSubscriptions(activablePlans, null);
                } else {
                    String plan = currentPlanInfo.getPlan();
                    // Matches against all available plans, not just the activatable ones, so a
                    // current plan that is no longer activatable is still found.
                    for (Plan availablePlan : (Vector<Plan>) availablePlans) {

                        if (plan.equals(availablePlan.getName())) {
                            // The cast requires the elements of the available list to be
                            // SubscriptionPlan instances; otherwise the exception lands in the
                            // outer catch.
                            currentPlanInfo.setSubscriptionPlan((SubscriptionPlan)availablePlan);
                            break;
                        }
                    }
                    // When no listed plan matches, the plan details are fetched separately by
                    // name.
                    if (currentPlanInfo.getSubscriptionPlan() == null) {
                        SubscriptionPlan subscriptionPlan = subscriptionHandler.getCurrentSubscriptionByPlan(plan);
                        currentPlanInfo.setSubscriptionPlan(subscriptionPlan);
                    }
                    screen.setSubscriptions(activablePlans, currentPlanInfo);
                }

            } catch (Exception e) {
                Log.error(TAG_LOG, "Failed to retrieve subscriptions", e);
                initFailed(e);
            }
        }

        private void initFailed(Exception e) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Subscriptions init failed");
            }
            String msg = localization.getLanguage("choosesubscription_msgGetSubscriptionFailed");
            displayManager.showMessage(screen, msg);
            // When the screen was opened only to update a plan, it is closed, since it has nothing
            // to show.
            if (action != null && action.equals("updatePlan")) {
                displayManager.hideScreen(screen);
            }
        }
    }


    protected class CancelSubscriptionThread extends Thread {

        public CancelSubscriptionThread() {
        }

        @Override
        public void run() {
            try {
                // The progress dialog gets no cancel action, and the finally block always hides
                // it, on success or error.
                showProgressDialog(null);
                subscriptionHandler.cancelSubscriptionPlan();
                updateSucceeded();
                
            } catch (Exception e) {
                Log.error(TAG_LOG, "Failed to change subscription", e);
                updateFailed(e);
            } finally {
                hideProgressDialog();
            }
        }
        
        /**
         * Confirming the alert exits the screen.
         */
        protected void updateSucceeded() {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Subscription update succeeded");
            }
            PlatformFactory.getDialogManager().showAlertDialog(screen, null,
                    localization.getLanguage("choosesubscription_msgUpdateSucceeded"),
                    localization.getLanguage("dialog_ok"),
                    () -> exit());
        }
    }

    protected class UpdateSubscriptionThread extends Thread {
        private Plan plan;
        public UpdateSubscriptionThread(Plan plan) {
            this.plan = plan;
        }

        @Override
        public void run() {
            try {
                showProgressDialog(null);
                // The handler's response decides the success message; any exception goes to
                // updateFailed, which shows its localized reason.
                updateSucceeded(subscriptionHandler.saveSubscriptionPlan(plan));
                
            } catch (Exception e) {
                Log.error(TAG_LOG, "Failed to change subscription", e);
                updateFailed(e);
            } finally {
                hideProgressDialog();
            }
        }
        
        protected void updateSucceeded(SubscriptionHandler.SaveSubscriptionPlanResponse response) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Subscription update succeeded");
            }
            // A pending credentials check starts a login, and onLoginSuccessful then moves to the
            // next screen.
            if (configuration.isCredentialsCheckPending()) {
                PlatformFactory.createAuthenticationController(screen, controller, ChooseSubscriptionScreenController.this)
                        .login();
            }
            String msg = getMessageFromSaveSubscriptionPlanResponse(response);
            PlatformFactory.getDialogManager().showAlertDialog(screen, null,
                    msg,
                    localization.getLanguage("dialog_ok"),
                    () -> exit());
        }
    }

    /**
     * Static, so it works without an instance and takes localization from the Controller
     * singleton. It maps failure types to user text and defaults to the generic error.
     */
    public static String getMessageFromThrowable(Throwable e) {
        Controller controller = Controller.getInstance();
        Localization localization = controller.getLocalization();

        if (e instanceof PaymentRequiredException) {
            return StringUtil.replaceAll(localization.getLanguage("choosesubscription_msgUpdateFailed"),
                    "${MESSAGE}",
                    localization.getLanguage("status_payment_required"));
        } else if (e instanceof IOException){
            return StringUtil.replaceAll(localization.getLanguage("choosesubscription_msgUpdateFailed"),
                    "${MESSAGE}",
                    localization.getLanguage("status_network_error"));
        } else if (e instanceof SapiException.Unknown) {
            return localization.getLanguage("status_generic_error");
        } else if (e instanceof  SapiException) {
            Log.info(TAG_LOG, "trying to get string for code " + ((SapiException) e).getCode());
            String localizedCode = localization.getLanguageWithErrorCode(((SapiException) e).getCode());
            Log.info(TAG_LOG, "got " + localizedCode);
            // An empty localized string means no text exists for the code, so the generic error is
            // shown instead.
            if (localizedCode.isEmpty()) {
                return localization.getLanguage("status_generic_error");
            }
            return localizedCode;
        }
        return localization.getLanguage("status_generic_error");
    }

    /**
     * Shows the mapped error in an alert and leaves the controller's state unchanged.
     */
    private void updateFailed(Exception e) {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Subscription update failed");
        }
        PlatformFactory.getDialogManager().showAlertDialog(screen, getMessageFromThrowable(e));
    }

    /**
     * Creates the list if it is null, then appends the plan without checking for duplicates or
     * filtering by the activatable flag.
     */
    protected void addAvailableSubscriptionPlan(SubscriptionPlan subscriptionPlan) {
        if (activablePlans == null) {
            activablePlans = new Vector<Plan>();
        }
        activablePlans.add(subscriptionPlan);
    }

    /**
     * Called after the login that follows a plan change when a credentials check was pending.
     */
    @Override
    public void onLoginSuccessful() {
        screen.goToNextScreen();
    }
}
