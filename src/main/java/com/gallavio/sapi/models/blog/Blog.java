package com.gallavio.sapi.models.blog;

import com.google.gson.annotations.SerializedName;

public class Blog {

    @SerializedName("name")
    private String name;

    @SerializedName("tagline")
    private String tagline;

    @SerializedName("url")
    private String url;

    @SerializedName("public")
    private Boolean isPublic;

    @SerializedName("coverid")
    private Long coverid;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTagline() {
        return tagline;
    }

    public void setTagLine(String tagline) {
        this.tagline = tagline;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Null when not set: a blog sent as a partial update leaves the stored flag as it is.
     */
    public Boolean isPublic() {
        return isPublic;
    }

    public void setPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    public Long getCoverid() {
        return coverid;
    }

    public void setCoverid(Long coverid) {
        this.coverid = coverid;
    }

    /**
     * A blog to create on the server: private until the user makes it public.
     */
    public static Blog createNewBlog() {
        Blog blog = new Blog();
        blog.setPublic(false);
        return blog;
    }

    /**
     * A blog the server has not created yet has no name.
     */
    public boolean isEmpty() {
        return name == null || name.isEmpty();
    }
}
