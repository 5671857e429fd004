/*
 * Base screen for the app's activities that adds a white action bar with an up arrow, a shared
 * data helper and slide-out transitions on top of ToolbarActivity. onCreate configures the window
 * and action bar. Up and back both lead to navigateUp, which picks between rebuilding the task
 * stack, going up in the same task, or plain back. The launching intent's extras switch these
 * paths by key presence only, so the extra's value is never read. applyTransition reads
 * transitionEnabled, which subclasses can clear through setTransitionEnabled.
 */
package com.soldaria.yogacom.pro.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.Window;

import com.soldaria.yogacom.pro.app.YogaApplication;
import com.soldaria.yogacom.pro.provider.DbProviderHelper;
import com.soldaria.yogacom.pro.ui.widget.CustomTypefaceSpan;
import com.yoga.pro.google.paid.R;

import calligraphy.TypefaceCache;

public abstract class BaseActivity extends ToolbarActivity {

    protected DbProviderHelper dataProvider;
    private boolean transitionEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reports the launching intent to the analytics tracker on every creation, including
        // recreation after a configuration change.
        YogaApplication.from(this).getAnalyticsTracker().setIntentData(getIntent());

        // requestFeature only works before content is set, so subclasses must call super.onCreate
        // before their own setContentView.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getWindow().getDecorView().setBackgroundColor(Color.WHITE);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setIcon(R.drawable.icon_action);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        dataProvider = DbProviderHelper.getInstance(this);
    }

    protected void setHomeAsUpEnabled(boolean enabled) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(enabled);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home is handled here before ToolbarActivity's menu helper gets the item, so the up
            // arrow always runs navigateUp.
            case android.R.id.home:
                navigateUp();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // Goes to the parent activity, rebuilding the task stack when required
    private void navigateUp() {
        // A null parent intent means no parent is declared for this activity, so the method falls
        // back to ordinary back behaviour.
        Intent upIntent = NavUtils.getParentActivityIntent(this);
        if (upIntent != null) {
            Intent intent = getIntent();
            // The stack is rebuilt when the platform says the parent is in another task, or when
            // the launcher forced it with EXTRA_FORCE_UP_TASK_STACK.
            if (NavUtils.shouldUpRecreateTask(this, upIntent) || (intent.getExtras() != null && intent.getExtras().containsKey("EXTRA_FORCE_UP_TASK_STACK"))) {
                TaskStackBuilder.create(this)
                        .addNextIntentWithParentStack(upIntent)
                        .startActivities();
            } else {
                NavUtils.navigateUpFromSameTask(this);
            }
            applyTransition();
        } else {
            // Calls the superclass back handling, not this class's onBackPressed, so an
            // EXTRA_USE_BACK_AS_HOME intent cannot loop back into navigateUp.
            super.onBackPressed();
        }
    }

    protected void setTransitionEnabled(boolean enabled) {
        transitionEnabled = enabled;
    }

    @Override
    public void onBackPressed() {
        Intent intent = getIntent();
        if (intent.getExtras() != null && intent.getExtras().containsKey("EXTRA_USE_BACK_AS_HOME")) {
            navigateUp();
        } else {
            super.onBackPressed();
        }
        // Runs after either branch, so the slide animation is requested even for plain back
        // presses.
        applyTransition();
    }

    private void applyTransition() {
        if (transitionEnabled) {
            overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
        }
    }

    protected void setActionBarTitle(String title) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // Null and empty strings both clear the title instead of showing an empty styled one.
            if (TextUtils.isEmpty(title)) {
                actionBar.setTitle(null);
            } else {
                SpannableString s = new SpannableString(title);
                // The font is loaded from assets by the path held in the font_roboto_light string
                // and applied as one span over the whole title.
                Typeface tf = TypefaceCache.loadTypeface(getResources().getAssets(), getString(R.string.font_roboto_light));
                s.setSpan(new CustomTypefaceSpan(tf), 0, s.length(), 0);

                actionBar.setTitle(s);
            }
        }
    }
}
