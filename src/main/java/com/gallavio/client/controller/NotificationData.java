/*
 * Holds the contents and options of one notification as a mutable value whose setters all return
 * the same instance so calls can be chained. Instances come only from the nested Factory, since
 * the constructor is private; its shorter overloads fill missing values with a null ticker, icon
 * 0, a null tag, no extras and id 0 where no id is given. Extras form a string-keyed map whose
 * typed getters return null when a key is missing or holds another type.
 */
package com.gallavio.client.controller;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.HashMap;

/**
 * This class contains information about a notification to be shown
 * to the user.
 */
public class NotificationData {

    /**
     * Severity levels stored as plain ints; this class never checks that a stored severity is one
     * of them.
     */
    public static final int SEVERITY_NORMAL  = 0;
    public static final int SEVERITY_WARNING = 1;
    public static final int SEVERITY_ERROR   = 2;

    public int getId() {
        return id;
    }

    public NotificationData setId(int id) {
        this.id = id;
        return this;
    }

    /**
     * Filled by the Factory; persistent starts true and makeSound false until their setters change
     * them, and extras starts as an empty map.
     */
    private int id;
    private int severity;
    private int iconResource;
    private String ticker;
    private String title;
    private String message;

    /**
     * true if the notification is persistent
     */
    private boolean persistent = true;

    /**
     * true if the application is to make the typical notification sound.
     */
    private boolean makeSound = false;

    /**
     * bitmapPreview represents the bitmap data that is used in the notification to highlight
     * visually something (typically the item thumbnail of the newly received item)
     */
    private Bitmap bitmapPreview = null;

    /**
     * represents extra data that might be connected to the notification.
     * The pair <String,Object> is intended to be like the Bundle type which retains certain data types
     */
    private HashMap<String, Object> extras = new HashMap<>();

    /**
     * Any tag object
     */
    private Object tag;

    public NotificationData setPersistent(boolean persistent) {
        this.persistent = persistent;
        return this;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public NotificationData setMakeSound(boolean makeSound) {
        this.makeSound = makeSound;
        return this;
    }

    public boolean getMakeSound() {
        return makeSound;
    }

    public NotificationData setBitmapPreview(Bitmap bitmapPreview) {
        this.bitmapPreview = bitmapPreview;
        return this;
    }

    public Bitmap getBitmapPreview() {
        return bitmapPreview;
    }

    /**
     * Merges into the existing map rather than replacing it, so keys missing from the argument
     * remain; null counts as an empty map, which is how the Factory's null extras leave the map
     * empty.
     */
    public NotificationData setExtras(HashMap<String, Object> extras) {
        if (extras == null) {
            extras = new HashMap<>();
        }
        this.extras.putAll(extras);
        return this;
    }

    /**
     * Returns the live map, so changes made through it alter this notification.
     */
    public HashMap<String, Object> getExtras() {
        return extras;
    }

    /**
     * Each typed overload stores the value under the key, replacing any earlier value there; a
     * null value is stored as a null entry, which the typed getters then report as null.
     */
    public NotificationData setExtra(String key, String value) {
        if (this.extras == null) {
            this.extras = new HashMap<>();
        }
        this.extras.put(key, value);
        return this;
    }

    public NotificationData setExtra(String key, Boolean value) {
        if (this.extras == null) {
            this.extras = new HashMap<>();
        }
        this.extras.put(key, value);
        return this;
    }

    public NotificationData setExtra(String key, Integer value) {
        if (this.extras == null) {
            this.extras = new HashMap<>();
        }
        this.extras.put(key, value);
        return this;
    }

    public NotificationData setExtra(String key, Long value) {
        if (this.extras == null) {
            this.extras = new HashMap<>();
        }
        this.extras.put(key, value);
        return this;
    }

    /**
     * Covers any other Serializable value, enums included, since every enum is Serializable.
     */
    public NotificationData setExtra(String key, Serializable value) {
        if (this.extras == null) {
            this.extras = new HashMap<>();
        }
        this.extras.put(key, value);
        return this;
    }

    /**
     * Returns null both when the key is absent and when it holds another type, e.g. an Integer
     * stored under that key.
     */
    public Boolean getExtraBoolean(String key) {
        if (this.extras != null && this.extras.containsKey(key) && this.extras.get(key) instanceof Boolean) {
            return (Boolean) this.extras.get(key);
        } else {
            return null;
        }
    }

    /**
     * Only an Integer qualifies; a Long stored under the key gives null here, not a narrowed
     * value.
     */
    public Integer getExtraInteger(String key) {
        if (this.extras != null && this.extras.containsKey(key) && this.extras.get(key) instanceof Integer) {
            return (Integer) this.extras.get(key);
        } else {
            return null;
        }
    }

    public String getExtraString(String key) {
        if (this.extras != null && this.extras.containsKey(key) && this.extras.get(key) instanceof String) {
            return (String) this.extras.get(key);
        } else {
            return null;
        }
    }

    public Long getExtraLong(String key) {
        if (this.extras != null && this.extras.containsKey(key) && this.extras.get(key) instanceof Long) {
            return (Long) this.extras.get(key);
        } else {
            return null;
        }
    }

    /**
     * Also returns String, Boolean, Integer and Long values, because those types are Serializable.
     */
    public Serializable getExtraSerializable(String key) {
        if (this.extras != null && this.extras.containsKey(key) && this.extras.get(key) instanceof Serializable) {
            return (Serializable) this.extras.get(key);
        } else {
            return null;
        }
    }

    public int getSeverity() {
        return severity;
    }

    public NotificationData setSeverity(int severity) {
        this.severity = severity;
        return this;
    }

    public int getIconResource() {
        return iconResource;
    }

    public NotificationData setIconResource(int iconResource) {
        this.iconResource = iconResource;
        return this;
    }

    public String getTicker() {
        return ticker;
    }

    public NotificationData setTicker(String ticker) {
        this.ticker = ticker;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public NotificationData setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public NotificationData setMessage(String message) {
        this.message = message;
        return this;
    }

    public Object getTag() {
        return tag;
    }

    public NotificationData setTag(Object tag) {
        this.tag = tag;
        return this;
    }

    /**
     * None of the Factory methods set this, so it stays null unless setActivityClass is called.
     */
    public Class getActivityClass() {
        return activityClass;
    }

    public NotificationData setActivityClass(Class activityClass) {
        this.activityClass = activityClass;
        return this;
    }

    private Class activityClass;

    private NotificationData(){
    }

    /**
     * Every overload ends in the eight-argument create, which applies each setter in turn on a
     * fresh instance.
     */
    public static class Factory {
        public static NotificationData create(int id, int severity, String ticker, String title, String message, int iconResource, Object tag, HashMap<String, Object> extras) {
            return new NotificationData()
                    .setId(id)
                    .setSeverity(severity)
                    .setTicker(ticker)
                    .setTitle(title)
                    .setMessage(message)
                    .setIconResource(iconResource)
                    .setTag(tag)
                    .setExtras(extras);
        }

        public static NotificationData create(int id, int severity, String title, String message) {
            return create(id, severity, null, title, message, 0, null, null);
        }

        /**
         * Overloads without an id leave it 0, and those without a ticker leave it null; the last
         * two overloads take a tag, which callers may use for any object.
         */
        public static NotificationData create(int severity, String title, String message) {
            return create(0, severity, null, title, message, 0, null, null);
        }

        public static NotificationData create(int severity, String ticker, String title, String message, Object tag) {
            return create(0, severity, ticker, title, message, 0, tag, null);
        }

        public static NotificationData create(int id, int severity, String ticker, String title, String message, Object tag) {
            return create(id, severity, ticker, title, message, 0, tag, null);
        }

        public static NotificationData create(int id, int severity, String ticker, String title, String message, Object tag, HashMap<String, Object> extras) {
            return create(id, severity, ticker, title, message, 0, tag, extras);
        }
    }
}
