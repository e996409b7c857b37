/*
 * Keeps JSON responses in one SQLite table keyed by scope and resource, each with its ETag and a
 * receipt time added on save. read serves an entry only while its embedded session expiry is in
 * the future. saveCalendar compares the stored calendar view with an incoming one inside a
 * transaction. Every method synchronizes on this helper, so calls from different threads do not
 * interleave.
 */
package com.alratix.owner;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.time.Instant;

import org.json.JSONException;
import org.json.JSONObject;

/** Device-local read model for fast owner screen starts. */
final class LocalCache extends SQLiteOpenHelper {
    LocalCache(Context context) {
        super(context, "owner-local-v1.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // The composite primary key makes a later save for the same scope and resource replace the
        // row.
        database.execSQL("CREATE TABLE responses (scope TEXT NOT NULL, resource TEXT NOT NULL, body TEXT NOT NULL, etag TEXT, PRIMARY KEY(scope,resource))");
    }
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {}

    synchronized JSONObject read(String scope, String resource) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT body FROM responses WHERE scope=? AND resource=?", new String[] { scope, resource })) {
            if (cursor.moveToFirst()) {
                JSONObject response = new JSONObject(cursor.getString(0));
                JSONObject session = response.optJSONObject("session");
                // Entries without a live session are not served.
                if (session == null || session.optLong("expiresAt") <= System.currentTimeMillis()) return null;
                return response;
            }
        } catch (Exception ignored) { return null; }
        return null;
    }

    /**
     * Unlike read, this ignores session expiry and lets database errors propagate; null means no
     * row or no stored ETag.
     */
    synchronized String etag(String scope, String resource) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT etag FROM responses WHERE scope=? AND resource=?", new String[] { scope, resource })) {
            if (cursor.moveToFirst()) return cursor.getString(0);
        }
        return null;
    }

    synchronized void save(String scope, String resource, JSONObject response, String etag) {
        ContentValues values = new ContentValues();
        try {
            // Working on a copy keeps _cachedAt out of the caller's object.
            JSONObject stored = new JSONObject(response.toString());
            stored.put("_cachedAt", Instant.now().toString());
            response = stored;
        } catch (JSONException error) {
            throw new IllegalStateException("Cannot record cache receipt time", error);
        }
        values.put("scope", scope);
        values.put("resource", resource);
        values.put("body", response.toString());
        values.put("etag", etag);
        getWritableDatabase().insertWithOnConflict("responses", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    static String syncedAt(JSONObject response) {
        // Falls back to receivedAt when _cachedAt is absent, and to the empty string when neither
        // exists.
        return response.optString("_cachedAt", response.optString("receivedAt"));
    }

    /** Atomically saves the newer calendar view, returning the winner. */
    synchronized JSONObject saveCalendar(String scope, String resource,
            JSONObject response, String etag, String previousCursor) {
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            // read returns null for an expired entry, so an expired calendar is always
            // overwritten.
            JSONObject current = read(scope, resource);
            // When CalendarSync.ahead, given previousCursor, judges the stored view ahead, that
            // view is returned and nothing is written.
            if (current != null && CalendarSync.ahead(current, response, previousCursor)) {
                response = current;
            } else {
                save(scope, resource, response, etag);
            }
            // An exception from save skips this, so endTransaction rolls the write back.
            database.setTransactionSuccessful();
            return response;
        } finally {
            database.endTransaction();
        }
    }

    synchronized void clear() { getWritableDatabase().delete("responses", null, null); }

    /** Drops every cached response of the scope whose query starts with the given resource. */
    synchronized void removeResource(String scope, String resource) {
        // The prefix match covers every query of that resource, so "orders" removes both
        // "resource=orders" and "resource=orders&page=2".
        getWritableDatabase().delete("responses", "scope=? AND resource LIKE ?",
                new String[] { scope, "resource=" + resource + "%" });
    }
}
