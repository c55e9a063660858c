/*
 * Adds localized "share via" and "get link" entries to a share item's submenu and tints every
 * submenu icon with one color resource. The private constructor leaves the static method as the
 * only entry point.
 */
package com.gallavio.android;

import android.content.Context;
import android.support.v4.content.res.ResourcesCompat;
import android.view.MenuItem;

import com.gallavio.client.controller.Controller;
import com.jazz.androidsync.R;

public class ShareSubmenuHelper {

    private ShareSubmenuHelper() {}

	/**
	 * The item must already have a submenu, otherwise getSubMenu returns null and the first add
	 * throws. Calling this twice adds duplicate entries.
	 */
	public static void setupShareMenu(MenuItem shareMenuItem, Context context) {
		shareMenuItem.getSubMenu().add(0, R.id.menuid_share_via, 0, Controller.getInstance().getLocalization().getLanguage("share_via"))
				.setIcon(R.drawable.ic_share_via_email);

		shareMenuItem.getSubMenu().add(0, R.id.menuid_get_link, 0,
				Controller.getInstance().getLocalization().getLanguage("share_get_link"))
				.setIcon(R.drawable.shared_link_icon);

		int color = ResourcesCompat.getColor(context.getResources(), R.color.share_submenu_icons_color, null);
		// Tints every submenu item, including any that were added before this call.
		for (int menuItemIndex = 0; menuItemIndex < shareMenuItem.getSubMenu().size(); menuItemIndex++) {
			ColorFilters.tintMenuIcon(shareMenuItem.getSubMenu().getItem(menuItemIndex), color);
		}
	}

}
