/*
 * Holds the server's description of one external service as a mutable bean. Plain fields cover
 * identity, authorization and the last used export choices, boolean flags cover capabilities and
 * state, and string vectors cover item attributes, sources, privacy types and album settings. Each
 * vector starts empty, can be replaced, or set to null, through its setter, and grows through its
 * add method, which first creates a fresh vector when the field is null. getIsAnySourceImported is
 * the only method with logic: it tests the imported sources against a list of media types. Nothing
 * here validates values or checks them against each other.
 */
package com.gallavio.client.services;

import java.util.Vector;

/**
 * An external service (social network, cloud storage, mail) as described by the server: how to
 * authorize it, what it accepts for export and which media types are imported from it.
 */
public class Service {

    private String serviceName;
    private String displayName;
    private String accountName;
    private String authUrl;
    private String authType;
    private String apikey;
    private String lastUsedItemPrivacyType;
    /**
     * Stored as given; nothing here checks that this album or lastUsedItemPrivacyType is still
     * among the album privacy or item privacy types.
     */
    private Album lastUsedAlbum;
    private boolean hasAlbums;
    private boolean hasPrivacy;
    private boolean supportsRecipients;
    private boolean supportExportMultiple;
    /**
     * All flags are false until their setter runs, so a fresh Service reads as unauthorized,
     * without albums, privacy or recipients, and without connection error.
     */
    private boolean isAuthorized;
    private boolean hasConnectionError;
    private String importStatus;
    /**
     * Stays 0 until setLastImportDate is called.
     */
    private long lastImportDate;
    /**
     * The six vectors start empty rather than null, so each getter returns an empty list until a
     * setter passes null.
     */
    private Vector<String> supportedItemAttributes = new Vector<String>();
    private Vector<String> supportedSources = new Vector<String>();
    private Vector<String> importedSources = new Vector<String>();
    private Vector<String> itemPrivacyTypes = new Vector<String>();
    private Vector<String> albumAttributes = new Vector<String>();
    private Vector<String> albumPrivacy = new Vector<String>();

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getAuthUrl() {
        return authUrl;
    }

    public void setAuthUrl(String authUrl) {
        this.authUrl = authUrl;
    }

    public String getAuthType() {
        return authType;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public String getApikey() {
        return apikey;
    }

    public void setApikey(String apikey) {
        this.apikey = apikey;
    }

    public String getLastUsedItemPrivacyType() {
        return lastUsedItemPrivacyType;
    }

    public void setLastUsedItemPrivacyType(String lastUsedItemPrivacyType) {
        this.lastUsedItemPrivacyType = lastUsedItemPrivacyType;
    }

    public Album getLastUsedAlbum() {
        return lastUsedAlbum;
    }

    public void setLastUsedAlbum(Album lastUsedAlbum) {
        this.lastUsedAlbum = lastUsedAlbum;
    }

    public boolean getHasAlbums() {
        return hasAlbums;
    }

    public void setHasAlbums(boolean hasAlbums) {
        this.hasAlbums = hasAlbums;
    }

    public boolean getHasPrivacy() {
        return hasPrivacy;
    }

    public void setHasPrivacy(boolean hasPrivacy) {
        this.hasPrivacy = hasPrivacy;
    }

    public boolean getSupportsRecipients() {
        return supportsRecipients;
    }

    public void setSupportsRecipients(boolean supportsRecipients) {
        this.supportsRecipients = supportsRecipients;
    }

    public boolean getSupportExportMultiple() {
        return supportExportMultiple;
    }

    public void setSupportExportMultiple(boolean supportExportMultiple) {
        this.supportExportMultiple = supportExportMultiple;
    }

    public boolean getIsAuthorized() {
        return isAuthorized;
    }

    public void setIsAuthorized(boolean isAuthorized) {
        this.isAuthorized = isAuthorized;
    }

    public boolean getHasConnectionError() {
        return hasConnectionError;
    }

    public void setHasConnectionError(boolean hasConnectionError) {
        this.hasConnectionError = hasConnectionError;
    }

    public String getImportStatus() {
        return importStatus;
    }

    public void setImportStatus(String importStatus) {
        this.importStatus = importStatus;
    }

    public long getLastImportDate() {
        return lastImportDate;
    }

    public void setLastImportDate(long lastImportDate) {
        this.lastImportDate = lastImportDate;
    }

    /**
     * Returns the stored vector itself, not a copy, so adding to the result changes this service;
     * the same holds for every vector getter here.
     */
    public Vector<String> getSupportedItemAttributes() {
        return supportedItemAttributes;
    }

    /**
     * Accepts null; the getter then returns null until the matching add method starts a new
     * vector.
     */
    public void setSupportedItemAttributes(Vector<String> supportedItemAttributes) {
        this.supportedItemAttributes = supportedItemAttributes;
    }

    /**
     * Recreates the vector when a setter left it null: calling setSupportedItemAttributes(null)
     * then addSupportedItemAttribute("a") gives the one-element list [a].
     */
    public void addSupportedItemAttribute(String attribute) {
        if (supportedItemAttributes == null) {
            supportedItemAttributes = new Vector<String>();
        }
        supportedItemAttributes.addElement(attribute);
    }

    public Vector<String> getSupportedSources() {
        return supportedSources;
    }

    public void setSupportedSources(Vector<String> supportedSources) {
        this.supportedSources = supportedSources;
    }

    public void addSupportedSource(String source) {
        if (supportedSources == null) {
            supportedSources = new Vector<String>();
        }
        supportedSources.addElement(source);
    }

    public Vector<String> getImportedSources() {
        return importedSources;
    }

    public void setImportedSources(Vector<String> importedSources) {
        this.importedSources = importedSources;
    }

    /**
     * These are the entries getIsAnySourceImported and the reminder helpers test; adding one turns
     * on import for that media type as far as those checks go.
     */
    public void addImportedSource(String source) {
        if (importedSources == null) {
            importedSources = new Vector<String>();
        }
        importedSources.addElement(source);
    }

    /**
     * True when the import from this service is enabled for at least one of the given media
     * types.
     */
    public boolean getIsAnySourceImported(Vector<String> mediaTypes) {
        // Null on either side counts as nothing imported rather than throwing; an empty mediaTypes
        // list also gives false, as the loop never runs.
        if (importedSources == null || mediaTypes == null) {
            return false;
        }
        // Stops at the first match found with equals: importedSources [picture] and mediaTypes
        // [video, picture] return true on the second element.
        for (String mediaType : mediaTypes) {
            if (importedSources.contains(mediaType)) {
                return true;
            }
        }
        return false;
    }

    public Vector<String> getItemPrivacyTypes() {
        return itemPrivacyTypes;
    }

    public void setItemPrivacyTypes(Vector<String> itemPrivacyTypes) {
        this.itemPrivacyTypes = itemPrivacyTypes;
    }

    public void addItemPrivacyType(String privacyType) {
        if (itemPrivacyTypes == null) {
            itemPrivacyTypes = new Vector<String>();
        }
        itemPrivacyTypes.addElement(privacyType);
    }

    public Vector<String> getAlbumAttributes() {
        return albumAttributes;
    }

    public void setAlbumAttributes(Vector<String> albumAttributes) {
        this.albumAttributes = albumAttributes;
    }

    public void addAlbumAttributes(String attribute) {
        if (albumAttributes == null) {
            albumAttributes = new Vector<String>();
        }
        albumAttributes.addElement(attribute);
    }

    public Vector<String> getAlbumPrivacy() {
        return albumPrivacy;
    }

    public void setAlbumPrivacy(Vector<String> albumPrivacy) {
        this.albumPrivacy = albumPrivacy;
    }

    /**
     * Follows the same null-then-create rule as the other add methods; duplicates are kept, as
     * addElement appends without checking.
     */
    public void addAlbumPrivacy(String privacy) {
        if (albumPrivacy == null) {
            albumPrivacy = new Vector<String>();
        }
        albumPrivacy.addElement(privacy);
    }
}
