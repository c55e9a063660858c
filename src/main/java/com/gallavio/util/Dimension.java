/*
 * Immutable width and height; toString joins them with an x, so 640 by 480 prints 640x480.
 */
package com.gallavio.util;

/**
 * A width and a height, in pixels.
 */
public class Dimension {

    private final int w;
    private final int h;

    public Dimension(int w, int h) {
        this.w = w;
        this.h = h;
    }

    public int getW() {
        return w;
    }

    public int getH() {
        return h;
    }

    @Override
    public String toString() {
        return w + "x" + h;
    }
}
