package com.gallavio.sync;

import java.util.Enumeration;

/**
 * What a sync of a source did: its status and the changes sent and received.
 */
public interface SyncReport {

    int getStatusCode();

    String getRemoteUri();

    boolean getInterrupted();

    int getReceivedAddNumber();

    int getReceivedReplaceNumber();

    int getReceivedDeleteNumber();

    int getSentAddNumber();

    int getSentReplaceNumber();

    int getSentDeleteNumber();

    int getNumberOfReceivedItemsWithError();

    int getNumberOfSentItemsWithError();

    Enumeration<String> getReceivedItemsIds();
}
