/*
 * Shows a loading dialog while a background task downloads files from URLs to local paths, then
 * reports the outcome to a DownloadListener. newInstance puts one server path and one local path
 * in the arguments, and onCreateView starts the task as soon as the view is inflated. The task
 * first sums the content lengths of files not yet on disk, then streams each one to disk and
 * pushes progress to the LoadingView on the UI thread. The close button and dialog cancel both
 * stop the task and call onDownloadCancelled. A true result calls onDownloadComplete, and the
 * dialog is dismissed after any result.
 */
package com.soldaria.yogacom.pro.ui.fragments;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.soldaria.yogacom.pro.app.ResultAsyncTask;
import com.soldaria.yogacom.pro.ui.widget.LoadingView;
import com.soldaria.yogacom.pro.utils.FileUtils;
import com.soldaria.yogacom.pro.utils.Logger;
import com.soldaria.yogacom.pro.utils.StreamUtils;
import com.yoga.pro.google.paid.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fragment – single place for performing of file downloading from the Internet & return onFinish / onCancel results
 */
@Deprecated
public class FileDownloadFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Receives the outcome. setListener must be called before the download can end or be
     * cancelled, because listener is called without a null check.
     */
    public interface DownloadListener {
        void onDownloadComplete();

        void onDownloadCancelled();
    }

    private LoadingView loadingView;
    private DownloadListener listener;
    /**
     * The running download. It stays null until onCreateView starts it, so until then the close
     * button does nothing.
     */
    private ResultAsyncTask<Void, Boolean> task;

    /**
     * Both paths travel in the arguments bundle, so they survive fragment recreation. onCreateView
     * reads them back under the same keys.
     */
    public static FileDownloadFragment newInstance(final String serverPath, final String localPath) {
        final Bundle bundle = new Bundle();
        bundle.putString("SERVER_PATH", serverPath);
        bundle.putString("LOCAL_PATH", localPath);
        final FileDownloadFragment fragment = new FileDownloadFragment();
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // create view
        final View root = inflater.inflate(R.layout.fragment_loading, container, false);
        loadingView = root.findViewById(R.id.loading_view);
        root.findViewById(android.R.id.closeButton).setOnClickListener(this);

        // get arguments
        final String localPath = getArguments().getString("LOCAL_PATH");
        final String serverPath = getArguments().getString("SERVER_PATH");

        // start download
        startDownload(new String[]{localPath}, new URL[]{toUrl(serverPath)});

        return root;
    }

    @Override
    public void onClick(final View v) {
        switch(v.getId()) {
            case android.R.id.closeButton:
                // Before the task exists the button is ignored. Otherwise cancel(true) makes
                // isCancelled true in the worker, which then stops writing, and a failing dismiss
                // is only logged.
                if(task != null){
                    task.cancel(true);
                    listener.onDownloadCancelled();
                    try{
                        dismiss();
                    } catch (Exception e) {
                        Logger.error("LoadingFragment","Error dismissing dialog", e);
                    }
                }

                break;
        }
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        super.onCancel(dialog);
        if(task != null){
            task.cancel(true);
        }
        listener.onDownloadCancelled();
    }

    private void startDownload(final String filePaths[], final URL[] resources) {
        task = new ResultAsyncTask<Void, Boolean>() {
            @Override
            public Boolean runInBackground(Void param) {
                // First pass: only files missing on disk are queued. Their indexes point into both
                // arrays, so resources needs an entry for every path index.
                final List<Integer> indexesToDownload = new ArrayList<>();
                URLConnection connection = null;
                Map<String, Float> lengthMap = new HashMap<>();
                float fullLength = 0;
                for (int i = 0; i < filePaths.length; i ++) {
                    final String filePath = filePaths[i];
                    if(!FileUtils.fileExists(filePath)) {
                        try {
                            // The index is queued before the connection opens. A file whose length
                            // query throws is therefore still attempted, just without an entry in
                            // lengthMap.
                            indexesToDownload.add(i);
                            final URL url = resources[i];
                            connection = (URLConnection)FirebasePerfUrlConnection.instrument(url.openConnection());
                            // getContentLength returns -1 when the server sends no length or the
                            // query fails; such a length is kept here but not added to the total.
                            final float contentLength = connection.getContentLength();
                            // Lengths are keyed by URL string, so the download loop can look up a
                            // file's expected size from its URL.
                            lengthMap.put(url.toString(), contentLength);
                            if (contentLength > 0) {
                                fullLength += contentLength;
                            }
                            ((HttpURLConnection) connection).disconnect();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // if all files are downloaded succeed; onPostExecute hands the result on.
                if(indexesToDownload.isEmpty()) {
                    return true;
                }

                // loading resources
                int loadedLength = 0;
                int length = 0;
                int success = 0;
                for (final Integer index : indexesToDownload) {
                    final URL url = resources[index];
                    final String filePath = filePaths[index];
                    InputStream input = null;
                    HttpURLConnection urlConnection = null;
                    OutputStream output = null;
                    final byte data[] = new byte[1024];

                    try {
                        urlConnection = (HttpURLConnection)FirebasePerfUrlConnection.instrument(url.openConnection());
                        // The stream is buffered 8192 bytes at a time, while data is copied out in
                        // 1024-byte chunks.
                        input = new BufferedInputStream(urlConnection.getInputStream(), 8192);

                        StreamUtils.checkResponse(urlConnection);
                        final File file = new File(filePath);
                        // Parent directories are created first, so a nested local path can be
                        // opened for writing.
                        file.getParentFile().mkdirs();
                        output = new FileOutputStream(file);

                        while ((length = input.read(data)) != -1) {
                            // On cancel, a partly written file is deleted when its size differs
                            // from the length the server reported. This stops the first pass from
                            // later treating an incomplete file as already present.
                            if (isCancelled()) {
                                if(FileUtils.fileExists(filePath)){
                                    Logger.debug("LoadingFragment", "CANCEL LOADING CLEAR CREATED FILE");
                                    final float currentLength = lengthMap.get(url.toString());
                                    if(file.length() != currentLength){
                                        file.delete();

                                    }
                                }
                                break;
                            }
                            loadedLength += length;
                            // fullLength is a float, so this is float division. For example, 1000
                            // of 4000 bytes gives 0.25. With no known length, progress stays 0.
                            updateProgress(fullLength > 0 ? loadedLength / fullLength : 0);
                            output.write(data, 0, length);
                        }

                        output.flush();
                        // Cancelling ends the whole batch with false, and the remaining queued
                        // files are not attempted. The finally block still closes this file's
                        // connection and streams.
                        if (isCancelled()) {
                            return false;
                        }

                        success++;
                    } catch (Exception e) {
                        // A failed file's expected length is counted as loaded so later progress
                        // continues from the right point. For example, with 4000 bytes in total
                        // and a 1000-byte first file failing, the next file starts at 0.25. Any
                        // partial file is removed.
                        loadedLength = (int) (lengthMap.get(url.toString()) + loadedLength);
                        Logger.error("LoadingFragment", "CATCH ERROR CLEAR CREATED FILE", e);
                        if(FileUtils.fileExists(filePath)){
                            FileUtils.deleteFile(filePath);
                        }
                    } finally {
                        if (urlConnection != null) {
                            urlConnection.disconnect();
                        }
                        StreamUtils.closeAll(input, output);
                    }
                }

                // The result is true only when finished files equal the number of length entries.
                // For example, two queued files whose lengths were both read need two successful
                // downloads.
                return success == lengthMap.size();
            }

            @Override
            public void onResult(Boolean result) {
                // A false result skips the listener but still dismisses the dialog.
                if(result) {
                    listener.onDownloadComplete();
                }
                try{
                    dismiss();
                } catch (Exception e) {
                    Logger.error("LoadingFragment", "Error dismissing dialog", e);
                }
            }
        };

        // Runs on the shared thread pool instead of AsyncTask's default serial executor, so it
        // does not wait behind other serial tasks.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    private void updateProgress(final float progress) {
        // Progress comes from the worker thread, so the view update is posted to the UI thread. It
        // is skipped while the fragment is not visible.
        if(isVisible()){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadingView.setProgress(progress);
                }
            });
        }
    }

    /**
     * Returns null for a malformed string after printing the stack trace.
     */
    private URL toUrl(final String url) {
        URL result = null;
        try {
            result = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return result;
    }
}
