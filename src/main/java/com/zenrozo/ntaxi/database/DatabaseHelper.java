/*
 * Creates and opens the app's local SQLite database, which holds configuration pairs, profiles,
 * ride orders and a driver block list. A single shared instance is built on the first getInstance
 * call. Its constructor opens the database for writing and exposes it through a public field that
 * other code queries directly, alongside raw query and statement helpers.
 */
package com.zenrozo.ntaxi.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper {

	/**
	 * SQLiteOpenHelper calls onCreate when the database file does not exist yet, and onUpgrade
	 * when DATABASE_VERSION is higher than the version stored in the file.
	 */
	private static class OpenHelper extends SQLiteOpenHelper {

		OpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE configuration (" +
					"id integer NOT NULL PRIMARY KEY AUTOINCREMENT, " +
					"key TEXT NOT NULL, " +
					"value TEXT NOT NULL" +
					")");
			db.execSQL("CREATE TABLE profiles (" +
					"id integer NOT NULL PRIMARY KEY AUTOINCREMENT, " +
					"name varchar NOT NULL, " +
					"lastname varchar NOT NULL, " +
					"phone varchar NOT NULL, " +
					"email varchar, " +
					"country varchar NOT NULL, " +
					"actived integer NOT NULL DEFAULT 0, " +
					"actcode varchar, " +
					"authcode TEXT" +
					")");
			// Each order row holds a pickup address and its options. completed defaults to 1, and
			// DatabaseUtil later sets it to 0 or 2.
			db.execSQL("CREATE TABLE myorder (" +
					"id integer NOT NULL PRIMARY KEY AUTOINCREMENT, " +
					"address text NOT NULL, " +
					"number varchar NOT NULL, " +
					"complement varchar NOT NULL, " +
					"payment varchar NOT NULL, " +
					"observation varchar NOT NULL, " +
					"drivercall integer NOT NULL DEFAULT 0, " +
					"cartype varchar, " +
					"destiny varchar, " +
					"bring varchar, " +
					"favorite integer NOT NULL DEFAULT 0, " +
					"completed integer NOT NULL DEFAULT 1, " +
					"street text, " +
					"ride_id integer NOT NULL DEFAULT 0, " +
					"driver text NOT NULL, " +
					"car text NOT NULL, " +
					"inserted varchar, " +
					"latitude double, " +
					"longitude double," +
					"card_id text NOT NULL" +
					")");
			db.execSQL("CREATE TABLE black_list(" +
					"id INTEGER PRIMARY KEY AUTOINCREMENT, " +
					"driver_id INTEGER, " +
					"bloked INTEGER DEFAULT 0" +
					")");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS configuration");
			db.execSQL("DROP TABLE IF EXISTS profiles");
			db.execSQL("DROP TABLE IF EXISTS myorder");
			db.execSQL("DROP TABLE IF EXISTS black_list");
			onCreate(db);
		}

	}

	/**
	 * Later calls return the same instance and ignore their Context argument.
	 */
	public static DatabaseHelper getInstance(Context context) {
		if(instance == null) {
			instance = new DatabaseHelper(context);
		}
		return instance;
	}

	public SQLiteDatabase database;

	public DatabaseHelper(Context context) {    
		OpenHelper openHelper = new OpenHelper(context);
		// getWritableDatabase creates or upgrades the file at this point, so building the helper
		// does disk work and throws SQLiteException if the database cannot be opened.
		this.database = openHelper.getWritableDatabase();
	}


	public Cursor query(String queryString) {
		return database.rawQuery(queryString, null);
	}

	/**
	 * Runs any SQL statement that returns no rows, not only inserts.
	 */
	public void insert(String queryString){
		database.execSQL(queryString);
	}
	
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "upTaxi.sqlite";
	private static DatabaseHelper instance;
}
