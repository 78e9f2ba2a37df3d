/*
 * Records every uncaught exception in the log under the tag "Compass" with the activity's class
 * name, then passes the same thread and throwable to whichever default handler existed when this
 * one was built.
 */
package com.torrelix.compass;

import android.app.Activity;
import android.util.Log;

/**
 * Logs uncaught exceptions with the activity's name, then hands them on to the handler that was
 * the default before it.
 */
public class GlobalExceptionHandler implements Thread.UncaughtExceptionHandler {

	private final Thread.UncaughtExceptionHandler mPreviousHandler;
	private final String mActivityName;

	public GlobalExceptionHandler(Activity activity) {
		mActivityName = activity.getClass().getName();
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// A recreated activity replaces its earlier handler instead of chaining onto it.
		if (previous instanceof GlobalExceptionHandler) {
			// Taking the earlier instance's own predecessor keeps the chain one deep, so each
			// crash is logged and handed on once however often this is rebuilt.
			previous = ((GlobalExceptionHandler) previous).mPreviousHandler;
		}
		mPreviousHandler = previous;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		Log.e("Compass", "Uncaught exception in " + mActivityName, throwable);
		// With no earlier default handler, the crash is only logged.
		if (mPreviousHandler != null) {
			mPreviousHandler.uncaughtException(thread, throwable);
		}
	}
}
