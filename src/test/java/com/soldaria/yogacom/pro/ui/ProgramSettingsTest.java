/*
 * Robolectric tests for the program settings screens: the main settings list opened from the
 * player, and the details list opened from its rows. Each test taps rows through clickRow, which
 * returns the next activity the application saw started. It then checks either that intent or the
 * flags and strings saved in the PROGRAM_SETTINGS_PREFERENCE file.
 */
package com.soldaria.yogacom.pro.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.soldaria.yogacom.pro.DownloadServiceStandIn;
import com.soldaria.yogacom.pro.Jobs;
import com.yoga.pro.google.paid.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadServiceStandIn.class)
public class ProgramSettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The file the settings screens write, read back after each tap.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("PROGRAM_SETTINGS_PREFERENCE", Context.MODE_PRIVATE);

    @Before
    public void setUp() {
        Jobs.freshProcess();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void settingsFromThePlayerListFourRowsSaveSwitchesAndOpenMusicOrDetails() {
        Activity player = Robolectric.buildActivity(ProgramPosesActivity.class, ProgramPosesActivity.createIntent(app, 1)).setup().get();
        idle();
        player.getActionBar().getCustomView().findViewById(R.id.btn_settings).performClick();
        // The settings button starts ProgramSettingsActivity for result, and that same intent is
        // used to build the settings screen.
        Intent intent = shadowOf(player).getNextStartedActivityForResult().intent;
        assertEquals(ProgramSettingsActivity.class.getName(), intent.getComponent().getClassName());
        ListView list = list(Robolectric.buildActivity(ProgramSettingsActivity.class, intent).setup().get(), R.id.listView);

        // Row order is fixed: 0 music, 1 video in program, 2 teacher voice, 3 name voicing; the
        // clicks below rely on these positions.
        assertEquals(titles(R.string.choose_music, R.string.video_in_program, R.string.teacher_voice, R.string.voice_name_of_poses),
                Jobs.visibleTexts(list));
        Switch teacher = (Switch) list.getChildAt(2).findViewById(R.id.switchView);
        assertEquals(View.VISIBLE, teacher.getVisibility());
        teacher.performClick();
        assertTrue(prefs.getBoolean("TEACHER_VOICE.checked", false));

        // Rows 0 and 3 open sub-screens instead of toggling a switch.
        assertEquals(ProgramSettingsMusicActivity.class.getName(), clickRow(list, 0).getComponent().getClassName());
        assertEquals(ProgramSettingsDetailsActivity.class.getName(), clickRow(list, 3).getComponent().getClassName());

        // Gives row 0 the teacher voice row's view to reuse; the adapter has to hide the switch
        // that view carried, or the music row would show one.
        View recycledSwitchRow = list.getAdapter().getView(0, list.getChildAt(2), list);
        assertEquals(View.GONE, recycledSwitchRow.findViewById(R.id.switchView).getVisibility());
    }

    @Test
    public void detailsSaveNameVoicingChoiceAndVideoInProgramSwitch() {
        // Built without an intent and used only to get the details intents from its rows.
        ListView settings = list(Robolectric.buildActivity(ProgramSettingsActivity.class).setup().get(), R.id.listView);

        ListView voicing = list(Robolectric.buildActivity(ProgramSettingsDetailsActivity.class, clickRow(settings, 3)).setup().get(),
                R.id.program_settings_details_list);
        // Three name voicing choices: row 0 stores an empty value, row 1 stores lang and row 2
        // stores san.
        assertEquals(3, voicing.getChildCount());
        String[] saved = {"", "lang", "san"};
        // Clicked from row 2 down, so the last choice is row 0; the arrow then marks row 0 and no
        // longer row 2, which was chosen earlier.
        for (int i = 2; i >= 0; i--) {
            clickRow(voicing, i);
            assertEquals(saved[i], prefs.getString("POSE_NAME_VOICING", null));
        }
        assertEquals(View.VISIBLE, voicing.getChildAt(0).findViewById(R.id.arrow).getVisibility());
        assertEquals(View.INVISIBLE, voicing.getChildAt(2).findViewById(R.id.arrow).getVisibility());

        // Row 1 of the same settings list opens the details screen for the video switch.
        ListView video = list(Robolectric.buildActivity(ProgramSettingsDetailsActivity.class, clickRow(settings, 1)).setup().get(),
                R.id.program_settings_details_list);
        assertEquals(app.getString(R.string.video_in_program), ((TextView) video.getChildAt(0).findViewById(R.id.item_title)).getText());
        video.getChildAt(0).findViewById(R.id.switchView).performClick();
        assertTrue(prefs.getBoolean("VIDEO_DETAILS_IN_PROGRAM.checked", false));
    }

    private List<String> titles(int... ids) {
        List<String> titles = new ArrayList<>();
        for (int id : ids) {
            titles.add(app.getString(id));
        }
        return titles;
    }

    /**
     * Idles first so the screen's posted setup has run before its list is looked up.
     */
    private static ListView list(Activity activity, int id) {
        idle();
        return (ListView) activity.findViewById(id);
    }

    /** Taps a row; returns the activity this started, if any. */
    private static Intent clickRow(ListView list, int position) {
        // Reads from the application's shadow, which collects every started activity, so starts
        // from any screen are seen; it is null if nothing was started.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
