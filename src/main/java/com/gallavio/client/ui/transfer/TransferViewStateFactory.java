/*
 * Turns a TransferState into the matching immutable TransferViewState subtype that the transfer
 * view renders. createViewState switches on the status and builds the generated value with a
 * localized title, subtitle and item-count details. It also copies the name, size, media type and
 * thumbnail path from itemInfo when itemInfo is present. Every title and subtitle goes through the
 * shared Localization with the tag from getTransferTag, so a subclass chooses the wording only by
 * choosing that tag.
 */
package com.gallavio.client.ui.transfer;

import com.gallavio.client.localization.Localization;

/**
 * Subclasses supply only getTransferTag; the mapping from status to text and fields is shared
 * here.
 */
public abstract class TransferViewStateFactory {

    /**
     * Holds the source of every string. It is used on each createViewState call for any status
     * except Idle, so it must be non-null before the first such call.
     */
    protected final Localization localization;

    /**
     * Tag values a subclass can return from getTransferTag. They are instance fields, not static
     * ones, so they are reached through an instance.
     */
    protected final String DOWNLOAD_TAG = "download";
    protected final String UPLOAD_TAG = "upload";


    public TransferViewStateFactory(Localization localization) {
        this.localization = localization;
    }

    /**
     * Builds a fresh value on each call; nothing is cached between calls. Take a Paused state with
     * itemsCount 3 and itemInfo null. The title and subtitle come from the paused keys, and the
     * details come from the not-running key with the number 3. The four file fields are left null.
     * The switch is on an enum, so a null status() throws NullPointerException before any case is
     * reached.
     */
    public TransferViewState createViewState(TransferState transferState) {
        switch (transferState.status()) {
            // Idle carries no text or file fields, so no Localization lookup happens for it.
            case Idle:
                return new AutoValue_TransferViewState_Idle();
            // Pending uses the same details key as Running and has no subtitle. Each itemInfo()
            // field is null-guarded on its own, so a state with no current item still builds and
            // its file fields stay null.
            case Pending:
                return new AutoValue_TransferViewState_Pending.Builder()
                        .title(getTitleForStatusPending())
                        .details(getDetailsForStatusRunning(transferState.itemsCount()))
                        .fileName(transferState.itemInfo() != null ? transferState.itemInfo().name() : null)
                        .fileSize(transferState.itemInfo() != null ? transferState.itemInfo().size() : null)
                        .mediaType(transferState.itemInfo() != null ? transferState.itemInfo().mediatype() : null)
                        .thumbnailPath(transferState.itemInfo() != null ? transferState.itemInfo().thumbnailPath() : null)
                        .build();
            // Running is the only branch that carries progress, and it is passed through from
            // transferState unchanged.
            case Running:
                return new AutoValue_TransferViewState_Running.Builder()
                        .title(getTitleForStatusRunning())
                        .fileName(transferState.itemInfo() != null ? transferState.itemInfo().name() : null)
                        .details(getDetailsForStatusRunning(transferState.itemsCount()))
                        .progress(transferState.progress())
                        .fileName(transferState.itemInfo() != null ? transferState.itemInfo().name() : null)
                        .fileSize(transferState.itemInfo() != null ? transferState.itemInfo().size() : null)
                        .mediaType(transferState.itemInfo() != null ? transferState.itemInfo().mediatype() : null)
                        .thumbnailPath(transferState.itemInfo() != null ? transferState.itemInfo().thumbnailPath() : null)
                        .build();
            // The blocked and paused statuses from here through AutoPaused share one shape: a
            // title, a subtitle, and details from the not-running key.
            case NoConnection:
                return new AutoValue_TransferViewState_NoConnection.Builder()
                        .title(getTitleForStatusNoConnection())
                        .subtitle(getSubtitleForStatusNoConnection())
                        .details(getDetailsForStatusNotRunning(transferState.itemsCount()))
                        .fileName(transferState.itemInfo() != null ? transferState.itemInfo().name() : null)
                        .fileSize(transferState.itemInfo() != null ? transferState.itemInfo().size() : null)
                        .mediaType(transferState.itemInfo() != null ? transferState.itemInfo().mediatype() : null)
                        .thumbnailPath(transferState.itemInfo() != null ? transferState.itemInfo().thumbnailPath() : null)
                        .build();
            case Roaming:
                return new AutoValue_TransferViewState_Roaming.Builder()
                        .title(getTitleForStatusRoaming())
                        .subtitle(getSubtitleForStatusRoaming())
                        .details(getDetailsForStatusNotRunning(transferState.itemsCount()))
                        .fileName(transferState.itemInfo() != null ? transferState.itemInfo().name() : null)
                        .fileSize(transferState.itemInfo() != null ? transferState.itemInfo().size() : null)
                        .mediaType(transferState.itemInfo() != null ? transferState.itemInfo().mediatype() : null)
                        .thumbnailPath(transferState.itemInfo() != null ? transferState.itemInfo().thumbnailPath() : null)
                        .build();
            case NeedWifi:
                return new AutoValue_TransferViewState_NeedWifi.Builder()
                        .title(getTitleForStatusNeedWifi())
                        .subtitle(getSubtitleForStatusNeedWifi())
                        .details(getDetailsForStatusNotRunning(transferState.itemsCount()))
                        .fileName(transferState.itemInfo() != null ? transferState.itemInfo().name() : null)
                        .fileSize(transferState.itemInfo() != null ? transferState.itemInfo().size() : null)
                        .mediaType(transferState.itemInfo() != null ? transferState.itemInfo().mediatype() : null)
                        .thumbnailPath(transferState.itemInfo() != null ? transferState.itemInfo().thumbnailPath() : null)
                        .build();
            case NeedStorage:
                return new AutoValue_TransferViewState_NeedStorage.Builder()
                        .title(getTitleForStatusNeedStorage())
                        .subtitle(getSubtitleForStatusNeedStorage())
                        .details(getDetailsForStatusNotRunning(transferState.itemsCount()))
                        .fileName(transferState.itemInfo() != null ? transferState.itemInfo().name() : null)
                        .fileSize(transferState.itemInfo() != null ? transferState.itemInfo().size() : null)
                        .mediaType(transferState.itemInfo() != null ? transferState.itemInfo().mediatype() : null)
                        .thumbnailPath(transferState.itemInfo() != null ? transferState.itemInfo().thumbnailPath() : null)
                        .build();
            // Shares the NeedStorage title; only the subtitle key is different.
            case NeedStorageNoUpgrade :
                return new AutoValue_TransferViewState_NeedStorageNoUpgrade.Builder()
                        .title(getTitleForStatusNeedStorage())
                        .subtitle(getSubtitleForStatusNeedStorageNoUpgrade())
                        .details(getDetailsForStatusNotRunning(transferState.itemsCount()))
                        .fileName(transferState.itemInfo() != null ? transferState.itemInfo().name() : null)
                        .fileSize(transferState.itemInfo() != null ? transferState.itemInfo().size() : null)
                        .mediaType(transferState.itemInfo() != null ? transferState.itemInfo().mediatype() : null)
                        .thumbnailPath(transferState.itemInfo() != null ? transferState.itemInfo().thumbnailPath() : null)
                        .build();
            case Paused:
                return new AutoValue_TransferViewState_Paused.Builder()
                        .title(getTitleForStatusPaused())
                        .subtitle(getSubtitleForStatusPaused())
                        .details(getDetailsForStatusNotRunning(transferState.itemsCount()))
                        .fileName(transferState.itemInfo() != null ? transferState.itemInfo().name() : null)
                        .fileSize(transferState.itemInfo() != null ? transferState.itemInfo().size() : null)
                        .mediaType(transferState.itemInfo() != null ? transferState.itemInfo().mediatype() : null)
                        .thumbnailPath(transferState.itemInfo() != null ? transferState.itemInfo().thumbnailPath() : null)
                        .build();
            case AutoPaused:
                return new AutoValue_TransferViewState_AutoPaused.Builder()
                        .title(getTitleForStatusAutoPaused())
                        .subtitle(getSubtitleForStatusAutoPaused())
                        .details(getDetailsForStatusNotRunning(transferState.itemsCount()))
                        .fileName(transferState.itemInfo() != null ? transferState.itemInfo().name() : null)
                        .fileSize(transferState.itemInfo() != null ? transferState.itemInfo().size() : null)
                        .mediaType(transferState.itemInfo() != null ? transferState.itemInfo().mediatype() : null)
                        .thumbnailPath(transferState.itemInfo() != null ? transferState.itemInfo().thumbnailPath() : null)
                        .build();
            // Any status value not listed above ends here, and the exception message includes the
            // state's string form.
            default:
                throw new IllegalArgumentException("Cannot create view state for: " + transferState);
        }
    }

    /**
     * Each title helper fetches one fixed key together with the subclass tag, so a single key can
     * resolve to different text for each subclass.
     */
    private String getTitleForStatusPending() {
        return localization.getLanguageWithTag("transferview_title_pending", getTransferTag());
    }

    private String getTitleForStatusRunning() {
        return localization.getLanguageWithTag("transferview_title_running", getTransferTag());
    }

    private String getTitleForStatusNoConnection() {
        return localization.getLanguageWithTag("transferview_title_noconnection", getTransferTag());
    }

    private String getTitleForStatusRoaming() {
        return localization.getLanguageWithTag("transferview_title_roaming", getTransferTag());
    }

    private String getTitleForStatusNeedWifi() {
        return localization.getLanguageWithTag("transferview_title_needwifi", getTransferTag());
    }

    private String getTitleForStatusNeedStorage() {
        return localization.getLanguageWithTag("transferview_title_needstorage", getTransferTag());
    }

    private String getTitleForStatusPaused() {
        return localization.getLanguageWithTag("transferview_title_paused", getTransferTag());
    }

    private String getTitleForStatusAutoPaused() {
        return localization.getLanguageWithTag("transferview_title_autopaused", getTransferTag());
    }

    /**
     * Subtitle helpers follow the same key-plus-tag pattern as the titles. Pending and Running
     * have none.
     */
    private String getSubtitleForStatusNoConnection() {
        return localization.getLanguageWithTag("transferview_subtitle_noconnection", getTransferTag());
    }

    private String getSubtitleForStatusRoaming() {
        return localization.getLanguageWithTag("transferview_subtitle_roaming", getTransferTag());
    }

    private String getSubtitleForStatusNeedWifi() {
        return localization.getLanguageWithTag("transferview_subtitle_needwifi", getTransferTag());
    }

    private String getSubtitleForStatusNeedStorage() {
        return localization.getLanguageWithTag("transferview_subtitle_needstorage", getTransferTag());
    }

    private String getSubtitleForStatusNeedStorageNoUpgrade() {
        return localization.getLanguageWithTag("transferview_subtitle_needstorage_noupgrade", getTransferTag());
    }

    private String getSubtitleForStatusPaused() {
        return localization.getLanguageWithTag("transferview_subtitle_paused", getTransferTag());
    }

    private String getSubtitleForStatusAutoPaused() {
        return localization.getLanguageWithTag("transferview_subtitle_autopaused", getTransferTag());
    }

    /**
     * With itemsCount 3 this returns the "transferview_details" text for 3. A null count returns
     * null details and does not call Localization.
     */
    private String getDetailsForStatusRunning(Integer itemsCount) {
        return itemsCount != null ?
                localization.getLanguageWithNumber("transferview_details", itemsCount) :
                null;
    }

    /**
     * Used for every status from NoConnection through AutoPaused, although the key is the
     * no-connection one. A null count gives null details, as in the running variant.
     */
    private String getDetailsForStatusNotRunning(Integer itemsCount) {
        return itemsCount!= null ?
                localization.getLanguageWithNumber("transferview_details_noconnection", itemsCount) :
                null;
    }

    /**
     * Its result is passed as the tag on every title and subtitle lookup above.
     */
    protected abstract String getTransferTag();
}
