/*
 * Picks the Firebase wrapper at run time. The class named by the customization is loaded by
 * reflection and instantiated; when no name is given, the default wrapper is used instead.
 */
package com.gallavio.client.auth.firebase;

import com.gallavio.client.customization.Customization;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

/**
 * Creates the Firebase wrapper whose class the customization names; the default wrapper when it
 * names none.
 */
public class FirebaseSDKWrapperFactory {

    private static final String TAG_LOG = FirebaseSDKWrapperFactory.class.getSimpleName();

    public static FirebaseSDKWrapperI create(Customization customization) {
        String className = customization.getFirebaseSDKWrapperClassName();
        if (StringUtil.isNullOrEmpty(className)) {
            return new FirebaseSDKWrapperDefault();
        }
        try {
            // The named class needs a public no-argument constructor and must implement
            // FirebaseSDKWrapperI; any failure here, a failed cast included, is logged and
            // rethrown unchecked.
            return (FirebaseSDKWrapperI) Class.forName(className).newInstance();
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot create the Firebase wrapper " + className, e);
            throw new RuntimeException("Cannot create the Firebase wrapper " + className, e);
        }
    }
}
