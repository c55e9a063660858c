/*
 * Singleton wrapper that forwards screen views, events and user properties to Firebase Analytics.
 * Each send call first refreshes mFA from the given Activity or, without one, from the stored
 * application context, then logs an error instead of sending if mFA is null. sendEvent and
 * sendAppInfo always use the stored context, so setAppContext should be called before them.
 */
package com.gallavio.android.monitor.firebase;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.gallavio.util.Log;
import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseAgentUtils {

	private static final String TAG_LOG = FirebaseAgentUtils.class.getSimpleName();

	private Context appContext;

	private static FirebaseAgentUtils instance;
	private FirebaseAnalytics mFA;

	protected FirebaseAgentUtils() {

	}

	/**
	 * The single instance is created on the first call and reused afterwards.
	 */
	public static FirebaseAgentUtils getInstance() {

		if(instance == null)
			instance = new FirebaseAgentUtils();

		return instance;
	}

	@SuppressLint("MissingPermission")
	public void startActivity(Activity activity, String eventName, Bundle extras) {
	}

	public void resumeActivity(Activity activity, String eventName, Bundle extras) {
		getFirebaseAnalytics(activity);
		if (mFA != null) {
			// The event name is passed as given here, unlike sendEvent, which rewrites it.
			mFA.logEvent(eventName, extras);
		} else {
			Log.error(TAG_LOG, () -> "FirebaseAnalytics object null");
		}
	}

	public void sendEvent(String eventName, Bundle extras) {
		//Instead of passing the eventName directly we must replace the spaces and hyphens with underscores
		eventName = eventName.replaceAll(" - ", "_").replaceAll(" ", "_").replaceAll("-", "_");
		getFirebaseAnalytics(null);
		if (mFA != null) {
			mFA.logEvent(eventName, extras);
		} else  {
			Log.error(TAG_LOG, () -> "FirebaseAnalytics object null");
		}

	}

	public void sendAppInfo(String key, long value) {
		// The number is sent as its decimal string, since user properties are set as strings.
		sendAppInfo(key, String.valueOf(value));
	}

	public void sendAppInfo(String key, String value) {
		getFirebaseAnalytics(null);
		if (mFA != null) {
			mFA.setUserProperty(key, value);
		} else  {
			Log.error(TAG_LOG, () -> "FirebaseAnalytics object null");
		}
	}

	public void setAppContext(Context appContext) {
		this.appContext = appContext;
	}

	@SuppressLint("MissingPermission")
	private void getFirebaseAnalytics(Activity activity) {
		if (activity == null) {
			mFA = FirebaseAnalytics.getInstance(appContext);
		} else {
			mFA = FirebaseAnalytics.getInstance(activity);
		}
	}
}
