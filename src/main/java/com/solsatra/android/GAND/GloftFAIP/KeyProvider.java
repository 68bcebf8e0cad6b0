/*
 * Exposes the glshare table of a local SQLite database through one content URI ending in /key.
 * Every operation matches the URI against that single pattern and rejects any other URI. onCreate
 * builds the LocalDatabaseHelper that each method uses to open the database. Inserts, updates and
 * deletes notify observers of the URI, and query registers its cursor for those notifications.
 */
package com.solsatra.android.GAND.GloftFAIP;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class KeyProvider extends ContentProvider {
	  // uri
	  public static final Uri CONTENT_URI = Uri
	    .parse("content://com.solsatra.android.GAND.GloftFAIP.KeyProvider/key");

	  // constant value for identify request uri
	  private static final int KEY = 1;

	  /**
	   * Only the exact path key is registered, so URIs such as /key/5 return NO_MATCH and are
	   * rejected.
	   */
	  private static final UriMatcher uriMatcher;

	  static {
	    uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	    uriMatcher.addURI(
	      "com.solsatra.android.GAND.GloftFAIP.KeyProvider", "key", KEY);
	  }

	  private LocalDatabaseHelper dbHelper;

	  @Override
	  public int delete(Uri uri, String selection, String[] selectionArgs) {

	    int count;
	    int match = uriMatcher.match(uri);
	    SQLiteDatabase db = dbHelper.getWritableDatabase();

	    switch (match) {
	    case KEY:
	      count = db.delete("glshare", selection,
	        selectionArgs);
	      break;
	    default:
	      throw new IllegalArgumentException("Unknown or Invalid URI " + uri);
	    }
	    getContext().getContentResolver().notifyChange(uri, null);

	    return count;
	  }

	  @Override
	  public String getType(Uri uri) {
	    String result = null;
	    switch (uriMatcher.match(uri)) {
	    case KEY:
	      result = "vnd.android.cursor.dir/mt-key";
	      break;
	    }
	    return result;
	  }

	  @Override
	  public Uri insert(Uri uri, ContentValues values) {

	    if (uriMatcher.match(uri) == KEY) {

	      SQLiteDatabase db = dbHelper.getWritableDatabase();
	      // SQLiteDatabase.insert returns -1 on failure, so only a positive row id produces a URI
	      // such as /key/7; any failure throws SQLException.
	      long id = db.insert("glshare", null, values);

	      if (id > 0) {
	        Uri retUri = ContentUris.withAppendedId(uri, id);

	        getContext().getContentResolver().notifyChange(uri, null);

	        return retUri;
	      }

	      throw new SQLException("Failed to insert row into " + uri);
	    } else {
	      throw new IllegalArgumentException("Invalid URI for insert");
	    }
	  }

	  @Override
	  public boolean onCreate() {
	    dbHelper = new LocalDatabaseHelper(getContext());
	    return true;
	  }

	  @Override
	  public Cursor query(Uri uri, String[] projection, String selection,
	    String[] selectionArgs, String sortOrder) {

	    SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

	    // mapping generic nametable
	    qb.setTables("glshare");

	    switch (uriMatcher.match(uri)) {
	    case KEY:
	      break;
	    default:
	      throw new IllegalArgumentException("Unknown URI");
	    }

	    SQLiteDatabase db = dbHelper.getReadableDatabase();
	    Cursor c = qb.query(db, projection, selection, selectionArgs, null,
	      null, sortOrder);

	    // make sure that potential listeners are getting notified
	    c.setNotificationUri(getContext().getContentResolver(), uri);

	    return c;
	  }

	  @Override
	  public int update(Uri uri, ContentValues values, String selection,
	    String[] selectionArgs) {
	    int count = 0;
	    int match = uriMatcher.match(uri);
	    SQLiteDatabase db = dbHelper.getWritableDatabase();

	    switch (match) {
	    case KEY:
	      count = db.update("glshare", values,
	        selection, selectionArgs);
	      break;
	    default:
	      throw new IllegalArgumentException("Unknown URI");
	    }

	    getContext().getContentResolver().notifyChange(uri, null);

	    return count;
	  }
	}
