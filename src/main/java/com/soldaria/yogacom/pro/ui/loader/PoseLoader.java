/*
 * Background loader for the poses of one program, read through DbProviderHelper. It keeps the last
 * list so a restart redelivers it at once. It reloads only when content changed or nothing is
 * cached, and reset cancels work and drops the cache.
 */
package com.soldaria.yogacom.pro.ui.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.soldaria.yogacom.pro.db.domain.Pose;
import com.soldaria.yogacom.pro.provider.DbProviderHelper;

import java.util.List;

public final class PoseLoader extends AsyncTaskLoader<List<Pose>> {

    private final int programId;
    private List<Pose> poses;
    private final DbProviderHelper provider;

    public PoseLoader(final Context context, final int programId){
        super(context);
        this.programId = programId;
        provider = DbProviderHelper.getInstance(context);
    }

    @Override
    public void deliverResult(final List<Pose> poses) {
        // Every result, including the one from the background load, goes through setResult so it
        // is cached before delivery.
        setResult(poses);
    }

    @Override
    public List<Pose> loadInBackground() {
        return loadPoses();
    }

    public List<Pose> loadPoses(){
        return provider.getPosesByProgram(programId);
    }

    public void setResult(final List<Pose> poses) {
        // Results that arrive after reset are discarded; while stopped they are cached but not
        // delivered.
        if (!isReset()) {
            this.poses = poses;

            if (isStarted()) {
                super.deliverResult(poses);
            }
        }
    }

    @Override
    protected void onStartLoading() {
        if (poses != null) {
            setResult(poses);
        }

        if (takeContentChanged() || poses == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();

        poses = null;
    }
}
