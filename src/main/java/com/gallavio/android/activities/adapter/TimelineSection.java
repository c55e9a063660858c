package com.gallavio.android.activities.adapter;

import com.gallavio.client.localization.Localization;

import java.util.Calendar;

/**
 * Timeline bucket for an item relative to the current time. Equality and hash use only start and
 * end.
 */
public class TimelineSection implements SectionItem.Section {

    /**
     * 7 * 24 * 3600 * 1000 ms.
     */
    private static final long WEEK_MILLIS = 604800000;
    /**
     * 24 * 3600 * 1000 ms.
     */
    private static final long DAY_MILLIS = 86400000;

    private static final int BUCKET_TYPE_TODAY = 0;
    private static final int BUCKET_TYPE_YESTERDAY = 1;
    private static final int BUCKET_TYPE_DAILY = 2;
    private static final int BUCKET_TYPE_LAST_WEEK = 3;
    private static final int BUCKET_TYPE_WEEKLY = 4;
    private static final int BUCKET_TYPE_LAST_MONTH = 5;
    private static final int BUCKET_TYPE_MONTHLY = 6;
    private static final int BUCKET_TYPE_UNAVAILABLE = 7;

    /**
     * Creation dates below this many milliseconds since the epoch fall into the "unavailable"
     * bucket.
     */
    private final int INVALID_CREATION_DATE_LIMIT = 5000;

    private String label;
    private int bucketType;
    private long start;
    private long end;

    public TimelineSection(Localization localization, long uploadDate) {
        // The range must be computed first, because the label depends on bucketType and start.
        computeStartEndDate(uploadDate);
        computeLabel(localization);
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof TimelineSection) {
            TimelineSection aux = (TimelineSection)o;
            return aux.getStart()==getStart() && aux.getEnd()==getEnd();
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        int hash=3;
        // Folds each long into an int, in the same way as Long.hashCode, and combines them with
        // 37.
        hash = 37*hash+(int)(start^(start>>>32));
        hash = hash*37+(int)(end^(end>>>32));
        return hash;
    }

    @Override
    public String toString() {
        return label;
    }

    private void computeStartEndDate(long creationDate) {
        //computing range values requires a valid creation date
        if (creationDate < INVALID_CREATION_DATE_LIMIT) {
            //the item is in the "unavailable" category.
            //if this is the case, we limit the available date range
            //from "beginning of time" to the aforementioned limit
            this.bucketType = BUCKET_TYPE_UNAVAILABLE;
            this.start = Long.MIN_VALUE;
            this.end = INVALID_CREATION_DATE_LIMIT;
            return;
        }

        // Calendar.getInstance uses the device time zone and the current time, so the same date
        // can fall into a different section later on.
        Calendar calendarCreation = Calendar.getInstance();
        calendarCreation.setTimeInMillis(creationDate);
        // We make sure our time is 00:00, 00
        calendarCreation.set(Calendar.HOUR_OF_DAY, 0);
        calendarCreation.set(Calendar.MINUTE, 0);
        calendarCreation.set(Calendar.SECOND, 0);
        calendarCreation.set(Calendar.MILLISECOND, 0);

        Calendar todayCalendar = Calendar.getInstance();
        todayCalendar.set(Calendar.HOUR_OF_DAY, 0);
        todayCalendar.set(Calendar.MINUTE, 0);
        todayCalendar.set(Calendar.SECOND, 0);
        todayCalendar.set(Calendar.MILLISECOND, 0);
        // Compute the difference of month between today and the item creation date
        int diffMonth = todayCalendar.get(Calendar.MONTH) - calendarCreation.get(Calendar.MONTH);
        int diffYear = todayCalendar.get(Calendar.YEAR) - calendarCreation.get(Calendar.YEAR);
        // Only positive year gaps are added. For example, today in March with creation in November
        // of the previous year gives 2 - 10 = -8, plus 12 = 4, which is a monthly bucket.
        diffMonth += diffYear > 0 ? 12*diffYear : 0; // it takes the year difference into account
        if (diffMonth>0) {
            // Compute the range for a monthly section
            // Compute the start date of the section -> set day to 1
            // Compute the end date of the section -> first day of the next month minus one millisecond

            // Get the month and the year of the creation date while we overwrite it
            int month = calendarCreation.get(Calendar.MONTH);
            int year = calendarCreation.get(Calendar.YEAR);

            // A difference of exactly 1 means the previous calendar month.
            if (diffMonth > 1) {
                bucketType = BUCKET_TYPE_MONTHLY;
            } else {
                bucketType = BUCKET_TYPE_LAST_MONTH;
            }

            // Start date: first day of the month
            calendarCreation.set(Calendar.DATE, 1);
            start = calendarCreation.getTime().getTime();
            // Ending date
            // Set to the next month
            if (month < 11) {
                calendarCreation.set(Calendar.MONTH, month+1);
            } else {
                // It is December: move to January of the next year
                calendarCreation.set(Calendar.MONTH, Calendar.JANUARY);
                calendarCreation.set(Calendar.YEAR, year+1);
            }

            // Go at 23:59:59.999 of the last day of the month
            end = calendarCreation.getTime().getTime() - 1;
            return;
        }

        // Reached only when diffMonth is 0 or less, so week numbers are compared within the same
        // month.
        int diffWeek = weekDifference(todayCalendar, calendarCreation);
        if (diffWeek > 0) {
            if (diffWeek > 1) {
                bucketType = BUCKET_TYPE_WEEKLY;
            } else {
                bucketType = BUCKET_TYPE_LAST_WEEK;
            }

            // Move to the first day of the week
            Calendar calendarWeekStart = Calendar.getInstance();
            calendarWeekStart.setTime(calendarCreation.getTime());
            calendarWeekStart.set(Calendar.DAY_OF_WEEK, calendarWeekStart.getFirstDayOfWeek());
            // If the week starts in another month, start from the first day of the creation month
            if (calendarWeekStart.get(Calendar.MONTH) != calendarCreation.get(Calendar.MONTH)) {
                calendarWeekStart.setTime(calendarCreation.getTime());
                calendarWeekStart.set(Calendar.DATE, 1);
            } 
            start = calendarWeekStart.getTime().getTime();
            // The range is a fixed 7 * 24 h from start.
            end = start + WEEK_MILLIS - 1;
            return;
        }

        // Reached only within the same week. The day of the month decides between today, yesterday
        // and an earlier day.
        int diffDay = todayCalendar.get(Calendar.DAY_OF_MONTH) - calendarCreation.get(Calendar.DAY_OF_MONTH);
        if (diffDay > 0) {
            if (diffDay > 1) {
                bucketType = BUCKET_TYPE_DAILY;
            } else {
                bucketType = BUCKET_TYPE_YESTERDAY;
            }
        } else {
            bucketType = BUCKET_TYPE_TODAY;
        }
        start = calendarCreation.getTime().getTime();
        // One day from midnight of the creation day.
        end = start + DAY_MILLIS - 1;
    }

    private static int weekDifference(Calendar today, Calendar other) {
        int diffWeek = today.get(Calendar.WEEK_OF_YEAR) - other.get(Calendar.WEEK_OF_YEAR);
        if (diffWeek < 0 && today.get(Calendar.MONTH) == Calendar.DECEMBER) {
            // Late December can already be week 1 of the next year: count on from the week before
            Calendar weekBefore = (Calendar) today.clone();
            weekBefore.add(Calendar.DATE, -7);
            diffWeek = weekBefore.get(Calendar.WEEK_OF_YEAR) + 1 - other.get(Calendar.WEEK_OF_YEAR);
        }
        return diffWeek;
    }

    private void computeLabel(Localization localization) {
        switch (bucketType) {
            case BUCKET_TYPE_TODAY:
                this.label = localization.getLanguage("timeframe_bucket_today");
                break;
            case BUCKET_TYPE_YESTERDAY:
                this.label = localization.getLanguage("timeframe_bucket_yesterday");
                break;
            case BUCKET_TYPE_DAILY:
                this.label = localization.getWeekDay(this.start);
                break;
            case BUCKET_TYPE_LAST_WEEK:
                this.label = localization.getLanguage("timeframe_bucket_last_week");
                break;
            case BUCKET_TYPE_WEEKLY:
                // Number of weeks between today and the section start
                Calendar todayCalendar = Calendar.getInstance();
                Calendar calendarCreation = Calendar.getInstance();
                calendarCreation.setTimeInMillis(this.start);
                // Counts weeks from the section start, which may be the clipped first day of the
                // month, not the creation date.
                int diffWeek = weekDifference(todayCalendar, calendarCreation);
                this.label = localization.getLanguageWithNumber("timeframe_bucket_weekly", diffWeek);
                break;
            case BUCKET_TYPE_LAST_MONTH:
                this.label = localization.getLanguage("timeframe_bucket_last_month");
                break;
            case BUCKET_TYPE_MONTHLY:
                this.label = localization.getMonthYear(this.start);
                break;
            case BUCKET_TYPE_UNAVAILABLE:
                this.label = localization.getLanguage("timeframe_bucket_unavailable");
                break;
            default:
                this.label = localization.getMonthYear(this.start);
        }
        // Lowercased for display. A null from localization stays null.
        if (label!=null) {
            label = label.toLowerCase();
        }
    }
}
