/*
 * Gathers the filters and the starting item id that a subclass turns into an ordered view
 * (provide) and a positioned result (provideQueryResult). The with methods and atItemId set a
 * field and return this so calls chain, and the plain setters reach the same fields without
 * chaining. localOnly, dateRangeFilter and alreadyUploaded are set only through setters. No value
 * is checked: object filters start null and the boxed flags start FALSE.
 */
package com.gallavio.client.controller;

import com.gallavio.client.engine.DateRange;
import com.gallavio.client.services.Service;
import com.gallavio.client.source.Folder;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.order.MediaOrderedView;
import com.gallavio.storage.QueryResult;

/**
 * Carries the filters of a list of items and the item to start from, so a screen opened on one
 * item (the preview, the player) can query the same list again and move through it.
 */
public abstract class QueryResultProvider {

    /**
     * Starts at -1 and keeps that value until atItemId or setItemId is called.
     */
    private long itemId = -1;
    private String searchStringFilter;
    /**
     * Set together with searchStringFilter by withSearchStringFilter, but each can also be changed
     * alone through its setter.
     */
    private String searchFilter;
    private Folder folderFilter;
    private Label labelFilter;
    private Service serviceFilter;
    private String mediaTypeFilter;
    /**
     * A boxed Boolean starting at FALSE. The with method autoboxes a primitive, but
     * setFavoriteSelectionNeeded accepts null, so this field can end up null.
     */
    private Boolean favoriteSelectionNeeded = Boolean.FALSE;
    private String fileExtensionFilter;
    private Boolean searchByShared = Boolean.FALSE;
    private String artistFilter;
    /**
     * Set only through setLocalOnly, so it stays FALSE unless that setter is called.
     */
    private Boolean localOnly = Boolean.FALSE;
    /**
     * Set only through setDateRangeFilter; null until then.
     */
    private DateRange dateRangeFilter;
    /**
     * Set only through setAlreadyUploaded, so it stays FALSE unless that setter is called.
     */
    private Boolean alreadyUploaded = Boolean.FALSE;

    /**
     * The ordered view the items are read from.
     */
    protected abstract MediaOrderedView provide(Object extra);

    /**
     * The items matching the filters, positioned at the item id.
     */
    public abstract QueryResult provideQueryResult(Object extra);

    /**
     * Chained calls apply in order, and calling the same method twice keeps the later value. For
     * example, atItemId(5).atItemId(9) leaves the id at 9.
     */
    public QueryResultProvider atItemId(long itemId) {
        this.itemId = itemId;
        return this;
    }

    public QueryResultProvider withFolderFilter(Folder folder) {
        this.folderFilter = folder;
        return this;
    }

    public QueryResultProvider withLabelFilter(Label label) {
        this.labelFilter = label;
        return this;
    }

    public QueryResultProvider withServiceFilter(Service service) {
        this.serviceFilter = service;
        return this;
    }

    public QueryResultProvider withMediaTypeFilter(String mediaType) {
        this.mediaTypeFilter = mediaType;
        return this;
    }

    public QueryResultProvider withFileExtensionFilter(String extensions) {
        this.fileExtensionFilter = extensions;
        return this;
    }

    public QueryResultProvider withFavoriteSelectionNeeded(boolean favoriteSelectionNeeded) {
        // The primitive argument is autoboxed, so this path never stores null.
        this.favoriteSelectionNeeded = favoriteSelectionNeeded;
        return this;
    }

    public QueryResultProvider withSearchByShared(boolean searchByShared) {
        this.searchByShared = searchByShared;
        return this;
    }

    /**
     * @param searchString the text searched
     * @param searchFilter what the text is searched in
     */
    public QueryResultProvider withSearchStringFilter(String searchString, String searchFilter) {
        // Stores the text and its scope as a pair; nothing checks that both are non-null.
        this.searchStringFilter = searchString;
        this.searchFilter = searchFilter;
        return this;
    }

    public QueryResultProvider withArtist(String artist) {
        this.artistFilter = artist;
        return this;
    }

    public long getItemId() {
        return itemId;
    }

    /**
     * Same effect as atItemId, without returning this for chaining.
     */
    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public String getSearchStringFilter() {
        return searchStringFilter;
    }

    public void setSearchStringFilter(String searchStringFilter) {
        this.searchStringFilter = searchStringFilter;
    }

    public String getSearchFilter() {
        return searchFilter;
    }

    public void setSearchFilter(String searchFilter) {
        this.searchFilter = searchFilter;
    }

    public Folder getFolderFilter() {
        return folderFilter;
    }

    public void setFolderFilter(Folder folderFilter) {
        this.folderFilter = folderFilter;
    }

    public Label getLabelFilter() {
        return labelFilter;
    }

    public void setLabelFilter(Label labelFilter) {
        this.labelFilter = labelFilter;
    }

    public Service getServiceFilter() {
        return serviceFilter;
    }

    public void setServiceFilter(Service serviceFilter) {
        this.serviceFilter = serviceFilter;
    }

    public String getMediaTypeFilter() {
        return mediaTypeFilter;
    }

    public void setMediaTypeFilter(String mediaTypeFilter) {
        this.mediaTypeFilter = mediaTypeFilter;
    }

    /**
     * Returns the boxed value, which is null if the setter was given null; unboxing it directly
     * would then throw NullPointerException.
     */
    public Boolean isFavoriteSelectionNeeded() {
        return favoriteSelectionNeeded;
    }

    public void setFavoriteSelectionNeeded(Boolean favoriteSelectionNeeded) {
        this.favoriteSelectionNeeded = favoriteSelectionNeeded;
    }

    public String getFileExtensionFilter() {
        return fileExtensionFilter;
    }

    public void setFileExtensionFilter(String fileExtensionFilter) {
        this.fileExtensionFilter = fileExtensionFilter;
    }

    /**
     * Also boxed, so it can return null when setSearchByShared was given null.
     */
    public Boolean isSearchByShared() {
        return searchByShared;
    }

    public void setSearchByShared(Boolean searchByShared) {
        this.searchByShared = searchByShared;
    }

    public String getArtistFilter() {
        return artistFilter;
    }

    public void setArtistFilter(String artistFilter) {
        this.artistFilter = artistFilter;
    }

    public Boolean isLocalOnly() {
        return localOnly;
    }

    public void setLocalOnly(Boolean localOnly) {
        this.localOnly = localOnly;
    }

    public DateRange getDateRangeFilter() {
        return dateRangeFilter;
    }

    public void setDateRangeFilter(DateRange dateRangeFilter) {
        this.dateRangeFilter = dateRangeFilter;
    }

    public Boolean isAlreadyUploaded() {
        return alreadyUploaded;
    }

    public void setAlreadyUploaded(Boolean alreadyUploaded) {
        this.alreadyUploaded = alreadyUploaded;
    }
}
