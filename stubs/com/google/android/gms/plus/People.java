/*
 * Stand-in for Google Play services' Plus people API: the "person" and the "visible" people of the
 * services file's "google" part.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import org.json.JSONArray;
import org.json.JSONObject;

public class People {
	public interface LoadPeopleResult {
		PersonBuffer getPersonBuffer();
	}

	People() {
	}

	public Person getCurrentPerson(GoogleApiClient client) {
		JSONObject person = client.isConnected() ? GoogleApiClient.service().optJSONObject("person") : null;
		return person == null ? null : new Person(person);
	}

	/**
	 * The pageToken is ignored, so every load gives the whole visible list, while the SDK pages
	 * with it.
	 */
	public PendingResult<LoadPeopleResult> loadVisible(final GoogleApiClient client, String pageToken) {
		return new PendingResult<LoadPeopleResult>(() -> {
			if (!client.isConnected()) {
				return null;
			}
			JSONArray visible = GoogleApiClient.service().optJSONArray("visible");
			final PersonBuffer buffer = new PersonBuffer(visible != null ? visible : new JSONArray());
			return () -> buffer;
		});
	}
}
