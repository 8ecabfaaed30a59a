/*
 * Stand-in for Google Play services' Person: a Google+ person read from JSON
 * ({"id", "displayName", "image": {"url"}}).
 */
package com.google.android.gms.plus.model.people;

import org.json.JSONObject;

public class Person {
	public static class Image {
		private final String url;

		Image(String url) {
			this.url = url;
		}

		public String getUrl() {
			return url;
		}
	}

	private final JSONObject json;

	public Person(JSONObject json) {
		this.json = json;
	}

	public String getDisplayName() {
		return json.optString("displayName", null);
	}

	public String getId() {
		return json.optString("id", null);
	}

	public Image getImage() {
		JSONObject image = json.optJSONObject("image");
		return new Image(image != null ? image.optString("url", null) : null);
	}

	@Override
	public String toString() {
		return json.toString();
	}
}
