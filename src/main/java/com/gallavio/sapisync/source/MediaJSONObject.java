/*
 * Turns one media item's JSON record, as sent by a server, into a mutable Java object. The two
 * parsing constructors store the caller's server URL and then run parseJsonObject, which fills the
 * fields in six passes: scalar values first, then origin, thumbnails, metadata, EXIF and export
 * entries. Each of the last five passes fills its own field only when the matching key is present.
 * Three non-static inner classes wrap the thumbnail, origin and label sub-objects, so every
 * instance of them belongs to an enclosing MediaJSONObject. Getters and setters expose the parsed
 * values, while the four collection-like fields have getters only.
 */
package com.gallavio.sapisync.source;

import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class MediaJSONObject {
    
    private String id;
    private String name;
    private String etag;
    private String url;
    private String serverUrl;
    private String mimetype;
    private String status;
    private String folder;
    private String mediaType;
    private String owner;
    private Long creationDate;
    private Long modificationDate;
    private Long lastModifiedDate;
    private Long postingDate;
    private Long size;
    /**
     * Holds JSONFileThumbnail elements; stays null when the record has no thumbnails, so callers
     * must check for null before iterating.
     */
    private Vector thumbnails;
    private JSONOrigin jsonOrigin;
    /**
     * metadata and exifs map String keys to String values, while exports maps each export key to a
     * Long export time; each stays null when its JSON key is absent or is not an object.
     */
    private Hashtable metadata;
    private Hashtable exifs;
    private Hashtable exports;
    private boolean shared;
    private boolean favorite;
    private String playbackUrl;
	private String trasncodingStatus;
	private String playbackMimeType;
	private Long uploaded;

    /**
     * Leaves every reference field null and both flags false, so an object built this way is
     * filled only through the setters.
     */
    public MediaJSONObject() {
    }
    
    /**
     * Malformed text throws JSONException while the JSONObject is being built, before any field of
     * this object is assigned.
     */
    public MediaJSONObject(String jsonString, String serverUrl) throws JSONException {
        this(new JSONObject(jsonString), serverUrl);
    }
    
    public MediaJSONObject(JSONObject jsonObject, String serverUrl) throws JSONException {
        // serverUrl comes from the caller, never from the JSON, and is assigned before parsing
        // starts.
        this.serverUrl = serverUrl;
        this.parseJsonObject(jsonObject);
    }
    
    public Long getUploaded() {
		return uploaded;
	}

	public void setUploaded(Long uploaded) {
		this.uploaded = uploaded;
	}

	/**
	 * parseMainPart runs first because "id" is read with getString, which throws when the key is
	 * missing, so a record without an id fails before any other section is parsed.
	 */
	private void parseJsonObject(JSONObject jsonObject) throws JSONException {
        parseMainPart(jsonObject);
        parseOrigin(jsonObject);
        parseThumbnails(jsonObject);
        parseMetadata(jsonObject);
        parseExif(jsonObject);
        parseExported(jsonObject);
    }
    
    private void parseMainPart(JSONObject jsonObject) throws JSONException {
        this.id = jsonObject.getString("id");
        this.name = jsonObject.optString("name");
        this.url = jsonObject.optString("url");
        // The explicit null default makes a missing "playbackurl" yield null, whereas the other
        // optString calls here yield an empty string.
        this.playbackUrl = jsonObject.optString("playbackurl", null);
        this.playbackMimeType = jsonObject.optString("playbackcontenttype");
        this.mimetype = jsonObject.optString("contenttype");
        
        this.etag = jsonObject.optString("etag");
        // optLong returns 0 for a missing or non-numeric key, and the result is autoboxed, so
        // these Long fields are never null after parsing; a record without "size" gives size 0.
        this.creationDate = jsonObject.optLong("creationdate");
        this.modificationDate = jsonObject.optLong("modificationdate");
        this.lastModifiedDate = jsonObject.optLong("date");
        // A missing "postingdate" falls back to the "date" value read just above, for example
        // {"date": 1000} gives postingDate 1000, and with neither key it is 0. A present but
        // non-numeric value makes getLong throw.
        if(jsonObject.has("postingdate")) {
            this.postingDate = jsonObject.getLong("postingdate");
        } else {
            this.postingDate = lastModifiedDate;
        }
        this.size = jsonObject.optLong("size");
        this.shared = jsonObject.optBoolean("shared", false);
        this.favorite = jsonObject.optBoolean("favorite", false);
        this.status = jsonObject.optString("status");
        this.folder = jsonObject.optString("folder");
        this.mediaType = jsonObject.optString("mediatype");
        this.owner = jsonObject.optString("userid");
        this.trasncodingStatus = jsonObject.optString("transcodingstatus");
        this.uploaded = jsonObject.optLong("uploaded");
    }

    private void parseOrigin(JSONObject jsonObject) throws JSONException {
        // getJSONObject throws when "origin" exists but is not an object, which aborts the whole
        // parse.
        if(jsonObject.has("origin")) {
            this.jsonOrigin = new JSONOrigin(jsonObject.getJSONObject("origin"));
        }
    }
    
    private void parseThumbnails(JSONObject jsonObject) throws JSONException {
        // An empty array still yields an empty Vector, which callers can tell apart from the null
        // left when the key is absent.
        if (jsonObject.has("thumbnails")) {
            JSONArray jsonThumbnails = jsonObject.getJSONArray("thumbnails");
            if (jsonThumbnails != null) {
                thumbnails = new Vector();
                
                for (int i = 0; i < jsonThumbnails.length(); ++i) {
                    // An element that is not an object, or a thumbnail without "url", throws and
                    // aborts the whole parse, so no partial list is kept.
                    JSONObject thumbnail = jsonThumbnails.getJSONObject(i);
                    thumbnails.addElement(new JSONFileThumbnail(thumbnail));
                }
            }
        }
    }
    
    private void parseMetadata(JSONObject jsonObject) throws JSONException {
        // optJSONObject returns null when the key is missing or holds a non-object, so a malformed
        // metadata value is skipped silently rather than thrown.
        JSONObject jsonMetada = jsonObject.optJSONObject("metadata");
        if(jsonMetada != null) {
            
            this.metadata = new Hashtable();
            
            // Keys are copied in enumeration order, but since they end up in a Hashtable, callers
            // get no ordering from it either way.
            Enumeration keys = jsonMetada.keys();
            while(keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                String value = jsonMetada.getString(key);
                this.metadata.put(key, value);
            }    
        }
    }
    
    private void parseExif(JSONObject jsonObject) throws JSONException {
        JSONObject jsonExif = jsonObject.optJSONObject("exif");
        if(jsonExif != null) {
            
            this.exifs = new Hashtable();
            
            Enumeration keys = jsonExif.keys();
            while(keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                String value = jsonExif.getString(key);
                this.exifs.put(key, value);
            }    
        }
    }
    
    private void parseExported(JSONObject jsonObject) throws JSONException {
        // Unlike metadata and EXIF, each export entry must itself be an object, and only its
        // "exporttime" is kept.
        JSONObject jsonExported = jsonObject.optJSONObject("exported");
        if(jsonExported != null) {
            
            this.exports = new Hashtable();
            
            Enumeration keys = jsonExported.keys();
            while(keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                JSONObject value = jsonExported.getJSONObject(key);
                // For example {"exported":{"a":{"exporttime":42}}} stores a mapping to 42; an
                // entry without a numeric exporttime throws and aborts the parse.
                long exportTime = value.getLong("exporttime");
                // The primitive long is autoboxed into a Long because Hashtable stores only
                // objects.
                this.exports.put(key, exportTime);
            }    
        }
    }
    

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEtag() {
        return etag;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getMimetype() {
        return mimetype;
    }

    public void setMimetype(String mimetype) {
        this.mimetype = mimetype;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public Long getCreationDate() {
        return creationDate;
    }

    public void setCreationdate(Long creationDate) {
        this.creationDate = creationDate;
    }

    public Long getModificationDate() {
        return modificationDate;
    }

    public void setModificationDate(Long modificationDate) {
        this.modificationDate = modificationDate;
    }

    public Long getLastModifiedDate() {
        return lastModifiedDate;
    }

    public void setLastModifiedDate(Long lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
    }

    public Long getPostingDate() {
        return postingDate;
    }

    public void setPostingDate(Long postingDate) {
        this.postingDate = postingDate;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    /**
     * Returns the internal Vector itself, so changes made by a caller alter this object's state;
     * the three Hashtable getters below behave the same way.
     */
    public Vector getThumbnails() {
        return thumbnails;
    }

    public Hashtable getMetadata() {
        return metadata;
    }

    public Hashtable getExifs() {
        return exifs;
    }

    public Hashtable getExports() {
        return exports;
    }

    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public String getPlaybackUrl() {
        return playbackUrl;
    }

    public void setPlaybackUrl(String playbackUrl) {
        this.playbackUrl = playbackUrl;
    }
    
    public String getTrasncodingStatus() {
		return trasncodingStatus;
	}

	public void setTrasncodingStatus(String trasncodingStatus) {
		this.trasncodingStatus = trasncodingStatus;
	}

	public String getPlaybackMimeType() {
		return playbackMimeType;
	}

	public void setPlaybackMimeType(String playbackMimeType) {
		this.playbackMimeType = playbackMimeType;
	}

	/**
	 * Yields null when the record had no origin, and an empty string when an origin was present
	 * without a name.
	 */
	public String getOrigin() {
		return jsonOrigin != null ? jsonOrigin.getName():null;
	}

	public JSONOrigin getJsonOrigin() {
		return jsonOrigin;
	}

	/**
	 * Only "url" is required; a missing size or etag becomes an empty string and a missing h or w
	 * becomes 0.
	 */
	public class JSONFileThumbnail {
        private final String size;
        private final String url;
        private final String etag;
        private final int h;
        private final int w;

        public JSONFileThumbnail(JSONObject jsonThumbnail) throws JSONException {
            this.size = jsonThumbnail.optString("size");
            this.url = jsonThumbnail.getString("url");
            this.etag = jsonThumbnail.optString("etag");
            this.h = jsonThumbnail.optInt("h");
            this.w = jsonThumbnail.optInt("w");            
        }
        
        public String getSize() {
            return size;
        }

        public String getUrl() {
            return url;
        }

        public String getEtag() {
            return etag;
        }

        public int getHeight() {
            return h;
        }

        public int getWidth() {
            return w;
        }
        
        @Override
        public String toString() {
            // h and w are primitive ints, so %d formats them directly; a thumbnail without
            // dimensions prints h= 0, w= 0.
            String format = "size= %s, url= %s, etag= %s, h= %d, w= %d";
            return String.format(format, size, url, etag, h, w);
        }
    }
    
    /**
     * Every key is optional; missing strings become empty, numbers 0 and tagged false, so the
     * boxed getters below never return null for a parsed origin.
     */
    public class JSONOrigin {
        private final String name;
        
        private final String publisher;
        private final String album;
        private final String link;
        private final Long postingDate;
        private final Integer width;
        private final Integer height;
        private final Boolean tagged;
        private final String path;
        private final String emailSender;
        private final String emailSubject;

        public JSONOrigin(JSONObject JSONOrigin) throws JSONException {
            name = JSONOrigin.optString("name");
            
            publisher = JSONOrigin.optString("publishername");
            album = JSONOrigin.optString("albumname");
            link = JSONOrigin.optString("link");
            postingDate = JSONOrigin.optLong("postingdate");
            width = JSONOrigin.optInt("width");
            height = JSONOrigin.optInt("height");
            tagged = JSONOrigin.optBoolean("tagged");
            path = JSONOrigin.optString("path");
            emailSender = JSONOrigin.optString("emailsender");
            emailSubject = JSONOrigin.optString("emailsubject");
        }       
        
        public String getName() {
            return name;
        }

        public String getPublisher() {
            return publisher;
        }

        public String getAlbum() {
            return album;
        }

        public String getLink() {
            return link;
        }

        public Long getPostingDate() {
            return postingDate;
        }

        public Integer getWidth() {
            return width;
        }

        public Integer getHeight() {
            return height;
        }

        public Boolean getTagged() {
            return tagged;
        }

        public String getPath() {
            return path;
        }

        public String getEmailSender() {
            return emailSender;
        }

        public String getEmailSubject() {
            return emailSubject;
        }        
    }

    /**
     * setid defaults to -1 instead of 0 when absent, unlike the other numeric fields in this file,
     * so a stored 0 came from the JSON itself.
     */
    public class JSONLabels {
        private final String guid;
        private final String name;
        private final Long setId;
        private final String origin;

        public JSONLabels(JSONObject JSONLabel) throws JSONException {
            guid = JSONLabel.optString("labelid");
            name = JSONLabel.optString("name");
            setId = JSONLabel.optLong("setid", -1);
            origin = JSONLabel.optString("origin");
        }
        
        public String getGuid() {
            return guid;
        }

        public String getName() {
            return name;
        }

        public Long getSetId() {
            return setId;
        }

        public String getOrigin() {
            return origin;
        }
    }
}
