/*
 * Stores and reads one session key string in the private "cookies" preferences file under
 * "remote_id". All methods are static and the constructor is private, so the class is never
 * instantiated.
 */
package com.zenrozo.ntaxi.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Class responsable to controll the information about session.
 *
 */
public final class SessionSaveController {
	
	/**
	 * Preferences file name.
	 */
	private static final String PREFERENCES_FILE = "cookies";
	/**
	 * Session preference name.
	 */
	private static final String SESSION_KEY = "remote_id";
	
	private SessionSaveController() {
	}
	
	/**
	 * Save session key in shared preferences.
	 * @param context current context
	 * @param sessionKey key
	 */
	public static void saveSession(Context context, String sessionKey){
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = prefs.edit();
		prefEdit.putString(SESSION_KEY, sessionKey);
		// commit writes synchronously, so the value is saved before the method returns, including
		// when ServiceConsumer calls this from its background task.
		prefEdit.commit();
	}
	
	/**
	 * Retrive session key from shared preferences.
	 * @param context current context
	 * @return saved key or empty String if no value is find
	 */
	public static String getSessionKey(Context context){
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		return prefs.getString(SESSION_KEY, "");
	}

}
