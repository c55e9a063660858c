/*
 * Builds a display model for a collection item's details. A static factory picks one of four
 * private MetadataItemInfo implementations from the item's media type string, and each one turns
 * the item into a title plus an ordered list of label/value MetadataInfo rows. The shared base
 * class holds the localization and the item, and supplies helpers that each append one row only
 * when the item has a usable value. Subclasses choose which helpers run and in what order, so the
 * order of calls in getInfo is the order the rows are shown.
 */
package com.gallavio.client.collection;

import com.gallavio.client.localization.Localization;
import com.gallavio.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class MetadataItemInfoFactory {

    /**
     * Matches "picture", "file" and "video" exactly and case-sensitively; any other type falls
     * through to the base class, which shows only the file size. A null media type makes the
     * string switch throw NullPointerException, so items must report a non-null type.
     */
    public static MetadataItemInfo createMetadataItemInfo(final MetadataItem item, final Localization localization) {

        switch(item.getMediaType()) {
            case "picture":
                return new PictureMetadataItemInfo(localization, item);
            case "file":
                return new FileMetadataItemInfo(localization, item);
            case "video":
                return new VideoMetadataItemInfo(localization, item);
        }
        return new BaseMetadataItemInfo(localization, item);
    }

    /**
     * Fallback for unrecognised media types and superclass of the three specific ones; its helpers
     * read only through the MetadataItem interface, so they accept any item.
     */
    private static class BaseMetadataItemInfo implements MetadataItemInfo {

        protected final Localization localization;
        protected final MetadataItem metadataItem;

        public BaseMetadataItemInfo(Localization localization, MetadataItem metadataItem) {
            this.localization = localization;
            this.metadataItem = metadataItem;
        }

        @Override
        public String getTitle() {
            return this.metadataItem.getName();
        }

        public List<MetadataInfo> getInfo() {

            ArrayList<MetadataInfo> info = new ArrayList<MetadataInfo>();
            addFileSizeInfo(this.metadataItem, info);
            return info;
        }

        /**
         * Adds a size row only for a positive size, so zero (which TupleMetadataItem reports for
         * an undefined size column) and negative values give no row; the int is boxed to Long for
         * the human-readable formatter.
         */
        protected void addFileSizeInfo(MetadataItem item, List<MetadataInfo> info) {
            int size = item.getSize();
            if (size > 0) {
                info.add(new MetadataInfo(localization.getLanguage("open_item_file_size"),
                        StringUtil.getFileSizeAsHuman(Long.valueOf(size), localization)));
            }
        }

        /**
         * Uses the creation date as the date taken; a value of 0 or less counts as absent and adds
         * nothing.
         */
        protected void addDateTakenInfo(MetadataItem item, List<MetadataInfo> info) {

            long dateTaken = item.getCreationDate();
            if (dateTaken > 0) {
                info.add(new MetadataInfo(localization.getLanguage("open_picture_date_taken"),
                        localization.getDateFormattedLikeOSSettings(dateTaken)));
            }
        }

        protected void addLastModifiedInfo(MetadataItem item, List<MetadataInfo> info) {
            long lastModified = item.getLastModificationDate();
            if (lastModified > 0) {
                info.add(new MetadataInfo(localization.getLanguage("open_item_date_modified"),
                        localization.getDateFormattedLikeOSSettings(lastModified)));
            }
        }

    }

    private static class PictureMetadataItemInfo extends BaseMetadataItemInfo {

        public PictureMetadataItemInfo(Localization localization, MetadataItem metadataItem) {
            super(localization, metadataItem);
        }

        public List<MetadataInfo> getInfo() {

            ArrayList<MetadataInfo> info = new ArrayList<MetadataInfo>();

            // If the media type said picture but the item is not a PictureMetadataItem, the list
            // stays empty rather than failing on the cast; the video and file variants follow the
            // same rule.
            if (this.metadataItem instanceof PictureMetadataItem) {

                PictureMetadataItem pictureMetadata = (PictureMetadataItem)this.metadataItem;

                // Rows appear in this order: resolution, size, date taken, device model; each is
                // skipped on its own when its value is missing.
                addResolutionInfo(pictureMetadata, info);
                addFileSizeInfo(pictureMetadata, info);
                addDateTakenInfo(pictureMetadata, info);
                addDeviceModelInfo(pictureMetadata, info);
            }

            return info;
        }

        protected void addDeviceModelInfo(PictureMetadataItem item, List<MetadataInfo> info) {
            String model = item.getExifDeviceModel();
            if (model != null) {
                info.add(new MetadataInfo(localization.getLanguage("open_picture_device"), model));
            }
        }

        /**
         * Both EXIF dimensions must be present; the localized template's ${W} and ${H}
         * placeholders are then replaced, so width "4000" and height "3000" put 4000 where ${W}
         * stood and 3000 where ${H} stood.
         */
        protected void addResolutionInfo(PictureMetadataItem item, List<MetadataInfo> info) {
            String width = item.getExifWidth();
            String height = item.getExifHeight();
            if (width != null && height != null) {
                String value = StringUtil.replaceAll(localization.getLanguage("open_picture_actual_size_value"), "${W}", width);
                value = StringUtil.replaceAll(value, "${H}", height);
                info.add(new MetadataInfo(localization.getLanguage("open_picture_actual_size"), value));
            }
        }

    }

    private static class VideoMetadataItemInfo extends BaseMetadataItemInfo {

        public VideoMetadataItemInfo(Localization localization, MetadataItem metadataItem) {
            super(localization, metadataItem);
        }

        public List<MetadataInfo> getInfo() {

            ArrayList<MetadataInfo> info = new ArrayList<MetadataInfo>();

            if (this.metadataItem instanceof VideoMetadataItem) {

                VideoMetadataItem videoMetadata = (VideoMetadataItem)this.metadataItem;

                addFileSizeInfo(videoMetadata, info);
                addDateTakenInfo(videoMetadata, info);
            }

            return info;
        }
    }

    private static class FileMetadataItemInfo extends BaseMetadataItemInfo {

        public FileMetadataItemInfo(Localization localization, MetadataItem metadataItem) {
            super(localization, metadataItem);
        }

        public List<MetadataInfo> getInfo() {

            ArrayList<MetadataInfo> info = new ArrayList<MetadataInfo>();

            // File rows are size, then last-modified date.
            if (this.metadataItem instanceof FileMetadataItem) {
                FileMetadataItem fileMetadata = (FileMetadataItem)this.metadataItem;
                addFileSizeInfo(fileMetadata, info);
                addLastModifiedInfo(fileMetadata, info);
            }

            return info;
        }
    }
}
