/*
 * Stand-in for Google Play services' Plus account API: the signed-in account of a connected client.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;

public class Account {
	Account() {
	}

	public String getAccountName(GoogleApiClient client) {
		return client.isConnected() ? GoogleApiClient.service().optString("account", null) : null;
	}

	/** The app is signed out of the account until the account picker is shown again. */
	public void clearDefaultAccount(GoogleApiClient client) {
		GoogleApiClient.deviceState(client.getContext()).edit().putBoolean(GoogleApiClient.SIGNED_OUT, true).commit();
	}
}
