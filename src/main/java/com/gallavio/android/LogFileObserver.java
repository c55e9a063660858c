package com.gallavio.android;

import android.os.FileObserver;

import com.gallavio.util.StringUtil;

/**
 * Watches for deletions in the log directory so that the menu can be updated
 * when the log file is removed (that is when the remote logs are not available).
 */
public class LogFileObserver extends FileObserver {

	private final String logFileName;
	private LogFileRemovalListener mListener;

	public LogFileObserver(String fileLastLategoryName, String logFileName) {
		// Only DELETE events are requested. The first argument is the path being watched.
		super(fileLastLategoryName, FileObserver.DELETE);

		this.logFileName = logFileName;
	}

	public void setListener(LogFileRemovalListener listener) {
		this.mListener = listener;
	}

	@Override
	public void onEvent(int event, String path) {
		// Ignore
		if (StringUtil.isNullOrEmpty(path)) {
			// Events with no file name cannot be matched to the log file.
			return;
		}

		// The name is compared without case against the path relative to the watched directory.
		if (logFileName.equalsIgnoreCase(path)) {
			if ((event & FileObserver.DELETE) == FileObserver.DELETE) { // the log file has been deleted
				// Deletions that happen before a listener is set are dropped.
				if (mListener != null) {
					mListener.onLogFileRemoved();
				}
			}
		}

	}

	/**
	 * Interface definition for a callback to be invoked when the log file
	 * is no longer available.
	 */
	public interface LogFileRemovalListener {

		/**
		 * This method will be called after the log file is removed.
		 */
		void onLogFileRemoved();
	}

}
