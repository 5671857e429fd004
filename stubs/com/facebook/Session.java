// Stand-in for the Facebook SDK 3.x com.facebook.Session (the sign-in service can't be reached from
// here): opening for read succeeds at once, turns the session OPENED and calls its callbacks.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class Session {

    private static final String STATE_KEY = "com.facebook.Session.state";
    private static Session activeSession;

    private final List<StatusCallback> callbacks = new ArrayList<>();
    private SessionState state = SessionState.CREATED;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class OpenRequest {
        private StatusCallback callback;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }

        public OpenRequest setPermissions(String... permissions) {
            return this;
        }
    }

    public Session(Context context) {
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    /**
     * When allowLoginUI is false and no token is cached, the SDK returns null and sets no active
     * session; this stub always sets and returns a new CREATED session.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = new Session(activity);
        setActiveSession(session);
        if (allowLoginUI) session.openForRead(new OpenRequest(activity).setCallback(callback));
        return session;
    }

    public static void saveSession(Session session, Bundle bundle) {
        bundle.putString(STATE_KEY, session.state.name());
    }

    public static Session restoreSession(Context context, Object tokenCachingStrategy, StatusCallback callback, Bundle bundle) {
        String state = bundle.getString(STATE_KEY);
        if (state == null) return null;
        Session session = new Session(context);
        session.state = SessionState.valueOf(state);
        session.addCallback(callback);
        return session;
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public boolean isClosed() {
        return state.isClosed();
    }

    /**
     * Opens at once without any login activity and ignores the permissions, unlike the SDK.
     */
    public void openForRead(OpenRequest request) {
        if (request.callback != null) addCallback(request.callback);
        state = SessionState.OPENED;
        for (StatusCallback callback : new ArrayList<>(callbacks)) {
            callback.call(this, state, null);
        }
    }

    public void addCallback(StatusCallback callback) {
        if (!callbacks.contains(callback)) callbacks.add(callback);
    }

    public void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // No login activity is started here, so no result belongs to the session.
    }
}
