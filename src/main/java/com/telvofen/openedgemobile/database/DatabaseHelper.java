/*
 * Keeps one SQLite helper for the app's local settings database and reads saved terminal settings
 * back into a LoginResponse. getInstance creates the helper on the first call and returns that
 * same object on every later call. loadTerminalSettings opens a connection, queries by id and
 * userName, copies the first matching row, and closes the cursor and the connection. The framework
 * calls onCreate to build the three settings tables. It calls onUpgrade when an older stored
 * version is opened, which drops and rebuilds those tables, so their rows do not survive a version
 * bump.
 */
package com.telvofen.openedgemobile.database;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telvofen.openedgemobile.legacy.config.LogWriter;
import com.telvofen.openedgemobile.xweb.LoginResponse;

/**
 * Helper class to facilitate access to the underlying SQLite database
 * instance.
 */
public class DatabaseHelper extends SQLiteOpenHelper
{
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which here
	 * wipes and recreates all three tables.
	 */
	private static final int CurrentVersion = 35;
	private static final String DatabaseName = "XChargeMobile";
	/**
	 * showSignature and partialApproval have no declared type, so SQLite gives them no type
	 * affinity and stores each value as written.
	 */
	private static final String INDUSTRY_SETTINGS_CREATE = "CREATE TABLE if not exists industrySettings (id TEXT , userName TEXT, avs TEXT, cardCode TEXT, duplicateChecking TEXT, tip TEXT, showSignature, " + " partialApproval, promptSignature TEXT)";
	private static final String INDUSTRY_SETTINGS_DROP = "DROP TABLE IF EXISTS industrySettings";
	private static final String TERMINAL_SETTINGS_CREATE = "CREATE TABLE if not exists terminalSettings (id TEXT , userName TEXT, defaultTerminal TEXT, enableTerminal TEXT, receiptHeader TEXT, receiptFooter TEXT, showSignature, partialApproval, postal_code TEXT,promptSignature TEXT,promptTerminal TEXT, terminalName TEXT )";
	private static final String TERMINAL_SETTINGS_DROP = "DROP TABLE IF EXISTS terminalSettings";
	/**
	 * Only this table has a primary key. In the other two tables nothing stops two rows from
	 * sharing the same id and userName.
	 */
	private static final String CUSTOMER_SETTINGS_CREATE = "CREATE TABLE if not exists customerSettings (id INTEGER PRIMARY KEY AUTOINCREMENT , userName TEXT, name TEXT, phone TEXT, emailAddress TEXT, billing_address TEXT, shipping_address TEXT, comments TEXT, invoice_number TEXT  )";
	private static final String CUSTOMER_SETTINGS_DROP = "DROP TABLE IF EXISTS customerSettings";	

	/**
	 * Shared across the process: set by the first getInstance call and never cleared in this
	 * class.
	 */
	private static DatabaseHelper instance;

	private DatabaseHelper(final Context context) {
		super(context, DatabaseName, null, CurrentVersion);
	}

	/**
	 * Later calls return the existing helper and ignore the activity they pass.
	 */
	public static DatabaseHelper getInstance(final Activity activity) {
		if (null == instance) {
			instance = new DatabaseHelper(activity);
		}

		return instance;
	}

	public LoginResponse loadTerminalSettings(final String id, final String userName){
		final LoginResponse response = new LoginResponse();
		// The connection is opened for writing even though this method only reads. The null check
		// returns an unfilled response if no database is handed back.
		final SQLiteDatabase db = this.getWritableDatabase();
		
		if (db != null) {
			final String sql = "select * from terminalSettings " +
				"where id = ? " +
				"and userName = ?";
			
			LogWriter.logInfo(DatabaseHelper.class.getSimpleName(), sql);
			
			// String.valueOf turns a null id or userName into the text "null", so the query then
			// looks for rows holding that literal text.
			final Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(id), String.valueOf(userName) });
	
			// With no match, the response keeps whatever values LoginResponse's constructor gave
			// it. With several matches, only the first row is copied.
			if (cursor.getCount() != 0) {
				if (cursor.moveToFirst()) {
					response.id = cursor.getString(cursor.getColumnIndex("id"));
					response.userName = cursor.getString(cursor.getColumnIndex("userName"));
					response.defaultTerminal = cursor.getString(cursor.getColumnIndex("defaultTerminal"));
					response.enableTerminal = cursor.getString(cursor.getColumnIndex("enableTerminal"));
					response.terminalName = cursor.getString(cursor.getColumnIndex("terminalName"));
					response.receiptHeader = cursor.getString(cursor.getColumnIndex("receiptHeader"));
					response.receiptFooter = cursor.getString(cursor.getColumnIndex("receiptFooter"));
					response.showSignature = cursor.getString(cursor.getColumnIndex("showSignature"));
					response.promptSignature = cursor.getString(cursor.getColumnIndex("promptSignature"));
					response.partialApproval = cursor.getString(cursor.getColumnIndex("partialApproval"));
					response.promptTerminal = cursor.getString(cursor.getColumnIndex("promptTerminal"));
				}
			}
	
			LogWriter.logInfo(DatabaseHelper.class.getSimpleName(), "getTerminalByIdUser - number count= " + cursor.getCount());
			// Because the database is closed here too, each call opens a fresh connection.
			cursor.close();
	
			// Close database connection
			db.close();
		}
		
		return response;
	}

	@Override
	public void onCreate(final SQLiteDatabase database) {
		database.execSQL(INDUSTRY_SETTINGS_CREATE);
		database.execSQL(TERMINAL_SETTINGS_CREATE);
		database.execSQL(CUSTOMER_SETTINGS_CREATE);
	}

	/**
	 * Drops every table whatever oldVersion is, then rebuilds the empty schema through onCreate.
	 */
	@Override
	public void onUpgrade(final SQLiteDatabase database, final int oldVersion, final int newVersion) {
		database.execSQL(TERMINAL_SETTINGS_DROP);
		database.execSQL(INDUSTRY_SETTINGS_DROP);
		database.execSQL(CUSTOMER_SETTINGS_DROP);
		
		this.onCreate(database);
	}
}
