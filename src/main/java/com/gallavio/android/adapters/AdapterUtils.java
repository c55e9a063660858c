/*
 * Fills an ActionMenuView from one or more menu resources and sends item selections to the given
 * callback. The builder holds the inflated items, and one presenter is attached to both the
 * builder and the view, so the items must be inflated before the presenter is attached and
 * updateMenuView is called.
 */
package com.gallavio.android.adapters;

import android.content.Context;
import android.support.v7.view.SupportMenuInflater;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.PublicActionMenuPresenter;
import android.util.DisplayMetrics;
import android.view.MenuInflater;

public class AdapterUtils {
    public static void bindMenu(ActionMenuView view, Context context, MenuBuilder.Callback callback, Integer ... menu) {
        MenuBuilder menuBuilder = new MenuBuilder(context);
        menuBuilder.setCallback(callback);
        PublicActionMenuPresenter menuPresenter = new PublicActionMenuPresenter(context);
        menuPresenter.setReserveOverflow(true);
        DisplayMetrics dp = context.getResources().getDisplayMetrics();
        
        // The width cap is the full screen width in pixels and the item cap is unlimited, so only
        // the space available decides which items fall into the reserved overflow.
        menuPresenter.setWidthLimit(dp.widthPixels, true);
        menuPresenter.setItemLimit(Integer.MAX_VALUE);

        MenuInflater menuInflater = new SupportMenuInflater(context);
        // Every resource id is inflated into the same builder, so the items are appended in
        // argument order; with no ids the menu stays empty.
        for (Integer toMenu : menu) {
            menuInflater.inflate(toMenu, menuBuilder);
        }

        menuBuilder.addMenuPresenter(menuPresenter, context);
        view.setPresenter(menuPresenter);
        menuPresenter.updateMenuView(true);
    }
}
