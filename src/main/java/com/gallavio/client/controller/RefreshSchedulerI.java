/*
 * Declares refresh scheduling: one-off, by flags or by a list of calls, and periodic.
 */
package com.gallavio.client.controller;

import java.util.ArrayList;

public interface RefreshSchedulerI {
    void schedule(boolean exclusive, Integer refreshFlags);
    void schedule(boolean exclusive, ArrayList<Integer> sapiCallsScheduled);
    void schedulePeriodic(ArrayList<Integer> periodicCallsScheduled);
}
