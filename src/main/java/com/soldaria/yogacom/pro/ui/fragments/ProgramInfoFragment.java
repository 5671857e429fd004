/*
 * Shows one program: a header with its details above a list of its poses, a button to start it,
 * and menu actions to download it or mark it as a favourite. The Program arrives as a Parcelable
 * argument from newInstance. onActivityCreated reads it, adds the header, starts a PoseLoader for
 * its id and registers for purchase-setting changes, and it finishes the host activity when the
 * program is missing. Loaded poses appear as a single section titled with the YogaPose string.
 * Menu actions go to the host through ProgramListener and are recorded by the AnalyticsTracker,
 * while purchase changes toggle the ad container and refresh the list.
 */
package com.soldaria.yogacom.pro.ui.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.soldaria.yogacom.pro.app.AnalyticsTracker;
import com.soldaria.yogacom.pro.app.PurchaseSettings;
import com.soldaria.yogacom.pro.app.YogaApplication;
import com.soldaria.yogacom.pro.db.domain.Dictionary;
import com.soldaria.yogacom.pro.db.domain.Pose;
import com.soldaria.yogacom.pro.db.domain.Program;
import com.soldaria.yogacom.pro.ui.PoseActivity;
import com.soldaria.yogacom.pro.ui.ProgramPosesActivity;
import com.soldaria.yogacom.pro.ui.adapters.PoseAdapter;
import com.soldaria.yogacom.pro.ui.loader.PoseLoader;
import com.soldaria.yogacom.pro.utils.ViewUtils;
import com.yoga.pro.google.paid.R;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ProgramInfoFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<List<Pose>>, View.OnClickListener, AdapterView.OnItemClickListener,
        PurchaseSettings.ContentChangeListener {

    private StickyListHeadersListView listView;
    private View listContainer;
    private View progressContainer;
    private MenuItem favouriteItem;
    private MenuItem downloadItem;
    private PoseAdapter adapter;
    private Program program;
    /**
     * Holds the host activity when it implements ProgramListener, otherwise null. It is cleared in
     * onDetach.
     */
    private ProgramListener listener;
    /**
     * Set in onActivityCreated only when a program is present. The click and menu handlers use it
     * without a null check, so they rely on that setup.
     */
    private AnalyticsTracker tracker;

    public static ProgramInfoFragment newInstance(final Program program) {
        final Bundle bundle = new Bundle();
        bundle.putParcelable("program", program);
        final ProgramInfoFragment fragment = new ProgramInfoFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // A host that does not implement ProgramListener is accepted. Menu actions then only
        // report to analytics.
        if(activity instanceof ProgramListener) {
            listener = (ProgramListener)activity;
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu runs and adds the download and favourite items.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // create view
        final View root = inflater.inflate(R.layout.fragment_program_info, container, false);
        listContainer = root.findViewById(R.id.list_container);
        progressContainer = root.findViewById(R.id.progress_container);
        listView = root.findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);
        root.findViewById(R.id.btn_start_program).setOnClickListener(this);
        return root;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Bundle args = getArguments();
        // The host is finished when no program was passed in. Later callbacks read program and
        // tracker, which are set only in the else branch.
        if(args == null) {
            getActivity().finish();
        }
        else {
            program = args.getParcelable("program");
            if(program == null) {
                getActivity().finish();
            }
            else {
                // update views & ui
                listView.addHeaderView(createHeader(program), null, false);
                // Loader id 0. onCreateLoader builds a PoseLoader for this program's id, and
                // onLoadFinished receives the poses.
                getLoaderManager().initLoader(0, null, this);
                // The list is shown at once, so the header is visible while the poses are still
                // loading.
                listContainer.setVisibility(View.VISIBLE);
                progressContainer.setVisibility(View.GONE);

                YogaApplication.from(getActivity()).getSettings().addListener(this);
                tracker = YogaApplication.from(getActivity()).getAnalyticsTracker();
                tracker.programOpened(program.id);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // program is read without a null check, relying on onActivityCreated having set it before
        // the first resume.
        if (getView() != null) {
            // The ad container, and the list's padding for it, are shown only for programs not purchased.
            ViewUtils.setVisibleOrGone(!program.purchased, getView().findViewById(R.id.ad_container));
            ViewUtils.setBannerPadding(!program.purchased, getView().findViewById(android.R.id.list));
        }

        // Reapplied on every resume so the icon matches program.downloaded.
        updateDownloadIcon();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the settings listener added in onActivityCreated.
        YogaApplication.from(getActivity()).getSettings().removeListener(this);
    }


    @Override
    public void onDetach() {
        // Later menu actions no longer reach the detached activity.
        listener = null;
        super.onDetach();
    }

    // @see LoaderManager.LoaderCallbacks methods
    @Override
    public Loader<List<Pose>> onCreateLoader(final int id, final Bundle args) {
        return new PoseLoader(getActivity(), program.id);
    }

    @Override
    public void onLoadFinished(final Loader<List<Pose>> loader, final List<Pose> poses) {
        // Results that arrive after the fragment is detached are ignored, since getString needs an
        // attached fragment.
        if(isAdded()) {
            if(listView != null) {
                // LinkedHashMap keeps section order. All poses go under one section with id 0.
                final Map<Dictionary, List<Pose>> sections = new LinkedHashMap<>();
                sections.put(new Dictionary(0, getString(R.string.YogaPose)), poses);
                adapter = new PoseAdapter(getActivity(), sections);
                listView.setAdapter(adapter);
            }
            // show sections
            listContainer.setVisibility(View.VISIBLE);
            progressContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(final Loader<List<Pose>> loader) { }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.menu_program_info, menu);

        // add to favorite button
        favouriteItem = menu.findItem(R.id.action_add_to_favourite);
        // Without a program, both items are hidden. Otherwise a favourite program gets the filled
        // favourite icon.
        if(favouriteItem != null){
            if(program != null){
                favouriteItem.setIcon(program.favorite
                        ? R.drawable.ic_action_important_active
                        : R.drawable.ic_action_important);
                favouriteItem.setVisible(true);
            }
            else {
                favouriteItem.setVisible(false);
            }
        }

        // downloadItem button
        downloadItem = menu.findItem(R.id.action_download);
        // Same choice as updateDownloadIcon: the refresh icon for a downloaded program, the
        // download icon otherwise.
        if(downloadItem != null) {
            if(program != null) {
                downloadItem.setIcon(program.downloaded
                        ? R.drawable.ic_action_refresh
                        : R.drawable.ic_action_download);
                downloadItem.setVisible(true);
            }
            else {
                downloadItem.setVisible(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()){

            case R.id.action_download:
                // The download itself is left to the host. This only requests it and records the
                // event.
                if(listener != null){
                    listener.onDownloadRequested();
                }
                tracker.programDownloaded(program.id);
                return true;

            case R.id.action_add_to_favourite:
                // send state changes to listener
                final boolean isFavourite = !program.favorite;
                if(listener != null){
                    listener.onFavouriteToggled(isFavourite);
                }
                tracker.programFavorite(program.id, isFavourite);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Lets the host hide or show both actions. Items not yet inflated are skipped, and a later
     * onCreateOptionsMenu sets their visibility again from program.
     */
    public void setMenuItemsVisible(final boolean visible) {
        if(favouriteItem != null) {
            favouriteItem.setVisible(visible);
        }

        if(downloadItem != null) {
            downloadItem.setVisible(visible);
        }
    }

    /**
     * Updates download icon according to the program's downloaded state
     */
    private void updateDownloadIcon(){
        if(program != null && downloadItem != null){
            downloadItem.setIcon(program.downloaded
                    ? R.drawable.ic_action_refresh
                    : R.drawable.ic_action_download);
        }
    }


    @Override
    public void onClick(final View v) {
        switch (v.getId()){
            case R.id.btn_start_program:
                // Records the start, then opens the program's pose sequence with a slide-left
                // transition.
                if(program != null) {
                    tracker.programInitiated(program.id);

                    final Intent intent = ProgramPosesActivity.createIntent(getActivity(), program.id);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                }
                break;
        }
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // Positions include the header added in onActivityCreated. With one header, list position
        // 1 maps to adapter position 0.
        final int offset = ((ListView)parent).getHeaderViewsCount();
        if(!adapter.isNullItem(position - offset)) {
            final Pose pose = adapter.getItem(position - offset);
            final Intent intent = PoseActivity.intentById(getActivity(), pose.id);
            ViewUtils.startSlideLeft(getActivity(), intent);
        }
    }


    private View createHeader(final Program program) {
        // Inflated without a parent, because the ListView attaches it itself as a header.
        final View header = LayoutInflater.from(getActivity()).inflate(R.layout.program_info_header, null);
        final ImageView thumb = header.findViewById(R.id.program_thumb);
        final TextView name = header.findViewById(R.id.program_name);
        final TextView level = header.findViewById(R.id.program_level);
        final TextView goal = header.findViewById(R.id.program_goal);
        final TextView description = header.findViewById(R.id.program_description);
        final TextView time = header.findViewById(R.id.program_time);
        thumb.setImageResource(ViewUtils.getDrawableId(getActivity(), program.getThumbnailName()));
        name.setText(program.name);
        level.setText(program.levelName);
        description.setText(program.description);
        goal.setText(program.targetName);
        // The duration in minutes is formatted into the Min string resource.
        time.setText(getString(R.string.Min, program.getDurationInMinutes()));
        return header;
    }

    /**
     * Callback to notify that purchase settings are changed.
     */
    @Override
    public void onContentChanged() {
        // Views are looked up across the whole activity, not only this fragment's view. Nothing
        // happens to them when the activity is gone.
        final Activity activity = getActivity();
        if (activity != null) {
            final PurchaseSettings settings = YogaApplication.from(activity).getSettings();
            final View adContainer = activity.findViewById(R.id.ad_container);
            final View landingPage = activity.findViewById(R.id.landing_page);
            if (adContainer != null) {
                // Unlocked content makes the ad container visible; locked content makes it
                // invisible while keeping its space. Banner padding is then reapplied to the list.
                adContainer.setVisibility(settings.isContentUnlocked() ? View.VISIBLE : View.INVISIBLE);
                ViewUtils.applyBannerPaddingToIds(activity, R.id.banners_content_padding, android.R.id.list);
            }
            // Update landing page
            if (landingPage != null && !settings.isContentUnlocked()) {
                landingPage.setVisibility(View.GONE);
            }
        }
        // Update poses list
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Host callbacks. The favourite flag is the new state to apply, and a download request carries
     * no data.
     */
    public interface ProgramListener {
        public void onFavouriteToggled(boolean isFavourite);
        public void onDownloadRequested();
    }
}
