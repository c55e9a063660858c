/*
 * Holds a single recorded monitor call: the screen id, name, report type and extras. The test
 * monitor produces these and exposes them for inspection.
 */
package com.gallavio.client.monitor;

import com.gallavio.client.controller.Controller;

import java.util.HashMap;

public class ReportEntry {

    private Controller.ScreenID screen;
    private String name;
    private ReportType type;
    private HashMap<String, String> extras;

    /**
     * Every other constructor delegates here, using an empty name, a null screen or null extras
     * for the parts it does not take.
     */
    public ReportEntry(Controller.ScreenID screen, String name, ReportType type, HashMap<String, String> extras) {
        this.screen = screen;
        this.name = name;
        this.type = type;
        // The map is stored by reference, so later changes to the caller's map show through
        // getExtras.
        this.extras = extras;
    }

    public ReportEntry(Controller.ScreenID screen, ReportType type, HashMap<String, String> extras) {
        this(screen, "", type, extras);
    }

    public ReportEntry(String name, ReportType type, HashMap<String, String> extras) {
        this(null, name, type, extras);
    }

    public ReportEntry(ReportType type, HashMap<String, String> extras) {
        this(null, "", type, extras);
    }

    public ReportEntry(Controller.ScreenID screen, ReportType type) {
        this(screen, "", type, null);
    }

    /**
     * Used for events without extras, so getExtras returns null rather than an empty map.
     */
    public ReportEntry(String name, ReportType type) {
        this(null, name, type, null);
    }

    public Controller.ScreenID getScreen() {
        return screen;
    }

    /**
     * The setters let a recorded entry be changed after creation, which also changes it inside the
     * monitor's live list.
     */
    public void setScreen(Controller.ScreenID screen) {
        this.screen = screen;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ReportType getType() {
        return type;
    }

    public void setType(ReportType type) {
        this.type = type;
    }

    public HashMap<String, String> getExtras() {
        return extras;
    }

    public void setExtras(HashMap<String, String> extras) {
        this.extras = extras;
    }
}
