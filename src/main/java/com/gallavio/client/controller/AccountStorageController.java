package com.gallavio.client.controller;

import com.gallavio.client.account.AccountQuota;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.engine.Progress;
import com.gallavio.client.localization.Localization;
import com.gallavio.util.StringUtil;

/**
 * Provides the account storage information and labels
 */
public class AccountStorageController {


    /**
     * Sets values in {@link AccountQuota} to configuration. It saves space quota,
     * free, soft deleted and used space and the unlimited flag to configuration.
     *
     * @param accountQuota A object containing the space infos
     */
    public void setAccountQuota(AccountQuota accountQuota) {
        // A null quota leaves the stored values unchanged. Otherwise all five fields are written
        // and saved together.
        if (accountQuota != null) {
            getConfiguration().setOldSpaceQuota(accountQuota.getQuota());
            getConfiguration().setOldSpaceFree(accountQuota.getFree());
            getConfiguration().setOldSpaceSoftDeleted(accountQuota.getSoftdeleted());
            getConfiguration().setOldSpaceUsed(accountQuota.getUsed());
            getConfiguration().setOldSpaceIsUnlimited(accountQuota.isUnlimited());
            getConfiguration().save();
        }
    }

    /**
     * Checks if space info have been initialized
     * @return True if quota has been initialized (quota != -1 || softdelete != -1 || used != -1)
     */
    public boolean isStorageAvailable() {
        // -1 marks a value that was never set. Any one of quota, soft deleted or used being set
        // counts as available. Free space is not checked.
        return (getQuota() != -1 || getSoftDelete() != -1 || getUsed() != -1);
    }

    /**
     * Checks if quota is unlimited
     * @return True when quota is marked as unlimited, false otherwise
     */
    public boolean isUnlimited(){
        return getConfiguration().isOldSpaceIsUnlimited();
    }

    /**
     * Get label of space in trash
     * @return Formatted string containing space in trash. Empty string when space info have not been initialized
     */
    public String getTrashLabel() {
       // ${N} in the localized text is replaced with the formatted trash size.
       return isStorageAvailable() ?
                StringUtil.replaceAll(getLocalization().getLanguage("placeholder_acct_settings_storage_trash"),
                        "${N}",
                        StringUtil.getFormattedSize(getSoftDelete(),
                                getLocalization().getLanguage("accountsettings_unitsMB"),
                                getLocalization().getLanguage("accountsettings_unitsGB"))) : "";
    }

    /**
     * Get label of percentage usage of your space
     * @return Formatted string containing percentage of usage. Empty string when space info have not been initialized
     */
    public String getUsedAmountLabel() {
        String output = "";
        if (isStorageAvailable()) {
            output = getLocalization().getLanguage("unlimited_storage");
            // Unlimited accounts keep the fixed unlimited text. Others get the percentage that
            // Progress computes from used and quota.
            if (!isUnlimited()) {
                output = StringUtil.replaceAll(getLocalization().getLanguage("placeholder_acct_settings_storage_used_amount"),
                        "${STORAGE_USED_PERCENTAGE}",
                        Integer.toString(new Progress(getUsed(),getQuota())
                                .getPercentage()));
            }
        }
        return output;
    }

    /**
     * Get space used
     * @return A long number indicating space used
     */
    public long getUsed() {
        return getConfiguration().getOldSpaceUsed();
    }

    /**
     * Get label of the space quota
     * @return Formatted string containing quota
     */
    public String getQuotaLabel() {
        String transError = getLocalization().getLanguage("accountsettings_lblQuotaUnavailable");
        // Not available gives the unavailable text. Unlimited gives the used size inside the
        // unlimited plan text. Otherwise the quota size is shown.
        return isStorageAvailable() ? isUnlimited() ?
                StringUtil.replaceAll(getLocalization().getLanguage("accountsettings_lblUnlimited_plan"),"${USED}",
                        StringUtil.getFormattedSize(getUsed(),
                                getLocalization().getLanguage("accountsettings_unitsMB"),
                                getLocalization().getLanguage("accountsettings_unitsGB"))) :
                StringUtil.getFormattedSize(getQuota(),
                        getLocalization().getLanguage("accountsettings_unitsMB"),
                        getLocalization().getLanguage("accountsettings_unitsGB")) : transError;
    }

    /**
     * Get used space in a formatted bar
     * @return Formatted string containing instance of used space, e.g. 1.28 GB of 5.0 GB
     */
    public String getUsedLabel() {
        String output = "";
        if (isStorageAvailable()) {
            if (!isUnlimited()) {
                String partialOutput = getLocalization().getLanguage("placeholder_acct_settings_storage");
                // The used part is quota minus free when free is positive, else the full quota.
                // Example: quota 5000 and free 3720 give 1280 of 5000. Free 0 gives 5000 of 5000.
                String space = getFreeQuota() > 0 ?
                        StringUtil.getFormattedSize((getQuota() - getFreeQuota()),
                                getLocalization().getLanguage("accountsettings_unitsMB"),
                                getLocalization().getLanguage("accountsettings_unitsGB")) :
                        StringUtil.getFormattedSize(getQuota(),
                                getLocalization().getLanguage("accountsettings_unitsMB"),
                                getLocalization().getLanguage("accountsettings_unitsGB"));
                String totalGBSpace = StringUtil.getFormattedSize(getQuota(),
                        getLocalization().getLanguage("accountsettings_unitsMB"),
                        getLocalization().getLanguage("accountsettings_unitsGB"));

                // ${I} takes the used part and ${N} the total.
                partialOutput = StringUtil.replaceAll(partialOutput,"${I}",space);
                output = StringUtil.replaceAll(partialOutput,"${N}",totalGBSpace);
            } else {
                String unlimitedQuota = getLocalization().getLanguage("placeholder_acct_settings_storage_unlimited");
                String used = StringUtil.getFormattedSize(getUsed(),
                        getLocalization().getLanguage("accountsettings_unitsMB"),
                        getLocalization().getLanguage("accountsettings_unitsGB"));
                output = StringUtil.replaceAll(unlimitedQuota,"${I}",used);
            }
        }
        return output;
    }

    /**
     * Get space quota enabled to the current user
     * @return A long indicating space quota.
     */
    public long getQuota() {
        // Read through the shared controller on every call, never cached.
        return Controller.getInstance().getConfiguration().getOldSpaceQuota();
    }

    /**
     * Get free space
     * @return A long indicating free space
     */
    public long getFreeQuota() {
        return getConfiguration().getOldSpaceFree();
    }

    /**
     * Gets localization object
     * @return Localization object
     */
    public Localization getLocalization() {
        return Controller.getInstance().getLocalization();
    }

    /**
     * Gets configuration object
     * @return Configuration object
     */
    public Configuration getConfiguration() {
        // Looked up on each call, so values always come from the current shared configuration.
        return Controller.getInstance().getConfiguration();
    }

    /**
     * Gets soft deleted space
     * @return Space in trash shown as a long
     */
    private long getSoftDelete() {
        return getConfiguration().getOldSpaceSoftDeleted();
    }
}
