/*
 * Shows download progress for a program's pose resource files and tells the host activity when
 * loading is done or when the user closes the view. It reads the Program from its arguments and
 * starts one loader. The loader gathers the resource files of every pose in the program, matches
 * them by URL against active DownloadManager entries, and averages their progress into a
 * ProgressResult. The loader queries again whenever the pose content URI changes. Each result
 * updates the LoadingView, and a finished or null result calls the listener's onFinished. A host
 * that does not implement LoadListener still sees progress but gets no callbacks.
 */
package com.soldaria.yogacom.pro.ui.fragments;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.soldaria.yogacom.pro.download.DownloadEntry;
import com.soldaria.yogacom.pro.app.GsonFactory;
import com.soldaria.yogacom.pro.db.domain.Pose;
import com.soldaria.yogacom.pro.db.domain.Program;
import com.soldaria.yogacom.pro.db.domain.contact.PoseContract;
import com.soldaria.yogacom.pro.provider.DbProviderHelper;
import com.soldaria.yogacom.pro.ui.widget.LoadingView;
import com.yoga.pro.google.paid.R;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProgramLoadingFragment extends Fragment implements LoaderManager.LoaderCallbacks<ProgramLoadingFragment.ProgressResult> {

	private static final String PROGRAM_KEY = "program";
	private LoadListener listener;
	private LoadingView loadingView;

	@Override
	public void onLoadFinished(Loader<ProgressResult> loader, ProgressResult result) {
		showResult(loader, result);
	}

	public static ProgramLoadingFragment newInstance(Program program) {
		final Bundle args = new Bundle();
		args.putParcelable(PROGRAM_KEY, program);
		final ProgramLoadingFragment fragment = new ProgramLoadingFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// If the host does not implement LoadListener, listener stays null and both callbacks are
		// skipped.
		if (activity instanceof LoadListener)
			this.listener = (LoadListener) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.loading_view, container, false);
		loadingView = root.findViewById(R.id.loading_view);
		loadingView.setOnCloseListener(new LoadingView.OnCloseListener() {
			@Override
			public void onClose() {
				onCloseRequested();
			}
		});
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final Bundle args = getArguments();
		// Without a program argument the host activity is finished and no loader starts.
		if (args == null || !args.containsKey(PROGRAM_KEY))
			getActivity().finish();
		else
			getLoaderManager().initLoader(0, args, this);
	}

	@Override
	public void onDetach() {
		listener = null;
		super.onDetach();
	}

	private void onCloseRequested() {
		if (listener != null)
			listener.onClose();
	}

	@Override
	public Loader<ProgressResult> onCreateLoader(int id, Bundle args) {
		// These args are the fragment arguments passed to initLoader, so the program key is
		// present here.
		final Program program = args.getParcelable(PROGRAM_KEY);
		return new DownloadLoader(getActivity(), program);
	}

	@Override
	public void onLoaderReset(Loader<ProgressResult> loader) {
		// nop
	}

    public void showResult(Loader<ProgressResult> loader, ProgressResult result) {
		// Defaults to true, so a null result still counts as finished.
		boolean noDownloads = true;
		if (result != null) {
			loadingView.setProgress(result.progress);
			// EMPTY gives true and PENDING gives false. A queried result is true only when
			// DownloadManager has no pending, running or paused download at all, including
			// downloads for other programs.
			noDownloads = result.finished;
		}
		if (listener != null && noDownloads) {
			listener.onFinished();
		}
	}

	public interface LoadListener {
		void onClose();

		void onFinished();
	}

	private static final class DownloadLoader extends AsyncTaskLoader<ProgressResult> {
		private final Program program;
		private final Gson gson;
		private final DbProviderHelper repository;
		private final DownloadManager downloadManager;

		private ProgressResult result;
		private final ForceLoadContentObserver observer;
		// True if the observer is registered
		private boolean observing;

		private DownloadLoader(Context context, Program program) {
			super(context);
			this.program = program;
			gson = GsonFactory.createGson();
			repository = DbProviderHelper.getInstance(context);
			downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
			observer = new ForceLoadContentObserver();
		}

		@Override
		public ProgressResult loadInBackground() {
			return queryDownloads();
		}

		public ProgressResult queryDownloads() {
			// Checks run in order. With no poses the result is EMPTY (finished). A pending program
			// gives PENDING (unfinished, progress 0).
			final List<Pose> poses = repository.getPosesByProgram(program.id);
			if (poses.isEmpty()) {
				return ProgressResult.EMPTY;
			}
			if (program.pending) {
				return ProgressResult.PENDING;
			}

			// Keyed by URL, so a file shared by several poses is counted once and the last pose's
			// entry wins.
			final Map<String, Pose.PoseResourceFile> files = new HashMap<>();
			for (Pose pose : poses) {
				for (Pose.PoseResourceFile file : pose.getResourceFiles(gson)) {
					files.put(file.url, file);
				}
			}

			if (files.isEmpty()) {
				return ProgressResult.EMPTY;
			}

			// The statuses are combined as bit flags. Completed and failed downloads are not
			// returned, so those files keep their own progress and downloaded values.
			final DownloadManager.Query query = new DownloadManager.Query().setFilterByStatus(
					DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED);
			final Cursor cursor = downloadManager.query(query);
			// If the query returns no cursor, the result is reported as unfinished.
			boolean noDownloads = false;
			if (cursor != null) {
				noDownloads = cursor.getCount() == 0;
				// A RuntimeException while reading rows ends the scan quietly. Files matched so
				// far keep their updated progress, and the cursor is closed either way.
				try {
					while (cursor.moveToNext()) {
						DownloadEntry entry = new DownloadEntry(cursor);
						if (files.containsKey(entry.uri)) {
							files.get(entry.uri).progress = entry.getProgress();
						}
					}
				} catch (RuntimeException ignore) {
				} finally {
					cursor.close();
				}
			}

			return new ProgressResult(files.values(), noDownloads);
		}

		// Called when there is new data to deliver to the client. 
		@Override
		public void deliverResult(ProgressResult data) {
			setResult(data);
		}

		public void setResult(ProgressResult newResult) {
			// After a reset, results are dropped. While stopped, the result is cached and
			// delivered only once the loader is started again.
			if (!isReset()) {
				this.result = newResult;
				if (isStarted())
					super.deliverResult(newResult);
			}
		}

		@Override
		protected void onStartLoading() {
			// if we've got a result, deliver it
			if (result != null) {
				// On restart the cached result is delivered at once, before any new load.
				setResult(result);
			}
			if (!observing) {
				observing = true;
				// The observer is registered once per start cycle. With false, only changes to the
				// exact pose URI force a reload, not changes to its descendants.
				getContext().getContentResolver().registerContentObserver(PoseContract.CONTENT_URI, false, observer);
			}

			// Loads again if content changed while stopped or if there is no result yet.
			boolean startLoad = takeContentChanged() || result == null;
			if (startLoad) {
				// Force a new load
				forceLoad();
			}
		}

		@Override
		protected void onStopLoading() {
			// This will cancel the load if it is running
			cancelLoad();
		}

		@Override
		protected void onReset() {
			// Make sure we're off!
			onStopLoading();

			// Reset our state
			if (result != null) {
				result = null;
			}

			if (observing) {
				observing = false;
				// Unregistering here keeps the observer from outliving the loader.
				getContext().getContentResolver().unregisterContentObserver(observer);
			}
		}
	}

	public static final class ProgressResult {
		/**
		 * Both constants hold progress 0 and differ only in finished: EMPTY lets the host
		 * continue, PENDING keeps it waiting.
		 */
		public static final ProgressResult EMPTY = new ProgressResult(Arrays.asList(new Pose.PoseResourceFile[0]), true);
		public static final ProgressResult PENDING = new ProgressResult(Arrays.asList(new Pose.PoseResourceFile[0]), false);

		private final float progress;
		private final boolean finished;

		private ProgressResult(Collection<Pose.PoseResourceFile> files, boolean finished) {
			// A downloaded file counts as 1 and any other file adds its progress. For example,
			// three files with one downloaded, one at 0.5 and one at 0 give (1 + 0.5 + 0) / 3 =
			// 0.5. No files gives 0 and avoids dividing by zero.
			final float size = 1.0f * files.size();
			float progress = 0.0f;
			for (Pose.PoseResourceFile file : files) {
				progress += file.downloaded ? 1.0f : file.progress;
			}
			this.progress = size > 0 ? progress / size : 0;
			this.finished = finished;
		}

		@Override
		public String toString() {
			return "ProgressResult{" +
					"progress=" + progress +
					", finished=" + finished +
					'}';
		}
	}
}
