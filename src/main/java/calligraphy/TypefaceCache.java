/*
 * Process-wide caches that load each font asset path into a Typeface once and share one
 * CustomTypefaceSpan per Typeface. Each map is guarded by synchronizing on itself.
 */
package calligraphy;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.util.Log;

import com.soldaria.yogacom.pro.ui.widget.CustomTypefaceSpan;

import java.util.HashMap;

public final class TypefaceCache {

    /**
     * Static hashmap cache for Typeface objects
     */
    private static final HashMap<String, Typeface> typefaceCache = new HashMap<>();

    /**
     * Static hashmap cache for CustomTypefaceSpan objects
     */
    private static final HashMap<Typeface, CustomTypefaceSpan> spanCache = new HashMap<>();

    /**
     * Loads a typeface from the assets, caching it by its path.
     */
    public static Typeface loadTypeface(final AssetManager assetManager, final String fontPath) {
        synchronized (typefaceCache) {
            // A failed path is stored as null, so containsKey is true afterwards. The failure is
            // logged once, and later calls return null without retrying.
            if (!typefaceCache.containsKey(fontPath)) {
                try {
                    Typeface typeface = Typeface.createFromAsset(assetManager, fontPath);
                    typefaceCache.put(fontPath, typeface);
                } catch (Exception e) {
                    Log.w("Calligraphy", "Can't create asset from " + fontPath + ". Make sure you have passed in the correct path and file name.", e);
                    typefaceCache.put(fontPath, null);
                    return null;
                }
            }
            return typefaceCache.get(fontPath);
        }
    }

    public static CustomTypefaceSpan getSpan(final Typeface typeface) {
        // A null typeface, such as one from a failed load, yields no span.
        if (typeface == null) {
            return null;
        }
        synchronized (spanCache) {
            // Created on first request, then reused for every text that uses this typeface.
            if (!spanCache.containsKey(typeface)) {
                final CustomTypefaceSpan span = new CustomTypefaceSpan(typeface);
                spanCache.put(typeface, span);
                return span;
            }
            return spanCache.get(typeface);
        }
    }
}
