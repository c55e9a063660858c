package com.gallavio.client.engine;

import java.io.Serializable;

/**
 * A period of time, from its start to its end date (milliseconds since the epoch).
 */
public class DateRange implements Serializable {

    private final long startDate;
    private final long endDate;

    public DateRange(long startDate, long endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public long getStartDate() {
        return startDate;
    }

    public long getEndDate() {
        return endDate;
    }
}
