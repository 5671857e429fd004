/*
 * Holds one download's state, read either from a DownloadManager cursor row or from a file on disk
 * with a caller-given id. Downloader stores these per source URI and passes them to listeners.
 * Listeners can read getProgress as a fraction, and toString turns the reason code into text
 * through ErrorMessages.
 */
package com.soldaria.yogacom.pro.download;

import android.app.DownloadManager;
import android.database.Cursor;

import java.io.File;

import static com.soldaria.yogacom.pro.utils.CursorUtils.getInt;
import static com.soldaria.yogacom.pro.utils.CursorUtils.getLong;
import static com.soldaria.yogacom.pro.utils.CursorUtils.getString;

public class DownloadEntry {
    /**
     * Downloader keeps 0 here for an entry built from disk that DownloadManager has not enqueued
     * yet.
     */
    public final long downloadId;
    public final String uri;
    public final String localFilename;
    public final long totalSize;
    public final long bytesSoFar;
    public final int status;
    public final int reason;
    public final String title;
    /**
     * The only field that is not final, so it can be changed after construction.
     */
    public String mediaType;

    /**
     * Reads the row at the cursor's current position, so the caller must first move the cursor
     * onto a row, as restoreQueue, drainCursor and queryEntry do.
     */
    public DownloadEntry(final Cursor cursor) {
        downloadId = getLong(cursor, DownloadManager.COLUMN_ID);
        bytesSoFar = getLong(cursor, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
        totalSize = getLong(cursor, DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
        uri  = getString(cursor, DownloadManager.COLUMN_URI);
        localFilename = getString(cursor, DownloadManager.COLUMN_LOCAL_FILENAME);
        status = getInt(cursor, DownloadManager.COLUMN_STATUS);
        reason = getInt(cursor, DownloadManager.COLUMN_REASON);
        title = getString(cursor, DownloadManager.COLUMN_TITLE);
        mediaType = getString(cursor, DownloadManager.COLUMN_MEDIA_TYPE);
    }

    /**
     * Describes a file on disk. Both sizes are the file length, so an existing file reads as
     * complete and successful; a file not there yet is pending. Reason -1 is reported as "No
     * error".
     */
    @Deprecated
    DownloadEntry(final long downloadId,
                  final String uri,
                  final File targetFile,
                  final String title) {
        this.downloadId = downloadId;
        this.uri = uri;
        this.title = title;

        status = targetFile.exists() ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_PENDING;
        localFilename = targetFile.getAbsolutePath();
        totalSize = targetFile.length();
        bytesSoFar = targetFile.length();
        reason = -1;
    }

    public float getProgress() {
        // A total of 0 or below gives 0 instead of dividing; for example, 250 of 1000 bytes gives
        // 0.25.
        return totalSize > 0 ? (float) bytesSoFar / totalSize : 0;
    }

    public boolean matchesUri(String uri) {
        // Exact, case-sensitive comparison of the stored uri against the argument.
        return this.uri.equals(uri);
    }

    @Override
    public String toString() {
        // Prints only the source, the reason with its message and the two byte counts; id, status,
        // file name and title are left out.
        return "[ DownloadEntry"
                + " " + "sourceUrl: " + uri
                + " " + "errorReason: " + reason
                + " " + "errorMessage: " + ErrorMessages.describeError(reason)
                + " " + "totalBytes: " + totalSize
                + " " + "downloadedBytes: " + bytesSoFar
                + " " + "]";
    }

    private static class ErrorMessages {
        /**
         * Maps a DownloadManager ERROR_ code to a short label. Both 0 and -1 read as no error, and
         * any other value falls to "Unknown error".
         */
        static String describeError(int errorCode) {
            String errorMessage;
            switch (errorCode) {
                case DownloadManager.ERROR_CANNOT_RESUME:
                    errorMessage = "Cannot resume downloading";
                    break;
                case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                    errorMessage = "Device not found";
                    break;
                case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                    errorMessage = "File already exists";
                    break;
                case DownloadManager.ERROR_FILE_ERROR:
                    errorMessage = "File error";
                    break;
                case DownloadManager.ERROR_HTTP_DATA_ERROR:
                    errorMessage = "HTTP data error";
                    break;
                case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                    errorMessage = "Insufficient space";
                    break;
                case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                    errorMessage = "Too many redirects";
                    break;
                case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                    errorMessage = "Unhandled HTTP code";
                    break;
                case 0:
                    errorMessage = "No error";
                    break;
                case -1:
                    errorMessage = "No error";
                    break;
                default:
                    errorMessage = "Unknown error";
                    break;
            }
            return errorMessage;
        }
    }
}
