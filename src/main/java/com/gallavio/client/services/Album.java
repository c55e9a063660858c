package com.gallavio.client.services;

/**
 * An album of an external service: its id on the service, its name and its privacy.
 */
public class Album {

    private String id;
    private String name;
    private String privacy;

    public Album(String id, String name, String privacy) {
        this.id = id;
        this.name = name;
        this.privacy = privacy;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPrivacy() {
        return privacy;
    }
}
