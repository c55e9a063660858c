package com.gallavio.sapi.models.label;

import com.google.gson.annotations.SerializedName;

/**
 * The part of the cover picture a label shows (e.g. a face).
 */
public class Boundary {

    @SerializedName("upperleft")
    private Point upperleft;

    @SerializedName("lowerright")
    private Point lowerright;

    public Point getUpperleft() {
        return upperleft;
    }

    public void setUpperleft(Point upperleft) {
        this.upperleft = upperleft;
    }

    public Point getLowerright() {
        return lowerright;
    }

    public void setLowerright(Point lowerright) {
        this.lowerright = lowerright;
    }
}
