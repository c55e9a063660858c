/*
 * Fans each monitoring call out to a list of AndroidMonitor delegates, so callers can report to
 * several monitors through one object. Every overridden method except getMonitorId loops over the
 * list in its order and forwards the same arguments unchanged. The list is held by reference, so
 * changing it after construction changes who receives later calls. If a delegate throws, the
 * exception leaves the loop and the delegates after it miss that call.
 */
package com.gallavio.android.monitor.multimonitor;

import android.content.Context;

import com.gallavio.android.monitor.AndroidMonitor;
import com.gallavio.client.ui.Screen;

import java.util.HashMap;
import java.util.List;

/**
 * It delegates the calls to all the monitor passed in the constructor
 */
public class MultiMonitor extends AndroidMonitor {

    /**
     * Delegates in call order; an instance that appears twice receives each call twice.
     */
    private List<AndroidMonitor> monitors;

    /**
     * Keeps the given list itself rather than a copy; an empty list makes every forwarding method
     * do nothing.
     */
    public MultiMonitor(List<AndroidMonitor> monitors){
        this.monitors = monitors;
    }

    @Override
    public String getMonitorId() {
        // A fixed id for the composite, not derived from the delegates' own ids.
        return "MULTI";
    }

    @Override
    public void onActivityResumed(Screen screen) {
        for(AndroidMonitor monitor : monitors){
            monitor.onActivityResumed(screen);
        }
    }

    @Override
    public void onActivityResumed(Screen screen, String sharingMethod, HashMap<String, String> params) {
        for(AndroidMonitor monitor : monitors){
            monitor.onActivityResumed(screen, sharingMethod, params);
        }
    }

    @Override
    public void onActivityResumed(Screen screen, HashMap<String, String> params) {
        for(AndroidMonitor monitor : monitors){
            monitor.onActivityResumed(screen, params);
        }
    }

    @Override
    public void onActivityPaused(Screen screen) {
        for(AndroidMonitor monitor : monitors){
            monitor.onActivityPaused(screen);
        }
    }

    @Override
    public void init() {
        // The composite has no setup of its own; each delegate is initialised in list order.
        for(AndroidMonitor monitor : monitors){
            monitor.init();
        }
    }

    @Override
    public void sendEvent(String name, HashMap<String, String> params) {
        for(AndroidMonitor monitor : monitors){
            monitor.sendEvent(name, params);
        }
    }

    @Override
    public void sendSessionEvent(String name, HashMap<String, String> params) {
        for(AndroidMonitor monitor : monitors){
            monitor.sendSessionEvent(name, params);
        }
    }

    @Override
    public void sendSessionError(String error, HashMap<String, String> params) {
        for(AndroidMonitor monitor : monitors){
            monitor.sendSessionError(error, params);
        }
    }

    @Override
    public void sendError(String error, HashMap<String, String> params) {
        for(AndroidMonitor monitor : monitors){
            monitor.sendError(error, params);
        }
    }

    @Override
    public void startJob(String jobName, HashMap<String, String> params) {
        for(AndroidMonitor monitor : monitors){
            monitor.startJob(jobName, params);
        }
    }

    @Override
    public void sendJobEvent(String jobName, String eventName, HashMap<String, String> params) {
        for(AndroidMonitor monitor : monitors){
            monitor.sendJobEvent(jobName, eventName, params);
        }
    }

    @Override
    public void sendJobError(String jobName, String error, HashMap<String, String> params) {
        for(AndroidMonitor monitor : monitors){
            monitor.sendJobError(jobName, error, params);
        }
    }

    @Override
    public void endJob(String jobName) {
        for(AndroidMonitor monitor : monitors){
            monitor.endJob(jobName);
        }
    }

    @Override
    public void sendAppInfo(String infoId, long infoLong) {
        // The long and String overloads of sendAppInfo each forward to the matching overload, so
        // the variant reached is picked by the static type of the argument.
        for(AndroidMonitor monitor : monitors){
            monitor.sendAppInfo(infoId, infoLong);
        }
    }

    @Override
    public void sendAppInfo(String infoId, String infoString) {
        for(AndroidMonitor monitor : monitors){
            monitor.sendAppInfo(infoId, infoString);
        }
    }

    @Override
    public void sendAppError(String error, HashMap<String, String> params) {
        for(AndroidMonitor monitor : monitors){
            monitor.sendAppError(error, params);
        }
    }

    @Override
    public void sendEvent(String name){
        for(AndroidMonitor monitor : monitors){
            monitor.sendEvent(name);
        }
    }

    @Override
    public void setAppContext(Context appContext) {
        // Hands the same context object to every delegate, in list order.
        for(AndroidMonitor monitor : monitors){
            monitor.setAppContext(appContext);
        }
    }
}
