/*
 * Shows programs grouped into sections in a sticky-header list and opens a program's info screen
 * when a row is tapped. Subclasses implement reloadData, which runs on every resume and whenever
 * content under the program URI changes while the fragment is added. Subclasses hand the loaded
 * groups to showSections, which builds a new adapter. A purchase-settings change only redraws the
 * current adapter and does not reload. The content observer and the settings listener are
 * registered in onActivityCreated and removed in onDestroyView.
 */
package com.soldaria.yogacom.pro.ui.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.soldaria.yogacom.pro.app.PurchaseSettings;
import com.soldaria.yogacom.pro.app.YogaApplication;
import com.soldaria.yogacom.pro.utils.ViewUtils;
import com.soldaria.yogacom.pro.db.domain.Dictionary;
import com.soldaria.yogacom.pro.db.domain.Program;
import com.soldaria.yogacom.pro.db.domain.contact.ProgramContract;
import com.soldaria.yogacom.pro.ui.ProgramInfoActivity;
import com.soldaria.yogacom.pro.ui.adapters.ProgramAdapter;
import com.yoga.pro.google.paid.R;

import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public abstract class ProgramListFragment extends Fragment implements AdapterView.OnItemClickListener, PurchaseSettings.ContentChangeListener {

    private StickyListHeadersListView listView;

    /**
     * One observer instance per fragment, reused by each register and unregister pair.
     */
    private final ContentObserver contentObserver = new ListContentObserver();

    private ProgramAdapter adapter;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_section_list_view, container, false);
		listView = view.findViewById(android.R.id.list);
		listView.setOnItemClickListener(this);
		ViewUtils.configureListView(listView);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Passing true makes changes to descendant URIs trigger reloads as well.
		getActivity().getContentResolver().registerContentObserver(ProgramContract.CONTENT_URI, true, contentObserver);
		YogaApplication.from(getActivity()).getSettings().addListener(this);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getActivity().getContentResolver().unregisterContentObserver(contentObserver);
		YogaApplication.from(getActivity()).getSettings().removeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		reloadData();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// The adapter is null until showSections runs, and positions the adapter reports as null
		// items are ignored, so only real program rows open the info screen.
		if (adapter != null && !adapter.isNullItem(position)) {
		    final int programId = adapter.getItem(position).id;
			final Intent intent = ProgramInfoActivity.createIntent(getActivity(), programId);
			ViewUtils.startSlideLeft(getActivity(), intent);
		}
	}

    @Override
    public void onContentChanged() {
        if (adapter != null) {
            // Redraws the existing rows without querying again.
            adapter.notifyDataSetChanged();
        }
    }

	protected boolean isListEmpty() {
		// Having no adapter yet counts as empty.
		return adapter == null || adapter.isEmpty();
	}

	protected void showSections(Map<? extends Dictionary, List<Program>> sections) {
		// Before onCreateView the list view is null, so sections passed then are dropped and the
		// old adapter stays.
		if (listView != null) {
			adapter = new ProgramAdapter(getActivity(), sections);
			listView.setAdapter(adapter);
		}
	}

	abstract void reloadData();

	private class ListContentObserver extends ContentObserver {
		private ListContentObserver() {
			// The Handler binds to the thread that creates the fragment, so onChange is posted
			// there.
			super(new Handler());
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// Notifications can still arrive after the fragment is detached, and reloading then
			// would need an activity.
			if (isAdded())
				reloadData();
		}
	}
}
