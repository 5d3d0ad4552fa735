/*
 * Serves the contacts authority from an in-memory SQLite database: onCreate builds raw_contacts
 * and data tables and two views, add writes through the application's content resolver as a
 * contacts app would, and query maps the app's URIs onto those views. install must run before add,
 * because add's inserts travel through the resolver to this registered provider. A contact's id
 * equals its raw contact's id, and its display name and photo id come from that raw contact's name
 * and photo data rows.
 */
package com.alrira.nkglink;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the phone's contacts provider, a host part that Robolectric lacks: it keeps raw contacts
 * and their data rows as a user's phone book has them, and serves the contacts, data, e-mail and phone
 * views that the app queries (one contact per raw contact).
 */
public class PhoneBook extends ContentProvider {
    private SQLiteDatabase db;

    /** Registers the phone book for this test's application. */
    public static void install() {
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
    }

    /** Adds a contact as the phone's contacts app would: a raw contact, its name, e-mail and mobile rows. */
    public static void add(String name, String email, String mobile) {
        // The raw contact is inserted with no values; its generated id, parsed from the returned
        // URI, ties the data rows below to it.
        long raw = ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(RawContacts.CONTENT_URI, new ContentValues()));
        // The name row gets no type, so its data2 stays null.
        row(raw, StructuredName.CONTENT_ITEM_TYPE, name, null);
        if (email != null)
            row(raw, Email.CONTENT_ITEM_TYPE, email, Email.TYPE_WORK);
        if (mobile != null)
            row(raw, Phone.CONTENT_ITEM_TYPE, mobile, Phone.TYPE_MOBILE);
    }

    /**
     * Inserts one data row through the resolver, so it lands in this provider's data table with
     * data1 as the value and data2 as the type.
     */
    private static void row(long raw, String mimeType, String value, Integer type) {
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, raw);
        values.put(Data.MIMETYPE, mimeType);
        values.put(Data.DATA1, value);
        values.put(Data.DATA2, type);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Data.CONTENT_URI, values);
    }

    @Override
    public boolean onCreate() {
        // create(null) opens an in-memory database, so its contents last only as long as this
        // provider instance.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, account_name TEXT, account_type TEXT)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT,"
                + " data1 TEXT, data2 TEXT, data15 BLOB)");
        // data_view exposes raw_contact_id as contact_id as well, so queries by contact id match,
        // there being one contact per raw contact.
        db.execSQL("CREATE VIEW data_view AS SELECT *, raw_contact_id AS contact_id FROM data");
        // The left joins keep a raw contact that has no name or photo row, with null in those
        // columns.
        db.execSQL("CREATE VIEW contacts_view AS SELECT r._id AS _id, n.data1 AS display_name, p._id AS photo_id"
                + " FROM raw_contacts r LEFT JOIN data n ON n.raw_contact_id = r._id AND n.mimetype = '"
                + StructuredName.CONTENT_ITEM_TYPE + "' LEFT JOIN data p ON p.raw_contact_id = r._id AND p.mimetype = '"
                + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String path = uri.getPath();
        // Any path under /contacts, with an id or more appended, goes to contacts_view with the
        // caller's selection unchanged.
        if (path.startsWith("/contacts"))
            return db.query("contacts_view", projection, selection, selectionArgs, null, null, sortOrder);
        // Only the email and phone paths filter by mimetype; any other path reads data_view with
        // the caller's selection as given.
        String kind = path.equals("/data/emails") ? Email.CONTENT_ITEM_TYPE
                : path.equals("/data/phones") ? Phone.CONTENT_ITEM_TYPE : null;
        if (kind == null)
            return db.query("data_view", projection, selection, selectionArgs, null, null, sortOrder);
        // The mimetype argument goes first because its placeholder comes first: selection
        // contact_id = ? with args {7} on /data/emails becomes mimetype = ? AND (contact_id = ?)
        // with args {the e-mail type, 7}.
        List<String> args = new ArrayList<>();
        args.add(kind);
        if (selectionArgs != null)
            args.addAll(Arrays.asList(selectionArgs));
        return db.query("data_view", projection, "mimetype = ?" + (selection == null ? "" : " AND (" + selection + ")"),
                args.toArray(new String[0]), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only /raw_contacts inserts into raw_contacts; any other URI writes a data row.
        String table = uri.getPath().equals("/raw_contacts") ? "raw_contacts" : "data";
        // account_name is the null-column argument, so the empty ContentValues from add still
        // inserts a row; the new row id is appended to the request URI.
        return ContentUris.withAppendedId(uri, db.insert(table, "account_name", values));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
