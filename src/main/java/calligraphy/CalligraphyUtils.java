/*
 * Static helpers that find a font path in XML attributes, styles and the theme, and apply the
 * loaded typeface to a text view. Each from* lookup returns null when attributeId is -1 or no path
 * is found, and the factory calls them in sequence. applyFontOrConfig loads the path through
 * TypefaceCache and falls back to the global CalligraphyConfig font when no typeface results.
 */
package calligraphy;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public final class CalligraphyUtils {

    /**
     * Wraps the text in a span that applies the given typeface.
     */
    public static CharSequence applySpan(final CharSequence sequence, final Typeface typeface) {
        CharSequence charSequence = sequence;
        // Null or empty text is returned as is; other text that is not already spannable is copied
        // into a SpannableString so the span can be attached.
        if (charSequence != null && charSequence.length() > 0) {
            final Spannable newSequence = !(charSequence instanceof Spannable) ? new SpannableString(charSequence) : (Spannable) charSequence;
            // The span comes from TypefaceCache, so there is one span object per typeface. Setting
            // an attached span again moves it, which lets the text watcher stretch it over edited
            // text. EXCLUSIVE_EXCLUSIVE leaves text typed at either end uncovered until that
            // happens.
            newSequence.setSpan(TypefaceCache.getSpan(typeface), 0, newSequence.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            charSequence = newSequence;
        }

        return charSequence;
    }

    public static boolean applyTypeface(final TextView textView, final Typeface typeface, final boolean onlyText) {
        boolean updated = false;
        if (textView != null && typeface != null) {
            // Subpixel and antialias flags are added to the existing paint flags rather than
            // replacing them.
            textView.setPaintFlags(textView.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            textView.setTypeface(typeface);
            // The result is true whenever both arguments are non-null, whether or not the span
            // branch runs.
            updated = true;

            // In span mode the current text is rewritten as spannable and a new watcher is added
            // on each call. After every edit it reapplies the span over the whole editable.
            if (onlyText) {
                final CharSequence newSequence = applySpan(textView.getText(), typeface);
                textView.setText(newSequence, TextView.BufferType.SPANNABLE);
                textView.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        applySpan(s, typeface);
                    }
                });
            }
        }
        return updated;
    }

    static boolean applyFont(final Context context, final TextView textView, final String fontAssetPath, final boolean onlyText) {
        if (textView == null || context == null) {
            return false;
        }

        // A path that failed to load gives a null typeface, so applyTypeface returns false and
        // applyFontOrConfig falls back to the configured font.
        Typeface typeface = TypefaceCache.loadTypeface(context.getAssets(), fontAssetPath);
        return applyTypeface(textView, typeface, onlyText);
    }

    static void applyConfig(final Context context, final TextView textView, final CalligraphyConfig config, final boolean onlyText) {
        // A configuration without a custom font, such as the default one from
        // CalligraphyConfig.get, leaves the view unchanged.
        if (context == null || textView == null || config == null || !config.hasCustomFont()) {
            return;
        }

        applyFont(context, textView, config.getFontPath(), onlyText);
    }

    static void applyFontOrConfig(final Context context, final TextView textView, final CalligraphyConfig config, final String fontPath, final boolean onlyText) {
        if (context == null || textView == null) {
            return;
        }

        // With a null config nothing is applied, even for a non-empty fontPath.
        if (config != null) {
            if (!TextUtils.isEmpty(fontPath)) {
                if (!applyFont(context, textView, fontPath, onlyText)) {
                    applyConfig(context, textView, config, onlyText);
                }
            } else {
                applyConfig(context, textView, config, onlyText);
            }
        }
    }

    /**
     * Index via the attributeId from Resources
     *
     * @return pulls the fontPath from an attributeId
     */
    static String fromAttributeSet(final Context context, final AttributeSet attributeSet, final int attributeId) {
        if (attributeId != -1) {
            final String attributeName;
            try {
                // The attribute's entry name is used as an XML attribute name with no namespace;
                // an id without a resource entry gives null.
                attributeName = context.getResources().getResourceEntryName(attributeId);
            } catch (Resources.NotFoundException resNotFound) {
                return null;
            }
            final int stringResourceId = attributeSet.getAttributeResourceValue(null, attributeName, -1);
            // A resource reference is resolved to that string resource; otherwise the raw
            // attribute text, which may be null, is returned.
            return stringResourceId > 0 ? context.getString(stringResourceId) : attributeSet.getAttributeValue(null, attributeName);
        }
        return null;
    }

    static String fromStyledAttributes(final Context context, final AttributeSet attributeSet, final int attributeId) {
        if (attributeId != -1) {
            // Resolves attributeId from the XML, the view's style and the theme in one call.
            final TypedArray ta = context.obtainStyledAttributes(attributeSet, new int[]{attributeId});

            if (ta != null) {
                try {
                    final String fontPath = ta.getString(0);
                    if (!TextUtils.isEmpty(fontPath)) {
                        return fontPath;
                    }
                } catch (Exception ignored) {
                    // Failed.
                } finally {
                    // Recycled in finally, so the array is released on every path, including the
                    // early return.
                    ta.recycle();
                }
            }
        }
        return null;
    }

    static String fromTextAppearance(final Context context, final AttributeSet attributeSet, final int attributeId) {
        if (attributeId != -1) {
            // First hop: the textAppearance style that the view's XML or style refers to.
            final TypedArray ta = context.obtainStyledAttributes(attributeSet, new int[]{android.R.attr.textAppearance});

            int textAppearanceId = -1;
            if (ta != null) {
                try {
                    textAppearanceId = ta.getResourceId(0, -1);
                } catch (Exception ignored) {
                    return null;
                } finally {
                    ta.recycle();
                }
            }

            // Second hop: attributeId is read from that text appearance style, giving null when
            // the style does not set it.
            final TypedArray textAppearance = context.obtainStyledAttributes(textAppearanceId, new int[]{attributeId});
            if (textAppearance != null) {
                try {
                    return textAppearance.getString(0);
                } catch (Exception ignored) {
                } finally {
                    textAppearance.recycle();
                }
            }
        }
        return null;
    }

    static String fromThemeAttr(final Context context, final int themeAttributeId, final int attributeId) {
        if (themeAttributeId != -1 && attributeId != -1) {
            final Resources.Theme theme = context.getTheme();
            final TypedValue typedValue = new TypedValue();
            // The theme attribute is resolved, following references, to the style it points at,
            // such as the theme's text view style for textViewStyle. attributeId is then read from
            // that style.
            theme.resolveAttribute(themeAttributeId, typedValue, true);
            final TypedArray appearance = theme.obtainStyledAttributes(typedValue.resourceId, new int[]{attributeId});
            try {
                return appearance.getString(0);
            } catch (Exception ignored) {
            } finally {
                appearance.recycle();
            }
        }
        return null;
    }

    static String fromThemeTextAppearance(final Context context, final int themeTextAppearanceAttribute, final int textAppearanceAttributeId, final int attributeId) {
        if (themeTextAppearanceAttribute != -1 && attributeId != -1) {
            final Resources.Theme theme = context.getTheme();

            final TypedValue textAppearanceTypedValueAttr = new TypedValue();
            theme.resolveAttribute(themeTextAppearanceAttribute, textAppearanceTypedValueAttr, true);
            // Three hops: a theme attribute such as actionBarStyle gives a style, that style's
            // entry such as titleTextStyle gives a text style, and that text style's attributeId
            // gives the path.
            final TypedArray appearanceTextStyleAttr = theme.obtainStyledAttributes(textAppearanceTypedValueAttr.resourceId, new int[]{textAppearanceAttributeId});
            int textAppearanceAttr = -1;
            try {
                textAppearanceAttr = appearanceTextStyleAttr.getResourceId(0, -1);
            } catch (Exception ignored) {
                return null;
            } finally {
                appearanceTextStyleAttr.recycle();
            }
            // A style that lacks the text appearance entry ends the search with null.
            if (textAppearanceAttr != -1) {
                final TypedArray appearance = context.obtainStyledAttributes(textAppearanceAttr, new int[]{attributeId});
                if (appearance != null) {
                    try {
                        return appearance.getString(0);
                    } catch (Exception ignored) {
                    } finally {
                        appearance.recycle();
                    }
                }
            }
        }
        return null;
    }
}
