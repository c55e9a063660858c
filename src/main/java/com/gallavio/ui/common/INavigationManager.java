/*
 * Declares the screen-navigation operations: starting an activity plainly, or for a result from an
 * activity or a fragment.
 */
package com.gallavio.ui.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

public interface INavigationManager {
    @Deprecated
    void startActivity(Context context, Class<?> cls);
    void startActivityForResult(Activity context, Intent intent, int requestCode);
    void startActivityForResult(Fragment context, Intent intent, int requestCode);
    void startActivity(Context context, Intent intent);
}
