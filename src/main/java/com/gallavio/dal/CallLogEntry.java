package com.gallavio.dal;

/**
 * One call of the device call log, as read from and written to CallLog.Calls.
 */
public class CallLogEntry {
    public String number;
    public long date;
    public long duration;
    public int type;
    public int newEntry;
}
