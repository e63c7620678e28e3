package com.brimemex.ymht;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

/**
 * The device's part: the media store ("media") and downloads ("downloads") providers that a phone
 * holds, as one table of images (_id, _data, mime_type). A URI that ends in an id selects that row.
 */
public class DeviceMediaProvider extends ContentProvider {

    private SQLiteDatabase db;

    /** Registers both providers, as the device has them. */
    public static void install() {
        Robolectric.setupContentProvider(DeviceMediaProvider.class, "media");
        Robolectric.setupContentProvider(DeviceMediaProvider.class, "downloads");
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, mime_type TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String last = uri.getLastPathSegment();
        if (last != null && last.matches("\\d+")) {
            selection = "_id=?" + (selection == null ? "" : " AND (" + selection + ")");
            String[] all = new String[args == null ? 1 : args.length + 1];
            all[0] = last;
            if (args != null) System.arraycopy(args, 0, all, 1, args.length);
            args = all;
        }
        return db.query("images", projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert("images", null, values));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
