/*
 * Serves two earthquake tables of the same shape, current quakes and a history, through a content
 * provider backed by one SQLite file. Content URIs map to a whole table, a single row by _id, or a
 * view of the current table capped at 100 rows. query, update and delete go by the matcher codes,
 * while insert and the table choice in query compare against the exact URI constants. Each insert,
 * update or delete call that does not throw notifies the URI it was given, and query cursors watch
 * their own URI, so loaders on those URIs requery after changes. The helper creates both tables
 * and, on upgrades from below version 5, recreates them and sets a preference flag.
 */
package com.synerex.terremotiitalia.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.synerex.terremotiitalia.R;

public class TerremotiProvider extends ContentProvider 
{
	/**
	 * Its last segment is "limit", not digits, which is why it gets its own code 5 instead of
	 * matching the numeric row pattern of code 2.
	 */
	public static final Uri TERREMOTI_URI = Uri.parse("content://com.synerex.provider.terremoti/terremoti");
	public static final Uri LIMIT_URI = Uri.parse("content://com.synerex.provider.terremoti/terremoti/limit");
	public static final Uri STORICO_URI = Uri.parse("content://com.synerex.provider.terremoti/storico");
	
	public static final String T_TERREMOTI = "terremoti";
	public static final String T_STORICO = "storico";
	
	public static final String _ID = "_id";
	public static final String EVENTID = "EventId";
	public static final String DATE = "date_time";
	public static final String LATITUDE = "latitude";
	public static final String LONGITUDE = "longitude";
	public static final String DEEP = "deep";
	public static final String MAGNITUDE = "magnitude";
	public static final String SISMICDISTRICT = "sismic_district";
	public static final String COUNTRY = "country";
	public static final String PROVINCE = "province";
	public static final String TOWN = "town";
	public static final String DISTANCE = "distance";
	public static final String POP20KM = "pop20km";
	
	/**
	 * Codes: 1 current table, 2 current row, 3 history table, 4 history row, 5 the limit URI; '#'
	 * matches only numeric segments.
	 */
	private static final UriMatcher URI_MATCHER;
	static {
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		URI_MATCHER.addURI("com.synerex.provider.terremoti", T_TERREMOTI, 1);
		URI_MATCHER.addURI("com.synerex.provider.terremoti", T_TERREMOTI + "/#", 2);
		URI_MATCHER.addURI("com.synerex.provider.terremoti", T_STORICO, 3);
		URI_MATCHER.addURI("com.synerex.provider.terremoti", T_STORICO + "/#", 4);
		URI_MATCHER.addURI("com.synerex.provider.terremoti", T_TERREMOTI + "/limit", 5);
	}
	
	/**
	 * onCreate only constructs the helper, so the file is created or upgraded on the first
	 * getWritableDatabase call.
	 */
	DatabaseHelper dbHelper;
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) 
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count = 0;
		switch (URI_MATCHER.match(uri)) 
		{
		case 1:
			count = db.delete(T_TERREMOTI, selection, selectionArgs);
			break;
		case 2:
			// Segment 1 is the numeric _id; the caller's selection is put in parentheses and
			// ANDed, so an OR inside it cannot widen the delete beyond that row.
			String segment = uri.getPathSegments().get(1);
			count = db.delete(
						T_TERREMOTI,
						_ID
								+ "="
								+ segment
								+ (!TextUtils.isEmpty(selection) ? " AND ("
										+ selection + ')' : ""), selectionArgs);
			break;
		case 3:
			count = db.delete(T_STORICO, selection, selectionArgs);
			break;
		case 4:
			segment = uri.getPathSegments().get(1);
			count = db.delete(
						T_STORICO,
						_ID
								+ "="
								+ segment
								+ (!TextUtils.isEmpty(selection) ? " AND ("
										+ selection + ')' : ""), selectionArgs);
			break;
		// The limit URI deletes nothing and returns 0, but observers are still notified below.
		case 5:		// LIMIT URI NOT SUPPORTED
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);

		return count;	
	}

	@Override
	public String getType(Uri uri) 
	{
		switch (URI_MATCHER.match(uri)) 
		{
		case 1:
			// Table and limit URIs report the directory type and row URIs the item type, the same
			// for both tables.
			return "vnd.android.cursor.dir/vnd.mdc.terremoto";
		case 2:
			return "vnd.android.cursor.item/vnd.mdc.terremoto";
		case 3:
			return "vnd.android.cursor.dir/vnd.mdc.terremoto";
		case 4:
			return "vnd.android.cursor.item/vnd.mdc.terremoto";
		case 5:
			return "vnd.android.cursor.dir/vnd.mdc.terremoto";
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) 
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String db_name;
		
		// Only the two bare table URIs are accepted; a row URI or the limit URI ends in an
		// SQLException.
		if( uri.compareTo(TERREMOTI_URI) == 0 )
			db_name = T_TERREMOTI;
		else if( uri.compareTo(STORICO_URI) == 0 )
			db_name = T_STORICO;
		else
			throw new SQLException("Failed to insert row into " + uri);
		
		// The second argument is the null-column hack, which SQLiteDatabase uses only when values
		// is empty; insert returns -1 on failure, and the check below turns that into an
		// exception.
		long rowID = db.insert(db_name, "terremoto", values);
		
		if (rowID > 0) 
		{
			// Example: new row 42 in the history table yields the storico URI with /42 appended.
			Uri _uri = ContentUris.withAppendedId(uri, rowID);
			// The table URI reaches observers of its rows and of the limit URI too.
			getContext().getContentResolver().notifyChange(uri, null);
			return _uri;
		}
		
		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public boolean onCreate() 
	{
		Context c = getContext();
		// Version 5 is the number onUpgrade compares against; databases from lower versions are
		// rebuilt empty.
		dbHelper = new DatabaseHelper(c, "terremoti.db",	null, 5);
		return true;
		
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) 
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
			SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
			// Empty means no LIMIT clause; only the limit URI sets it, to 100 rows.
			String taglio = "";
			
			if(uri.compareTo(TERREMOTI_URI) == 0)
			{
				builder.setTables(T_TERREMOTI);
			}
			else if(uri.compareTo(LIMIT_URI) == 0)
			{
				builder.setTables(T_TERREMOTI);
				taglio = "100";
			}
			else if( uri.compareTo(STORICO_URI) == 0)
				builder.setTables(T_STORICO);
			
			// If this is a row URI, limit the result set to the passed in row.
			switch (URI_MATCHER.match(uri)) 
			{
			case 2:
			case 4:
				String rowID = uri.getPathSegments().get(1);
				// Segment 0 is the table name, which the exact comparisons above do not match here.
				builder.setTables(uri.getPathSegments().get(0));
				builder.appendWhere(_ID + "=" + rowID);
				break;
			default:
				break;
			}
			
			// With no order given, the newest rows come first.
			if (TextUtils.isEmpty(sortOrder)) {
				sortOrder = DATE + " DESC";
			}
			Cursor c = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder, taglio);
			// Notifications on this URI or any of its descendants mark the cursor changed, so an
			// update notifying terremoti/N reaches a cursor on terremoti.
			c.setNotificationUri(getContext().getContentResolver(), uri);
			return c;		
		
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) 
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count = 0;
		switch (URI_MATCHER.match(uri)) {
		case 1:
			count = db.update(T_TERREMOTI, values, selection, selectionArgs);
			break;
		case 2:
			// Row scoping works as in delete; the limit URI has no case here and falls to the
			// exception.
			String segment = uri.getPathSegments().get(1);
			count = db.update(
						T_TERREMOTI,
						values,
						_ID
								+ "="
								+ segment
								+ (!TextUtils.isEmpty(selection) ? " AND ("
										+ selection + ')' : ""), selectionArgs);
			break;
		case 3:
			count = db.update(T_STORICO, values, selection, selectionArgs);
			break;
		case 4:
			segment = uri.getPathSegments().get(1);
			count = db.update(
						T_STORICO,
						values,
						_ID
								+ "="
								+ segment
								+ (!TextUtils.isEmpty(selection) ? " AND ("
										+ selection + ')' : ""), selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);

		return count;
	}
	
	/**
	 * Keeps the context so onUpgrade can reach the default shared preferences.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper 
	{
		Context context;
		
		public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)	{
			super(context, name, factory, version);
			this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) 
		{	
			// Both tables get identical columns, so one projection can read either table's URI.
			db.execSQL("create table terremoti ( _id integer primary key autoincrement, " + EVENTID + " INTEGER, " +
									DATE + " INTEGER," +
									LATITUDE + " FLOAT," +
									LONGITUDE + " FLOAT," +
									DEEP + " FLOAT," +
									MAGNITUDE + " FLOAT," +
									SISMICDISTRICT + " TEXT," +
									COUNTRY + " TEXT," +
									PROVINCE + " TEXT," +
									TOWN + " TEXT," +
									DISTANCE + " FLOAT," + 
									POP20KM + " INTEGER" +
							");");
			db.execSQL("create table storico ( _id integer primary key autoincrement, " + EVENTID + " INTEGER, " +
					DATE + " INTEGER," +
					LATITUDE + " FLOAT," +
					LONGITUDE + " FLOAT," +
					DEEP + " FLOAT," +
					MAGNITUDE + " FLOAT," +
					SISMICDISTRICT + " TEXT," +
					COUNTRY + " TEXT," +
					PROVINCE + " TEXT," +
					TOWN + " TEXT," +
					DISTANCE + " FLOAT," + 
					POP20KM + " INTEGER" +
	");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
		{
			// Any database older than version 5 loses all its rows, because the tables are rebuilt
			// empty.
			if(oldVersion < 5)
			{
				// Database upgrade, dropping all tables
				db.execSQL("DROP TABLE IF EXISTS " + T_TERREMOTI);
				db.execSQL("DROP TABLE IF EXISTS " + T_STORICO);
				onCreate(db);
				
				// commit writes at once; the flag records that the upgrade cleared the stored
				// data.
				SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
				e.putBoolean(context.getString(R.string.pref_key_dbupgrade), true);
				e.commit();
			}			
		}
	}

}
