/*
 * Stand-in for the Facebook SDK 3 AppEventsLogger: a logger bound to a context.
 */
package com.facebook;

import android.content.Context;

public class AppEventsLogger {
	private final Context context;

	private AppEventsLogger(Context context) {
		this.context = context;
	}

	public static AppEventsLogger newLogger(Context context) {
		return new AppEventsLogger(context);
	}
}
