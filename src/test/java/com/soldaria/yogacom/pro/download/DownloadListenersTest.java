/*
 * Checks how DownloadEntry turns byte counts into progress and how the two listeners combine
 * entries. AbstractDownloadListener sums done and total bytes over all its named sources, counting
 * a file on disk as done, and finishes once each source completes. FilteredDownloadListener tracks
 * several URLs but reports only its main one.
 */
package com.soldaria.yogacom.pro.download;

import android.database.MatrixCursor;

import com.soldaria.yogacom.pro.Jobs;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static android.app.DownloadManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DownloadListenersTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        Jobs.freshProcess();
    }

    private static DownloadEntry entry(String uri, long done, long total, int reason) {
        MatrixCursor cursor = new MatrixCursor(new String[]{COLUMN_ID, COLUMN_URI, COLUMN_LOCAL_FILENAME, COLUMN_TITLE,
                COLUMN_STATUS, COLUMN_REASON, COLUMN_TOTAL_SIZE_BYTES, COLUMN_BYTES_DOWNLOADED_SO_FAR, COLUMN_MEDIA_TYPE});
        cursor.addRow(new Object[]{7L, uri, "/tmp/x.tmp", "Pose", STATUS_RUNNING, reason, total, done, null});
        cursor.moveToFirst();
        return new DownloadEntry(cursor);
    }

    @Test
    public void entryProgress() throws IOException {
        // 250 of 1000 gives 0.25; an unknown total of -1 and an empty 0 of 0 both give 0.
        assertEquals(0.25f, entry("u", 250, 1000, 0).getProgress(), 0f);
        assertEquals(0f, entry("u", 250, -1, 0).getProgress(), 0f);
        assertEquals(0f, entry("u", 0, 0, 0).getProgress(), 0f);
        File file = folder.newFile("photo_1.jpg");
        Files.write(file.toPath(), new byte[40]);
        // An entry for a file already on disk reports 1.
        DownloadEntry onDisk = new DownloadEntry(0, "u", file, null);
        assertEquals(1f, onDisk.getProgress(), 0f);
    }

    @Test
    public void abstractListenerSumsEverySourceAndFinishesWhenAllComplete() throws IOException {
        File done = folder.newFile("photo_1.jpg");
        Files.write(done.toPath(), new byte[1000]);
        Map<String, String> sources = new LinkedHashMap<String, String>();
        sources.put("photo", done.getPath());
        sources.put("voice", new File(folder.getRoot(), "asana_voice_1.mp3").getPath());
        sources.put("video", new File(folder.getRoot(), "1.mp4").getPath());
        final List<Object> events = new ArrayList<Object>();
        AbstractDownloadListener listener = new AbstractDownloadListener(sources) {
            @Override
            protected void onProgress(float total) {
                events.add(total);
            }

            @Override
            protected void onFinished() {
                events.add("finished");
            }
        };
        assertTrue(listener.isTracking("voice") && !listener.isTracking("other"));

        listener.update(entry("voice", 500, 1000, 0));
        // First event: photo's 1000 bytes on disk plus voice's 500 done, over 1000 + 1000 plus the
        // figure the listener counts for video before any entry for it arrives.
        assertEquals(Arrays.<Object>asList(1500f / (1000 + 1000 + 10485760)), events);
        listener.update(entry("video", 2000, 4000, 0));
        listener.update(entry("video", 1000, 4000, 0));
        listener.update(entry("voice", 5000, 1000, 0));
        // Video at 2000 of 4000 gives 3500 of 6000; the later, lower video count and the voice
        // count above its total add no event.
        assertEquals(Arrays.<Object>asList(1500f / (1000 + 1000 + 10485760), 3500f / 6000), events);

        listener.complete(entry("voice", 1000, 1000, 0));
        listener.complete(entry("video", 4000, 4000, 0));
        // Completing voice and video adds no event; finished comes only when photo completes too.
        assertEquals(2, events.size());
        listener.complete(entry("photo", 1000, 1000, 0));
        assertEquals("finished", events.get(2));
    }

    @Test
    public void filteredListenerTracksItsUrlsAndReportsTheMainOne() {
        final List<Float> progress = new ArrayList<Float>();
        // photo is the main URL; voice and muscle are only tracked, and video is not.
        FilteredDownloadListener listener = new FilteredDownloadListener("photo", Arrays.asList("voice", "muscle")) {
            @Override
            protected void onProgress(float value) {
                progress.add(value);
            }

            @Override
            public void complete(DownloadEntry entry) {
            }
        };
        assertTrue(listener.isTracking("photo") && listener.isTracking("voice") && listener.isTracking("muscle"));
        assertFalse(listener.isTracking("video"));
        // Voice is tracked but adds no event; photo's 30 of 40 reports 0.75.
        listener.update(entry("voice", 10, 20, 0));
        listener.update(entry("photo", 30, 40, 0));
        assertEquals(Arrays.asList(0.75f), progress);
    }
}
