/*
 * Base activity for screens tied to one cloud service, whose name is read from the
 * SERVICE_NAME_PARAM intent extra. Monitor session reports then carry that name under the CLOUD
 * extra, and they are sent only when monitoring is enabled and the user allows it.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.monitor.MonitorReporterUtils;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.Log;

import java.util.HashMap;

public abstract class BasicCloudActivity extends ScreenBasicFragmentActivity {

    private static final String TAG_LOG = "BasicCloudActivity";

    protected String serviceName = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras() ;

        // Without the extra, the error is logged and the activity keeps running with serviceName
        // left null, so the CLOUD extra holds null.
        if(extras == null || !extras.containsKey("SERVICE_NAME_PARAM")) {
            Log.error(TAG_LOG, "Service name param not found");
            return ;
        }

        serviceName = extras.getString("SERVICE_NAME_PARAM");
    }

    @Override
    protected void reportSessionToMonitor(Activity activity) {
        Controller controller = AppInitializer.i(this).getController();

        // Nothing is reported when there is no controller or when the user has not allowed
        // monitoring.
        if (controller != null && controller.isMonitorFrameworkEnabledAndAllowedByUserToSentInformation()) {
            getMonitor().onActivityResumed((Screen) activity, getExtrasWithCloud());
        }
    }

    private HashMap<String, String> getExtrasWithCloud() {
        HashMap<String, String> extras = new HashMap<>() ;
        extras.put(MonitorReporterUtils.Extra.CLOUD.toString(), this.serviceName) ;
        return extras ;
    }
}
