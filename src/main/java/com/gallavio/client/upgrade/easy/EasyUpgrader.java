package com.gallavio.client.upgrade.easy;

/**
 * A one-time upgrade run by EasyUpgradersController. It returns true once done; false keeps it
 * pending for the next start.
 */
public interface EasyUpgrader {

    boolean upgrade();
}
