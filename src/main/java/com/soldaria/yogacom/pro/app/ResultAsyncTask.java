package com.soldaria.yogacom.pro.app;

import android.os.AsyncTask;

/**
 * An AsyncTask with one parameter: runInBackground gets the first one passed to execute (null for
 * none), and onResult gets its result on the main thread.
 */
public abstract class ResultAsyncTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    public abstract Result runInBackground(Params param);

    public abstract void onResult(Result result);

    @Override
    protected Result doInBackground(Params... params) {
        return runInBackground(params.length > 0 ? params[0] : null);
    }

    @Override
    protected void onPostExecute(Result result) {
        onResult(result);
    }
}
