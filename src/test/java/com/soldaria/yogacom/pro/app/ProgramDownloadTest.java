/*
 * Drives program downloads through the activity, the app's IntentServices and
 * DownloadServiceStandIn in place of DownloadManager. Each step clicks or broadcasts, idles the
 * main looper, then runs every started service synchronously with runStartedServices. completeAll
 * finishes the enqueued rows, and its completion broadcasts start the next services. Tests check
 * the rows enqueued, the stored program and pose flags, and whether the loading or the info
 * fragment is showing. One test swaps in OrderCheckingStandIn to check the stored state at each
 * enqueue.
 */
package com.soldaria.yogacom.pro.app;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.soldaria.yogacom.pro.DownloadServiceStandIn;
import com.soldaria.yogacom.pro.Jobs;
import com.soldaria.yogacom.pro.db.domain.Pose;
import com.soldaria.yogacom.pro.db.domain.Program;
import com.soldaria.yogacom.pro.provider.DbProviderHelper;
import com.soldaria.yogacom.pro.ui.ProgramInfoActivity;
import com.soldaria.yogacom.pro.ui.ProgramsActivity;
import com.soldaria.yogacom.pro.ui.fragments.ProgramInfoFragment;
import com.soldaria.yogacom.pro.ui.fragments.ProgramLoadingFragment;
import com.soldaria.yogacom.pro.utils.PoseResources;
import com.yoga.pro.google.paid.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadServiceStandIn.class)
public class ProgramDownloadTest {
    private Application app;
    private DbProviderHelper db;

    @Before
    public void setUp() {
        Jobs.freshProcess();
        // AsyncTask work runs at once on the calling thread, so it has finished when the test goes
        // on.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        db = DbProviderHelper.getInstance(app);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs every service the app has started since the last call, as Android would (the billing bind aside). */
    private void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = Jobs.nextStartedService()) != null) {
            // Only create() runs. onHandleIntent is called directly through reflection, so the
            // work happens on the test thread rather than on an IntentService worker thread, and
            // any service it starts is picked up by the next pass of the loop. Every started
            // component must be an IntentService, or the cast fails.
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            IntentService service = (IntentService) Robolectric.buildService(type.asSubclass(IntentService.class), intent).create().get();
            ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent));
        }
        // Delivers the broadcasts and posted work the services left behind.
        idle();
    }

    private List<Uri> downloads() {
        List<Uri> uris = new ArrayList<>();
        // An empty Query has no id or status filter, so this lists every row, finished ones
        // included, in enqueue order.
        Cursor cursor = ((DownloadManager) app.getSystemService(Application.DOWNLOAD_SERVICE)).query(new DownloadManager.Query());
        while (cursor.moveToNext()) {
            uris.add(Uri.parse(cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_URI))));
        }
        cursor.close();
        return uris;
    }

    /** Opens Morning Stretch and taps its download item; the started DownloadPrepareService has run. */
    private Activity startDownload() throws Exception {
        Activity info = Robolectric.buildActivity(ProgramInfoActivity.class, ProgramInfoActivity.createIntent(app, 1)).setup().get();
        idle();
        shadowOf(info).clickMenuItem(R.id.action_download);
        idle();
        // The loading fragment shows as soon as the menu item is tapped, before any service has
        // run.
        assertTrue(content(info) instanceof ProgramLoadingFragment);
        runStartedServices();
        return info;
    }

    private static Object content(Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.container_content);
    }

    @Test
    public void downloadEnqueuesMissingFilesShowsProgressAndEndsDownloaded() throws Exception {
        // The first pose's files are written, one byte each, so they already exist on disk. With
        // nothing on disk the closing test sees 20 rows; here only 13 are enqueued.
        for (Pose.PoseResourceFile file : PoseResources.getResourceFiles(app, db.getPosesByProgram(1).get(0))) {
            new File(file.localPath).getParentFile().mkdirs();
            Files.write(new File(file.localPath).toPath(), new byte[]{1});
        }
        Activity info = startDownload();

        List<Uri> uris = downloads();
        assertEquals(13, uris.size());
        for (Uri uri : uris) {
            // The fragment of each URL names the asana that OrderCheckingStandIn passes to
            // getPosesByAsana.
            assertTrue(uri.toString(), uri.getFragment().equals("3") || uri.getFragment().equals("111.1"));
        }
        assertFalse(db.getProgram(1).pending);
        assertTrue(content(info) instanceof ProgramLoadingFragment);
        // The loading view already shows a share before any row has progressed.
        assertTrue(Jobs.visibleTexts(info.findViewById(R.id.loading_view)).contains("35.00 %"));

        // completeAll fetches each row and broadcasts its completion; idling delivers those
        // broadcasts, and the services they start are then run.
        DownloadServiceStandIn.completeAll(app);
        idle();
        runStartedServices();

        for (Pose pose : db.getPosesByProgram(1)) {
            assertTrue(pose.name, pose.downloaded);
            // The resource file list is stored as JSON and read back with the app's Gson.
            for (Pose.PoseResourceFile file : pose.getResourceFiles(GsonFactory.createGson())) {
                assertTrue(file.localPath, file.downloaded && new File(file.localPath).isFile());
            }
        }
        Program program = db.getProgram(1);
        assertTrue(program.downloaded);
        assertFalse(program.downloading);
        assertTrue(content(info) instanceof ProgramInfoFragment);
    }

    @Test
    public void refreshOfADownloadedProgramEndsAtOnceAndFetchesOnlyADeletedFile() throws Exception {
        Activity info = startDownload();
        DownloadServiceStandIn.completeAll(app);
        idle();
        runStartedServices();
        assertTrue(db.getProgram(1).downloaded);

        // Tapping download on a downloaded program with all files present ends at once: nothing
        // stays downloading, DownloadCompleteReceiver is disabled and the notification opens the
        // list.
        shadowOf(info).clickMenuItem(R.id.action_download);
        idle();
        runStartedServices();
        assertFalse(db.getProgram(1).downloading);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, DownloadCompleteReceiver.class)));
        assertEquals(ProgramsActivity.class.getName(), clickNotification().getComponent().getClassName());
        assertTrue(content(info) instanceof ProgramInfoFragment);

        Pose pose = db.getPosesByProgram(1).get(0);
        String deleted = PoseResources.getLocalPath(app, pose, PoseResources.ResourceKind.IMAGE);
        assertTrue(new File(deleted).delete());
        int before = downloads().size();
        shadowOf(info).clickMenuItem(R.id.action_download);
        idle();
        runStartedServices();
        // Only the deleted image is enqueued again.
        assertEquals(before + 1, downloads().size());
        DownloadServiceStandIn.completeAll(app);
        idle();
        runStartedServices();
        assertTrue(new File(deleted).isFile());
        assertTrue(db.getProgram(1).downloaded);
        assertFalse(db.getProgram(1).downloading);
        assertTrue(content(info) instanceof ProgramInfoFragment);
    }

    @Test
    public void closingTheLoadingViewCancelsTheDownload() throws Exception {
        Activity info = startDownload();
        // With nothing on disk, program 1 enqueues 20 rows.
        assertEquals(20, downloads().size());

        info.findViewById(android.R.id.closeButton).performClick();
        idle();
        runStartedServices();

        assertEquals(0, downloads().size());
        assertFalse(db.getProgram(1).downloading);
        assertTrue(db.getProgramsByProcessing(true).isEmpty());
        assertTrue(content(info) instanceof ProgramInfoFragment);
    }

    @Test
    public void notificationClickOpensTheDownloadingProgramOrTheList() throws Exception {
        // No program is downloading, so the click opens the list.
        assertEquals(ProgramsActivity.class.getName(), clickNotification().getComponent().getClassName());

        Program calm = db.getProgram(3);
        db.updateProgram(calm, new Program.Builder(calm).setDownloading(true).build());
        // With only program 3 downloading, the click opens its info screen with id 3 and both
        // navigation flags set.
        Intent intent = clickNotification();
        assertEquals(ProgramInfoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(3, intent.getIntExtra("programId", -1));
        assertTrue(intent.getBooleanExtra("EXTRA_USE_BACK_AS_HOME", false));
        assertTrue(intent.getBooleanExtra("EXTRA_FORCE_UP_TASK_STACK", false));

        Program morning = db.getProgram(1);
        db.updateProgram(morning, new Program.Builder(morning).setDownloading(true).build());
        // Program 3 is still downloading, so with two programs downloading the click falls back to
        // the list.
        assertEquals(ProgramsActivity.class.getName(), clickNotification().getComponent().getClassName());
    }

    private Intent clickNotification() throws Exception {
        app.sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED));
        idle();
        runStartedServices();
        // Takes the next started activity from the shadow's queue, which removes it.
        return shadowOf(app).getNextStartedActivity();
    }

    /** Checks at each enqueue that the pose JSON is already stored and the program still pending. */
    @Implements(DownloadManager.class)
    public static class OrderCheckingStandIn extends DownloadServiceStandIn {
        /**
         * Static, so it outlives a test; the test that uses it clears it first.
         */
        static final List<String> checked = new ArrayList<>();

        @Implementation
        @Override
        protected long enqueue(DownloadManager.Request request) {
            Uri uri = ReflectionHelpers.getField(request, "mUri");
            DbProviderHelper db = DbProviderHelper.getInstance(RuntimeEnvironment.getApplication());
            boolean stored = false;
            // A URL counts as stored when some pose of the asana named by its fragment already
            // lists it in resourceFiles.
            for (Pose pose : db.getPosesByAsana(uri.getFragment())) {
                stored |= pose.resourceFiles != null && pose.resourceFiles.contains(uri.toString());
            }
            boolean pending = false;
            // At least one processing program must still be pending at enqueue time.
            for (Program program : db.getProgramsByProcessing(true)) {
                pending |= program.pending;
            }
            assertTrue(uri.toString(), stored && pending);
            checked.add(uri.toString());
            return super.enqueue(request);
        }
    }

    /**
     * Starts program 1 (20 rows), then starts program 3 by hand with downloading and pending set.
     * The 26 rows and 26 distinct checked URLs show that URLs both programs share are enqueued
     * once. The last six rows, in id order, all belong to asana 301.
     */
    @Test
    @Config(shadows = OrderCheckingStandIn.class)
    public void prepareStoresFilesBeforeEnqueueAndEnqueuesSharedUrlsOnce() throws Exception {
        OrderCheckingStandIn.checked.clear();
        startDownload();
        Program calm = db.getProgram(3);
        Program started = new Program.Builder(calm).setDownloading(true).setPending(true).build();
        db.updateProgram(calm, started);
        app.startService(DownloadPrepareService.createIntent(app, started));
        runStartedServices();

        List<Uri> uris = downloads();
        assertEquals(26, uris.size());
        assertEquals(26, OrderCheckingStandIn.checked.size());
        assertEquals(26, new HashSet<>(OrderCheckingStandIn.checked).size());
        Set<String> calmOnly = new HashSet<>();
        for (Uri uri : uris.subList(20, 26)) {
            calmOnly.add(uri.getFragment());
        }
        assertEquals(Collections.singleton("301"), calmOnly);
        // Preparation has cleared pending once its files were enqueued.
        assertFalse(db.getProgram(3).pending);
    }
}
