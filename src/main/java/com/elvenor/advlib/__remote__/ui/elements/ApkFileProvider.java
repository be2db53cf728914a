/*
 * A ContentProvider that serves downloaded APK files from the app's files directory, read-only,
 * through content URIs. getUri builds a URI whose authority is the package name plus ".advlib.apk"
 * and whose path is the file's name. openFile maps that name back to a file in getFilesDir(). Only
 * opening files and getType do anything; query, insert, delete and update do nothing.
 */
package com.elvenor.advlib.__remote__.ui.elements;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Lends a downloaded APK from the app's files to the package installer through a content URI, as
 * from Android 7 on no file URI may leave the app. The installer reads it with the read grant of
 * the install intent.
 */
public class ApkFileProvider extends ContentProvider {
    private static final String APK_TYPE = "application/vnd.android.package-archive";

    /**
     * @return the content URI of the file at path, which lies in the app's files
     */
    public static Uri getUri(Context context, String path) {
        return new Uri.Builder().scheme("content").authority(context.getPackageName() + ".advlib.apk")
                .appendPath(new File(path).getName()).build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // only the last segment is taken, so the file stays in the app's files
        File file = new File(getContext().getFilesDir(), new File(uri.getPath()).getName());
        // MODE_READ_ONLY lets the reader read the file but never write it, whatever mode it asks
        // for.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // Every URI gets the package-archive type, so only APK files should be served here.
        return APK_TYPE;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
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
