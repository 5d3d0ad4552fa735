// Stand-in for the host's media store (the "media" content provider that Android has and Robolectric
// lacks): images and their rows as the test makes them, queried, inserted (the camera's new row)
// and deleted as the app does; sounds that the scanner has read, with their length, and the built-in
// notification sounds with their titles.
package com.alrira.nkglink;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaStoreStandIn extends ContentProvider {
    private final List<Object[]> images = new ArrayList<>();  // {_id, _data, orientation}
    private final List<Object[]> sounds = new ArrayList<>();  // {_id, _data, title, duration, mime_type, notification}
    private long nextId = 1;

    /** Puts a new, empty media store in the host's place. */
    public static MediaStoreStandIn install() {
        return Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
    }

    /** A sound file that the media scanner has read, with its length. */
    public void addSound(String path, long milliseconds) {
        sounds.add(new Object[] {nextId++, path, "", Long.toString(milliseconds), "audio/amr", false});
    }

    /** A notification sound that the host has built in (on its internal volume). */
    public void addNotificationSound(String path, String title) {
        sounds.add(new Object[] {nextId++, path, title, "", "", true});
    }

    /** Adds an image file as the media scanner would, and returns its row's uri. */
    public Uri addImage(String path) {
        images.add(new Object[] {nextId, path, 0});
        return ContentUris.withAppendedId(MediaStore.Images.Media.INTERNAL_CONTENT_URI, nextId++);
    }

    /** The camera app wrote the picture of the row at the uri to the path. */
    public void setPath(Uri uri, String path) {
        row(ContentUris.parseId(uri))[1] = path;
    }

    public boolean has(String path) {
        for (Object[] image : images)
            if (image[1].equals(path))
                return true;
        return false;
    }

    private Object[] row(long id) {
        for (Object[] image : images)
            if ((long) image[0] == id)
                return image;
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        if (uri.getPath().contains("/audio/")) {
            for (Object[] sound : sounds)
                if (selectionArgs == null ? (boolean) sound[5] && uri.equals(MediaStore.Audio.Media.INTERNAL_CONTENT_URI)
                        : sound[1].toString().equalsIgnoreCase(selectionArgs[0]))  // the notification list, or one file
                    cursor.addRow(values(projection, sound, MediaStore.Audio.AudioColumns._ID, MediaStore.Audio.AudioColumns.DATA,
                            MediaStore.Audio.AudioColumns.TITLE, MediaStore.Audio.AudioColumns.DURATION, "mime_type"));
            return cursor;
        }
        for (Object[] image : images)
            if (!uri.getLastPathSegment().matches("\\d+") || (long) image[0] == ContentUris.parseId(uri))
                cursor.addRow(values(projection, image, MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA,
                        MediaStore.Images.ImageColumns.ORIENTATION));
        return cursor;
    }

    /** The row's values in the order of the columns asked ("" for a column it lacks). */
    private static Object[] values(String[] projection, Object[] row, String... columns) {
        Object[] values = new Object[projection.length];
        for (int i = 0; i < values.length; i++) {
            int column = Arrays.asList(columns).indexOf(projection[i]);
            values[i] = column < 0 ? "" : row[column];
        }
        return values;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return addImage("");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        long id = Long.parseLong(selection.substring(selection.indexOf('=') + 1));
        return images.remove(row(id)) ? 1 : 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return "image/*";
    }
}
