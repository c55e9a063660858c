package com.gallavio.dal;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FirstHighlightInfo;
import com.gallavio.functional.Optional;
import com.gallavio.util.Log;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * Keeps the first-highlight info in the store and mirrors it in a subject, so observers always get
 * the latest value.
 */
public class FirstHighlightRepository {

    private static final String TAG_LOG = FirstHighlightRepository.class.getSimpleName();
    private static final String STORE_KEY = FirstHighlightRepository.class.getSimpleName() + "STORE_KEY";

    private static FirstHighlightRepository instance;
    private static BehaviorSubject<FirstHighlightInfo> firstHighlightSubject;

    private FirstHighlightRepository() {

    }

    /**
     * Retrieve current instance of the repository
     *
     * @return FirstHighlightRepository instance
     */
    public static FirstHighlightRepository getInstance() {
        if (instance == null) {
            instance = new FirstHighlightRepository();
            // initialize runs only with the first instance; firstHighlightSubject stays null until
            // getInstance has been called.
            initialize();
        }
        return instance;
    }

    private static void initialize() {
        Optional<FirstHighlightInfo> firstHighlightInfoOpt = Controller.getInstance().getStore().getOptional(STORE_KEY,
                FirstHighlightInfo.class);

        //if we have not saved anything in store we don't initialize with any element.
        if (!firstHighlightInfoOpt.isPresent()) {
            // Without a default value, new subscribers wait until setFirstHighlight emits.
            firstHighlightSubject = BehaviorSubject.create();
        } else {
            firstHighlightSubject = BehaviorSubject.createDefault(
                    firstHighlightInfoOpt.get());
        }
    }

    /**
     * Set the FirstHighlight info in local persistence
     *
     * @param firstHighlightInfo The info to be saved in local persistence
     * @return a completable
     */
    public Completable setFirstHighlight(FirstHighlightInfo firstHighlightInfo) {
        Log.debug(TAG_LOG, () -> "Saving first highlight: " + firstHighlightInfo.toString());
        // Nothing is stored until subscribed. The store write comes before onNext, so an emitted
        // value has already been written.
        return Completable.fromAction(() -> {
            Controller.getInstance().getStore().put(STORE_KEY, firstHighlightInfo);
            firstHighlightSubject.onNext(firstHighlightInfo);
        });
    }

    /**
     * Get the FirstHighlight in local persistence
     * <p>
     * It is a behaviorSubject that allows you to obtain the last updated information,
     * whenever you ask for it instead of waiting for events.
     *
     * @return the stream of first highlight info
     */
    public Observable<FirstHighlightInfo> getFirstHighlight() {
        return firstHighlightSubject;
    }
}
