/*
 * Keeps the page's string values in the private SharedPreferences file "AppStorage", so they
 * outlive the activity. Unknown keys read as null.
 */
package com.caldatix.misc;

import android.content.Context;
import android.content.SharedPreferences;

public class AppStorage {
	private final SharedPreferences preferences;

	public AppStorage(Context context) {
		preferences = context.getSharedPreferences("AppStorage", Context.MODE_PRIVATE);
	}

	public String getValue(String key) {
		return preferences.getString(key, null);
	}

	public void setValue(String key, String value) {
		// apply updates the in-memory values at once and writes to disk later, so an immediate
		// getValue already sees the new value.
		preferences.edit().putString(key, value).apply();
	}
}
