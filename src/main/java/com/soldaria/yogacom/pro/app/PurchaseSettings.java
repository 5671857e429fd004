package com.soldaria.yogacom.pro.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The persisted purchase state. Listeners hear about changes on the main thread.
 */
public class PurchaseSettings {

    public interface ContentChangeListener {
        void onContentChanged();
    }

    private static final String KEY_CONTENT_UNLOCKED = "content_unlocked";

    private final SharedPreferences prefs;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<ContentChangeListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * The application's shared instance.
     */
    public static PurchaseSettings getInstance(Context context) {
        return YogaApplication.from(context).getSettings();
    }

    public PurchaseSettings(Context context) {
        prefs = context.getSharedPreferences("purchase_settings", Context.MODE_PRIVATE);
    }

    /**
     * True while the unlock is not bought: the screens read it as "show the upgrade banners".
     */
    public boolean isContentUnlocked() {
        return !prefs.getBoolean(KEY_CONTENT_UNLOCKED, false);
    }

    /**
     * Stores whether the unlock is bought. Returns whether the state changed.
     */
    boolean setContentUnlocked(boolean unlocked) {
        if (unlocked == prefs.getBoolean(KEY_CONTENT_UNLOCKED, false)) {
            return false;
        }
        prefs.edit().putBoolean(KEY_CONTENT_UNLOCKED, unlocked).apply();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ContentChangeListener listener : listeners) {
                    listener.onContentChanged();
                }
            }
        });
        return true;
    }

    public void addListener(ContentChangeListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ContentChangeListener listener) {
        listeners.remove(listener);
    }
}
