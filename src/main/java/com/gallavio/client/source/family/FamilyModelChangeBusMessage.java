package com.gallavio.client.source.family;

import com.gallavio.util.bus.BusMessage;

/**
 * Sent when the family (its members and status) changed, with the model before and after.
 */
public class FamilyModelChangeBusMessage extends BusMessage {

    private final FamilyModel oldModel;
    private final FamilyModel newModel;

    public FamilyModelChangeBusMessage(FamilyModel oldModel, FamilyModel newModel) {
        this.oldModel = oldModel;
        this.newModel = newModel;
    }

    public FamilyModel getOldModel() {
        return oldModel;
    }

    public FamilyModel getNewModel() {
        return newModel;
    }
}
