/*
 * Holds one process-wide default font path, which setFontPath replaces and package code reads
 * through get. If nothing was set, get lazily creates an empty configuration.
 */
package calligraphy;

import android.text.TextUtils;

public class CalligraphyConfig {

    /**
     * Shared singleton; it stays null until setFontPath or the first get.
     */
    private static CalligraphyConfig instance;

    private final int attrId;
    private final boolean hasCustomFont;
    private final String fontPath;

    /**
     * Set/globally override the default font.
     */
    public static void setFontPath(final String fontPath) {
        instance = new CalligraphyConfig(fontPath);
    }

    static CalligraphyConfig get() {
        if (instance == null) {
            instance = new CalligraphyConfig();
        }
        return instance;
    }

    private CalligraphyConfig() {
        this(null, -1);
    }

    private CalligraphyConfig(final String fontPath) {
        this(fontPath, -1);
    }

    private CalligraphyConfig(final String fontPath, final int attrId) {
        this.fontPath = fontPath;
        // True only for a non-null, non-empty path, so the default configuration built by get
        // never supplies a font.
        hasCustomFont = !TextUtils.isEmpty(fontPath);
        this.attrId = attrId;
    }

    String getFontPath() {
        return fontPath;
    }

    boolean hasCustomFont() {
        return hasCustomFont;
    }
}
