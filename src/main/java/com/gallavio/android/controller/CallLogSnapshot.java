package com.gallavio.android.controller;

import com.gallavio.dal.CallLogEntry;

import java.util.List;

/**
 * The call log of the device, as written to and read from a call log backup file.
 */
public class CallLogSnapshot {

    private List<CallLogEntry> entries;

    public CallLogSnapshot(List<CallLogEntry> entries) {
        this.entries = entries;
    }

    public List<CallLogEntry> getEntries() {
        return entries;
    }
}
