/*
 * Stand-in for the Parse SDK's ParseInstallation and the backend that stores it. The backend's
 * store is a JSON file per application id under the app's files dir; registering this device gives
 * the installation a device token when it has none.
 */
package com.parse;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseInstallation {
	private static final String TAG = "ParseInstallation";
	private static final ExecutorService BACKEND = Executors.newSingleThreadExecutor();
	private static ParseInstallation current = null;

	private final File store;
	private final JSONObject data;

	private ParseInstallation(File store, JSONObject data) {
		this.store = store;
		this.data = data;
	}

	static synchronized void register(Context context, String applicationId) {
		File store = new File(context.getFilesDir(), "parse-installation-" + applicationId + ".json");
		JSONObject data = new JSONObject();
		try {
			if (store.exists()) {
				data = new JSONObject(new String(Files.readAllBytes(store.toPath()), StandardCharsets.UTF_8));
			}
			if (!data.has("deviceToken")) {
				data.put("deviceToken", UUID.randomUUID().toString());
			}
		} catch (Exception e) {
			Log.e(TAG, "register", e);
		}
		current = new ParseInstallation(store, data);
		current.saveInBackground();
	}

	/** Null until Parse.initialize has registered this device. */
	public static synchronized ParseInstallation getCurrentInstallation() {
		return current;
	}

	public synchronized boolean has(String key) {
		return data.has(key);
	}

	public synchronized String getString(String key) {
		return data.optString(key, null);
	}

	@SuppressWarnings("unchecked")
	public synchronized <T> List<T> getList(String key) {
		JSONArray array = data.optJSONArray(key);
		if (array == null) {
			return null;
		}
		List<T> list = new ArrayList<T>();
		for (int i = 0; i < array.length(); i++) {
			list.add((T) array.opt(i));
		}
		return list;
	}

	public synchronized void put(String key, Object value) {
		try {
			data.put(key, value instanceof Collection ? new JSONArray((Collection<?>) value) : value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public synchronized void remove(String key) {
		data.remove(key);
	}

	/** Adds the values not yet in the list under key, keeping their order. */
	public synchronized void addAllUnique(String key, Collection<?> values) {
		List<Object> list = getList(key);
		if (list == null) {
			list = new ArrayList<Object>();
		}
		for (Object value : values) {
			if (!list.contains(value)) {
				list.add(value);
			}
		}
		put(key, list);
	}

	/** Writes the installation to the backend's store off the main thread. */
	public synchronized void saveInBackground() {
		final String json = data.toString();
		BACKEND.execute(() -> {
			try {
				Files.write(store.toPath(), json.getBytes(StandardCharsets.UTF_8));
				if (Parse.logLevel <= Parse.LOG_LEVEL_VERBOSE) {
					Log.v(TAG, "saved " + store);
				}
			} catch (Exception e) {
				Log.e(TAG, "saveInBackground", e);
			}
		});
	}
}
