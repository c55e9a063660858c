/*
 * Checks under Robolectric that the manifest wires the app together. The application object must
 * be a CustomApplication, and the package's launcher intent must target AndroidSplashScreen.
 */
package com.gallavio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import com.gallavio.android.activities.AndroidSplashScreen;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppWiringTest {
    @Test
    public void manifestApplicationAndLauncherResolve() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof CustomApplication);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Class.forName loads the named class, so the two are compared by class identity.
        assertEquals(AndroidSplashScreen.class, Class.forName(launch.getComponent().getClassName()));
    }
}
