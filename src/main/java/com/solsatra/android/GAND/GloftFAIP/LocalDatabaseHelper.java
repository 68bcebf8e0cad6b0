/*
 * Opens glshare.db at schema version 1; onCreate makes the glshare table, with an auto-numbered id
 * and key and value text, when the file is first created.
 */
package com.solsatra.android.GAND.GloftFAIP;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database of KeyProvider: its table glshare holds keys by name.
 */
class LocalDatabaseHelper extends SQLiteOpenHelper {

	LocalDatabaseHelper(Context context) {
		super(context, "glshare.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE glshare (_id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT, value TEXT)");
	}

	/**
	 * The version is fixed at 1, so SQLite never calls this here.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
