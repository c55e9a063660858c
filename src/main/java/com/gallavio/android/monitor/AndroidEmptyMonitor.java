/*
 * Monitor used when no analytics backend is enabled: every reporting, job, error and screen-change
 * call is accepted and ignored, so callers can report without checking whether monitoring exists.
 * Only getMonitorId does anything, returning a fixed identifier.
 */
package com.gallavio.android.monitor;

import com.gallavio.client.ui.Screen;

import java.util.HashMap;

public class AndroidEmptyMonitor extends AndroidMonitor {

	@Override
	public void init() {
	}

	@Override
	public String getMonitorId() {
		// Fixed identifier that tells this no-op monitor apart from real ones.
		return "EMPTY";
	}

	@Override
	public void sendAppInfo(String key, long value) {
	}

	@Override
	public void sendAppInfo(String key, String value) {
	}

	@Override
	public void endJob(String jobId) {
	}

	@Override
	public void sendEvent(String eventName) {
	}

	@Override
	public void sendEvent(String eventName, HashMap<String, String> extras) {
	}

	@Override
	public void sendAppError(String message, HashMap<String, String> errorData) {
	}

	@Override
	public void sendError(String message, HashMap<String, String> errorData) {
	}

	@Override
	public void sendJobError(String jobId, String message, HashMap<String, String> errorData) {
	}

	@Override
	public void sendJobEvent(String jobId, String eventName, HashMap<String, String> extras) {
	}

	@Override
	public void sendSessionError(String message, HashMap<String, String> errorData) {
	}

	@Override
	public void sendSessionEvent(String eventName, HashMap<String, String> extras) {
	}

	@Override
	public void startJob(String jobId, HashMap<String, String> extras) {
	}

	@Override
	public void onActivityResumed(Screen activity) {
	}

	@Override
	public void onActivityResumed(Screen activity, String eventName, HashMap<String, String> extras) {
	}

	@Override
	public void onActivityResumed(Screen activity, HashMap<String, String> extras) {
	}

	@Override
	public void onActivityPaused(Screen activity) {
	}

}
