/*
 * Serializable label model holding identity, share set id, origin, cover, type and item count,
 * plus display helpers. A setId of -1 marks a label that was never shared. The origin string maps
 * to a Labels.Origin for capability and highlight checks. buildLabelItemAndShareString scans the
 * label's membership rows and looks up each item's creation date. It caches one date or a date
 * range, which getDateRepresentation returns later. getLabelItemsAndState builds the item count
 * text plus a private, owner, joined or shared note from origin, share state and owner lookup.
 */
package com.gallavio.client.source;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.entity.Member;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.dal.CoverRepository;
import com.gallavio.dal.LabelUsersRepository;
import com.gallavio.sapi.models.label.Cover;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

public class Label implements Serializable {
    private static final long serialVersionUID = 2865761305301366115L;

    protected long id;
    protected String name;
    protected String guid;
    /**
     * Share set id; -1 means not shared, as haveBeenShared checks.
     */
    protected long setId;
    protected String origin;
    private Cover cover;
    private String labelType;
    protected int itemsCount;
    private boolean isCollaborative;
    /**
     * Filled only by buildLabelItemAndShareString; it stays null until that method runs.
     */
    private String dateRepresentation;

    private static final String TAG_LOG = Label.class.getSimpleName();

    public Cover getCover() {
        return cover;
    }

    public void setCover(Cover cover) {
        this.cover = cover;
    }

    protected Label(){};

    @Deprecated
    public Label(long id, String guid, String name, Long setId, String origin, long coverId, String labelType) {
        // Defaults to an item count of 0 and a label that is not collaborative.
        this(id, guid, name, setId, origin, coverId, labelType, 0, false);
    }

    @Deprecated
    public Label(long id, String guid, String name, Long setId, String origin, long coverId, String labelType, int itemsCount, boolean isCollaborative) {
        // Delegates with no cover, then always creates a Cover holding only coverId, even when
        // coverId is 0.
        this(id, guid, name, setId, origin, null, labelType, itemsCount, isCollaborative);
        Cover cover = new Cover();
        cover.setCoverItemId(coverId);
        this.cover = cover;
    }

    public Label(long id, String guid, String name, Long setId, String origin, Cover cover, String labelType, int itemsCount, boolean isCollaborative) {
        this.id = id;
        this.guid = guid;
        this.name = name;
        // A null setId is stored as -1, the not-shared value.
        this.setId = setId != null ? setId : -1;
        this.origin = origin;
        this.cover = cover;
        this.labelType = labelType;
        this.itemsCount = itemsCount;
        this.isCollaborative = isCollaborative;
    }

    public Label(long id, String name, String labelType) {
        // Unshared label with no guid, origin or cover, and a count of 0.
        this(id, null, name, Long.valueOf(-1), null, null, labelType, 0, false);
    }

    public Label(long id, String name) {
        this(id, null, name, Long.valueOf(-1), null, null, null, 0, false);
    }

    public String getDateRepresentation() {
        // Returns an empty string before the dates are built; it is also empty when no member item
        // was found.
        if (dateRepresentation == null) {
            return "";
        }
        return dateRepresentation;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getItemsCount() {
        return itemsCount;
    }

    public void setItemsCount(int itemsCount) {
        this.itemsCount = itemsCount;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public long getSetId() {
        return setId;
    }

    public void setSetId(long setId) {
        this.setId = setId;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public long getCoverId() {
        // 0 means the label has no cover.
        if (cover != null) {
            return cover.getCoverItemId();
        } else {
            return 0;
        }
    }

    public void setCoverId(long coverId) {
        // Creates a Cover on demand so a cover id can be set on a label without one.
        if (cover == null) {
            cover = new Cover();
        }
        cover.setCoverItemId(coverId);
    }

    public String getLabelType() {
        return labelType;
    }

    public void setLabelType(String labelType) {
        this.labelType = labelType;
    }

    public boolean isCollaborative() {
        return isCollaborative;
    }

    public void setIsCollaborative(boolean isCollaborative) {
        this.isCollaborative = isCollaborative;
    }

    public boolean haveBeenShared() {
        // True for any set id other than the -1 sentinel.
        return setId != -1;
    }

    @Override
    public String toString() {
        return "Label [id=" + id + ", name=" + name + ", guid=" + guid + ", setId=" + setId
                + ", origin=" + origin + "]";
    }

    public void buildLabelItemAndShareString(RefreshablePlugin refreshablePlugin) {
        final Table labelsMemberShipTable = Controller.getInstance().getLabels().getLabelsMemberShipTable();
        QueryFilter qf = labelsMemberShipTable.createQueryFilter();
        // Keeps only membership rows whose label_id equals this label's id.
        qf.addValueFilter(labelsMemberShipTable.getColIndexOrThrow("label_id"), true, 0, getId());
        List<DateTime> datesList = new ArrayList<DateTime>();
        Tuple tItem = null;
        QueryResult qr = null;
        try {
            // The table is opened before the query and closed after the date text is stored; the
            // query result is closed in finally.
            labelsMemberShipTable.open();
            qr = labelsMemberShipTable.query(qf);
            while(qr.hasMoreElements()) {
                tItem = qr.nextElement();
                String itemGuid = tItem.getStringFieldOrNullIfUndefined(labelsMemberShipTable.getColIndexOrThrow("item_guid"));
                // Rows without a guid are logged and skipped, and guids missing from the metadata
                // table are skipped too, so the dates may cover fewer items than rows.
                if (itemGuid == null) {
                    Log.error( TAG_LOG, ()-> "Item guid from labels_membership is null! label_id: " + getId());
                    continue;
                }
                Tuple item = MediaMetadataUtils.getItemFromGuid(itemGuid, refreshablePlugin.getMetadataTable());
                if (item == null) {
                    //skip when not found
                    continue;
                }
                long creationDate = item.getLongField(item.getColIndexOrThrow("creation_date"));
                DateTime dateTime = new DateTime(creationDate);
                datesList.add(dateTime);
            }
            String dateT = "";
            if(datesList.size() > 0) {
                // After an ascending sort the first date is the earliest and the last the latest.
                // Dates Mar 5, Jan 2 and Mar 5 give begin Jan 2 and end Mar 5, so a range is
                // shown. If all dates are equal, only one date is shown.
                Collections.sort(datesList);
                DateTime begin = null;
                DateTime end = datesList.get(datesList.size() - 1);
                begin = datesList.get(0);
                Localization localization = Controller.getInstance().getLocalization();
                // in case there's only 1, or both dates are equal, only show one date
                if(datesList.size() > 1 && !end.equals(begin)) {
                    dateT = getFormatedDateRepresentation(end, begin, localization);
                } else {
                    dateT = localization.getDateFormattedLikeOSSettingsForCover(end.getMillis());
                }
            }
            this.dateRepresentation = dateT;
            labelsMemberShipTable.close();

        } catch (IOException e) {
            // On IOException the stack trace is printed and dateRepresentation keeps its previous
            // value.
            e.printStackTrace();
        } finally {
            if (qr != null) {
                qr.close();
            }
        }
    }

    private String getFormatedDateRepresentation(DateTime end, DateTime begin, Localization localization) {
        // The range formatter takes begin first, then end, the reverse of this method's parameter
        // order.
        return localization.getRangeDateFormattedLikeOSSettingsForCover(begin.getMillis(), end.getMillis());
    }

    public String getLabelItemsAndState(Localization loc) {
        String labelItemsAndState;

        // An unshared label with the default origin is shown as private, and the owner is not
        // looked up.
        if (!haveBeenShared() && Labels.Origin.DEFAULT.toString().equals(origin)) {
            labelItemsAndState = loc.getLanguageWithNumber("labels_view_counter", itemsCount) +
                                 " " + loc.getLanguageWithTag("labels_view_private", labelType);

        } else {

            // If it's possible to determine the owner of the label, we show it
            try {
                // An owner whose text is not empty takes priority over the joined and shared
                // wording; a failed lookup is logged and falls through to that wording.
                Member owner = LabelUsersRepository.getInstance().getLabelOwner(id);
                if (owner != null && StringUtil.isNotNullNorEmpty(owner.toString())) {
                    labelItemsAndState = loc.getLanguageWithNumber("labels_view_counter", itemsCount) +
                                         " " + getOwnerInfoString(owner);

                    return labelItemsAndState;
                }
            } catch (IOException e) {
                Log.error(TAG_LOG, ()-> "Error getting the info of the label owner", e);
            }

            // Otherwise we show "joined" or "shared"
            if (Labels.Origin.SHARED.toString().equals(origin)) {
                labelItemsAndState = loc.getLanguageWithNumber("labels_view_counter", itemsCount) +
                                     " " + loc.getLanguageWithTag("labels_view_joined", labelType);

            } else if (haveBeenShared()) {
                labelItemsAndState = loc.getLanguageWithNumber("labels_view_counter", itemsCount) +
                                     " " + loc.getLanguageWithTag("labels_view_shared", labelType);
            } else {
                labelItemsAndState = loc.getLanguageWithNumber("labels_view_counter", itemsCount);
            }
        }

        return labelItemsAndState;
    }

    public String getOwnerInfoString(Member owner) {
        String currentUserId = Controller.getInstance().getConfiguration().getProfileModel().getUserid();
        // Picks the "mine" wording when the owner's user id matches the current profile's user id.
        String tag = owner.getUserId().equals(currentUserId) ? "labels_view_owner_info_mine" : "labels_view_owner_info";
        String ownerInfoString = Controller.getInstance().getLocalization().getLanguageWithTag(tag, labelType);
        // Replaces the ${USER} placeholder with the owner's display text.
        return StringUtil.replaceAll(ownerInfoString, "${USER}", owner.toString());
    }

    public String getShortName() {
        String shortName = getName();
        if (getOrigin() != null && getOrigin().equals(Labels.Origin.GEOLOCALIZED.toString())) {
            // Geolocalized names keep only the text before the first comma, e.g. "Rome, Italy"
            // becomes "Rome".
            shortName = getName().split(",")[0];
        }
        return shortName;
    }

    public Tuple getCoverItemTuple(SourcePlugin plugin) {
        Long coverItemId = 0L;
        // Uses the in-memory cover id when it is non-zero; otherwise it reads the stored cover for
        // this label id.
        if (getCover()!=null && getCover().getCoverItemId() !=0) {
            coverItemId = getCover().getCoverItemId();
        } else {
            Cover dbCover = CoverRepository.getInstance().getCover(getId());
            if (dbCover != null) {
                coverItemId = dbCover.getCoverItemId();
            }
        }

        // Ids of zero or less return null without a lookup.
        if(coverItemId > 0) {
            return MediaMetadataUtils.getItemFromGuid(coverItemId.longValue(), plugin.getMetadataTable());
        } else {
            return null;
        }
    }

    public boolean isAddAndRemoveItemsSupported() {
        // Both adding and removing must be allowed by the origin's capabilities.
        return isSupported(Capability.ADD_ITEMS_TO_LABEL) && isSupported(Capability.REMOVE_ITEMS_FROM_LABEL);
    }

    public boolean isHighlight() {
        return Labels.isHighlightOrigin(origin);
    }

    public void setOrigin(Labels.Origin origin) {
        // Stores the enum's string form, the same form that the origin comparisons in this class
        // use.
        this.origin = origin.toString();
    }

    public static enum Capability {
        ADD_ITEMS_TO_LABEL,
        REMOVE_ITEMS_FROM_LABEL,
        DELETE_LABEL
    }

    public enum SupportedSource {
        GALLERY(RefreshablePluginManager.GALLERY_ID),
        FILES(RefreshablePluginManager.FILES_ID),
        MUSIC(RefreshablePluginManager.MUSIC_ID);

        public int sourceID;
        SupportedSource(int sourceID) {
            this.sourceID = sourceID;
        }
    }

    public boolean isSupported(Capability capability) {
        try {
            // Origins rejected with InvalidOriginException support no capability.
            return Labels.Origin.from(origin).getCapabilities().contains(capability);
        } catch (Labels.Origin.InvalidOriginException e) {
            return false;
        }
    }
}
