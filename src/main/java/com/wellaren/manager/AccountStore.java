/*
 * Keeps each module's user name and password in a private SharedPreferences file named accounts.
 * Keys are a prefix plus the module id, so module 1 uses username_1 and password_1.
 */
package com.wellaren.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.wellaren.data.forum.ForumModule;

/** Each module's stored user name and password, in the app's SharedPreferences. */
public class AccountStore {
	private final SharedPreferences preferences;

	public AccountStore(Context context) {
		preferences = context.getSharedPreferences("accounts", Context.MODE_PRIVATE);
	}

	/**
	 * Null when nothing is stored for the module.
	 */
	public String getUsername(ForumModule module) {
		return preferences.getString("username_" + module.id, null);
	}

	public String getPassword(ForumModule module) {
		return preferences.getString("password_" + module.id, null);
	}

	public void setUsername(ForumModule module, String value) {
		put("username_" + module.id, value);
	}

	public void setPassword(ForumModule module, String value) {
		put("password_" + module.id, value);
	}

	/** A null value removes the key. */
	private void put(String key, String value) {
		// apply() writes to disk later, but reads made after it already see the change.
		if (value == null) {
			preferences.edit().remove(key).apply();
		} else {
			preferences.edit().putString(key, value).apply();
		}
	}
}
