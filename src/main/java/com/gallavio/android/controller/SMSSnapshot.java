package com.gallavio.android.controller;

import com.gallavio.dal.SMSEntry;

import java.util.List;

/**
 * The text messages of the device, as written to and read from an SMS backup file.
 */
public class SMSSnapshot {

    private List<SMSEntry> entries;

    public SMSSnapshot(List<SMSEntry> entries) {
        this.entries = entries;
    }

    public List<SMSEntry> getEntries() {
        return entries;
    }
}
