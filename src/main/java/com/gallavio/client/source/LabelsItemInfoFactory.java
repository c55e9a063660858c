package com.gallavio.client.source;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.entity.Member;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.dal.ILabelUsersRepository;
import com.gallavio.dal.LabelUsersRepository;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.Collections;
import java.util.List;

/**
 * The item details that come from labels: the place an item was taken (its geolocalized labels)
 * and who shared an item of a shared label.
 */
public class LabelsItemInfoFactory {

    private static final String TAG_LOG = LabelsItemInfoFactory.class.getSimpleName();

    private final Labels labels;
    private final ILabelUsersRepository labelUsersRepository;

    public static LabelsItemInfoFactory getNewInstance() {
        return new LabelsItemInfoFactory(Controller.getInstance().getLabels(), LabelUsersRepository.getInstance());
    }

    public LabelsItemInfoFactory(Labels labels, ILabelUsersRepository labelUsersRepository) {
        this.labels = labels;
        this.labelUsersRepository = labelUsersRepository;
    }

    /**
     * The names of the geolocalized labels of the item, comma separated; null when the item has
     * no guid or no such label.
     */
    public String getPlaceTakenFromLabelsAndMemberships(Tuple item) {
        String guid = item != null ? MediaMetadataUtils.getItemGuid(item) : null;
        if (StringUtil.isNullOrEmpty(guid)) {
            return null;
        }
        List<Label> places = labels.getLabelsByItemGuid(guid,
                Collections.singletonList(Labels.Origin.GEOLOCALIZED.toString()));
        StringBuilder place = new StringBuilder();
        for (Label label : places) {
            if (StringUtil.isNotNullNorEmpty(label.getName())) {
                if (place.length() > 0) {
                    place.append(", ");
                }
                place.append(label.getName());
            }
        }
        return place.length() > 0 ? place.toString() : null;
    }

    /**
     * The name of the member of the label with the given user id, null when unknown.
     */
    public String getLabelItemOwner(long labelId, String ownerUserId) {
        if (StringUtil.isNullOrEmpty(ownerUserId)) {
            return null;
        }
        try {
            Member member = labelUsersRepository.getUserByUserIdAndLabelId(ownerUserId, labelId);
            if (member == null) {
                return null;
            }
            String firstName = member.getFirstName() != null ? member.getFirstName() : "";
            String lastName = member.getLastName() != null ? member.getLastName() : "";
            return (firstName + " " + lastName).trim();
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot read the member " + ownerUserId + " of label " + labelId, e);
            return null;
        }
    }
}
