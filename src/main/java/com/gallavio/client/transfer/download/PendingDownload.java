/*
 * A Room entity for one queued download, with at most one row per item_id and refreshable_id pair.
 * Its flags set the order in which the DAO picks downloads: pause-forced first, then manual, then
 * normal before low priority, then media type, then date. The flags also decide which rows are
 * skipped (failed) or held back (forced-only, small-only). It implements PendingTransfer by
 * mapping the storage-full flag onto the is_device_full column. equals and hashCode cover every
 * column, not only the key.
 */
package com.gallavio.client.transfer.download;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;

import com.gallavio.client.transfer.PendingTransfer;

/**
 * Because of the composite key, inserting the same item again for the same refreshable id replaces
 * the existing row, since the DAO inserts with REPLACE, instead of adding a second row.
 */
@Entity(primaryKeys = {"item_id", "refreshable_id"})
public class PendingDownload implements PendingTransfer {

    @ColumnInfo(name = "item_id")
    private long itemId;
    @ColumnInfo(name = "refreshable_id")
    private int refreshableId;
    // This is the last sort key: among otherwise equal rows, the newest date is downloaded first.
    // PendingDownloadFactory fills it from creation_date, or 0 when that value is missing.
    @ColumnInfo(name = "date")
    private long date;
    // The next-download query ranks 'picture', 'video', 'audio' and 'file' as 0 to 3. Any other
    // value gets NULL from the CASE, and SQLite sorts NULL before those numbers in ascending
    // order.
    @ColumnInfo(name = "media_type")
    private String mediaType;
    // The directory the file is written to, as given to the factory; it may be null.
    @ColumnInfo(name = "forced_directory")
    private String forcedDirectory;
    @ColumnInfo(name = "is_manual")
    private boolean isManual;
    // When the network only allows forced transfers, getNextForced returns only rows with this
    // flag set.
    @ColumnInfo(name = "is_forced")
    private boolean isForced;
    // The factory sets this when the item size exceeds the bandwidth-saver size threshold from the
    // customization; getNextSmall leaves these rows out.
    @ColumnInfo(name = "is_large_item")
    private boolean isLargeItem;
    @ColumnInfo(name = "is_low_priority")
    private boolean isLowPriority;
    // Rows with this flag set are never returned by the getNext queries until
    // restoreFailedDownloads clears it.
    @ColumnInfo(name = "is_failed")
    private boolean isFailed;
    // The next-download query does not filter on this column; restoreDeviceFullDownloads resets it
    // on every row at once.
    @ColumnInfo(name = "is_device_full")
    private boolean isDeviceFull;
    // Sorted descending first, so such rows come ahead of every other pending download.
    @ColumnInfo(name = "is_pause_forced")
    private boolean isPauseForced;

    public long getItemId() {
        return itemId;
    }

    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public int getRefreshableId() {
        return refreshableId;
    }

    public void setRefreshableId(int refreshableId) {
        this.refreshableId = refreshableId;
    }

    public String getForcedDirectory() {
        return forcedDirectory;
    }

    public void setForcedDirectory(String forcedDirectory) {
        this.forcedDirectory = forcedDirectory;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public boolean isManual() {
        return isManual;
    }

    public void setManual(boolean manual) {
        isManual = manual;
    }

    @Override
    public boolean isForced() {
        return isForced;
    }

    public void setForced(boolean forced) {
        isForced = forced;
    }

    public boolean isLargeItem() {
        return isLargeItem;
    }

    public void setLargeItem(boolean largeItem) {
        isLargeItem = largeItem;
    }

    public boolean isLowPriority() {
        return isLowPriority;
    }

    public void setLowPriority(boolean lowPriority) {
        isLowPriority = lowPriority;
    }

    public boolean isFailed() {
        return isFailed;
    }

    @Override
    public void setFailed(boolean failed) {
        isFailed = failed;
    }

    // The storage-full flag of PendingTransfer is stored in the is_device_full column; both
    // accessor pairs read and write the same field.
    @Override
    public boolean isStorageFull() {
        return isDeviceFull();
    }

    @Override
    public void setStorageFull(boolean storageFull) {
        setDeviceFull(storageFull);
    }

    public boolean isDeviceFull() {
        return isDeviceFull;
    }

    public void setDeviceFull(boolean deviceFull) {
        isDeviceFull = deviceFull;
    }

    @Override
    public boolean isPauseForced() {
        return isPauseForced;
    }

    public void setPauseForced(boolean pauseForced) {
        isPauseForced = pauseForced;
    }

    // Every column is compared, so a copy that differs only by a flag is unequal. The DAO's
    // distinctUntilChanged compares row lists element by element, so any flag change passes
    // through as a new emission.
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        PendingDownload that = (PendingDownload) o;

        if (itemId != that.itemId)
            return false;
        if (refreshableId != that.refreshableId)
            return false;
        if (date != that.date)
            return false;
        if (isManual != that.isManual)
            return false;
        if (isForced != that.isForced)
            return false;
        if (isLargeItem != that.isLargeItem)
            return false;
        if (isLowPriority != that.isLowPriority)
            return false;
        if (isFailed != that.isFailed)
            return false;
        if (isDeviceFull != that.isDeviceFull)
            return false;
        if (isPauseForced != that.isPauseForced)
            return false;
        if (forcedDirectory != null ? !forcedDirectory.equals(that.forcedDirectory) : that.forcedDirectory != null)
            return false;
        return mediaType != null ? mediaType.equals(that.mediaType) : that.mediaType == null;

    }

    // Mixes the same fields as equals using the usual factor of 31. Each long is folded into an
    // int by XOR of its high and low halves: for example, an itemId of (1L << 32) | 5 gives 5 ^ 1
    // = 4.
    @Override
    public int hashCode() {
        int result = (int) (itemId ^ (itemId >>> 32));
        result = 31 * result + refreshableId;
        result = 31 * result + (int) (date ^ (date >>> 32));
        result = 31 * result + (mediaType != null ? mediaType.hashCode() : 0);
        result = 31 * result + (forcedDirectory != null ? forcedDirectory.hashCode() : 0);
        result = 31 * result + (isManual ? 1 : 0);
        result = 31 * result + (isForced ? 1 : 0);
        result = 31 * result + (isLargeItem ? 1 : 0);
        result = 31 * result + (isLowPriority ? 1 : 0);
        result = 31 * result + (isFailed ? 1 : 0);
        result = 31 * result + (isDeviceFull ? 1 : 0);
        result = 31 * result + (isPauseForced ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "PendingDownload{" +
                "itemId=" + itemId +
                ", refreshableId=" + refreshableId +
                ", date=" + date +
                ", mediaType='" + mediaType + '\'' +
                ", forcedDirectory='" + forcedDirectory + '\'' +
                ", isManual=" + isManual +
                ", isForced=" + isForced +
                ", isLargeItem=" + isLargeItem +
                ", isLowPriority=" + isLowPriority +
                ", isFailed=" + isFailed +
                ", isDeviceFull=" + isDeviceFull +
                ", isPauseForced=" + isPauseForced +
                '}';
    }
}
