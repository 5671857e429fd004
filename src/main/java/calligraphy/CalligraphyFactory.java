/*
 * Layout inflater factory that builds each view and then, for text views, finds and applies a font
 * path. Creation is tried first by the context when it is itself a factory, then by the wrapped
 * delegate, and last by class name with the widget and webkit prefixes. The font path is sought in
 * the view's XML attribute, its styled attributes, its text appearance and then the theme style
 * for its class. The global CalligraphyConfig is the fallback when no usable path is found.
 */
package calligraphy;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.HashMap;
import java.util.Map;

class CalligraphyFactory implements LayoutInflater.Factory {

    /**
     * Tried in order for tag names without a dot, so "Button" is tried as "android.widget.Button"
     * before "android.webkit.Button".
     */
    private static final String[] PREFIXES = {
            "android.widget.",
            "android.webkit."
    };

    /**
     * Default theme style attribute for each text view class. Lookups use the exact runtime class,
     * so an unlisted subclass falls back to textAppearance.
     */
    private static final Map<Class<? extends TextView>, Integer> STYLE_MAP = new HashMap<Class<? extends TextView>, Integer>() {
        {
            put(TextView.class, android.R.attr.textViewStyle);
            put(Button.class, android.R.attr.buttonStyle);
            put(EditText.class, android.R.attr.editTextStyle);
            put(AutoCompleteTextView.class, android.R.attr.autoCompleteTextViewStyle);
            put(MultiAutoCompleteTextView.class, android.R.attr.autoCompleteTextViewStyle);
            put(CheckBox.class, android.R.attr.checkboxStyle);
            put(RadioButton.class, android.R.attr.radioButtonStyle);
            put(ToggleButton.class, android.R.attr.buttonStyleToggle);
        }
    };

    private final LayoutInflater.Factory delegate;
    /**
     * Attribute resource id naming the font path attribute. At -1 every CalligraphyUtils lookup
     * returns null, which leaves only the global configuration.
     */
    private final int attributeId;

    /**
     * Helper for attempting to find a style in View style map
     */
    protected static int[] getTextStyleAttrs(final View view) {
        // Index 0 is a style attribute in the theme. Index 1 is an attribute inside that style
        // naming a text appearance, or -1 when index 0 is read directly. An action bar title gives
        // actionBarStyle and titleTextStyle; a plain Button gives buttonStyle and -1.
        int styles[] = {-1, -1};

        if (isResourceNamed(view, "action_bar_title")) {
            styles[0] = android.R.attr.actionBarStyle;
            styles[1] = android.R.attr.titleTextStyle;
        } else if (isResourceNamed(view, "action_bar_subtitle")) {
            styles[0] = android.R.attr.actionBarStyle;
            styles[1] = android.R.attr.subtitleTextStyle;
        }

        if (styles[0] == -1) {
            styles[0] = STYLE_MAP.containsKey(view.getClass()) ? STYLE_MAP.get(view.getClass()) : android.R.attr.textAppearance;
        }

        return styles;
    }

    /**
     * Checks whether the view's id has the given resource entry name
     */
    protected static boolean isResourceNamed(final View view, final String name) {
        // NO_ID is checked first so views without an id never reach the entry name lookup; the
        // name comparison ignores case.
        return view.getId() != View.NO_ID && view.getResources().getResourceEntryName(view.getId()).equalsIgnoreCase(name);
    }

    public CalligraphyFactory(final LayoutInflater.Factory delegate, final int attributeId) {
        this.delegate = delegate;
        this.attributeId = attributeId;
    }

    /**
     * Create view
     */
    @Override
    public View onCreateView(final String name, final Context context, final AttributeSet attributeSet) {
        View view = null;
        // Give the context itself the first chance to create the view
        if (context instanceof LayoutInflater.Factory) {
            view = ((LayoutInflater.Factory) context).onCreateView(name, context, attributeSet);
        }

        if (delegate != null && view == null) {
            view = delegate.onCreateView(name, context, attributeSet);
        }

        if (view == null) {
            view = createViewFromTag(name, context, attributeSet);
        }
        if (view != null) {
            // If we have created a view, check for its style
            onViewCreated(view, name, context, attributeSet);
        }

        return view;
    }

    /**
     * Creates the view from its tag name, trying the default widget prefixes for short names.
     */
    protected View createViewFromTag(final String name, final Context context, final AttributeSet attributeSet) {
        View view;

        // A dotted name is taken as a full class name with no prefix. A short name stops at the
        // first prefix that yields a view, and null comes back when both prefixes fail.
        if (!name.contains(".")) {
            for (String prefix : PREFIXES) {
                view = createView(name, prefix, context, attributeSet);
                if (view != null) {
                    return view;
                }
            }
            return null;
        } else {
            return createView(name, null, context, attributeSet);
        }
    }

    /**
     * Creates the view with the given prefix, or returns null if that fails.
     */
    protected View createView(final String name, final String prefix, final Context context, final AttributeSet attributeSet) {
        View view = null;
        try {
            // Any failure, including an unknown class, becomes null, which lets the prefix loop
            // move on to the next prefix.
            view = LayoutInflater.from(context).createView(name, prefix, attributeSet);
        } catch (Exception ignored) {
        }
        return view;
    }

    /**
     * Applies the resolved font to text views.
     */
    protected void onViewCreated(final View view, final String name, final Context context, final AttributeSet attributeSet) {
        if (view instanceof TextView) {
            // Each later lookup runs only while the earlier ones gave null or an empty string, so
            // a font set directly on the view wins over its style, its text appearance and the
            // theme.
            String fontPath = CalligraphyUtils.fromAttributeSet(context, attributeSet, attributeId);

            if (TextUtils.isEmpty(fontPath)) {
                fontPath = CalligraphyUtils.fromStyledAttributes(context, attributeSet, attributeId);
            }

            if (TextUtils.isEmpty(fontPath)) {
                fontPath = CalligraphyUtils.fromTextAppearance(context, attributeSet, attributeId);
            }
            if (TextUtils.isEmpty(fontPath)) {
                // When index 1 is set, the path is read through the action bar style's title or
                // subtitle text style; otherwise it comes from the class's default style or the
                // theme's textAppearance.
                int[] styles = getTextStyleAttrs(view);
                if (styles[1] != -1) {
                    fontPath = CalligraphyUtils.fromThemeTextAppearance(context, styles[0], styles[1], attributeId);
                } else {
                    fontPath = CalligraphyUtils.fromThemeAttr(context, styles[0], attributeId);
                }
            }
            // Title and subtitle views are passed as onlyText, so their text is also wrapped in a
            // typeface span and watched for edits.
            final boolean isActionBar = isResourceNamed(view, "action_bar_title")
                    || isResourceNamed(view, "action_bar_subtitle");
            CalligraphyUtils.applyFontOrConfig(context, (TextView) view, CalligraphyConfig.get(), fontPath, isActionBar);
        }
    }
}
