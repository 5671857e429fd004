/*
 * Shows one program, named by an int extra, and switches between an info fragment and a
 * download-progress fragment based on the program's download flags. ProgramLoader reads the
 * program through DbProviderHelper on a background thread and reloads it when the program content
 * URI reports a change, and every delivered result goes through updateProgram. Starting a
 * download, cancelling it and toggling the favourite each run as a WeakAsyncTask subclass that
 * saves a modified copy of the current program. The download tasks then start or stop the download
 * services. The field program is the last program shown, and every task builds its copy from it,
 * so the tasks depend on a load having finished first.
 */
package com.soldaria.yogacom.pro.ui;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.soldaria.yogacom.pro.app.DownloadCancelingService;
import com.soldaria.yogacom.pro.app.DownloadPrepareService;
import com.soldaria.yogacom.pro.app.YogaApplication;
import com.soldaria.yogacom.pro.app.Unlockable;
import com.soldaria.yogacom.pro.utils.Logger;
import com.soldaria.yogacom.pro.utils.ViewUtils;
import com.soldaria.yogacom.pro.utils.WeakAsyncTask;
import com.soldaria.yogacom.pro.db.domain.Program;
import com.soldaria.yogacom.pro.db.domain.contact.ProgramContract;
import com.soldaria.yogacom.pro.provider.DbProviderHelper;
import com.soldaria.yogacom.pro.ui.fragments.ProgramInfoFragment;
import com.soldaria.yogacom.pro.ui.fragments.ProgramLoadingFragment;
import com.yoga.pro.google.paid.R;

public class ProgramInfoActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Program>, ProgramInfoFragment.ProgramListener, ProgramLoadingFragment.LoadListener {

    private static final String TAG = "ProgramInfoActivity";

    private static final String EXTRA_PROGRAM_ID = "programId";
    private static final int LOADER_ID = 0;

    /**
     * Holds -1 when the intent lacks the extra, and onCreate then finishes the activity.
     */
    private int programId;
    /**
     * Last program handed to the fragments; updateProgram compares against it to avoid replacing
     * the fragment for an equal result, and the background tasks copy it as their starting state.
     */
    private Program program;

    private View progressContainer;
    private View contentContainer;
    private View landingPage;

    public static Intent createIntent(Context context, int programId) {
        return new Intent(context, ProgramInfoActivity.class).putExtra(EXTRA_PROGRAM_ID, programId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Records this activity's creation time in the Firebase Performance app-start trace before
        // super.onCreate runs; onStart and onResume record their own phases the same way.
        AppStartTrace.setLauncherActivityOnCreateTime("com.soldaria.yogacom.pro.ui.ProgramInfoActivity");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_program_info);

        setActionBarTitle(getString(R.string.ProgramInfo));

        progressContainer = findViewById(R.id.container_progress);
        contentContainer = findViewById(R.id.container_content);
        landingPage = findViewById(R.id.landing_page);

        final Intent intent = getIntent();
        // A null intent and a missing extra both give -1, so one check covers both cases.
        programId = intent == null ? -1 : intent.getIntExtra(EXTRA_PROGRAM_ID, -1);
        if (programId == -1) {
            Logger.warning(TAG, "Empty intent, bail.");
            finish();
        } else {
            // The loader is started before updateProgram(null), so the progress view is showing
            // while the first query runs.
            getLoaderManager().initLoader(LOADER_ID, null, this);
            updateProgram(null);
        }
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.soldaria.yogacom.pro.ui.ProgramInfoActivity");

        super.onResume();
        YogaApplication.from(this).getAnalyticsTracker().trackProgramInfoOpened();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("landing_shown", landingPage != null && landingPage.getVisibility() == View.VISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.action_download:
            case R.id.action_add_to_favourite:
                // access is always granted, so the landing page is never opened from here
                if (null != program && false) {
                    setLandingPageVisible(true);
                    break;
                }
            // Reached directly or by falling through from the download and favourite cases when
            // their branch is not taken, so those items are handled by the superclass.
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getFragmentManager().findFragmentById(R.id.container_content);
        // A content fragment that implements Unlockable and reports itself unlocked swallows the
        // back press entirely.
        if (fragment != null && fragment instanceof Unlockable && ((Unlockable) fragment).isUnlocked()) {
            return;
        }
        // Hiding a visible landing page counts as the whole back action. updateProgram then gets
        // the same object as this.program, so it replaces nothing unless no program has loaded
        // yet, in which case it shows the progress view.
        if (setLandingPageVisible(false)) {
            updateProgram(program);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public Loader<Program> onCreateLoader(int id, Bundle bundle) {
        // The loader is bound to the programId read in onCreate, so that id must be set before
        // initLoader runs.
        return new ProgramLoader(this, programId);
    }

    @Override
    public void onLoadFinished(Loader<Program> loader, final Program program) {
        // Posts to the UI thread before touching views; a null result means the program was not
        // found and the activity closes.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (program != null)
                    updateProgram(program);
                else
                    finish();
            }
        });
    }

    @Override
    public void onLoaderReset(Loader<Program> loader) {
    }

    /**
     * A null program only switches to the spinner. A program equal to the current one, or any
     * program arriving while the activity is finishing, is ignored.
     */
    private void updateProgram(Program program) {
        if (program == null) {
            ViewUtils.setVisibleOrGone(true, progressContainer);
            ViewUtils.setVisibleOrGone(false, contentContainer);
            return;
        }
        Logger.debug(TAG, "updateProgram(pending:" + program.pending + ", downloading:" + program.downloading + ", downloaded:" + program.downloaded + ")");
        if (!isFinishing() && !program.equals(this.program)) {
            Logger.debug(TAG, "newProgram");
            this.program = program;
            // Only a program that is downloading and not yet downloaded gets the loading fragment.
            // For example downloaded=false with downloading=true shows ProgramLoadingFragment,
            // while downloaded=true shows ProgramInfoFragment whatever downloading says.
            Fragment fragment = program.downloaded || !program.downloading ? ProgramInfoFragment.newInstance(program) : ProgramLoadingFragment.newInstance(this.program);
            // Loader results can arrive after onSaveInstanceState, where a plain commit() would
            // throw IllegalStateException, so the transaction allows state loss.
            getFragmentManager().beginTransaction().replace(R.id.container_content, fragment).commitAllowingStateLoss();
            ViewUtils.setVisibleOrGone(false, progressContainer);
            ViewUtils.setVisibleOrGone(true, contentContainer);
            // Rebuilds the options menu so the action items reflect the newly shown program.
            invalidateOptionsMenu();
        }
    }

    @Override
    public void onDownloadRequested() {
        new StartDownloadTask(this).execute();
    }

    @Override
    public void onClose() {
        // Closing the loading screen and the download finishing both take the same path: clear the
        // download flags and hand the program to the canceling service.
        new CancelDownloadTask(this).execute();
    }

    @Override
    public void onFinished() {
        new CancelDownloadTask(this).execute();
    }

    @Override
    public void onFavouriteToggled(boolean isFavourite) {
        // Passes both the old and the new program, because SaveProgramTask saves only when it
        // receives two params.
        Program updated = new Program.Builder(program).setFavorite(isFavourite).build();
        new SaveProgramTask(this).execute(program, updated);
    }

    /**
     * Returns true only when the visibility actually changed, and returns false when the layout
     * has no landing page, which lets onBackPressed fall back to the default behaviour. The info
     * fragment's menu items are set to the opposite of isVisible even when nothing changed.
     */
    protected boolean setLandingPageVisible(boolean isVisible) {
        if (landingPage == null) return false;
        boolean isChanged = false;
        if (isVisible && landingPage.getVisibility() != View.VISIBLE) {
            landingPage.setVisibility(View.VISIBLE);
            landingPage.bringToFront();
            isChanged = true;
        } else if (!isVisible && landingPage.getVisibility() == View.VISIBLE) {
            landingPage.setVisibility(View.GONE);
            isChanged = true;
        }
        Fragment fragment = getFragmentManager().findFragmentById(R.id.container_content);
        if (fragment instanceof ProgramInfoFragment) {
            ((ProgramInfoFragment)fragment).setMenuItemsVisible(!isVisible);
        }
        return isChanged;
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.soldaria.yogacom.pro.ui.ProgramInfoActivity");

        super.onStart();
    }

    /**
     * Keeps the last loaded program so a restart redelivers it at once, watches the program
     * content URI for changes, and queries again only when content changed or nothing is cached.
     */
    private static final class ProgramLoader extends AsyncTaskLoader<Program> {

        private final int programId;
        private final DbProviderHelper provider;
        private final ForceLoadContentObserver contentObserver;
        /**
         * Guards against registering the observer twice across repeated starts; onReset clears it
         * again.
         */
        private boolean observerRegistered;

        private Program program;

        private ProgramLoader(Context context, int programId) {
            super(context);
            this.programId = programId;
            provider = DbProviderHelper.getInstance(context);
            contentObserver = new ForceLoadContentObserver();
        }

        @Override
        public Program loadInBackground() {
            return loadProgram();
        }

        public Program loadProgram() {
            return provider.getProgram(programId);
        }

        @Override
        public void deliverResult(Program program) {
            setResult(program);
        }

        /**
         * Results arriving after a reset are dropped. A stopped loader still caches the result so
         * that the next onStartLoading can deliver it.
         */
        public void setResult(Program program) {
            if (isReset()) return;

            this.program = program;

            if (isStarted()) {
                super.deliverResult(program);
            }
        }

        @Override
        protected void onStartLoading() {
            if (program != null) {
                setResult(program);
            }

            // Register observer
            if (!observerRegistered) {
                observerRegistered = true;
                ContentResolver resolver = getContext().getContentResolver();
                resolver.registerContentObserver(ProgramContract.CONTENT_URI, false, contentObserver);
            }

            // takeContentChanged returns and clears the flag that the observer set while the
            // loader was stopped, so each change triggers exactly one reload.
            if (takeContentChanged() || program == null) {
                forceLoad();
            }
        }

        @Override
        protected void onStopLoading() {
            cancelLoad();
        }

        @Override
        protected void onReset() {
            // Cancels any running load before dropping the cache and the observer, so no late
            // result repopulates the cleared state.
            onStopLoading();

            // Release the program
            program = null;

            // Unregister the observer
            if (observerRegistered) {
                observerRegistered = false;
                ContentResolver resolver = getContext().getContentResolver();
                resolver.unregisterContentObserver(contentObserver);
            }
        }
    }

    /**
     * params[0] is the current program and params[1] the updated one. With fewer than two params
     * nothing is saved and the result is null, so subclasses' onTargetPostExecute does nothing.
     */
    private static class SaveProgramTask extends WeakAsyncTask<Program, Void, Program, ProgramInfoActivity> {

        public SaveProgramTask(ProgramInfoActivity activity) {
            super(activity);
        }

        @Override
        protected Program runInBackground(ProgramInfoActivity activity, Program... params) {
            Program result = null;
            if (params.length > 1) {
                // The old and new versions are both handed to the provider; the new one becomes
                // the result so onTargetPostExecute knows the save ran.
                DbProviderHelper.getInstance(activity).updateProgram(params[0], params[1]);
                result = params[1];
            }
            return result;
        }
    }

    private static class CancelDownloadTask extends SaveProgramTask {

        public CancelDownloadTask(ProgramInfoActivity activity) {
            super(activity);
        }

        @Override
        protected Program runInBackground(ProgramInfoActivity activity, Program... params) {
            // Reads the activity's program when the task runs, not when it was requested, so a
            // load finishing in between changes what gets saved.
            Program current = activity.program;
            // Clears both downloading and pending, which makes updateProgram choose the info
            // fragment once the reload arrives.
            Program updated = new Program.Builder(current).setDownloading(false).setPending(false).build();
            return super.runInBackground(activity, current, updated);
        }

        @Override
        protected void onTargetPostExecute(ProgramInfoActivity activity, Program program) {
            if (program != null) {
                // The prepare service is stopped before the canceling service starts, and only
                // after a save actually happened.
                activity.stopService(DownloadPrepareService.createIntent(activity));
                activity.startService(DownloadCancelingService.createIntent(activity, program));
            }
        }
    }

    private static class StartDownloadTask extends SaveProgramTask {

        public StartDownloadTask(ProgramInfoActivity activity) {
            super(activity);
        }

        @Override
        protected Program runInBackground(ProgramInfoActivity activity, Program... params) {
            Program current = activity.program;
            // Sets downloading and pending together; downloading without downloaded is what makes
            // updateProgram show the loading fragment.
            Program updated = new Program.Builder(current).setDownloading(true).setPending(true).build();
            return super.runInBackground(activity, current, updated);
        }

        @Override
        protected void onTargetPostExecute(ProgramInfoActivity activity, Program program) {
            if (program != null) {
                // The download starts only after the flags are saved, and it receives the updated
                // program.
                activity.startService(DownloadPrepareService.createIntent(activity, program));
            }
        }
    }
}
