package com.gallavio.client.controller;

/**
 *
 * Class which carry the properties of the first highlights. The highlights are based on time, so
 * every first element of every day is considered as a highlight.
 */
public class FirstHighlightInfo {

    private boolean dismissed;
    private Long coverItemId;
    private Long startDate;
    private Long endDate;


    public FirstHighlightInfo(Long itemKey, Long startDate, Long endDate, Boolean dismissed) {
        this.dismissed = false;
        this.coverItemId = itemKey;
        this.startDate = startDate;
        this.endDate = endDate;
        this.dismissed = dismissed;
    }

    public FirstHighlightInfo(Long itemKey, Long startDate, Long endDate) {
        // Highlights built without a flag start as not dismissed.
        this(itemKey, startDate, endDate, false);
    }

    public Long getStartDate() {
        return startDate;
    }

    public Long getEndDate() {
        return endDate;
    }

    public Long getcoverItem() {
        return coverItemId;
    }

    public Boolean getDismissed() {
        return dismissed;
    }


}
