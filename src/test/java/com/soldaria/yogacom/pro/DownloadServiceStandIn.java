/*
 * Keeps a static table of download rows keyed by a rising id and answers DownloadManager calls
 * from it: enqueue adds a pending row, query copies matching rows into a cursor, and remove drops
 * rows. The static progress and completeAll helpers let a test move rows to running, successful or
 * failed, and tell the app. Every access holds the lock on ROWS. rows() empties the table when the
 * test application changes, while lastId keeps counting.
 */
package com.soldaria.yogacom.pro;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.soldaria.yogacom.pro.utils.StreamUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import content.ContentServer;

import static android.app.DownloadManager.*;

/**
 * Plays the system download service. As the DownloadManager shadow
 * (@Config(shadows = DownloadServiceStandIn.class)) it keeps requests as rows with the columns the
 * app reads; Robolectric's own shadow has no media type and no status filter. completeAll fetches
 * every pending request from the content stand-in into its destination, then broadcasts
 * ACTION_DOWNLOAD_COMPLETE with its id.
 */
@Implements(DownloadManager.class)
public class DownloadServiceStandIn {
    /**
     * Row arrays hold these columns at the same indexes: 0 id, 1 URI, 2 local path, 3 title, 4
     * status, 5 reason, 6 total bytes, 7 bytes so far, 8 media type.
     */
    private static final String[] COLUMNS = {COLUMN_ID, COLUMN_URI, COLUMN_LOCAL_FILENAME, COLUMN_TITLE, COLUMN_STATUS,
            COLUMN_REASON, COLUMN_TOTAL_SIZE_BYTES, COLUMN_BYTES_DOWNLOADED_SO_FAR, COLUMN_MEDIA_TYPE};
    /**
     * Sorted by id, so an unfiltered query lists rows in enqueue order.
     */
    private static final Map<Long, Object[]> ROWS = new TreeMap<Long, Object[]>();
    /**
     * Query cursors watch this URI and progress notifies it, so an observer of a returned cursor
     * hears of progress.
     */
    private static final Uri CHANGES = Uri.parse("content://downloads/my_downloads");
    private static Application owner;
    /**
     * Never reset, so ids stay unique across the tests of one JVM.
     */
    private static long lastId;

    /** The rows of the running test's application; a new test starts with none. */
    private static Map<Long, Object[]> rows() {
        if (owner != RuntimeEnvironment.getApplication()) {
            owner = RuntimeEnvironment.getApplication();
            ROWS.clear();
        }
        return ROWS;
    }

    @Implementation
    protected long enqueue(final DownloadManager.Request request) {
        final Uri uri = ReflectionHelpers.getField(request, "mUri");
        final Uri destination = ReflectionHelpers.getField(request, "mDestinationUri");
        final CharSequence title = ReflectionHelpers.getField(request, "mTitle");
        synchronized (ROWS) {
            // ++lastId runs before the array is built, so the key and column 0 get the same new
            // id: after id 4 both are 5. A total of -1 means the size is not known yet. The
            // request must carry a URI and a destination, or this throws NullPointerException.
            rows().put(++lastId, new Object[]{lastId, uri.toString(), destination.getPath(), title == null ? null : title.toString(),
                    STATUS_PENDING, 0, -1L, 0L, null});
            return lastId;
        }
    }

    @Implementation
    protected int remove(final long... ids) {
        int removed = 0;
        synchronized (ROWS) {
            for (final long id : ids) {
                // A missing id counts zero, so remove(3, 3, 9) with only row 3 stored returns 1.
                removed += rows().remove(id) == null ? 0 : 1;
            }
        }
        return removed;
    }

    @Implementation
    protected Cursor query(final DownloadManager.Query query) {
        final long[] ids = ReflectionHelpers.getField(query, "mIds");
        final Integer statuses = ReflectionHelpers.getField(query, "mStatusFlags");
        final MatrixCursor cursor = new MatrixCursor(COLUMNS);
        synchronized (ROWS) {
            for (final Object[] row : rows().values()) {
                // A null id list or status mask means no filter. Statuses are bit flags, so a mask
                // of STATUS_PENDING | STATUS_RUNNING matches rows in either state.
                if ((ids == null || contains(ids, (Long) row[0])) && (statuses == null || (statuses & (Integer) row[4]) != 0)) {
                    cursor.addRow(row);
                }
            }
        }
        cursor.setNotificationUri(RuntimeEnvironment.getApplication().getContentResolver(), CHANGES);
        return cursor;
    }

    /** Marks the request for the URI running with so many bytes of the total, as the service reports progress. */
    public static void progress(final Context context, final String uri, final long soFar, final long total) {
        synchronized (ROWS) {
            for (final Object[] row : rows().values()) {
                // Every row with that URI is updated, since enqueue accepts the same URI more than
                // once.
                if (row[1].equals(uri)) {
                    row[4] = STATUS_RUNNING;
                    row[6] = total;
                    row[7] = soFar;
                }
            }
        }
        context.getContentResolver().notifyChange(CHANGES, null);
    }

    /** Downloads every pending or running request; a server error marks it failed with the HTTP code as reason. */
    public static void completeAll(final Context context) throws IOException {
        // The request URIs are served by ContentServer, so it must be running before any
        // connection opens.
        ContentServer.start();
        final ArrayList<Object[]> pending = new ArrayList<Object[]>();
        // Pending rows are collected under the lock and the HTTP work runs outside it. The
        // collected arrays are the same objects as in the table, so the writes below change what
        // later queries see.
        synchronized (ROWS) {
            for (final Object[] row : rows().values()) {
                if (row[4].equals(STATUS_PENDING) || row[4].equals(STATUS_RUNNING)) {
                    pending.add(row);
                }
            }
        }
        for (final Object[] row : pending) {
            final HttpURLConnection connection = (HttpURLConnection) new URL((String) row[1]).openConnection();
            final int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                final File file = new File((String) row[2]);
                StreamUtils.copyToFile(connection.getInputStream(), file);
                // Total and so-far both take the file size, so the row reads as fully done.
                row[6] = row[7] = file.length();
                row[8] = connection.getContentType();
            }
            row[4] = code == HttpURLConnection.HTTP_OK ? STATUS_SUCCESSFUL : STATUS_FAILED;
            // For example a 404 leaves STATUS_FAILED with reason 404, while a 200 leaves reason 0.
            row[5] = code == HttpURLConnection.HTTP_OK ? 0 : code;
            connection.disconnect();
            // Sent for success and failure alike; the cast unboxes the id so putExtra(String,
            // long) is chosen.
            context.sendBroadcast(new Intent(ACTION_DOWNLOAD_COMPLETE).putExtra(EXTRA_DOWNLOAD_ID, (long) (Long) row[0]));
        }
    }

    private static boolean contains(final long[] ids, final long id) {
        for (final long each : ids) {
            if (each == id) {
                return true;
            }
        }
        return false;
    }
}
