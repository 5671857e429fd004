/*
 * Checks that the Roboto Light font reaches two places in ProgramsActivity: a TextView inflated
 * with a fontPath attribute, and the CustomTypefaceSpan in the action bar title. Both are compared
 * by identity with the Typeface that TypefaceCache returns for the same asset path. The test
 * therefore also shows that the two places share one cached instance rather than loading the font
 * each time.
 */
package com.soldaria.yogacom.pro.ui;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.TextPaint;
import android.widget.TextView;

import com.soldaria.yogacom.pro.Jobs;
import com.soldaria.yogacom.pro.ui.widget.CustomTypefaceSpan;
import com.yoga.pro.google.paid.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import calligraphy.TypefaceCache;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class FontTest {

    @Before
    public void setUp() {
        Jobs.freshProcess();
    }

    @Test
    public void textViewGetsItsFontPathAndActionBarTitleRobotoLight() {
        Activity programs = Robolectric.buildActivity(ProgramsActivity.class,
                ProgramsActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        String robotoLight = programs.getString(R.string.font_roboto_light);
        // Loaded through the same cache the app uses, so assertSame can demand the identical
        // instance rather than an equal one.
        Typeface expected = TypefaceCache.loadTypeface(programs.getAssets(), robotoLight);
        assertNotNull(expected);

        // tryCreateView passes the view through the inflater's factories, where the fontPath
        // attribute is acted on; constructing a TextView directly would skip them.
        TextView text = (TextView) programs.getLayoutInflater().tryCreateView(null, "TextView", programs,
                Robolectric.buildAttributeSet().addAttribute(R.attr.fontPath, robotoLight).build());
        assertSame(expected, text.getTypeface());

        // The title must be a Spanned; its first CustomTypefaceSpan is applied to a blank
        // TextPaint to read back the typeface it sets.
        Spanned title = (Spanned) programs.getActionBar().getTitle();
        CustomTypefaceSpan[] spans = title.getSpans(0, title.length(), CustomTypefaceSpan.class);
        TextPaint paint = new TextPaint();
        spans[0].updateDrawState(paint);
        assertSame(expected, paint.getTypeface());
    }
}
