/*
 * Static helpers that read and write DatabaseHelper's tables through the shared instance's
 * database field. Most lookups take the last row the cursor yields as the current record, such as
 * the latest order or profile. An order's state lives in its completed column: setLastConcluded
 * writes 0, deleteLastOne writes 2, and havePendingRides reads the value back.
 */
package com.zenrozo.ntaxi.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;

import com.zenrozo.ntaxi.models.Profile;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public final class DatabaseUtil {

	/**
	 * The pair's name is placed into the SQL text as the column, while its value is bound as an
	 * argument.
	 */
	public static Cursor getMyOrders(Context context, BasicNameValuePair fieldValue, String table, String[] filds) {
		return DatabaseHelper.getInstance(context).database.query(table, filds, fieldValue.getName() + " = ?", new String[] { fieldValue.getValue() }, null, null, null);
	}

	/**
	 * Same lookup capped at max rows; the limit is passed as a string because query expects one.
	 */
	public static Cursor getMyOrders(Context context, BasicNameValuePair fieldValue, String table, String[] filds, int max) {
		return DatabaseHelper.getInstance(context).database.query(table, filds, fieldValue.getName() + " = ?", new String[] { fieldValue.getValue() }, null, null, null, Integer.toString(max));
	}

	/**
	 * Returns the first requested column of the last matching row, or an empty string when no row
	 * matches.
	 */
	public static String getSpeciefiedFild(Context context, BasicNameValuePair fieldValue, String table, String[] filds) {
		String result;
		Cursor query = getMyOrders(context, fieldValue, table, filds);
		if(query.moveToLast()) {
			result = query.getString(0);
			query.close();
		} else {
			query.close();
			result = "";
		}
		return result;
	}

	/**
	 * Builds a Bundle from the last order (ride id, address and number joined by a comma,
	 * coordinates, details) and from the last profile's codes. A key is put only when its table
	 * has a row.
	 */
	public static Bundle getFollowExtras(Context context) {
		Bundle result = new Bundle();
		Cursor mOrderCursor = (DatabaseHelper.getInstance(context)).database.query("myorder", new String[]{ 
				"ride_id",
				"address",
				"number",
				"latitude",
				"longitude",
				"observation",
				"payment",
				"complement"
		}, null, null, null, null, null);
		if(mOrderCursor.moveToLast()) {
			result.putInt("rideId", mOrderCursor.getInt(mOrderCursor.getColumnIndex("ride_id")));
			String fullAddress = mOrderCursor.getString(mOrderCursor.getColumnIndex("address")) + "," + mOrderCursor.getString(mOrderCursor.getColumnIndex("number"));
			result.putString("address", fullAddress);
			result.putString("lat", mOrderCursor.getString(mOrderCursor.getColumnIndex("latitude")));
			result.putString("lng", mOrderCursor.getString(mOrderCursor.getColumnIndex("longitude")));
			result.putString("observation", mOrderCursor.getString(mOrderCursor.getColumnIndex("observation")));
			result.putString("payment", mOrderCursor.getString(mOrderCursor.getColumnIndex("payment")));
			result.putString("complement", mOrderCursor.getString(mOrderCursor.getColumnIndex("complement")));
		}
		mOrderCursor.close();
		Cursor mCursorProfile = (DatabaseHelper.getInstance(context)).database.query("profiles", new String[]{ 
				"actcode",
				"authcode"
		}, null, null, null, null, null);
		if(mCursorProfile.moveToLast()) {
			result.putString("activationCode", mCursorProfile.getString(0));
			result.putString("authcode", mCursorProfile.getString(1));
		}
		mCursorProfile.close();
		return result;
	}

	/**
	 * Returns true only if the last black_list row for this driver has bloked above 0. A driver
	 * with no row counts as not blocked.
	 */
	public static boolean isDriverBloked(Context context, int driverId) {
		boolean result = false;
		Cursor query = DatabaseHelper.getInstance(context).database.query("black_list", new String[]{ "bloked" }, "driver_id = ?", new String[] { Integer.toString(driverId) }, null, null, null);
		if(query.moveToLast()) {
			if(query.getInt(query.getColumnIndex("bloked")) > 0) {
				result = true;
			} else {
				result = false;
			}
		}
		query.close();
		return result;
	}

	/**
	 * Updates any rows that already exist for the driver, and inserts a row only when none was
	 * changed, so repeated calls add no further rows.
	 */
	public static void blockDriver(Context context, int driverId, boolean bloked) {
		ContentValues values = new ContentValues();
		System.out.println("BLOCKING: " + bloked);
		values.put("bloked", bloked ? 1 : 0);
		values.put("driver_id", driverId);
		int updated = DatabaseHelper.getInstance(context).database.update("black_list", values, "driver_id = ?", new String[] { Integer.toString(driverId) });
		if(updated == 0) {
			DatabaseHelper.getInstance(context).database.insert("black_list", null, values);
		}
	}

	/**
	 * Sets completed to 0 on the last myorder row. With no orders, it only closes the cursor.
	 */
	public static void setLastConcluded(Context context) {
		Cursor query = DatabaseHelper.getInstance(context).database.query("myorder", new String[]{
				"id"
		}, null, null, null, null, null, null);
		if(query.moveToLast()) {
			int id = query.getInt(query.getColumnIndex("id"));
			query.close();
			ContentValues values = new ContentValues();
			values.put("completed", 0);
			DatabaseHelper.getInstance(context).database.update("myorder", values, "id = " + id, null);
		} else {
			query.close();
		}
	}

	/**
	 * Keeps the row and sets its completed value to 2.
	 */
	public static void deleteLastOne(Context context) {
		Cursor query = DatabaseHelper.getInstance(context).database.query("myorder", new String[]{
				"id"
		}, null, null, null, null, null, null);
		if(query.moveToLast()) {
			int id = query.getInt(query.getColumnIndex("id"));
			query.close();
			ContentValues values = new ContentValues();
			values.put("completed", 2);
			DatabaseHelper.getInstance(context).database.update("myorder", values, "id = " + id, null);
		} else {
			query.close();
		}
	}

	/**
	 * An empty table also returns 2, so no orders and a cancelled last order look the same to
	 * callers.
	 */
	public static int havePendingRides(Context context) {
		int result;
		Cursor mCursor = DatabaseHelper.getInstance(context).database.query("myorder", new String[]{
				"completed"
		}, null, null, null, null, null);
		if(mCursor.moveToLast()) {
			result = mCursor.getInt(0);
			mCursor.close();
		} else {
			mCursor.close();
			result = 2;
		}
		return result;
	}

	public static String getProfileIsoCode(Context context) {
		String result;
		Cursor mCursor = DatabaseHelper.getInstance(context).database.query("profiles", new String[]{
				"country"
		}, null, null, null, null, null);
		if(mCursor.moveToLast()) {
			result = mCursor.getString(0);
			mCursor.close();
		} else {
			mCursor.close();
			result = null;
		}
		return result;
	}

	/**
	 * Stores only the name, lastname, country, phone and actived columns. Returns the new row id,
	 * or -1 when the insert fails or throws.
	 */
	public static int insertProfile(Context context, Profile profile) {
		int result = -1;
		try {
			ContentValues values = new ContentValues();
			values.put("name", profile.getName());
			values.put("lastname", profile.getLastName());
			values.put("country", profile.getCountry());
			values.put("phone", profile.getPhone());
			values.put("actived", profile.getActivated());
			result = insertValue(context, values, "profiles");
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return result;
	}

	public static int insertValue(Context context, ContentValues values, String table) {
		return (int)DatabaseHelper.getInstance(context).database.insert(table, null, values);
	}

	/**
	 * Before inserting, scans existing rows for the same street and number, ignoring case;
	 * complement counts only when args[2] is non-empty. A match sets favorite to 0 in values. For
	 * example, {"Main","12",""} matches any row with street Main and number 12.
	 */
	public static int insertValueAndRetain(Context context, ContentValues values, String table, String... args) {
		Cursor comparatorCursor = DatabaseHelper.getInstance(context).database.query(table, 
				new String[]{
				"street",
				"number",
				"complement"
		}, null, null, null, null, null);
		if(comparatorCursor.moveToFirst()) {
			do {
				String street = comparatorCursor.getString(comparatorCursor.getColumnIndex("street"));
				String number = comparatorCursor.getString(comparatorCursor.getColumnIndex("number"));
				String complement = comparatorCursor.getString(comparatorCursor.getColumnIndex("complement"));
				if(args[2] != null && args[2].length() > 0){
					if(street.equalsIgnoreCase(args[0]) && number.equalsIgnoreCase(args[1]) && complement.equalsIgnoreCase(args[2])) {
						values.put("favorite", 0);
						break;
					}
				} else {
					if(street.equalsIgnoreCase(args[0]) && number.equalsIgnoreCase(args[1])) {
						values.put("favorite", 0);
						break;
					}
				}
			} while (comparatorCursor.moveToNext());
		}
		comparatorCursor.close();
		return (int)DatabaseHelper.getInstance(context).database.insert(table, null, values);
	}

	/**
	 * cause is a raw where clause; a null cause deletes every row.
	 */
	public static void cleanSpecified(String table, String cause, Context context) {
		DatabaseHelper.getInstance(context).database.delete(table, cause, null);
	}

	public static void updateField(Context context, String table, BasicNameValuePair field, int id) {
		ContentValues values = new ContentValues();
		values.put(field.getName(), field.getValue());
		DatabaseHelper.getInstance(context).database.update(table, values, "id = ?", new String[] { Integer.toString(id) });
	}

	/**
	 * Writes all pairs in one update to the row with this id. A null or empty list makes no call,
	 * and a repeated name keeps its last value.
	 */
	public static void updateFields(Context context, String table, List<BasicNameValuePair> fields, int id) {
		if(fields != null && fields.size() > 0) {
			ContentValues values = new ContentValues();
			for(int x = 0; x < fields.size(); x++) {
				values.put(fields.get(x).getName(), fields.get(x).getValue());
			}
			DatabaseHelper.getInstance(context).database.update(table, values, "id = ?", new String[] { Integer.toString(id) });
		}
	}

}
