/*
 * Stand-in for Google Play services' PlusShare: the share Intent for the Google+ app, carrying the
 * text, the recipients and the content URL.
 */
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.plus.model.people.Person;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Builds a Google+ share Intent from chained setters; createPerson wraps an id and display name as
 * a Person for setRecipients, which stores only recipient ids.
 */
public class PlusShare {
	public static final String EXTRA_RECIPIENT_IDS = "com.google.android.apps.plus.RECIPIENT_IDS";
	public static final String EXTRA_CONTENT_URL = "com.google.android.apps.plus.CONTENT_URL";

	public static Person createPerson(String id, String displayName) {
		JSONObject person = new JSONObject();
		try {
			person.put("id", id);
			person.put("displayName", displayName);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
		return new Person(person);
	}

	public static class Builder {
		private final Intent intent = new Intent(Intent.ACTION_SEND).setPackage("com.google.android.apps.plus");

		public Builder(Activity activity) {
		}

		public Builder setType(String mimeType) {
			intent.setType(mimeType);
			return this;
		}

		public Builder setText(CharSequence text) {
			intent.putExtra(Intent.EXTRA_TEXT, text);
			return this;
		}

		public Builder setRecipients(List<Person> recipients) {
			ArrayList<String> ids = new ArrayList<String>();
			for (Person recipient : recipients) {
				ids.add(recipient.getId());
			}
			intent.putStringArrayListExtra(EXTRA_RECIPIENT_IDS, ids);
			return this;
		}

		public Builder setContentUrl(Uri uri) {
			intent.putExtra(EXTRA_CONTENT_URL, uri.toString());
			return this;
		}

		public Intent getIntent() {
			return intent;
		}
	}
}
