/*
 * Stand-in for Google Play services' PersonBuffer: the people of a load, readable until closed.
 */
package com.google.android.gms.plus.model.people;

import org.json.JSONArray;

public class PersonBuffer {
	private JSONArray people;

	public PersonBuffer(JSONArray people) {
		this.people = people;
	}

	public int getCount() {
		return people == null ? 0 : people.length();
	}

	public Person get(int position) {
		if (people == null) {
			throw new IllegalStateException("PersonBuffer is closed");
		}
		return new Person(people.optJSONObject(position));
	}

	public void close() {
		people = null;
	}
}
