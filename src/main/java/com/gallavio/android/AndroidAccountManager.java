package com.gallavio.android;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.gallavio.util.Log;
import com.jazz.androidsync.R;

/**
 * Access to the app's own account in the Android account manager (type R.string.account_type).
 * The app supports a single account.
 */
public class AndroidAccountManager {

    private static final String TAG_LOG = "AndroidAccountManager";

    public static String getAccountType(Context context) {
        return context.getString(R.string.account_type);
    }

    /**
     * @return the app's account, or null if none was added
     */
    public static Account getNativeAccount(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType(getAccountType(context));
        return accounts.length > 0 ? accounts[0] : null;
    }

    /**
     * Adds the app's account with the given name. When the call comes from an authenticator
     * activity, the new account is returned to the account manager as the activity's result.
     *
     * @return the new account, or null if it could not be added
     */
    public static Account addNewGallavioAccount(Context context, String accountName, Activity authenticatorActivity) {
        Account account = new Account(accountName, getAccountType(context));
        boolean added = AccountManager.get(context).addAccountExplicitly(account, null, null);
        if (!added) {
            Log.error(TAG_LOG, "Cannot add account " + accountName);
            return null;
        }
        if (authenticatorActivity instanceof android.accounts.ActionBarAccountAuthenticatorActivity) {
            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            ((android.accounts.ActionBarAccountAuthenticatorActivity) authenticatorActivity)
                    .setAccountAuthenticatorResult(result);
        }
        return account;
    }

    /**
     * Removes the app's account, if any.
     */
    public static void removeNativeAccount(Context context) {
        Account account = getNativeAccount(context);
        if (account != null) {
            AccountManager.get(context).removeAccount(account, null, null);
        }
    }
}
