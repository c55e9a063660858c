/*
 * Defines the view states the account settings screen can receive; every top-level state
 * implements MviViewState, while SubscriptionViewState is a value nested inside the default state.
 * The empty classes carry no data and are told apart by type alone. The others are immutable
 * values, built through their static factories or, for the default state, its concrete
 * implementation.
 */
package com.gallavio.domain.accountsettings;

import com.gallavio.functional.Optional;
import com.gallavio.ui.common.MviViewState;
import com.google.auto.value.AutoValue;

/**
 * Given all the possible view state for the account settings screen.
 */
public class AccountSettingsViewState {

    public static abstract class AccountSettingsDefaultViewState implements MviViewState {

        // All views immutable data
        public abstract String subscriptionSize();

        public abstract int subscriptionPercentage();

        public abstract boolean progressVisible();

        public abstract String subscriptionSizeUsed();

        public abstract String subscriptionTrashUsed();

        public abstract boolean upgradeVisible();

        public abstract boolean terminateVisible();

        /**
         * The view model fills this only when the current subscription matches a paid plan whose
         * period is not "forever".
         */
        public abstract Optional<SubscriptionViewState> activeSubscription();

        /**
         * Describes a migrated earlier subscription that still has remaining time, shown as not
         * active.
         */
        public abstract Optional<SubscriptionViewState> unactiveSubscription();
    }

    @AutoValue
    public static abstract class SubscriptionViewState {

        /**
         * True for the current subscription, false for the migrated earlier one.
         */
        public abstract boolean isActive();

        public abstract String title();

        /**
         * Empty when there is no next renewal date.
         */
        public abstract Optional<String> expiration();
    }

    public static final class AccountSettingsShowSubscriptionState implements MviViewState {
    }

    public static final class AccountSettingsLoadingViewState implements MviViewState {
    }

    public static class SubscriptionCancelled implements MviViewState {
    }

    @AutoValue
    public static abstract class ErrorDuringCancel implements MviViewState {

        /**
         * The failure raised by the cancel call, kept so the view can report it.
         */
        public abstract Throwable throwable();

        static ErrorDuringCancel from(Throwable throwable) {
            return new AutoValue_AccountSettingsViewState_ErrorDuringCancel(throwable);
        }
    }

    @AutoValue
    public abstract static class CancelSubscriptionConfirmation implements MviViewState {

        static CancelSubscriptionConfirmation withMessage(String message) {
            return new AutoValue_AccountSettingsViewState_CancelSubscriptionConfirmation(message);
        }

        public abstract String message();
    }
}
