package com.gallavio.android.activities.view;

import android.support.v7.widget.SearchView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Passes a query text change on only once typing has paused for DELAY_MS, so a filter runs once
 * per query instead of once per key. The change reaches the wrapped listener on a timer thread;
 * a submit is passed on at once.
 */
public class DelayedOnQueryTextListener implements SearchView.OnQueryTextListener {

    private static final long DELAY_MS = 500;

    private final SearchView.OnQueryTextListener listener;
    private Timer timer;
    private TimerTask pendingChange;

    public DelayedOnQueryTextListener(SearchView.OnQueryTextListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return listener.onQueryTextSubmit(query);
    }

    @Override
    public synchronized boolean onQueryTextChange(final String newText) {
        // A change typed before the delay is over replaces the pending one.
        if (pendingChange != null) {
            pendingChange.cancel();
        }
        if (timer == null) {
            timer = new Timer("DelayedOnQueryTextListener", true);
        }
        pendingChange = new TimerTask() {
            @Override
            public void run() {
                // The timer thread ends once no change is pending; the next change starts another.
                synchronized (DelayedOnQueryTextListener.this) {
                    if (pendingChange == this) {
                        timer.cancel();
                        timer = null;
                        pendingChange = null;
                    }
                }
                listener.onQueryTextChange(newText);
            }
        };
        timer.schedule(pendingChange, DELAY_MS);
        return true;
    }
}
