/*
 * Stream plumbing for downloads: copies an InputStream to an OutputStream or a file through 8 KB
 * buffers, closes resources while logging close failures instead of throwing them, and rejects
 * responses served as HTML. copyToFile creates the parent folders, opens the file and hands both
 * streams to copyAndClose, which closes both whether the copy succeeds or throws.
 */
package com.soldaria.yogacom.pro.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

public class StreamUtils {
    private static final String TAG = StreamUtils.class.getSimpleName();

    private StreamUtils() {
    }

    /**
     * Null entries are skipped by close, and one failing close does not stop the rest.
     */
    public static void closeAll(Closeable... resources) {
        for (Closeable resource : resources) {
            close(resource);
        }
    }

    public static void close(Closeable resource) {
        if (resource != null) {
            try {
                resource.close();
            } catch (IOException e) {
                Logger.error(TAG, "Error closing resource " + resource, e);
            }
        }
    }

    /**
     * Only the Content-Type is inspected, and only an exact, case-insensitive "text/html" fails. A
     * value with a parameter such as "text/html; charset=utf-8" passes, and so does a null type.
     */
    public static void checkResponse(HttpURLConnection connection) throws IOException {
        checkContentType(connection.getContentType());
    }

    private static void checkContentType(String contentType) throws IOException {
        if ("text/html".equalsIgnoreCase(contentType)) {
            throw new IOException("Response for request is invalid! May be Wi-fi network requires web authentication...");
        }
    }

    /**
     * Neither stream is closed here. That is why the final flush is required: bytes still held in
     * the BufferedOutputStream would otherwise never reach the underlying stream.
     */
    public static long copy(InputStream input, OutputStream output) throws IOException {
        if (input == null) {
            throw new IOException("Input stream is null!");
        }

        if (output == null) {
            throw new IOException("Output stream is null!");
        }

        input = new BufferedInputStream(input);
        output = new BufferedOutputStream(output);

        long totalBytes = 0;

        byte[] buffer = new byte[1024 * 8];

        int readBytes;
        // Each read may return up to 8192 bytes; a 20000-byte input could arrive as 8192, 8192 and
        // 3616, and the method would return 20000.
        while ((-1 != (readBytes = input.read(buffer)))) {
            output.write(buffer, 0, readBytes);
            totalBytes += readBytes;
        }
        output.flush();

        return totalBytes;
    }

    public static long copyAndClose(InputStream input, OutputStream output) throws IOException {
        try {
            return copy(input, output);
        } finally {
            // Closes the caller's original streams even if copy throws; on success the buffered
            // wrapper has already been flushed into them.
            closeAll(input, output);
        }
    }

    public static long copyToFile(InputStream input, File f) throws IOException {
        if (f == null) {
            throw new IllegalArgumentException("Output file is null!");
        }

        // Parent directories must exist before FileOutputStream can create the file. The input is
        // closed as well when the file cannot be opened.
        FileUtils.createDirectory(f.getParent());
        // If the file cannot be opened, the input is closed before the exception is rethrown.
        final OutputStream output;
        try {
            output = new FileOutputStream(f);
        } catch (IOException e) {
            closeAll(input);
            throw e;
        }
        return copyAndClose(input, output);
    }
}
