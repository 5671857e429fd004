/*
 * Shows the start screen, which is either a Facebook login panel or, once the user has logged in
 * or chosen to skip, the dashboard with entries to poses and programs. The skip choice is held in
 * a field and saved both in the instance state and in the default shared preferences. The session
 * is the Facebook SDK's active session. updateLoginVisibility picks the panel; it runs at the end
 * of onCreate, after a skip, and from the session callback whenever the session opens or closes.
 */
package com.soldaria.yogacom.pro.ui;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.facebook.AppEventsLogger;
import com.facebook.LoggingBehavior;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.helpshift.Helpshift;
import com.sdk.SdkInitializer;
import com.soldaria.yogacom.pro.app.AnalyticsTracker;
import com.soldaria.yogacom.pro.app.YogaApplication;
import com.soldaria.yogacom.pro.utils.Logger;
import com.yoga.pro.google.paid.R;

import calligraphy.CalligraphyContextWrapper;

import java.util.HashMap;

public class DashboardActivity extends ToolbarActivity implements View.OnClickListener {
    public static final String TAG = DashboardActivity.class.getSimpleName();

    /**
     * One callback instance is registered with the active session while the activity is started
     * and is passed to every open request, so each state change re-runs updateLoginVisibility.
     */
    private Session.StatusCallback sessionCallback = new SessionStatusCallback();
    private AnalyticsTracker tracker;

    private boolean userSkippedLogin = false;
    /**
     * Wall-clock time in milliseconds when login was tapped; 0 means no sign-in timing is pending.
     */
    private long signInStart;

    private View loginLayout;
    private View dashboardLayout;

    @Override
    public void onCreate(Bundle bundle) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.soldaria.yogacom.pro.ui.DashboardActivity");
        super.onCreate(bundle);
        tracker = YogaApplication.from(this).getAnalyticsTracker();
        tracker.setIntentData(getIntent());

        // requestFeature has to come before setContentView, because Android refuses window
        // features once content is set.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        setContentView(R.layout.activity_dashboard);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
        }

        findViewById(R.id.facebook_login).setOnClickListener(this);
        findViewById(R.id.facebook_skip).setOnClickListener(this);
        findViewById(R.id.pose_layout).setOnClickListener(this);
        findViewById(R.id.program_layout).setOnClickListener(this);
        loginLayout = findViewById(R.id.login_layout);
        dashboardLayout = findViewById(R.id.dashboard_layout);

        // A saved bundle wins over preferences, so after recreation both the skip flag and any
        // pending sign-in start come from the instance state; on a fresh start only the flag is
        // read and signInStart stays 0.
        if (null != bundle) {
            signInStart = bundle.getLong("sign_in_start", 0);
            userSkippedLogin = bundle.getBoolean("user_skipped_login");
        } else {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DashboardActivity.this);
            userSkippedLogin = prefs.getBoolean("user_skipped_login", false);
        }
        // Facebook
        Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
        Session session = Session.getActiveSession();
        // A session is built only when none is active, first from the bundle and otherwise from
        // scratch. A session in CREATED_TOKEN_LOADED has a cached token, so it is opened at once
        // without a tap, and a returning user reaches the dashboard through the callback.
        if (session == null) {
            if (bundle != null) {
                session = Session.restoreSession(this, null, sessionCallback, bundle);
            }
            if (session == null) {
                session = new Session(this);
            }
            Session.setActiveSession(session);
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                session.openForRead(new Session.OpenRequest(this).setCallback(sessionCallback));
            }
        }

        updateLoginVisibility();
        AppEventsLogger.activateApp(this, getString(R.string.fb_app_id));
        tracker.trackMainMenuScreen();

        SdkInitializer.initialize(getApplicationContext());
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so Calligraphy can apply the font named by the fontPath
        // attribute.
        super.attachBaseContext(new CalligraphyContextWrapper(newBase, R.attr.fontPath));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the session in the bundle so that restoreSession in onCreate can rebuild it after
        // recreation.
        Session.saveSession(Session.getActiveSession(), outState);
        outState.putBoolean("user_skipped_login", userSkippedLogin);
        outState.putLong("sign_in_start", signInStart);
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.soldaria.yogacom.pro.ui.DashboardActivity");
        super.onStart();
        // Relies on the active session that onCreate sets when none exists; onStop removes the
        // callback, so panels are not updated while the activity is stopped.
        Session.getActiveSession().addCallback(sessionCallback);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Session.getActiveSession().removeCallback(sessionCallback);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_dasboard, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items are handled here only when the base class did not consume them. The method returns
        // true in every case, so an unknown id is logged as an error and then swallowed.
        if (!super.onOptionsItemSelected(item)) {
            switch (item.getItemId()) {
                case R.id.supportMenuItem:
                    tracker.emailSupport();
                    Helpshift.showConversation(this, new HashMap());
                    break;
                case R.id.promoMenuItem:
                    tracker.moreApps();
                    startActivity(new Intent(this, PromoActivity.class));
                    break;
                default:
                    Logger.error(null, null, new IllegalArgumentException("Undefined menu item"));
            }
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.facebook_login:
                tracker.facebookRegistrationInitiated();
                // updateLoginVisibility reports the time elapsed since this moment once the session
                // opens.
                signInStart = System.currentTimeMillis();
                Session session = Session.getActiveSession();
                // A session that is neither opened nor closed, such as a freshly created one, is
                // opened with the four read permissions; otherwise a new active session is opened
                // with the login UI allowed.
                if (!session.isOpened() && !session.isClosed()) {
                    session.openForRead(new Session.OpenRequest(this)
                            .setPermissions("public_profile", "email", "user_friends", "user_birthday")
                            .setCallback(sessionCallback));
                } else {
                    Session.openActiveSession(this, true, sessionCallback);
                }
                break;
            case R.id.facebook_skip:
                tracker.registrationSkipped();
                userSkippedLogin = true;
                // commit writes synchronously, so the skip survives a process restart and the next
                // fresh onCreate reads true.
                PreferenceManager
                        .getDefaultSharedPreferences(DashboardActivity.this)
                        .edit()
                        .putBoolean("user_skipped_login", true)
                        .commit();
                updateLoginVisibility();
                break;
            case R.id.pose_layout:
                tracker.openPoses();
                startActivity(new Intent(this, PosesActivity.class)
                        .putExtra("view_poses", true));
                break;
            case R.id.program_layout:
                tracker.openPrograms();
                startActivity(new Intent(this, ProgramsActivity.class));
                break;
        }
    }

    private void updateLoginVisibility() {
        Session session = Session.getActiveSession();
        // The skip flag overrides the session: a user who skipped sees the dashboard even when the
        // session is closed.
        if (userSkippedLogin) {
            loginLayout.setVisibility(View.GONE);
            dashboardLayout.setVisibility(View.VISIBLE);
            setActionBarVisible(true);
        } else {
            if (session.isOpened()) {
                loginLayout.setVisibility(View.GONE);
                dashboardLayout.setVisibility(View.VISIBLE);
                setActionBarVisible(true);
                // signInStart is 0 unless login was tapped in this instance or restored from saved
                // state, and goes back to 0 once the completion is reported.
                if(signInStart > 0) {
                    // Example: login tapped at 1000 ms and session opened at 4500 ms reports 3500
                    // ms.
                    tracker.facebookRegistrationCompleted(System.currentTimeMillis() - signInStart);
                    signInStart = 0;
                }
            } else {
                loginLayout.setVisibility(View.VISIBLE);
                dashboardLayout.setVisibility(View.GONE);
                setActionBarVisible(false);
            }
        }
    }

    private void setActionBarVisible(boolean visible) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (visible) {
                actionBar.show();
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.soldaria.yogacom.pro.ui.DashboardActivity");
        super.onResume();
    }

    // FACEBOOK

    private class SessionStatusCallback implements Session.StatusCallback {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            // Intermediate states such as OPENING are ignored. Only opened and closed states
            // refresh the panels, so a failed or cancelled login ends on the login panel unless
            // the user skipped.
            if (state.isOpened() || state.isClosed()) {
                updateLoginVisibility();
            }
        }
    }
}
