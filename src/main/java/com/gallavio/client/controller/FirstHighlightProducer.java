package com.gallavio.client.controller;

import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.Tuple;
import com.gallavio.util.DefaultMap;
import com.gallavio.util.Pair;
import com.gallavio.util.RxLog;
import com.gallavio.util.rx.RxCursors;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;

/**
 *
 *
 * Produce the First Highlights.
 * A first highlights is defined as the first item of every day. Here, the first highlight
 * represented will be the one of the day which has the highest number of items.
 *
 */
public class FirstHighlightProducer {

    private static final String TAG_LOG = FirstHighlightProducer.class.getSimpleName();

    /**
     * 86,400,000 fits in an int, so the product does not overflow before widening.
     */
    private static final long DAY_MILLIS = 86400 * 1000; // the number of milliseconds in a day
    private SourcePlugin sourcePlugin;

    public FirstHighlightProducer(SourcePlugin sourcePlugin) {
        this.sourcePlugin = sourcePlugin;
    }

    public Maybe<FirstHighlightInfo> produceFirstHighlightInfos() {

        // A query or conversion failure is logged and turned into an empty list, so the result is
        // an empty Maybe rather than an error.
        Single<List<TimeEntry>> normalizedTimeEntries =
                Observable.fromCallable(() -> sourcePlugin.getMetadataTable().query(createQueryFilter()))
                        .flatMap(RxCursors::consume)
                        .map(this::tupleToTimeEntry)
                        .toList()
                        .compose(RxLog.singleError(TAG_LOG))
                        .onErrorReturnItem(new ArrayList<>());

        return computeFirstHighlightInfoFromList(normalizedTimeEntries);
    }

    /**
     *
     * Convert the tuple into time entry.
     */
    private TimeEntry tupleToTimeEntry(Tuple tuple) {
        Long time = MediaMetadataUtils.getCreationDate(tuple);
        Long key = (Long) tuple.getKey();
        return new TimeEntry(key, time);
    }

    /**
     *
     * Return a query which retrieve the elements order by time
     */
    private QueryFilter createQueryFilter() {
        QueryFilter queryFilter = sourcePlugin.getMetadataTable().createQueryFilter();
        queryFilter.setProjection(new String[]{"id", "creation_date"});
        queryFilter.setOrderBy("creation_date");
        return queryFilter;
    }

    /**
     *
     * From a list of time entries, make a map which count the number of items of a day
     * return the first highlights i.e. the element with the highest counts.
     */
    private Maybe<FirstHighlightInfo> computeFirstHighlightInfoFromList(Single<List<TimeEntry>> normalizedTimeEntries) {
        return normalizedTimeEntries.flatMapMaybe(list -> {
            // Guarantees at least one day key, so computeMax's blockingGet has a value.
            if (list.isEmpty()) {
                return Maybe.<FirstHighlightInfo>empty();
            }
            Long firstHighlight = computeMax(computeCounts(list));
            // Entries are ordered by creation_date, so the first one at or after the busiest day's
            // start is that day's earliest item.
            return Observable.fromIterable(list).
                    filter(s -> s.creationDate >= firstHighlight).
                    firstElement().
                    map(t -> new FirstHighlightInfo(t.key, t.creationDate, t.creationDate + DAY_MILLIS));
        });
    }

    /**
     *
     * For each day, count of the items which have this day.
     */
    private DefaultMap<Long, Integer> computeCounts(List<TimeEntry> timeEntries) {
        DefaultMap<Long, Integer> counter = new DefaultMap<>(() -> 0);
        for (TimeEntry tuple : timeEntries) {
            Long day = toDay(tuple.creationDate);
            counter.put(day, counter.get(day) + 1);
        }
        return counter;
    }

    /**
     *
     * Get the element with the highest counter.
     */
    private Long computeMax(DefaultMap<Long, Integer> counter) {

        Maybe<Pair<Long, Integer>> pairMaybe =
                Observable.fromIterable(counter.keySet())
                        .map(s -> new Pair<>(s, counter.get(s)))
                        .reduce(((p1, p2) -> p1.getRight() <= p2.getRight() ? p2 : p1));

        return pairMaybe.blockingGet().getLeft();
    }

    /**
     *
     * map the time to the beginning of its day.
     */
    private Long toDay(Long time) {
        // Floors to a multiple of DAY_MILLIS counted from zero. Example: 90,000,000 becomes
        // 86,400,000.
        return (time / DAY_MILLIS) * DAY_MILLIS;
    }

    private static class TimeEntry {
        Long key;
        Long creationDate;

        public TimeEntry(Long key, Long creationDate) {
            this.key = key;
            this.creationDate = creationDate;
        }
    }

}
