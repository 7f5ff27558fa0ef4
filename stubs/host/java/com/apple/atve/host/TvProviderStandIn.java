/*
 * Stand-in for the TV system's own TV provider (content provider android.media.tv, part of the TV's
 * OS, not of this app): a plain ContentProvider keeping channel, preview program and Watch Next rows
 * in memory, with channel logos as files in the cache folder. Rows are browsable unless a change
 * says otherwise, as the system leaves them until the user hides one. Selections and sort orders are
 * not read; the app passes none.
 */
package com.apple.atve.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class TvProviderStandIn extends ContentProvider {

    /** Rows by table (the URI's first path segment: channel, preview_program, watch_next_program) and id. */
    private final Map<String, TreeMap<Long, ContentValues>> mTables = new HashMap<>();
    private long mNextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    private TreeMap<Long, ContentValues> table(Uri uri) {
        return mTables.computeIfAbsent(uri.getPathSegments().get(0), name -> new TreeMap<>());
    }

    /** The row id a URI names (content://android.media.tv/table/id), or null for the whole table. */
    private static Long rowId(Uri uri) {
        return (uri.getPathSegments().size() > 1) ? ContentUris.parseId(uri) : null;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        long id = mNextId++;
        row.put(TvContract.BaseTvColumns._ID, id);
        if (!row.containsKey(TvContract.PreviewPrograms.COLUMN_BROWSABLE)) {
            row.put(TvContract.PreviewPrograms.COLUMN_BROWSABLE, 1);
        }
        table(uri).put(id, row);
        return ContentUris.withAppendedId(uri, id);
    }

    /**
     * Reads one row or a whole table; the preview programs of one channel with the URI's channel
     * parameter. Without a projection, the columns are those the rows hold.
     */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        Long id = rowId(uri);
        String channel = uri.getQueryParameter(TvContract.PARAM_CHANNEL);
        List<ContentValues> rows = new ArrayList<>();
        for (ContentValues row : table(uri).values()) {
            if ((id == null || id.equals(row.getAsLong(TvContract.BaseTvColumns._ID)))
                    && (channel == null || channel.equals(row.getAsString(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID)))) {
                rows.add(row);
            }
        }
        if (projection == null) {
            Set<String> columns = new LinkedHashSet<>();
            for (ContentValues row : rows) {
                columns.addAll(row.keySet());
            }
            projection = columns.toArray(new String[0]);
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues row : rows) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    /** Changes one row; the row id stays. */
    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues row = table(uri).get(rowId(uri));
        if (row == null) {
            return 0;
        }
        long id = row.getAsLong(TvContract.BaseTvColumns._ID);
        row.putAll(values);
        row.put(TvContract.BaseTvColumns._ID, id);
        return 1;
    }

    /** Deletes one row. */
    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        return (table(uri).remove(rowId(uri)) != null) ? 1 : 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** The logo of a channel (content://android.media.tv/channel/id/logo), read or written. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File logo = new File(getContext().getCacheDir(), "channel-logo-" + uri.getPathSegments().get(1) + ".png");
        return ParcelFileDescriptor.open(logo, ParcelFileDescriptor.parseMode(mode));
    }
}
