/*
 * Groups the user actions of the account settings screen as empty MviIntent classes; since none
 * carries data, consumers tell them apart by type alone.
 */
package com.gallavio.domain.accountsettings;

import com.gallavio.ui.common.MviIntent;

/**
 * The user intents of the account settings screen.
 */
public class AccountSettingsIntent {

    public static final class UIReady implements MviIntent {
    }

    public static final class UpgradeButtonClick implements MviIntent {
    }

    public static final class StartCancelCurrentSubscription implements MviIntent {
    }

    public static final class ConfirmCancelCurrentSubscription implements MviIntent {
    }
}
