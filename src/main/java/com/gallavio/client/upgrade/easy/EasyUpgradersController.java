/*
 * Runs each one-off feature upgrade until it reports success. upgradeAll walks the FeatureUpgrade
 * enum in declaration order. For each value whose completion flag in Configuration is unset, it
 * runs the upgrader the static map pairs with that value and stores the returned boolean as the
 * new flag. A false result therefore leaves the feature to run again on a later call. The map is
 * filled when the class loads.
 */
package com.gallavio.client.upgrade.easy;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.util.Log;

import java.util.HashMap;
import java.util.Map;

public class EasyUpgradersController {

    private static final String TAG_LOG = "EasyUpgradersController";

    /**
     * Every FeatureUpgrade value needs an entry here, since getUpgrader returns null for a missing
     * key and handleUpgrade would then fail calling upgrade on it.
     */
    private static Map<FeatureUpgrade, EasyUpgrader> featureUpgradeMap = new HashMap<FeatureUpgrade, EasyUpgrader>();

    static {
        initFeatureUpgradeMap();
    }

    protected static void initFeatureUpgradeMap() {
        // Clearing first lets a repeated call rebuild the map without keeping entries from an
        // earlier fill.
        featureUpgradeMap.clear();
        featureUpgradeMap.put(FeatureUpgrade.INSTAGRAM, new TriggerInstagramFullSyncUpgrader());
        featureUpgradeMap.put(FeatureUpgrade.INSTAGRAM_FOR_FAMILY, new TriggerFamilyInstagramSyncUpgrader());
        featureUpgradeMap.put(FeatureUpgrade.COLLABORATIVE_COLUMN_LABEL, new AddCollaborativeColumnUpgrader());
        featureUpgradeMap.put(FeatureUpgrade.COLLABORATIVE_LABEL_UPDATE_FROM_SERVER, new TriggerCollaborativeLabelFromServerUpgrader());
        featureUpgradeMap.put(FeatureUpgrade.ORIGIN_FACE, new TriggerFaceLabelRefetch());
        featureUpgradeMap.put(FeatureUpgrade.LABEL_COVER_BOUNDARY, new AddLabelCoverBoundaryColumnAndForceFaceRefetchUpgrader());
        featureUpgradeMap.put(FeatureUpgrade.FAMILY_UPLOADED_COLUMN, new AddUploadedColumnToFamilyUpgrader());
        featureUpgradeMap.put(FeatureUpgrade.FIX_FAMILY_UPLOADED_COLUMN, new FixAddUploadedColumnToFamilyUpgrader());
    }

    protected static Map<FeatureUpgrade, EasyUpgrader> getFeatureUpgradeMap(){
        return featureUpgradeMap;
    }

    public static void upgradeAll() {
        // values() returns declaration order, so an upgrade listed earlier in the enum always runs
        // before one listed later.
        FeatureUpgrade[] upgrades = FeatureUpgrade.values();
        for (FeatureUpgrade upgrade: upgrades) {
            handleUpgrade(upgrade);
        }
    }

    private static void handleUpgrade(FeatureUpgrade upgrade) {
        Log.debug(TAG_LOG, () -> "checking if we need to upgrade for feature " + upgrade);
        Configuration configuration = Controller.getInstance().getConfiguration();
        if (!configuration.isFeatureUpgradeCompleted(upgrade)) {
            Log.debug(TAG_LOG, () -> "performing feature upgrade for feature " + upgrade);
            // The upgrader runs before the flag is written. If it throws instead of returning
            // false, no flag is stored and the exception leaves upgradeAll, skipping every later
            // feature.
            configuration.setFeatureUpgradeCompleted(upgrade, upgrade.getUpgrader().upgrade());
        } else {
            Log.debug(TAG_LOG, () -> "no need to perform upgrade for feature " + upgrade);
        }
    }

    public enum FeatureUpgrade {
        INSTAGRAM,
        INSTAGRAM_FOR_FAMILY,
        COLLABORATIVE_COLUMN_LABEL,
        COLLABORATIVE_LABEL_UPDATE_FROM_SERVER,
        ORIGIN_FACE,
        LABEL_COVER_BOUNDARY,
        FAMILY_UPLOADED_COLUMN,
        FIX_FAMILY_UPLOADED_COLUMN;

        public EasyUpgrader getUpgrader() {
            return EasyUpgradersController.getFeatureUpgradeMap().get(this);
        }
    }



}
