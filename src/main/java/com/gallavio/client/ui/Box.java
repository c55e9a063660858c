package com.gallavio.client.ui;

/**
 * Holds a platform object (a resource id, a view) behind a neutral type.
 */
public class Box {

    private final Object content;

    public Box(Object content) {
        this.content = content;
    }

    public Object getContent() {
        return content;
    }
}
