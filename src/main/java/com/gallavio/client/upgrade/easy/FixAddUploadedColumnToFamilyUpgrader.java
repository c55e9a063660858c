package com.gallavio.client.upgrade.easy;

/**
 * Runs the family "uploaded" column upgrade again for installs where it was marked done without
 * the column being there; the column is added only when missing.
 */
class FixAddUploadedColumnToFamilyUpgrader extends AddUploadedColumnToFamilyUpgrader {
}
