/*
 * AsyncTask base that holds its target only through a WeakReference, so a pending task does not
 * keep the target reachable. Each lifecycle step reads the reference again and calls the subclass
 * hook only while the target is still alive. Once the target is collected, the background work is
 * skipped and the result is null.
 */
package com.soldaria.yogacom.pro.utils;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public abstract class WeakAsyncTask<Params, Progress, Result, WeakTarget> extends AsyncTask<Params, Progress, Result> {
    protected WeakReference<WeakTarget> target;

    public WeakAsyncTask(WeakTarget target) {
        this.target = new WeakReference<WeakTarget>(target);
    }

    @Override
    protected final void onPreExecute() {
        WeakTarget _target = target.get();
        if (_target != null) {
            onTargetPreExecute(_target);
        }
    }

    @Override
    protected final Result doInBackground(final Params... params) {
        Result result = null;
        WeakTarget _target = target.get();
        if (_target != null) {
            result = runInBackground(_target, params);
        }
        return result;
    }

    @Override
    protected final void onPostExecute(final Result result) {
        WeakTarget _target = target.get();
        if (_target != null) {
            onTargetPostExecute(_target, result);
        }
    }

    protected abstract Result runInBackground(final WeakTarget target, final Params... params);

    /**
     * Optional hooks that do nothing by default; subclasses override only the ones they need.
     */
    protected void onTargetPreExecute(WeakTarget target) {
    }

    protected void onTargetPostExecute(WeakTarget target, Result result) {
    }
}
