/*
 * Builds an Intent that targets a given component class and carries extras collected in a Bundle;
 * subclasses fill the protected bundle before build is called.
 */
package com.gallavio.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

public class IntentBuilder {

    @NonNull
    protected Bundle bundle = new Bundle();
    @NonNull private final Class clazz;

    protected IntentBuilder(@NonNull final Class clazz) {
        this.clazz = clazz;
    }

    @NonNull
    public Intent build(@NonNull final Context context) {
        // Extras are added at build time, so whatever the bundle holds when build runs is
        // included.
        final Intent intent = new Intent(context, clazz);
        intent.putExtras(bundle);

        return intent;
    }

    @NonNull
    public static IntentBuilder getBuilder(@NonNull final Class clazz) {
        return new IntentBuilder(clazz);
    }
}
