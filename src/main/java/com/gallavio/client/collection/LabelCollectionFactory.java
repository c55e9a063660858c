/*
 * Returns a Collection bound to one label. It takes a LabelCollection from the injected provider
 * on each call and sets its guid and shared flag. A null or empty guid makes setLabelGuid throw,
 * and that exception reaches the caller.
 */
package com.gallavio.client.collection;

import javax.inject.Inject;
import javax.inject.Provider;

public class LabelCollectionFactory {

    private Provider<LabelCollection> labelCollectionProvider;

    @Inject
    public LabelCollectionFactory(Provider<LabelCollection> labelCollectionProvider) {
        this.labelCollectionProvider = labelCollectionProvider;
    }

    public Collection createNew(String labelGuid, boolean isSharedLabel) throws Exception {
        LabelCollection labelCollection = labelCollectionProvider.get();
        labelCollection.setLabelGuid(labelGuid, isSharedLabel);
        return labelCollection;
    }
}
