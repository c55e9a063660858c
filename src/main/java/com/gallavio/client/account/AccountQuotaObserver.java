/*
 * A process-wide singleton that relays quota updates to reactive subscribers. notify pushes each
 * quota into a BehaviorSubject, so a new subscriber first receives the latest quota, if there is
 * one, and then each later one. getFreeSpace maps each quota to its free space, using
 * Long.MAX_VALUE when the quota is unlimited.
 */
package com.gallavio.client.account;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

public class AccountQuotaObserver {

    static final AccountQuotaObserver instance = new AccountQuotaObserver();

    private AccountQuotaObserver() {
    }

    public static synchronized AccountQuotaObserver getInstance() {
        return instance;
    }

    final BehaviorSubject<AccountQuota> behaviorSubject = BehaviorSubject.create();

    public void notify(AccountQuota quota) {
        behaviorSubject.onNext(quota);
    }

    public Observable<AccountQuota> getAccountQuota() {
        return behaviorSubject;
    };

    public Observable<Long> getFreeSpace() {
        return getAccountQuota().map(
                quota -> quota.isUnlimited() ? Long.MAX_VALUE : quota.getFree()
        );
    }
}
