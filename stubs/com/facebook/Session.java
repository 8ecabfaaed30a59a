/*
 * Stand-in for the Facebook SDK 3 Session and the Facebook login service behind it, which can't be
 * had here. What the service answers (the user's token, permissions and expiry, and the Graph) is
 * read from the "facebook" part of the JSON file named by the system property "services". The login
 * and permission screens are only started for result; their result comes back through
 * onActivityResult. The opened token is cached in the app's shared preferences.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Session {
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class NewPermissionsRequest {
		private final Activity activity;
		private final List<String> permissions;
		private StatusCallback callback;

		public NewPermissionsRequest(Activity activity, String... permissions) {
			this.activity = activity;
			this.permissions = Arrays.asList(permissions);
		}

		public NewPermissionsRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	static final int REQUEST_CODE = 64206;
	private static final String CACHE = "com.facebook.Session.cache";
	private static Session activeSession = null;

	private final Context context;
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private SessionState state = SessionState.CREATED;
	private String accessToken = null;
	private Date expirationDate = new Date(0);
	private List<String> permissions = new ArrayList<String>();
	private NewPermissionsRequest pendingRequest = null;

	private Session(Context context) {
		this.context = context;
	}

	/** The "facebook" part of the services file; empty when there is none. */
	static JSONObject service() {
		try {
			JSONObject facebook = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("services"))))).optJSONObject("facebook");
			return facebook != null ? facebook : new JSONObject();
		} catch (Exception e) {
			return new JSONObject();
		}
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	/** Becomes the active session, OPENING, and starts the login screen for result. */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(activity);
		activeSession = session;
		session.callbacks.add(callback);
		session.setState(SessionState.OPENING, null);
		if (allowLoginUI) {
			activity.startActivityForResult(new Intent("com.facebook.LOGIN"), REQUEST_CODE);
		} else {
			session.setState(SessionState.CLOSED_LOGIN_FAILED, new FacebookException("Login UI not allowed"));
		}
		return session;
	}

	/** An opened active session from the cached token, or null when no token is cached. */
	public static Session openActiveSessionFromCache(Context context) {
		SharedPreferences cache = context.getSharedPreferences(CACHE, Context.MODE_PRIVATE);
		if (!cache.contains("token")) {
			return null;
		}
		Session session = new Session(context);
		session.accessToken = cache.getString("token", null);
		session.expirationDate = new Date(cache.getLong("expires", 0));
		session.permissions = new ArrayList<String>(cache.getStringSet("permissions", Collections.<String>emptySet()));
		session.state = SessionState.OPENED;
		activeSession = session;
		return session;
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CODE || (state != SessionState.OPENING && pendingRequest == null)) {
			return false;
		}
		NewPermissionsRequest request = pendingRequest;
		pendingRequest = null;
		JSONObject service = service();
		if (resultCode != Activity.RESULT_OK || (request == null && !service.has("token"))) {
			FacebookException error = new FacebookException(resultCode != Activity.RESULT_OK ? "User canceled log in." : "No Facebook account");
			setState(request == null ? SessionState.CLOSED_LOGIN_FAILED : state, error);
			return true;
		}
		if (request == null) {
			accessToken = service.optString("token");
			expirationDate = new Date(System.currentTimeMillis() + service.optLong("expires_in") * 1000);
			JSONArray granted = service.optJSONArray("permissions");
			for (int i = 0; granted != null && i < granted.length(); i++) {
				permissions.add(granted.optString(i));
			}
		} else {
			for (String permission : request.permissions) {
				if (!permissions.contains(permission)) {
					permissions.add(permission);
				}
			}
		}
		context.getSharedPreferences(CACHE, Context.MODE_PRIVATE).edit()
				.putString("token", accessToken)
				.putLong("expires", expirationDate.getTime())
				.putStringSet("permissions", new HashSet<String>(permissions))
				.commit();
		setState(SessionState.OPENED, null);
		return true;
	}

	/** Starts the permission screen for result; the request's callback is told of its outcome. */
	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		pendingRequest = request;
		if (request.callback != null) {
			callbacks.add(request.callback);
		}
		Intent intent = new Intent("com.facebook.PERMISSIONS")
				.putStringArrayListExtra("permissions", new ArrayList<String>(request.permissions));
		request.activity.startActivityForResult(intent, REQUEST_CODE);
	}

	public void closeAndClearTokenInformation() {
		context.getSharedPreferences(CACHE, Context.MODE_PRIVATE).edit().clear().commit();
		accessToken = null;
		permissions = new ArrayList<String>();
		setState(SessionState.CLOSED, null);
	}

	/** Tells every callback; a callback may remove itself while it is told. */
	private void setState(SessionState newState, Exception exception) {
		state = newState;
		for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
			callback.call(this, newState, exception);
		}
	}

	public void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public Date getExpirationDate() {
		return expirationDate;
	}

	public List<String> getPermissions() {
		return Collections.unmodifiableList(permissions);
	}
}
