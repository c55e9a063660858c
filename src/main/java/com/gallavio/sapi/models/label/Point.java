package com.gallavio.sapi.models.label;

import com.google.gson.annotations.SerializedName;

/**
 * A point of a cover boundary, in percentages of the picture size.
 */
public class Point {

    @SerializedName("x")
    private double x;

    @SerializedName("y")
    private double y;

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
