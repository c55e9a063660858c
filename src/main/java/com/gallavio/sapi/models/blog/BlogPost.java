/*
 * A blog post as Gson maps it to and from SAPI JSON: id, description, the ids of its items,
 * creation date, types and cover item id. All fields are boxed, so any the server omits stay null.
 * Gson skips null fields when it writes JSON by default, so a post built with only some setters
 * sends only those fields.
 */
package com.gallavio.sapi.models.blog;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BlogPost {

    @SerializedName("id")
    private Long id;

    @SerializedName("description")
    private String description;

    /**
     * Holds the ids of the post's items; setItems stores the given array itself, not a copy.
     */
    @SerializedName("items")
    private Long[] items;

    @SerializedName("creationdate")
    private Long creationdate;

    @SerializedName("types")
    private List<String> types;

    @SerializedName("coverid")
    private Long coverid;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long[] getItems() {
        return items;
    }

    public void setItems(Long[] items) {
        this.items = items;
    }

    public Long getCreationdate() {
        return creationdate;
    }

    public void setCreationdate(Long creationdate) {
        this.creationdate = creationdate;
    }

    public List<String> getTypes() {
        return types;
    }

    public Long getCoverid() {
        return coverid;
    }

    public void setCoverid(Long coverid) {
        this.coverid = coverid;
    }
}
