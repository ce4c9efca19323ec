/*
 * Stores scheduled local-notification alarms in a SQLite table keyed by integer id, with the fire
 * time kept as text. The constructor opens a writable database once through the inner helper,
 * which creates the table on first use. Every public method is synchronized on the instance and
 * first checks that the handle is open; if not, it logs and returns false, 0 or an empty array.
 * insertAlarm writes inside a transaction, and queryAllAlarm returns only ids, not times. After
 * close releases the helper's connection, the open checks fail.
 */
package com.norvevan.bijunityplugin;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;

/**
 * Alarm database interface: alarm.db LocalNotification data management
 *
 */
public class AlarmDatabase {

	private static final String TAG = "AlarmDatabase";
	private SQLiteDatabase mDb;
	private DatabaseHelper mDatabaseHelper;

	private static final String DATABASE_NAME = "alarm.db";
	private static final int DATABASE_VERSION = 1;
	private static final String ALARM_TABLE_NAME = "alarm";
	static final String ALARM_ID_COL = "_id";
	static final String ALARM_TIME_COL = "time";
	private static final String[] ALARM_COLUMNS = {ALARM_ID_COL, ALARM_TIME_COL};

	/**
	 * Opens alarm.db at version 1; onCreate and onUpgrade run from inside getWritableDatabase when
	 * the file is new or its stored version is older.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public synchronized SQLiteDatabase getWritableDatabase() {
			SQLiteDatabase db = null;
			try {
				db = super.getWritableDatabase();
				db.setLockingEnabled(false);
			} catch (Exception e) {
				Log.i(TAG, "Could not open the database : " + e.getMessage());
				e.printStackTrace();
			}
			return db;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createAllTables(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Upgrading to version 1 keeps the table; for any later version the table is dropped
			// and recreated, discarding all stored alarms.
			if (newVersion == 1) {
				return;
			}

			Log.w(TAG, "Database upgrade from old: " + oldVersion + " to: "
						+ newVersion);
			db.execSQL("DROP TABLE IF EXISTS " + ALARM_TABLE_NAME);
			createAllTables(db);
		}

		/**
		 * _id is INTEGER PRIMARY KEY, so each alarm id appears at most once; time is TEXT holding
		 * the decimal form of the long given to insertAlarm.
		 */
		private void createAllTables(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + ALARM_TABLE_NAME + "("
					+ ALARM_ID_COL + " INTEGER PRIMARY KEY, "
					+ ALARM_TIME_COL + " TEXT)");
		}
	}

	public AlarmDatabase(Context context) {
		mDatabaseHelper = new DatabaseHelper(context);
		// May be null if the open failed; nothing retries it later, so the object stays unusable.
		mDb = mDatabaseHelper.getWritableDatabase();
	}
	
	public synchronized void close() {
		mDatabaseHelper.close();
	}
	
	/**
	 * Replaces any existing row with the same id.
	 */
	public synchronized boolean insertAlarm(int alarmId, long time) {
		return insertAlarm(alarmId, time, true);
	}
	
	/**
	 * With replace false, inserting an id that already exists violates the primary key; the
	 * exception is caught and false is returned.
	 */
	public synchronized boolean insertAlarm(int alarmId, long time, boolean replace) {
		if (mDb != null && mDb.isOpen()) {
			// Delete and insert share one transaction: if the insert throws,
			// setTransactionSuccessful is never reached and endTransaction rolls back the delete
			// too, so the old row survives.
			mDb.beginTransaction();
			SQLiteStatement deleteStatement = null;
			SQLiteStatement insertStatement = null;
			try {
				if (replace) {
					deleteStatement = mDb.compileStatement("delete from alarm where _id=?;");
					deleteStatement.bindLong(1, alarmId);
					deleteStatement.execute();
				}
				insertStatement = mDb.compileStatement("insert into alarm values (?,?);");
				insertStatement.bindLong(1, alarmId);
				// Stored as text, e.g. 1700 becomes "1700".
				insertStatement.bindString(2, "" + time);
				insertStatement.executeInsert();

				mDb.setTransactionSuccessful();
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			} finally {
				if (deleteStatement != null) {
					deleteStatement.close();
				}
				if (insertStatement != null) {
					insertStatement.close();
				}
				// Runs on every path, including after the early returns, so the connection never
				// stays inside an open transaction.
				mDb.endTransaction();
			}
		} else {
			Log.i(TAG, "Database not opened!!!");
			return false;
		}
	}

	/**
	 * Returns the count of removed rows, 0 or 1 because _id is unique, and 0 when the database is
	 * not open.
	 */
	public synchronized int deleteAlarm(int alarmId) {
		int rows;
		if (mDb != null && mDb.isOpen()) {
			rows = mDb.delete(ALARM_TABLE_NAME, ALARM_ID_COL + "=?",
					new String[] { alarmId + "" });
		} else {
			rows = 0;
			Log.i(TAG, "Database not opened!!!");
		}
		return rows;
	}

	public synchronized void deleteAllAlarm() {
		if (mDb != null && mDb.isOpen()) {
			mDb.delete(ALARM_TABLE_NAME, null, null);
		} else {
			Log.i(TAG, "Database not opened!!!");
		}
	}

	/**
	 * Returns every stored alarm id in the order the query yields them, dropping the times; empty
	 * when the database is closed or the query gives no cursor.
	 */
	public synchronized int[] queryAllAlarm() {
		if (mDb != null && mDb.isOpen()) {
			Cursor cursor = mDb.query(ALARM_TABLE_NAME,
					ALARM_COLUMNS, null, null, null, null, null, null);
			if (cursor == null) {
				return new int[0];
			}
			// Ids are gathered in a list because the row count is not known until the cursor is
			// exhausted; the cursor is closed before the array is built.
			List<Integer> alarmIdList = new LinkedList<Integer>();
			try {
				while (cursor.moveToNext()) {
					alarmIdList.add(cursor.getInt(0));
				}
			} finally {
				if (cursor != null)
					cursor.close();
			}
			int[] result = new int[alarmIdList.size()];
			for (int i = 0; i < result.length; ++i) {
				result[i] = alarmIdList.get(i);
			}
			return result;
		} else {
			Log.i(TAG, "Database not opened!!!");
			return new int[0];
		}
	}

	/**
	 * True only when a row with this exact id exists; false also when the database is closed.
	 */
	public synchronized boolean isAlarmed(int alarmId) {
		if (mDb != null && mDb.isOpen()) {
			Cursor cursor = mDb.query(ALARM_TABLE_NAME, ALARM_COLUMNS,
					ALARM_ID_COL + "=?", new String[] { alarmId + "" }, null,
					null, null, null);
			if (cursor == null) {
				return false;
			}
			boolean res = false;
			try {
				if (cursor.moveToNext() && cursor.getInt(0) == alarmId) {
					res = true;
				}
			} finally {
				if (cursor != null)
					cursor.close();
			}
			return res;
		} else {
			Log.i(TAG, "Database not opened!!!");
			return false;
		}
	}

}
