package com.gallavio.sapi.models.label;

import com.google.gson.annotations.SerializedName;

/**
 * A point of a cover boundary, in percentages of the picture size.
 */
public class Point {

    @SerializedName("x")
    private Double x;

    @SerializedName("y")
    private Double y;

    public Point(Double x, Double y) {
        this.x = x;
        this.y = y;
    }

    public Double getX() {
        return x;
    }

    public Double getY() {
        return y;
    }
}
