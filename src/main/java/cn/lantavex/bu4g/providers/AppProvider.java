/*
 * Exposes the SQLite tables built by DBHelper through a ContentProvider: each path under AUTHORITY
 * maps through URI_MATCHER to a code, and every operation turns that code into the table of the
 * same spelling before running the matching SQLiteDatabase call. The system calls onCreate before
 * any other method, which sets mHelper for the rest. Inserts replace rows that clash on _id, query
 * registers its URI for change notifications, and update is the only method here that calls
 * notifyChange. Unknown paths differ by method: bulkInsert defers to the base class, delete
 * throws, insert and query return null, update returns 0.
 */
package cn.lantavex.bu4g.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

public class AppProvider extends ContentProvider {
    /**
     * This must equal the authority declared for the provider in the manifest, or the system will
     * not route these URIs to it.
     */
    public static final String AUTHORITY = "cn.lantavex.nc5g.db";
    /**
     * The codes are only compared in the switches below, so they just need to be distinct from
     * each other and from UriMatcher.NO_MATCH (-1).
     */
    private static final int PROVINCE = 100;
    private static final int CITY = 101;
    private static final int COUNTY = 102;
    private static final int TOWN = 103;
    private static final int VILLAGE = 104;

    private static final int PROVINCE1 = 110;
    private static final int CITY1 = 111;
    private static final int COUNTY1 = 112;

    private static final int PROVINCE2 = 120;
    private static final int CITY2 = 121;

    private static final UriMatcher URI_MATCHER;

    private DBHelper mHelper;

    static {
        // With NO_MATCH as the root code, match() returns -1 for any URI not added below,
        // including one with an extra segment such as province/5, which then falls to each
        // switch's default.
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI(AUTHORITY, "province", PROVINCE);
        URI_MATCHER.addURI(AUTHORITY, "city", CITY);
        URI_MATCHER.addURI(AUTHORITY, "county", COUNTY);
        URI_MATCHER.addURI(AUTHORITY, "town", TOWN);
        URI_MATCHER.addURI(AUTHORITY, "village", VILLAGE);

        URI_MATCHER.addURI(AUTHORITY, "province1", PROVINCE1);
        URI_MATCHER.addURI(AUTHORITY, "city1", CITY1);
        URI_MATCHER.addURI(AUTHORITY, "county1", COUNTY1);

        URI_MATCHER.addURI(AUTHORITY, "province2", PROVINCE2);
        URI_MATCHER.addURI(AUTHORITY, "city2", CITY2);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        String tb = null;
        int match = URI_MATCHER.match(uri);
        switch (match) {
            default:
                break;
            case PROVINCE:
                tb = "province";
                break;
            case CITY:
                tb = "city";
                break;
            case COUNTY:
                tb = "county";
                break;
            case TOWN:
                tb = "town";
                break;
            case VILLAGE:
                tb = "village";
                break;
            case PROVINCE1:
                tb = "province1";
                break;
            case CITY1:
                tb = "city1";
                break;
            case COUNTY1:
                tb = "county1";
                break;
            case PROVINCE2:
                tb = "province2";
                break;
            case CITY2:
                tb = "city2";
                break;

        }
        if (tb != null) {
            int count = 0;
            final SQLiteDatabase db = mHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                for (ContentValues contentValues : values) {
                    // CONFLICT_REPLACE deletes any existing row with the same _id before
                    // inserting, so loading the same data again overwrites it instead of failing.
                    db.insertWithOnConflict(tb, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
                    // Each iteration adds one whatever row id comes back, so count equals
                    // values.length once the loop completes, e.g. 10 values report 10.
                    count++;
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            return count;
        } else {
            // The base ContentProvider.bulkInsert calls insert once per value and returns
            // values.length; insert matches nothing for such a URI, so no row is written.
            return super.bulkInsert(uri, values);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = mHelper.getWritableDatabase();
        int count;
        String tb = null;
        switch (URI_MATCHER.match(uri)) {
            default:
                break;
            case PROVINCE:
                tb = "province";
                break;
            case CITY:
                tb = "city";
                break;
            case COUNTY:
                tb = "county";
                break;
            case TOWN:
                tb = "town";
                break;
            case VILLAGE:
                tb = "village";
                break;
            case PROVINCE1:
                tb = "province1";
                break;
            case CITY1:
                tb = "city1";
                break;
            case COUNTY1:
                tb = "county1";
                break;
            case PROVINCE2:
                tb = "province2";
                break;
            case CITY2:
                tb = "city2";
                break;
        }

        if (tb == null) {
            throw new UnsupportedOperationException("Unkown URI");
        } else {
            count = db.delete(tb, selection, selectionArgs);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final SQLiteDatabase db = mHelper.getWritableDatabase();
        String tb = null;
        Uri ret = null;
        switch (URI_MATCHER.match(uri)) {
            default:
                break;
            case PROVINCE:
                tb = "province";
                break;
            case CITY:
                tb = "city";
                break;
            case COUNTY:
                tb = "county";
                break;
            case TOWN:
                tb = "town";
                break;
            case VILLAGE:
                tb = "village";
                break;
            case PROVINCE1:
                tb = "province1";
                break;
            case CITY1:
                tb = "city1";
                break;
            case COUNTY1:
                tb = "county1";
                break;
            case PROVINCE2:
                tb = "province2";
                break;
            case CITY2:
                tb = "city2";
                break;
        }
        if (tb != null) {
            // rowId is -1 when the insert fails, which yields a URI ending in /-1; otherwise _id,
            // being INTEGER PRIMARY KEY, equals the row id, so inserting _id 42 into province
            // returns .../province/42.
            final long rowId = db.insertWithOnConflict(tb, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            ret = ContentUris.withAppendedId(uri, rowId);
        }
        return ret;
    }

    @Override
    public boolean onCreate() {
        // Only builds the helper; SQLiteOpenHelper opens or creates the file on the first
        // get...Database call, which keeps provider start-up cheap.
        mHelper = new DBHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        final SQLiteDatabase db = mHelper.getReadableDatabase();
        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String tb = null;
        switch (URI_MATCHER.match(uri)) {
            default:
                break;
            case PROVINCE:
                tb = "province";
                break;
            case CITY:
                tb = "city";
                break;
            case COUNTY:
                tb = "county";
                break;
            case TOWN:
                tb = "town";
                break;
            case VILLAGE:
                tb = "village";
                break;
            case PROVINCE1:
                tb = "province1";
                break;
            case CITY1:
                tb = "city1";
                break;
            case COUNTY1:
                tb = "county1";
                break;
            case PROVINCE2:
                tb = "province2";
                break;
            case CITY2:
                tb = "city2";
                break;
        }
        // TextUtils.isEmpty catches the null left by an unmatched URI, so callers get a null
        // Cursor for unknown paths.
        if (TextUtils.isEmpty(tb))
            return null;

        qb.setTables(tb);

        // Null groupBy and having give a plain SELECT over the one table with the caller's
        // projection, filter and order.
        final Cursor cursor = qb.query(db, projection, selection, selectionArgs,
                null, null, sortOrder);
        // Registering the request URI lets observers of it hear about later update calls, which
        // notify with that same URI.
        if (cursor != null)
            cursor.setNotificationUri(this.getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        final SQLiteDatabase db = mHelper.getWritableDatabase();
        int count = 0;
        String tb = null;
        switch (URI_MATCHER.match(uri)) {
            default:
                break;
            case PROVINCE:
                tb = "province";
                break;
            case CITY:
                tb = "city";
                break;
            case COUNTY:
                tb = "county";
                break;
            case TOWN:
                tb = "town";
                break;
            case VILLAGE:
                tb = "village";
                break;
            case PROVINCE1:
                tb = "province1";
                break;
            case CITY1:
                tb = "city1";
                break;
            case COUNTY1:
                tb = "county1";
                break;
            case PROVINCE2:
                tb = "province2";
                break;
            case CITY2:
                tb = "city2";
                break;
        }
        if (tb != null) {
            count = db.update(tb, values, selection, selectionArgs);
        }
        // Observers are notified only when rows changed, so a zero-row update or an unmatched URI
        // triggers nothing.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }
}
