package com.gallavio.dal;

/**
 * The high priority ("today") hint the user has swiped away. Cleared whenever a new high priority
 * hint is chosen, so it hides only the current one.
 */
public class DiscardedTodayFeatureRepository extends DiscardedFeatureRepository {

    private static final String STORE_KEY = DiscardedTodayFeatureRepository.class.getSimpleName() + "STORE_KEY";

    private static DiscardedTodayFeatureRepository instance;

    private DiscardedTodayFeatureRepository() {
        super(STORE_KEY);
    }

    public static synchronized DiscardedTodayFeatureRepository getInstance() {
        if (instance == null) {
            instance = new DiscardedTodayFeatureRepository();
        }
        return instance;
    }
}
