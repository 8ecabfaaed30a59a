/*
 * Stand-in for Google Play services' PendingResult: the result is loaded off the main thread and
 * handed to the ResultCallback on it; a failed load gives null.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Callable;

public class PendingResult<R> {
	private final Callable<R> load;

	public PendingResult(Callable<R> load) {
		this.load = load;
	}

	public void setResultCallback(final ResultCallback<R> callback) {
		final Handler mainThread = new Handler(Looper.getMainLooper());
		new Thread(() -> {
			R result = null;
			try {
				result = load.call();
			} catch (Exception e) {
				Log.e("PendingResult", "load", e);
			}
			final R loaded = result;
			mainThread.post(() -> callback.onResult(loaded));
		}).start();
	}
}
