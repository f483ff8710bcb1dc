/*
 * Stores agent events as rows of an SQLite "events" table and returns them for reading, counting
 * and deleting. Ordinary events reach the table through a shared three-thread pool. Payloads of
 * type nest_anr and thread_breakdowns are first committed to a preferences file, each under its
 * own key, and that key is listed in a "||"-joined index string. Every later ordinary insert moves
 * those pending payloads into the table on the caller's thread, and each key leaves the file and
 * the index once its row is read back. open() must run before the database methods; without it
 * ordinary inserts are lost, pending payloads stay in the file, deletes return -1 and reads come
 * back empty.
 */
package com.ixnodor.agent.app.mobile.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.ixnodor.agent.app.log.CLog;
import com.ixnodor.agent.app.mobile.EventsHolder;
import com.ixnodor.agent.app.util.IxnodorTimer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class EventsDatasource {

	public static final String TAG = "EventsDatasource";
	/**
	 * Preferences key whose value lists every pending crash/ANR key, each one preceded by "||".
	 */
	private static final String CRASH_ANR_KEY = "Ixnodor_Crash_ANR_Key_Array";

	/**
	 * Static, so all instances share these three threads; queued inserts can run concurrently and
	 * may reach the table in a different order than they were submitted.
	 */
	private static ExecutorService es = Executors.newFixedThreadPool(3);
	// Database fields
	private SQLiteDatabase database;
	private MySQLiteHelper dbHelper;
	private IxnodorSharedPreferences mCrash_ANRShared = null;

	// all columns in "events" table
	private String[] allColumns = { "_id",
			"event", "type", "timestamp" };

	public EventsDatasource(Context context) {
		dbHelper = new MySQLiteHelper(context);
	}

	/**
	 * On SQLException the handle stays null, which the methods below either check or hit as a
	 * caught exception.
	 */
	public void open()  {
		try {
			database = dbHelper.getWritableDatabase();
		} catch(SQLException e) {
			database = null;
		}

	}

	public void close() {
		dbHelper.close();
	}
	
	/**
	 * Synchronized across callers of this method; errors of any kind are printed and swallowed.
	 */
	public synchronized void insert(final String event,final String type,final  long time ) {
		
		try {
			if (mCrash_ANRShared == null) {
				mCrash_ANRShared = IxnodorSharedPreferences.getInstance();
			}

			if (!type.equals("thread_breakdowns")
					&& !type.equals("nest_anr")) {

				// Flushes pending crash/ANR payloads synchronously before queueing this event, so
				// their rows get lower _id values than it does.
				insertCrash_ANR();

				es.execute(new Runnable() {
					@Override
					public void run() {
						insert_(event, type, time);
					}
				});

			} else {

				// crash/ANR events are first stored in shared preferences under a unique key
				String key = new StringBuilder().append(type).append("_")
						.append((System.currentTimeMillis() + System.nanoTime())).toString();

				// The suffix is the sum of wall-clock millis and nanoTime, giving a key such as
				// nest_anr_123456; the index is extended only when the payload commit succeeds.
				if (key != null && ! key.equals("") && mCrash_ANRShared.putString(key, event)) {
					String array = mCrash_ANRShared.getString(CRASH_ANR_KEY);
					StringBuffer sb = new StringBuffer();

					if (array != null && !array.equals("")) {
						sb.append(array + "||");

						sb.append(key);
					} else {

						// The first key also gets a leading "||", so the index always starts with
						// the separator and splitting it yields an empty first element.
						sb.append("||" + key);
					}
					
					mCrash_ANRShared.putString(CRASH_ANR_KEY, sb.toString());
				}
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 
	 * @param event ：事件内容
	 * @param type ：事件类型
	 * 
	 */	
	private MEvent insert_(String event,String type, long time ) {
		boolean removeKeyFlag = false;
		// Keeps the full preferences key, e.g. nest_anr_123456, because type is normalized below.
		String crash_anr_key = type;
		try {
			if (this.database == null) {
				return null;
			}

			// Pending keys carry a suffix, so a containment test maps them back to the plain type
			// and marks the key for removal afterwards.
			if (type.contains("nest_anr")) {
				
				type = "nest_anr";
				removeKeyFlag = true;
			} else if (type.contains("thread_breakdowns")) {

				type = "thread_breakdowns";
				removeKeyFlag = true;
			}
			
			ContentValues values = new ContentValues();
			values.put("event", event);
			values.put("type", type);
			values.put("timestamp", time);
			
			long insertId = this.database.insert("events", null,
					values);
			// Reads the new row back so the caller gets its _id and stored values.
			Cursor cursor = this.database.query("events",
					allColumns, "_id = " + insertId, null,
					null, null, null);
			MEvent newComment;
			try {
				cursor.moveToFirst();
				newComment = cursorToEvent(cursor);
			} finally {
				cursor.close();
			}

			// The pending key is dropped only after the row comes back with the expected type, so
			// a failed insert leaves the payload for the next flush.
			if (removeKeyFlag && newComment != null && newComment.getType().equals(type)) {
				if (mCrash_ANRShared.removeKey(crash_anr_key)) {
					
					CLog.d(TAG,"~~insert_ remove crash_anr = " + crash_anr_key);

					// Rebuilds the index without this key, e.g.
					// "||nest_anr_1||thread_breakdowns_2" minus nest_anr_1 becomes
					// "||thread_breakdowns_2"; empty elements from the leading separator are
					// skipped.
					String[] values_ = mCrash_ANRShared.getString(CRASH_ANR_KEY).split("\\|\\|");
					StringBuffer sb = new StringBuffer();
					
					for (int i = 0; i < values_.length; i++) {
						
						if (values_[i] != null && !values_[i].equals("") && !crash_anr_key.equals(values_[i])) {

							sb.append("||" + values_[i]);
						}
						
					}
					
					mCrash_ANRShared.putString(CRASH_ANR_KEY, sb.toString());
				}
				
			}
		
		return newComment;
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		return null;
	}

	/**
	 * Inserts each listed payload with its full key as the type; the part before the last
	 * underscore picks the JSON timestamp field, e.g. nest_anr_123456 gives nest_anr.
	 */
	private void insertCrash_ANR() {
		String crash_anr_array = mCrash_ANRShared.getString(CRASH_ANR_KEY);
		
		if (crash_anr_array != null && !crash_anr_array.equals("")) {
			
			String[] keys = crash_anr_array.split("\\|\\|");
			for  (int i = 0; i < keys.length; i++) {
				
				String values = mCrash_ANRShared.getString(keys[i]);
				
				// Keys without a stored value are skipped.
				if (values != null)
					insert_(values, keys[i],getTime(keys[i].substring(0, keys[i].lastIndexOf("_")), values));
			}
		}
	}
	
	/**
	 * Takes the time from "st" for nest_anr or from "timestamp" for thread_breakdowns. Any other
	 * type, a missing field or bad JSON gives the current Ixnodor time.
	 */
	private long getTime(String type ,String json) {

		try {
			if ("nest_anr".equals(type)) {
				
				JSONObject jObj = new JSONObject(json);
				return jObj.optLong("st", IxnodorTimer.getIxnodorTimeMilli());
				
			} else if ("thread_breakdowns".equals(type)) {
				JSONObject jObj = new JSONObject(json);
				return jObj.optLong("timestamp", IxnodorTimer.getIxnodorTimeMilli());
			}
		} catch (Exception e) {
			return IxnodorTimer.getIxnodorTimeMilli();
		}
		
		return IxnodorTimer.getIxnodorTimeMilli();
	}


	/**
	 * Removes rows of one type whose _id is at most ids and returns the row count, or -1 when
	 * there is no database or on error.
	 */
	public int deleteCommentsById(String type,long ids) {
		if (this.database == null) {
			return -1;
		}

		try {
			return this.database.delete("events",
					"type=? and _id"
							+ "<=  " + ids, new String[] { String.valueOf(type) });
		} catch (Exception e) {

			e.printStackTrace();
			
			return -1;
		}
	}
	/**
	 * Same as above, but for rows of every type.
	 */
	public int deleteCommentsById(long ids) {
		if (this.database == null) {
			return -1;
		}
		try {
			return this.database.delete("events","_id"
				+ "<=  " + ids, new String[] {});
		} catch (Exception e) {

			e.printStackTrace();
			
			return -1;
		}
		
	}
	
	/**
	 * Removes rows with a timestamp strictly before time; returns -1 when there is no database or
	 * on error.
	 */
	public int deleteCommentsByTime(long time) {
		if (this.database == null) {
			return -1;
		}
		try {
			return this.database.delete("events","timestamp"
				+ " < " + time, new String[] {});
		} catch (Exception e) {

			e.printStackTrace();
			
			return -1;
		}
		
	}

	/**
	 * Removes older rows except those of the given type.
	 */
	public int deleteCommentsByTime(long time,String type) {
		if (this.database == null) {
			return -1;
		}
		try {
			return this.database.delete("events","timestamp"
					+ " < " + time + " and type != ?", new String[] { String.valueOf(type) });
		} catch (Exception e) {

			e.printStackTrace();

			return -1;
		}

	}

    /**
     * Any exception, including one from a null database, ends the read and returns the rows
     * collected so far.
     */
    public List<MEvent> getEventsByType(String type) {
        List<MEvent> events = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = this.database.rawQuery("select * from events where type=? " , new String[] {type});

           	// Runs once the query has succeeded, before any row is read.
           	EventsHolder.dropData();

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                MEvent event = cursorToEvent(cursor);
                events.add(event);
                cursor.moveToNext();
            }

        } catch (Exception e) {
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return events;
    }

	public List<MEvent> getEvents(int limit) {
		List<MEvent> events = new ArrayList<>();

		Cursor cursor = null;

		try {
			// Returns the oldest rows first by _id, at most limit of them.
			cursor = this.database.rawQuery("select * from events order by _id ASC limit " + limit, null );

			EventsHolder.dropData();

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				MEvent event = cursorToEvent(cursor);
				events.add(event);
				cursor.moveToNext();			
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return events;
	}

	/**
	 * Returns 0 when the query fails or no database is open.
	 */
	public int getEventsCount() {

		int eventNumbers = 0;

		Cursor cursor = null;
		
		try {
			cursor = this.database.rawQuery("select COUNT(_id) FROM events", null);

			if (cursor.moveToFirst()) {
				eventNumbers = cursor.getInt(0);
			}
			
		} catch (Exception e) {
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return eventNumbers;
	}

	/**
	 * Reads columns by position, so the result set must be ordered _id, event, type, timestamp, as
	 * allColumns is.
	 */
	private MEvent cursorToEvent(Cursor cursor) {
		MEvent event = new MEvent();
		event.set_id(cursor.getLong(0));
		event.setEvent(cursor.getString(1));
		event.setType(cursor.getString(2));
		event.setTimestamp(cursor.getLong(3));

		return event;
	}
}
