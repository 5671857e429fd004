/*
 * Each public method builds a one-line event string and passes it to track under the "Analytics"
 * tag. The string is a screen or action name, sometimes followed by an id, a flag or an elapsed
 * time. Screen views carry the "screen " prefix, and user actions are bare names. No state is kept
 * between calls, so the methods can be called in any order.
 */
package com.soldaria.yogacom.pro.app;

import android.content.Intent;

import com.soldaria.yogacom.pro.utils.Logger;

/**
 * Usage events. There is no analytics service to send them to: each one is handed to Logger,
 * which writes nothing.
 */
public class AnalyticsTracker {
    private static final String TAG = "Analytics";

    /**
     * The single exit for every event, so changing where events go means changing only this
     * method.
     */
    private void track(String event) {
        Logger.info(TAG, event);
    }

    public void setIntentData(Intent intent) {
        // Relies on Intent.toString, so the text follows Android's formatting; a null intent logs
        // "intent null".
        track("intent " + intent);
    }

    public void trackMainMenuScreen() {
        track("screen main_menu");
    }

    public void trackAppsBySportScreen() {
        track("screen apps_by_sport");
    }

    public void trackPosesTypeScreen() {
        track("screen poses_type");
    }

    public void trackPosesLevelScreen() {
        track("screen poses_level");
    }

    public void trackPosesAzScreen() {
        track("screen poses_az");
    }

    public void trackProgramsGoalsScreen() {
        track("screen programs_goals");
    }

    public void trackProgramsDurationScreen() {
        track("screen programs_duration");
    }

    public void trackProgramsFavoriteScreen() {
        track("screen programs_favorite");
    }

    public void trackProgramInfoOpened() {
        track("screen program_info");
    }

    public void trackOpenedPoseScreen() {
        track("screen pose");
    }

    public void emailSupport() {
        track("email_support");
    }

    public void moreApps() {
        track("more_apps");
    }

    public void facebookRegistrationInitiated() {
        track("facebook_registration_initiated");
    }

    public void facebookRegistrationCompleted(long elapsedMs) {
        // For example, 1500 becomes "facebook_registration_completed 1500ms".
        track("facebook_registration_completed " + elapsedMs + "ms");
    }

    public void registrationSkipped() {
        track("registration_skipped");
    }

    public void openPoses() {
        track("open_poses");
    }

    public void openPrograms() {
        track("open_programs");
    }

    public void programOpened(int programId) {
        track("program_opened " + programId);
    }

    public void programDownloaded(int programId) {
        track("program_downloaded " + programId);
    }

    public void programFavorite(int programId, boolean favorite) {
        // For example, programFavorite(7, true) logs "program_favorite 7 true".
        track("program_favorite " + programId + " " + favorite);
    }

    public void programInitiated(int programId) {
        track("program_initiated " + programId);
    }

    public void trackProgramFinished(int programId) {
        // Unlike its neighbours, the event name drops the "track" prefix the method carries.
        track("program_finished " + programId);
    }

    public void poseOpened(String resourceId) {
        track("pose_opened " + resourceId);
    }

    public void poseDownloadStarted(String resourceId) {
        track("pose_download_started " + resourceId);
    }

    public void poseDownloaded(String resourceId) {
        track("pose_downloaded " + resourceId);
    }

    public void poseWatched(String resourceId, boolean completed) {
        // For example, poseWatched("p1", false) logs "pose_watched p1 false".
        track("pose_watched " + resourceId + " " + completed);
    }
}
