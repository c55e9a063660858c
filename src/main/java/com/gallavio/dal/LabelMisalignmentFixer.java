/*
 * Compares each origin's local label count with the count the server reports and, where they
 * differ, queues that origin for a refetch in the configuration. checkLabelsCount runs this for
 * every origin except GEOLOCALIZED and TAGGED. The nested job service builds its own fixer and
 * calls checkLabelsCount each time the dispatcher fires it; scheduleCheckJob makes that recur
 * about every 14 days on any network. The comparison is asynchronous: fix subscribes and returns
 * before it finishes.
 */
package com.gallavio.dal;

import android.content.Context;

import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.Labels;
import com.gallavio.client.upgrade.easy.TriggerLabelCountFixer;
import com.gallavio.sapi.AuthenticatedRestProvider;
import com.gallavio.sapi.IAuthenticatedHttpClientProvider;
import com.gallavio.sapi.client.LabelClient;
import com.gallavio.util.RXUtils;

import io.reactivex.Observable;

import java.util.concurrent.TimeUnit;

public class LabelMisalignmentFixer {

    private static final String TAG_LOG = LabelMisalignmentFixer.class.getSimpleName();
    private static final String SINGLE_JOB_TAG = "Single" + LabelMisalignmentFixerJob.class.getSimpleName();

    private final Labels labels;
    private LabelRepository labelRepository;
    private Configuration configuration;

    public LabelMisalignmentFixer(Labels labels, LabelRepository labelRepository, Configuration configuration) {
        this.labels = labels;
        this.labelRepository = labelRepository;
        this.configuration = configuration;
    }

    /**
     * Throws InvalidOriginException for an origin string Labels does not accept.
     */
    public Integer getLabelLocalCount(String origin) throws Labels.Origin.InvalidOriginException {
        return labels.getLabelCountForOrigin(origin).intValue();
    }

    /**
     * An invalid origin is printed and counted as 0 locally, so a remote count of 0 then reads as
     * aligned. Integer.equals compares values, so large counts compare correctly.
     */
    public Observable<Boolean> isOriginAligned(String origin) {
        Integer localLabelCount = 0;
        try {
            localLabelCount = getLabelLocalCount(origin);
        } catch (Labels.Origin.InvalidOriginException e) {
            e.printStackTrace();
        }
        // Effectively final copy so the lambda can capture the count.
        Integer finalLocalLabelCount = localLabelCount;
        return labelRepository
                .getLabelRemoteCount(origin)
                .map(remoteLabelCount -> finalLocalLabelCount.equals(remoteLabelCount));
    }

    /**
     * Returns true at once, whatever the result. The refetch is queued only when the remote count
     * differs, and stream errors go to RXUtils.LOG_ERROR.
     */
    public boolean fix(String origin) {
        isOriginAligned(origin).subscribe(aligned -> {
            if (!aligned) {
                configuration.addPendingLabelOriginRefetch(Labels.Origin.from(origin));
            }
        }, RXUtils.LOG_ERROR);

        return true;
    }

    public void checkLabelsCount() {
        for (Labels.Origin origin : Labels.Origin.getAllOrigins()) {
            if (!origin.equals(Labels.Origin.GEOLOCALIZED) && !origin.equals(Labels.Origin.TAGGED)) {
                fix(origin.toString());
            }
        }
    }

    public void scheduleCheckJob(Context context) {
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        // 14 days is 1,209,600 seconds and 10% of it is 120,960, so the window runs from 1,209,600
        // to 1,330,560 seconds after scheduling.
        int durationSecInt = (int) TimeUnit.DAYS.toSeconds(14);
        int distributionInt = (int) Math.round(durationSecInt * 0.1);

        // setReplaceCurrent(false) keeps an already scheduled job with the same tag, so calling
        // this again does not restart its window.
        Job job = dispatcher.newJobBuilder()
                .setService(LabelMisalignmentFixer.LabelMisalignmentFixerJob.class)
                .setTag(SINGLE_JOB_TAG)
                .setRecurring(true)
                .setLifetime(Lifetime.FOREVER)
                .setTrigger(Trigger.executionWindow(durationSecInt, distributionInt + durationSecInt))
                .setReplaceCurrent(false)
                .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                .addConstraint(Constraint.ON_ANY_NETWORK)
                .build();
        dispatcher.schedule(job);
    }

    public static class LabelMisalignmentFixerJob extends JobService {
        @Override
        public boolean onStartJob(JobParameters job) {
            // Static, so the system can build it: the fixer is built as the upgrade builds it
            Configuration configuration = Controller.getInstance().getConfiguration();
            // The label client uses the configuration's sync URL and the provider
            // TriggerLabelCountFixer exposes, cast to IAuthenticatedHttpClientProvider.
            LabelClient labelClient = new LabelClient(new AuthenticatedRestProvider(configuration.getSyncUrl(),
                    (IAuthenticatedHttpClientProvider) TriggerLabelCountFixer.getAuthenticatedHttpClientProvider()));
            new LabelMisalignmentFixer(new Labels(), new LabelRepository(labelClient), configuration).checkLabelsCount();
            // Returning false tells the dispatcher the work is done, while the count requests
            // started by fix keep running on the io scheduler.
            return false;
        }

        @Override
        public boolean onStopJob(JobParameters job) {
            // False asks the dispatcher not to retry this run if it is stopped.
            return false;
        }
    }
}
