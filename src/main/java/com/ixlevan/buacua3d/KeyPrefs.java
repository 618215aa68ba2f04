/*
 * Stores and loads the four fields of a Key in private SharedPreferences, each under a key built
 * from a caller-chosen name and a field constant. The preferences and editor are static, so all
 * instances share them. The constructor must run first, as settings is only set there. roomId is
 * never stored; Key derives it again from the loaded fields.
 */
package com.ixlevan.buacua3d;

import android.content.Context;
import android.content.SharedPreferences;

public class KeyPrefs {
	public static final String KEY_PREFIX = "com.ixlevan.buacua3d.KEY";
	private static final String KEY_ID = "com.ixlevan.buacua3d.ID";
	private static final String KEY_APP_TYPE = "com.ixlevan.buacua3d.APP_TYPE";
	private static final String KEY_ID_REMOTE = "com.ixlevan.buacua3d.ID_REMOTE";
	private static final String KEY_DEMO_ROOM = "com.ixlevan.buacua3d.DEMO_ROOM";

    private static SharedPreferences settings;
	private static SharedPreferences.Editor editor;
	private static final String PREFS_NAME = "com.our.package.UserPrefs";

	/**
	 * settings is opened only on the first construction and then reused, while the editor is
	 * replaced on every construction.
	 */
	public KeyPrefs(Context context) {
		if (settings == null) {
			settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		}
		editor = settings.edit();
	}

	/**
	 * keyName "main" with KEY_ID gives "com.ixlevan.buacua3d.KEYmain_com.ixlevan.buacua3d.ID".
	 */
	private String getFieldKey(String keyName, String field) {
		return KEY_PREFIX + keyName + "_" + field;
	}

	/**
	 * A null key is ignored; otherwise all four fields are written and committed in one call.
	 */
	public void setKey(Key key, String keyName) {
		if (key == null)
			return;
		editor.putString(getFieldKey(keyName, KEY_ID), key.getId());
		editor.putString(getFieldKey(keyName, KEY_ID_REMOTE), key.getIdRemote());
		editor.putString(getFieldKey(keyName, KEY_DEMO_ROOM), key.getDemoRoom());
		editor.putString(getFieldKey(keyName, KEY_APP_TYPE), key.getAppType());
		editor.commit();
	}

	/**
	 * A missing field reads back as an empty string, so an unknown keyName still returns a Key,
	 * never null, with every field empty.
	 */
	public Key getKey(String keyName) {
		String id = settings.getString(getFieldKey(keyName, KEY_ID), "");
		String idRemote = settings.getString(getFieldKey(keyName, KEY_ID_REMOTE), "");
		String demoRoom = settings.getString(getFieldKey(keyName, KEY_DEMO_ROOM), "");
		String appType = settings.getString(getFieldKey(keyName, KEY_APP_TYPE), "");

		Key key = new Key();
		key.setId(id);
		key.setIdRemote(idRemote);
		key.setDemoRoom(demoRoom);
		key.setAppType(appType);
		return key;
	}

	/**
	 * A null name is ignored; otherwise the four entries are removed and committed together.
	 */
	public void deleteKey(String keyName) {
		if (keyName == null)
			return;
		editor.remove(getFieldKey(keyName, KEY_ID));
		editor.remove(getFieldKey(keyName, KEY_ID_REMOTE));
		editor.remove(getFieldKey(keyName, KEY_DEMO_ROOM));
		editor.remove(getFieldKey(keyName, KEY_APP_TYPE));
		editor.commit();
	}
}
