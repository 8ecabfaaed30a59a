/*
 * Stand-in for Google Play services' GoogleAuthUtil and the Google token service, which no registry
 * here serves. The token is the "token" of the services file's "google" part, for its "account";
 * with "consent": true the user is asked once for consent before a token is given.
 */
package com.google.android.gms.auth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.IOException;

import org.json.JSONObject;

public class GoogleAuthUtil {
	private static final String CONSENT_ASKED = "consentAsked";

	public static String getToken(Context context, String accountName, String scope)
			throws IOException, UserRecoverableAuthException, GoogleAuthException {
		JSONObject google = GoogleApiClient.service();
		if (google == null) {
			throw new GoogleAuthException("ServiceUnavailable");
		}
		if (accountName == null || !accountName.equals(google.optString("account"))) {
			throw new GoogleAuthException("BadUsername");
		}
		SharedPreferences state = GoogleApiClient.deviceState(context);
		if (google.optBoolean("consent") && !state.getBoolean(CONSENT_ASKED, false)) {
			state.edit().putBoolean(CONSENT_ASKED, true).commit();
			throw new UserRecoverableAuthException("NeedPermission",
					new Intent("com.google.android.gms.auth.CONSENT").putExtra("scope", scope));
		}
		if (!google.has("token")) {
			throw new IOException("NetworkError");
		}
		return google.optString("token");
	}
}
