/*
 * Abstract base for screens that list poses grouped under sticky section headers. Subclasses
 * supply a map from section to poses through showSections, which builds a fresh PoseAdapter. Once
 * the view exists, an empty query is passed to setSearchQuery, which subclasses implement. While
 * its view is alive, the fragment is registered with the purchase settings, and content changes
 * redraw the current rows. Tapping a pose opens its PoseActivity with a slide-left animation.
 */
package com.soldaria.yogacom.pro.ui.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.soldaria.yogacom.pro.app.PurchaseSettings;
import com.soldaria.yogacom.pro.app.YogaApplication;
import com.soldaria.yogacom.pro.db.domain.Dictionary;
import com.soldaria.yogacom.pro.db.domain.Pose;
import com.soldaria.yogacom.pro.ui.PoseActivity;
import com.soldaria.yogacom.pro.ui.PosesActivity;
import com.soldaria.yogacom.pro.ui.adapters.PoseAdapter;
import com.soldaria.yogacom.pro.utils.ViewUtils;
import com.yoga.pro.google.paid.R;

import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * List of poses, which supports sections
 *
 */
public abstract class PoseListFragment extends Fragment implements AdapterView.OnItemClickListener, PurchaseSettings
        .ContentChangeListener, PosesActivity.SearchQueryListener {
    private StickyListHeadersListView listView;
    private PoseAdapter adapter;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_section_list_view, container, false);
        // configure listView
        listView = root.findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);
        ViewUtils.configureListView(listView);

        return root;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setSearchQuery("");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onActivityCreated, so a destroyed view no longer receives
        // content changes.
        YogaApplication.from(getActivity()).getSettings().removeListener(this);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        YogaApplication.from(getActivity()).getSettings().addListener(this);
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // Rows the adapter reports as null items are ignored. A pose is opened by its resourceId
        // rather than its id.
        if(adapter != null && !adapter.isNullItem(position)) {
            final Pose pose = adapter.getItem(position);
            final Intent intent = PoseActivity.intentByResourceId(getActivity(), pose.resourceId);
            ViewUtils.startSlideLeft(getActivity(), intent);
        }
    }

    @Override
    public void onContentChanged() {
        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    protected void showSections(final Map<? extends Dictionary, List<Pose>> sections) {
        // Sections sent before onCreateView are dropped. Each call replaces the adapter, so
        // onContentChanged always refreshes the latest one.
        if(listView != null) {
            adapter = new PoseAdapter(getActivity(), sections);
            listView.setAdapter(adapter);
        }
    }

}
