/*
 * Stand-in for Google Play services' GoogleApiClient and the Google sign-in behind it, which no
 * registry here serves. What the device and the service answer (the signed-in account, its token,
 * the person, the visible people) is read from the "google" part of the JSON file named by the
 * system property "services"; without that part the device has no Play services. connect() answers
 * on the main thread after it returns.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GoogleApiClient {
	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {
		private final Context context;
		private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<ConnectionCallbacks>();
		private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();

		public Builder(Context context) {
			this.context = context;
		}

		public Builder addApi(Api api) {
			return this;
		}

		public Builder addScope(Scope scope) {
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			connectionCallbacks.add(callbacks);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			failedListeners.add(listener);
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(this);
		}
	}

	/** Set when the user cleared the app's default account, until the account picker is shown again. */
	public static final String SIGNED_OUT = "signedOut";

	private final Builder builder;
	private boolean connecting = false;
	private boolean connected = false;

	private GoogleApiClient(Builder builder) {
		this.builder = builder;
	}

	/** The "google" part of the services file, or null when the device has no Play services. */
	public static JSONObject service() {
		try {
			return new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("services"))))).optJSONObject("google");
		} catch (Exception e) {
			return null;
		}
	}

	/** What Play services keeps on this device for the app. */
	public static SharedPreferences deviceState(Context context) {
		return context.getSharedPreferences("com.google.android.gms.state", Context.MODE_PRIVATE);
	}

	public void connect() {
		connecting = true;
		new Handler(Looper.getMainLooper()).post(() -> {
			connecting = false;
			JSONObject google = service();
			ConnectionResult failure = null;
			if (google == null) {
				failure = new ConnectionResult(ConnectionResult.SERVICE_MISSING, null);
			} else if (!google.has("account") || deviceState(builder.context).getBoolean(SIGNED_OUT, false)) {
				failure = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, new Intent("com.google.android.gms.SIGN_IN"));
			}
			connected = failure == null;
			if (connected) {
				for (ConnectionCallbacks callbacks : builder.connectionCallbacks) {
					callbacks.onConnected(null);
				}
			} else {
				for (OnConnectionFailedListener listener : builder.failedListeners) {
					listener.onConnectionFailed(failure);
				}
			}
		});
	}

	public void disconnect() {
		connected = false;
	}

	public boolean isConnecting() {
		return connecting;
	}

	public boolean isConnected() {
		return connected;
	}

	public Context getContext() {
		return builder.context;
	}
}
