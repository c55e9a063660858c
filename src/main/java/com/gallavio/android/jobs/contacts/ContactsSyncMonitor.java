/*
 * Publishes the contacts sync state through one lazily created shared instance: producers push a
 * ContactsSyncStatus with updateStatus, and each observer of getStatus first gets the latest value
 * (Idle before any update), then later changes.
 */
package com.gallavio.android.jobs.contacts;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.Subject;

public class ContactsSyncMonitor {

    private static ContactsSyncMonitor instance;
    private final Subject<ContactsSyncStatus> contactsSyncStatus = BehaviorSubject.createDefault(ContactsSyncStatus.Idle);


    public static synchronized ContactsSyncMonitor getInstance() {
        if(instance == null) {
            instance = new ContactsSyncMonitor();
        }
        return instance;
    }

    protected ContactsSyncMonitor() { }

    public void updateStatus(ContactsSyncStatus status) {
        contactsSyncStatus.onNext(status);
    }

    public Observable<ContactsSyncStatus> getStatus() {
        // Repeated pushes of the same status, such as Running twice, reach observers only once.
        return contactsSyncStatus.distinctUntilChanged();
    }

}
