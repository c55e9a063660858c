package com.gallavio.client.source.order;

/**
 * The column a media view is ordered by, and the direction ("ASC" or "DESC"; empty means DESC).
 */
public class MediaOrderingCriterion {

    private final String orderColumn;
    private final String orderDirection;

    public MediaOrderingCriterion(String orderColumn, String orderDirection) {
        this.orderColumn = orderColumn;
        this.orderDirection = orderDirection;
    }

    public String getOrderColumn() {
        return orderColumn;
    }

    public String getOrderDirection() {
        return orderDirection;
    }
}
