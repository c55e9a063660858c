/*
 * Runs a label misalignment fixer once as an upgrade step. The fixer is wired to a label REST
 * client built on the configured sync URL and an authenticated HTTP client provider. It checks
 * label counts immediately and then schedules a check job with the app context. Any exception from
 * building or running it is logged and reported as false.
 */
package com.gallavio.client.upgrade.easy;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.source.Labels;
import com.gallavio.dal.LabelMisalignmentFixer;
import com.gallavio.dal.LabelRepository;
import com.gallavio.sapi.AuthenticatedRestProvider;
import com.gallavio.sapi.IAuthenticatedHttpClientProvider;
import com.gallavio.sapi.client.LabelClient;
import com.gallavio.sapisync.sapi.AuthenticatedHttpClientProvider;
import com.gallavio.sapisync.sapi.CookieManagerProvider;
import com.gallavio.sapisync.sapi.HttpClientProvider;
import com.gallavio.util.Log;

public class TriggerLabelCountFixer implements EasyUpgrader {
    private static final String TAG_LOG = "TriggerLabelCountFixer";

    @Override
    public boolean upgrade() {
        try {
            Labels labels = new Labels();
            Configuration configuration = Controller.getInstance().getConfiguration();
            // The cast needs the object from AuthenticatedHttpClientProvider.getInstance to also
            // implement IAuthenticatedHttpClientProvider; if it does not, the ClassCastException
            // is caught below and the upgrade returns false.
            IAuthenticatedHttpClientProvider httpClientProvider = (IAuthenticatedHttpClientProvider) getAuthenticatedHttpClientProvider();
            LabelClient labelClient = new LabelClient(new AuthenticatedRestProvider(configuration.getSyncUrl(), httpClientProvider));
            LabelRepository labelRepository = new LabelRepository(labelClient);

            LabelMisalignmentFixer labelMisalignmentFixer = new LabelMisalignmentFixer(labels, labelRepository, configuration);
            // The count check runs before scheduling, so an exception here skips the job and
            // returns false.
            labelMisalignmentFixer.checkLabelsCount();
            labelMisalignmentFixer.scheduleCheckJob(configuration.getAppContext());
            return true;
        } catch (Exception e) {
            Log.error(TAG_LOG, () -> "Error upgrading", e);
            return false;
        }
    }

    public static HttpClientProvider getAuthenticatedHttpClientProvider() {
        Configuration config = Controller.getInstance().getConfiguration();
        Customization cust = Controller.getInstance().getCustomization();
        // A new CookieManagerProvider is created on each call and passed to getInstance with the
        // credentials provider, configuration, customization and app context.
        CookieManagerProvider cookieManagerProvider = new CookieManagerProvider();

        return AuthenticatedHttpClientProvider.getInstance(config.getCredentialsProvider(),
                cookieManagerProvider,
                config, cust, config.getAppContext());
    }
}
