/*
 * Robolectric tests of how PoseResources builds, for a pose read from the database, the server URL
 * and the local file path of each resource kind. They also check that the list of files a download
 * fetches agrees with the URL-to-path map. Each path is checked twice: the remote side as SERVER
 * plus a relative path, the local side as getBaseDir plus the same relative path. The cases cover
 * a plain pose, a pose whose files include a music track and no muscle image, a German
 * large-screen configuration, and both storage states that decide the base directory.
 */
package com.soldaria.yogacom.pro.utils;

import android.app.Application;
import android.os.Environment;

import com.soldaria.yogacom.pro.Jobs;
import com.soldaria.yogacom.pro.db.domain.Pose;
import com.soldaria.yogacom.pro.provider.DbProviderHelper;
import com.soldaria.yogacom.pro.utils.PoseResources.ResourceKind;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import static com.soldaria.yogacom.pro.utils.PoseResources.*;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PoseResourcesTest {
    /**
     * Every remote path must start with this prefix; the same relative path under getBaseDir gives
     * the local file.
     */
    private static final String SERVER = "http://content.example/yoga";
    private Application app;

    @Before
    public void setUp() {
        Jobs.freshProcess();
        app = RuntimeEnvironment.getApplication();
    }

    private Pose pose(String identifier) {
        return DbProviderHelper.getInstance(app).getPoseByIdentifier(identifier);
    }

    private void assertPaths(String path, String remote, String local) {
        assertEquals(SERVER + path, remote);
        assertEquals(getBaseDir(app) + path, local);
    }

    private void assertPaths(String path, Pose pose, ResourceKind kind) {
        assertPaths(path, getRemotePath(app, pose, kind), getLocalPath(app, pose, kind));
    }

    /** The files a program download fetches are the ones the pose screen and player read. */
    private Map<String, String> assertFilesMatchMap(Pose pose) {
        Map<String, String> map = getResourceMap(app, pose);
        Pose.PoseResourceFile[] files = getResourceFiles(app, pose);
        for (Pose.PoseResourceFile file : files) {
            // Every file a download fetches must map, by its URL, to the same local path that the
            // map gives.
            assertEquals(map.get(file.url), file.localPath);
        }
        // The map holds exactly one more entry than the download list; in pathsPerKind that is 8
        // entries against 7 files.
        assertEquals(files.length + 1, map.size());
        return map;
    }

    @Test
    public void pathsPerKind() {
        Pose pose = pose("111.1");
        // The program voice name is set on the pose in memory, and its path uses that file name
        // unchanged under the language's voice folder.
        pose.programPoseVoice = "program_voice_3.mp3";
        // By default photos come from the wp8 set and videos from win8.
        assertPaths("/content_v2/wp8/photo/photo_111.1.jpg", getRemoteImagePath(app, pose), getLocalImagePath(app, pose));
        assertPaths("/content_v2/win8/video/111.1.mp4", getRemoteVideoPath(app, pose), getLocalVideoPath(app, pose));
        assertPaths("/content_common/muscles/muscle_111.1.jpg", pose, ResourceKind.MUSCLE_IMAGE);
        assertPaths("/content_common/voice/en/asana_voice_111.1.mp3", pose, ResourceKind.TEACHER_VOICE);
        assertPaths("/content_common/voice/en/asana_english_111.1.mp3", pose, ResourceKind.NAME_VOICE);
        assertPaths("/content_common/voice/en/asana_sanskrit_111.1.mp3", pose, ResourceKind.SANSKRIT_NAME_VOICE);
        assertPaths("/content_common/voice/en/program_voice_3.mp3", pose, ResourceKind.PROGRAM_TEACHER_VOICE);
        assertEquals(8, assertFilesMatchMap(pose).size());
    }

    @Test
    public void breathingPoseGetsItsBreathingVideoAndNoMuscleImage() {
        Pose pose = pose("301");
        assertPaths("/content_v2/win8/video/301.mp4", getRemoteVideoPath(app, pose), getLocalVideoPath(app, pose));
        // The comparison is ordered, so the map must iterate in exactly this order; no muscle
        // image is listed, and a music track is.
        assertEquals(Arrays.asList(SERVER + "/content_v2/wp8/photo/photo_301.jpg",
                SERVER + "/content_common/voice/en/asana_english_301.mp3",
                SERVER + "/content_common/voice/en/asana_sanskrit_301.mp3",
                SERVER + "/content_common/voice/en/asana_voice_301.mp3",
                SERVER + "/content_v2/win8/video/301.mp4",
                SERVER + "/content_common/music/Calm_Sea.mp3"), new ArrayList<String>(assertFilesMatchMap(pose).keySet()));
    }

    @Test
    @Config(qualifiers = "de-large")
    public void voicesFollowTheLanguageAndLargeScreensGetTheLargePhotos() {
        Pose pose = pose("1");
        assertPaths("/content_common/voice/de/asana_voice_1.mp3", pose, ResourceKind.TEACHER_VOICE);
        // Large screens take photos from win8/photo instead of wp8/photo, while voices come from
        // voice/de.
        assertPaths("/content_v2/win8/photo/photo_1.jpg", getRemoteImagePath(app, pose), getLocalImagePath(app, pose));
        assertFilesMatchMap(pose);
    }

    @Test
    public void filesLiveBesideTheExternalFilesWhenMountedElseInTheCache() {
        // With external storage removed the files go to the app's cache directory; once it is
        // mounted they go to the parent of the external files directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals(app.getCacheDir().getAbsolutePath(), getBaseDir(app));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(app.getExternalFilesDir(null).getParentFile().getAbsolutePath(), getBaseDir(app));
    }
}
