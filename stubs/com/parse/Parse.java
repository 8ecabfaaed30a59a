/*
 * Stand-in for the Parse SDK's Parse class and its push backend, which can't be had here.
 * initialize registers this device with the stand-in backend: see ParseInstallation.
 */
package com.parse;

import android.content.Context;

public class Parse {
	public static final int LOG_LEVEL_VERBOSE = 2;

	static int logLevel = 6;

	public static void initialize(Context context, String applicationId, String clientKey) {
		ParseInstallation.register(context, applicationId);
	}

	public static void setLogLevel(int level) {
		logLevel = level;
	}
}
