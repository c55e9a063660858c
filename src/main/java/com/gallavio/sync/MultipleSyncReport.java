/*
 * Merges several sync reports into one view. The constructor seeds the list with a first report,
 * and addSyncReport appends later ones. Status code, remote URI and the interrupted flag come from
 * the most recently added report only. Every count is the sum over all reports, and received item
 * ids are joined in the order the reports were added. Because the list is never empty,
 * lastSyncReport always has an element to return.
 */
package com.gallavio.sync;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

public class MultipleSyncReport implements SyncReport {

    /**
     * Kept in insertion order, so the last element is the latest report. It is never empty after
     * construction.
     */
    private List<SyncReport> syncReports;

    public MultipleSyncReport(SyncReport syncReport) {
        syncReports = new ArrayList<SyncReport>();
        syncReports.add(syncReport);
    }

    // --------------------------------------------------------- Public methods

    public void addSyncReport(SyncReport syncReport) {
        // Appended at the end, so this report becomes the one the status, URI and interrupted
        // getters read from.
        syncReports.add(syncReport);
    }

    // ---------------------------------------- SyncReport interface methods

    public int getStatusCode() {
        // Not combined across reports. If a report with status A is followed by one with status B,
        // this returns B.
        return lastSyncReport().getStatusCode();
    }

    public String getRemoteUri() {
        return lastSyncReport().getRemoteUri();
    }

    /**
     * Only the latest report decides, so an interruption in an earlier report is not reflected
     * here.
     */
    public boolean getInterrupted() {
        return lastSyncReport().getInterrupted();
    }

    public int getReceivedAddNumber() {
        // Each count getter below works the same way: it adds up the per-report values in an int.
        // For example, reports with 2, 0 and 5 received adds give 7.
        int sum = 0;
        for (SyncReport syncReport : syncReports) {
            sum += syncReport.getReceivedAddNumber();
        }
        return sum;
    }

    public int getReceivedReplaceNumber() {
        int sum = 0;
        for (SyncReport syncReport : syncReports) {
            sum += syncReport.getReceivedReplaceNumber();
        }
        return sum;
    }

    public int getReceivedDeleteNumber() {
        int sum = 0;
        for (SyncReport syncReport : syncReports) {
            sum += syncReport.getReceivedDeleteNumber();
        }
        return sum;
    }

    public int getSentAddNumber() {
        int sum = 0;
        for (SyncReport syncReport : syncReports) {
            sum += syncReport.getSentAddNumber();
        }
        return sum;
    }

    public int getSentReplaceNumber() {
        int sum = 0;
        for (SyncReport syncReport : syncReports) {
            sum += syncReport.getSentReplaceNumber();
        }
        return sum;
    }

    public int getSentDeleteNumber() {
        int sum = 0;
        for (SyncReport syncReport : syncReports) {
            sum += syncReport.getSentDeleteNumber();
        }
        return sum;
    }

    public int getNumberOfReceivedItemsWithError() {
        int sum = 0;
        for (SyncReport syncReport : syncReports) {
            sum += syncReport.getNumberOfReceivedItemsWithError();
        }
        return sum;
    }

    public int getNumberOfSentItemsWithError() {
        int sum = 0;
        for (SyncReport syncReport : syncReports) {
            sum += syncReport.getNumberOfSentItemsWithError();
        }
        return sum;
    }

    public Enumeration<String> getReceivedItemsIds() {
        // Builds a fresh Vector and returns its enumeration, so the caller cannot change the
        // reports. Ids are joined in report order, and duplicates across reports are kept.
        Vector<String> receivedItemIds = new Vector<String>();
        for (SyncReport syncReport : syncReports) {

            Enumeration<String> itemIds = syncReport.getReceivedItemsIds();

            // A report that returns a null enumeration is skipped instead of stopping the loop.
            while (itemIds != null && itemIds.hasMoreElements()) {
                receivedItemIds.add(itemIds.nextElement());
            }
        }
        return receivedItemIds.elements();
    }

    // --------------------------------------------------------- Private methods

    private SyncReport lastSyncReport() {
        // Safe to index size minus one because the constructor always adds one report.
        return syncReports.get(syncReports.size() - 1);
    }

    // ------------------------------------------------------------ Object methods

    public String toString() {
        // The text covers the received counts, received errors and the status of the latest
        // report; the sent counts are not printed.
        String sep = "|-----------------------------------------------------------------\n";

        StringBuffer sb = new StringBuffer();
        sb.append("\n");
        sb.append("==================================================================\n");
        sb.append("| Multiple Synchronization report for"   + "\n");
        sb.append("| Remote URI:"                           + getRemoteUri()                 + "\n");
        sb.append(sep);
        sb.append("| Changes received from server in this sync"           + "\n");
        sb.append(sep);
        sb.append("| Add: "                                 + getReceivedAddNumber()         + "\n");
        sb.append("| Replace: "                             + getReceivedReplaceNumber()     + "\n");
        sb.append("| Delete: "                              + getReceivedDeleteNumber()      + "\n");
        sb.append("| Total errors: "                        + getNumberOfReceivedItemsWithError() + "\n");
        sb.append(sep);
        sb.append("| Global sync status: "                  + getStatusCode()                + "\n");
        sb.append(sep);
        sb.append("==================================================================\n");

        return sb.toString();
    }
    
}
