package com.gallavio.client.controller;

/**
 * An entry of a list (bottom bar, suggestions): a name, an icon and the action run on tap.
 */
public class ListItem {

    private final String name;
    private final int drawableId;
    private Runnable action;

    public ListItem(String name, int drawableId) {
        this(name, drawableId, null);
    }

    public ListItem(String name, int drawableId, Runnable action) {
        this.name = name;
        this.drawableId = drawableId;
        this.action = action;
    }

    public String getName() {
        return name;
    }

    public int getDrawableId() {
        return drawableId;
    }

    public Runnable getAction() {
        return action;
    }

    public void setAction(Runnable action) {
        this.action = action;
    }
}
