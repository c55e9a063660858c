package com.firebase.jobdispatcher;

/**
 * Stand-in for firebase-jobdispatcher's FirebaseJobDispatcher: schedules and cancels jobs by tag
 * through its driver, which hands them on to Android's JobScheduler.
 */
public final class FirebaseJobDispatcher {

    private final GooglePlayDriver driver;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    public void schedule(Job job) {
        driver.schedule(job);
    }

    public void cancel(String tag) {
        driver.cancel(tag);
    }
}
