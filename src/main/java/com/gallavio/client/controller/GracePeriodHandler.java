/*
 * Detects when the user holds the NOQUOTA role and the current subscription has status "canceled",
 * and warns about the coming account deletion in two ways. checkStatus runs on a new thread and
 * shows an in-app dialog with the whole days left, at most once per session through a
 * configuration flag. nativeNotificationStatusShallBeShown decides whether a system notification
 * is due, on days when the days left are a multiple of seven, and showNativeNotification hands the
 * display to the NotificationController. Roles and subscription data come from handlers built
 * fresh on each call by protected factory methods, and lookup failures are logged and treated as
 * "not in grace period".
 */
package com.gallavio.client.controller;

import com.gallavio.client.account.RoleHandler;
import com.gallavio.client.account.SubscriptionHandler;
import com.gallavio.client.account.SubscriptionInfo;
import com.gallavio.client.account.UserRole;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.Screen;
import com.gallavio.functional.Optional;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.DateUtil;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class GracePeriodHandler {

    private static final String TAG_LOG = GracePeriodHandler.class.getSimpleName();

    protected Controller controller;
    protected Configuration configuration;
    protected Localization localization;

    /**
     * Interval, in days, between native notifications; nativeNotificationStatusShallBeShown takes
     * the days left modulo this value.
     */
    private static final int PERIOD       = 7; // days

    public GracePeriodHandler(Controller controller) {
        this.controller = controller;
        this.configuration = controller.getConfiguration();
        this.localization = controller.getLocalization();
    }

    public void checkStatus(final Screen screen) {
        // The role and subscription lookups run off the calling thread; the thread is not kept, so
        // callers cannot wait for it or cancel it.
        Thread checkStatusThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Without the NOQUOTA role nothing happens; isNoquota also returns false when the
                // roles cannot be read.
                boolean isNoquota = isNoquota();
                if (isNoquota) {
                    try {
                        // getCurrentSubscriptionInfo returns null on failure; a null then fails on
                        // the next call and is only logged by the catch below.
                        SubscriptionInfo subscriptionInfo = getCurrentSubscriptionInfo();
                        String deleteDate = subscriptionInfo.getDeleteDate();

                        // Both a "canceled" status and a non-empty deletion date are needed,
                        // because the date is parsed to compute the days left.
                        if (!subscriptionInfo.hasStatus("canceled") ||
                                StringUtil.isNullOrEmpty(deleteDate)) {
                            return;
                        }
                        dialogWarningForAccountInGracePeriod(deleteDate, screen);
                    } catch (Exception e) {
                        Log.error(TAG_LOG, "error checking subscription info ", e);
                    }
                }
            }
        });
        checkStatusThread.start();
    }

    /**
     * Protected factory that builds a new RoleHandler from the configuration on each call;
     * subclasses can override it to supply roles.
     */
    protected RoleHandler getRoleHandler() {
        return new RoleHandler(configuration);
    }

    private void dialogWarningForAccountInGracePeriod(String deletionDate,
            Screen screen) {
        try {
            // Any parse failure lands in the catch below, which logs it and skips the dialog.
            Calendar deletionCalendar = DateUtil.parseDateTime(deletionDate);
            Calendar nowCalendar = Calendar.getInstance();

            long nowDate = nowCalendar.getTimeInMillis();
            long deletionDateMills = deletionCalendar.getTimeInMillis();

            Long diff = deletionDateMills - nowDate;
            // toDays truncates, so a deletion 2 days and 23 hours away gives 2, and a gap under
            // one day gives 0.
            long deletionDateInDaysRoundedDown = TimeUnit.MILLISECONDS.toDays(diff);
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "deletionDate: " + deletionCalendar.getTime() + ". nowDate: "
                        + nowCalendar.getTime() + "\ndiff between dates in millisecond: " + diff + "\ndate in days granularity rounded down: " + deletionDateInDaysRoundedDown);
            }
            // we don't need to show a dialog message if such a dialog has already been shown in this session
            if (configuration.isGracePeriodPopUpAlreadyShownInThisSession()) {
                configuration.save();
                return;
            }
            showGracePeriodMessage(screen, deletionDateInDaysRoundedDown);

            // Setting and saving the flag stops further dialogs for as long as
            // isGracePeriodPopUpAlreadyShownInThisSession reports true.
            configuration.setGracePeriodPopUpAlreadyShownInSession(true);
            configuration.save();
        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to retrieve subscription plan", e);
            return;
        }
    }

    /**
     * Fills the ${N} placeholder with remainingDays and ${APP_NAME} with the localized app name;
     * for example, 5 days left puts "5" in place of ${N}.
     */
    private void showGracePeriodMessage(Screen screen, long remainingDays) {
        Log.debug(TAG_LOG, "showing grace period message");
        String messageTemplate = localization.getLanguage("grace_period_message_upon_access");
        String message = StringUtil.replaceAll(messageTemplate, "${N}", Long.toString(remainingDays));
        message = StringUtil.replaceAll(message, "${APP_NAME}", localization.getLanguage("app_name"));

        String buttonLeft = localization.getLanguage("dialog_ok");
        String buttonRight = null;

        // With the upgrade entry visible, the dialog gets a right button that opens the
        // subscription screen, and the left button becomes "not now". Otherwise the right button
        // text stays null and only the OK text is set.
        if (SubscriptionHelper.getNewInstance().isUpgradeEntryVisibleInSideMenu()) {
            buttonRight = localization.getLanguage("grace_period_message_see_plans");
            buttonLeft = localization.getLanguage("grace_period_message_see_plans_not_now");
        }



        // The left button's callback is empty, so pressing it triggers nothing beyond what the
        // dialog manager does on a press.
        PlatformFactory.getDialogManager().showAlertDialog(screen,
                null,
                message,
                buttonRight,
                () -> SubscriptionHelper.getNewInstance().showSubscriptionScreen(Optional.of(screen)),
                buttonLeft,
                () -> {
                });
    }

    /**
     * Returns true at most once per qualifying day. With 14 days left, 14 % 7 is 0, so the first
     * call returns true and sets the shown flag, and later calls that day return false. With 13
     * days left, 13 % 7 is 6, which clears the flag so the call at 7 days can return true again.
     * The flag is changed here but the configuration is not saved.
     */
    public boolean nativeNotificationStatusShallBeShown() {
        SubscriptionInfo subscriptionInfo = getCurrentSubscriptionInfo();
        // A failed lookup yields null, which means no notification.
        if (subscriptionInfo == null) {
            return false;
        }

        boolean isNoquota = isNoquota();
        boolean isInGracePeriod = isNoquota && subscriptionInfo.hasStatus("canceled");

        if (    isInGracePeriod ) {
            long deletionDate   = DateUtil.parseDateTime(subscriptionInfo.getDeleteDate()).getTimeInMillis();
            long diff = getDaysUntil(deletionDate) % PERIOD;

            if (diff == 0 && !configuration.isGracePeriodNativeSystemNotificationAlreadyShown()) {
                Log.debug(TAG_LOG, "we are in grace perdiod, we have not shown notification today but we should, returning true");
                configuration.setGracePeriodNativeSystemNotificationAlreadyShown(true);
                return true;
            } else if (diff != 0) {
                Log.debug(TAG_LOG, "we are in grace period, but today we should not show the notification.");
                configuration.setGracePeriodNativeSystemNotificationAlreadyShown(false);
            }
            Log.debug(TAG_LOG, "not showing the native notification");
            return false;
        } else {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "not in grace perdiod, no need to show native notification");
            }
            return false;
        }
    }

    /**
     * Returns null when building the handler or fetching the subscription throws, so callers must
     * handle that null.
     */
    protected SubscriptionInfo getCurrentSubscriptionInfo() {
        SubscriptionInfo currentSubscription = null;
        try {
            SubscriptionHandler subscriptionHandler = getSubscriptionHandler();
            currentSubscription = subscriptionHandler.getCurrentSubscriptionInfo();
            Log.debug(TAG_LOG, "got current subscription: " + currentSubscription);
        } catch (Exception e) {
            Log.error(TAG_LOG, "unable to get current subscription", e);
        }
        return currentSubscription;
    }

    /**
     * Whole days from now until timestamp, truncated toward zero by toDays, so a past timestamp
     * gives zero or a negative count.
     */
    private long getDaysUntil(long timestamp) {
        long deletionDate   = timestamp;
        long nowDate        = Calendar.getInstance().getTimeInMillis();

        Long diff           = deletionDate - nowDate;
        long days           = TimeUnit.MILLISECONDS.toDays(diff);

        return days;
    }

    public void showNativeNotification() {
        NotificationController nc = controller.getNotificationController();
        nc.showNotificationAccountInGracePeriod();
    }

    /**
     * Protected factory that builds a new SubscriptionHandler from the configuration on each call.
     */
    protected SubscriptionHandler getSubscriptionHandler() {
        return new SubscriptionHandler(configuration);
    }


    /**
     * Any failure reading roles is logged and reported as false, so the user is treated as outside
     * the grace period.
     */
    private boolean isNoquota() {
        boolean isNoquota = false;
        try {
            if (getRoleHandler().getRoles().contains(UserRole.NOQUOTA)) {
                isNoquota = true;
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "unable to get user roles", e);
        }
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "checking if user is in noquota: " +  isNoquota);
        }
        return isNoquota;
    }

}
