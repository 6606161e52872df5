/*
 * Stand-in for the phone's telephony provider (authority "telephony"), which Robolectric does not
 * have: the APN database's carriers table over SQLite, with the columns that the plug-in reads and
 * writes. Register it with Robolectric.setupContentProvider(TelephonyProviderStandIn.class,
 * "telephony").
 */
package com.android.sdm.plugins.connmo.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.Telephony;

public class TelephonyProviderStandIn extends ContentProvider {

    private static final String CARRIERS = "carriers";

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        // The database lives only in memory, so its rows vanish along with the provider, unlike
        // the phone's provider, which keeps them on disk.
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE " + CARRIERS + " (_id INTEGER PRIMARY KEY, numeric TEXT,"
                + " apn TEXT, type TEXT, protocol TEXT, profile_id INTEGER,"
                + " max_conns_time INTEGER DEFAULT 0, max_conns INTEGER DEFAULT 0,"
                + " wait_time INTEGER DEFAULT 0, carrier_enabled INTEGER DEFAULT 1,"
                + " edited INTEGER DEFAULT 0, user_visible INTEGER DEFAULT 1,"
                + " network_type_bitmask INTEGER DEFAULT 0, mvno_type TEXT DEFAULT '',"
                + " mvno_match_data TEXT DEFAULT '')");
        return true;
    }

    /** The carriers table, or the APNs of a SIM (SIM_APN_URI/subId): every row is the SIM's. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        if (!uri.equals(Telephony.Carriers.CONTENT_URI)
                && !uri.toString().startsWith(Telephony.Carriers.SIM_APN_URI + "/")) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return mDb.query(CARRIERS, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        checkCarriers(uri);
        return ContentUris.withAppendedId(uri, mDb.insert(CARRIERS, null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        checkCarriers(uri);
        return mDb.update(CARRIERS, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        checkCarriers(uri);
        return mDb.delete(CARRIERS, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Only the plain carriers URI passes, and any other throws, whereas the phone's provider also
     * takes a row URI such as carriers followed by a row id.
     */
    private static void checkCarriers(Uri uri) {
        if (!uri.equals(Telephony.Carriers.CONTENT_URI)) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }
}
