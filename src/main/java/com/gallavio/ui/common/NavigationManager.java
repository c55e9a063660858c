/*
 * Implements navigation by passing each call straight to the given Context, Activity or Fragment,
 * adding no flags or extras.
 */
package com.gallavio.ui.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

public class NavigationManager implements INavigationManager {
    @Override
    public void startActivity(Context context, Class<?> cls) {
        // Builds an explicit intent for the target class, with the given context as its package
        // context.
        Intent intent = new Intent(context, cls);
        context.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Activity context, Intent intent, int requestCode) {
        context.startActivityForResult(intent,requestCode);
    }

    @Override
    public void startActivityForResult(Fragment context, Intent intent, int requestCode) {
        context.startActivityForResult(intent,requestCode);
    }

    @Override
    public void startActivity(Context context, Intent intent) {
        context.startActivity(intent);
    }
}
