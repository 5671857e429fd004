/*
 * UI helpers shared by activities: showing one alert dialog at a time, screen-size and
 * display-metric queries, bulk visibility changes, drawable lookup by name, slide transitions,
 * search view styling, and bottom padding that depends on the purchase state read from
 * PurchaseSettings. loadPoseImage ties PoseResources and FileUtils together to show a pose photo
 * from local storage.
 */
package com.soldaria.yogacom.pro.utils;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.SearchView;

import com.soldaria.yogacom.pro.app.PurchaseSettings;
import com.soldaria.yogacom.pro.db.domain.Pose;
import com.soldaria.yogacom.pro.ui.fragments.MessageDialog;
import com.yoga.pro.google.paid.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ViewUtils {
    private static final String TAG = ViewUtils.class.getSimpleName();

    /**
     * An activity that is finishing gets no dialog, only a warning. The fixed tag detects a dialog
     * that is already showing, so a second alert while one is open is dropped, not queued.
     */
    private static void showAlertFragment(final Activity activity, final String title, final String message, final String buttonTitle){
        if (activity.isFinishing()) {
            Logger.warning(TAG, "Impossible to show dialog fragment: activity is finishing!");
        } else {
            FragmentManager fragmentManager = activity.getFragmentManager();
            final String tag = "AlertFragment";
            final boolean isFragmentShowed = fragmentManager.findFragmentByTag(tag) != null;
            if (!isFragmentShowed) {
                // A null or empty button title uses MessageDialog's overload without a button
                // title.
                if(TextUtils.isEmpty(buttonTitle)) {
                    MessageDialog.show(fragmentManager, tag, title, message);
                } else{
                    MessageDialog.show(fragmentManager, tag, title, message, buttonTitle);
                }
                // Running the pending transaction now makes the new fragment findable by tag at
                // once, so an immediately following call also sees it as shown.
                fragmentManager.executePendingTransactions();
            }
        }
    }

    public static void showAlert(final Activity activity, final String title, final String message) {
        showAlertFragment(activity, title, message, null);
    }

    public static void showAlert(final Activity activity, final String title, final String message, final String buttonTitle) {
        showAlertFragment(activity, title, message, buttonTitle);
    }

    /**
     * Masks the size bits of screenLayout; the size constants rise from SMALL to XLARGE, so LARGE
     * and XLARGE pass while SMALL, NORMAL and UNDEFINED do not.
     */
    public static boolean isLargeScreen(final Context context) {
        return (context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static DisplayMetrics getDisplayMetrics(final Activity activity) {

        final Display display = activity.getWindowManager().getDefaultDisplay();

        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        return metrics;
    }

    public static void setVisibleOrGone(boolean visible, View... views) {
        setVisibility(visible, true, views);
    }

    public static void setVisibleOrInvisible(boolean visible, View... views) {
        setVisibility(visible, false, views);
    }

    /**
     * visibleOrGone chooses the hidden state: GONE frees the view's layout space and INVISIBLE
     * keeps it. Null views are skipped.
     */
    private static void setVisibility(boolean visible, boolean visibleOrGone, View... views) {
        for (View view : views) {
            if (view != null) {
                view.setVisibility(visible
                        ? View.VISIBLE
                        : visibleOrGone
                        ? View.GONE
                        : View.INVISIBLE);
            }
        }
    }


    /**
     * Dots become underscores because resource names cannot contain them; for example, "pose.12"
     * looks up the drawable "pose_12". getIdentifier returns 0 when no drawable matches.
     */
    public static int getDrawableId(final Context context,
                                    final String resourceName) {

        String drawableName = resourceName.replace(".", "_");


        return context.getResources().getIdentifier(
                drawableName, "drawable", context.getPackageName());
    }

    /**
     * Section lists can be long (A-Z poses, programs by goal), so the user can drag through them.
     * They sit under the banner, so they are padded for it from the start.
     */
    public static void configureListView(StickyListHeadersListView listView) {
        listView.setFastScrollEnabled(true);
        applyBannerPadding(listView);
    }

    public static void startSlideLeft(Activity activity, Intent intent) {
        activity.startActivity(intent);
        // overridePendingTransition has to follow startActivity so the slide applies to this
        // launch.
        activity.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
    }

    public static void startSlideUp(Activity activity, Intent intent) {
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);
    }

    /**
     * Looks up framework view ids by name. An id of 0 means the platform has no such view, and
     * that styling step is skipped.
     */
    public static void styleSearchView(SearchView searchView) {
        int id = searchView.getResources().getIdentifier("android:id/search_button", null, null);
        ImageView searchButton;
        if (id != 0) {
            searchButton = searchView.findViewById(id);
            searchButton.setImageResource(R.drawable.ic_action_search);
        }

        id = searchView.getResources().getIdentifier("android:id/search_plate", null, null);

        if (id != 0) {
            searchView.findViewById(id).setBackgroundResource(R.drawable.textfield_searchview_holo_light);
        }

        searchView.setIconifiedByDefault(true);

        // IME_FLAG_NO_EXTRACT_UI stops the keyboard from opening a fullscreen edit box, for
        // example in landscape.
        searchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
    }

    public static void applyBannerPaddingToIds(Activity activity, int... pageIds) {
        for (int pageId : pageIds) {
            // An id not found in the layout gives null, which applyBannerPadding ignores.
            View page = activity.findViewById(pageId);
            applyBannerPadding(page);
        }
    }

    /**
     * Keeps the left, top and right padding and sets only the bottom: the default_banner_height
     * dimension when isUnlocked is true, and 0 otherwise.
     */
    public static void setBannerPadding(boolean isUnlocked, View page) {
        if (page != null) {
            int left = page.getPaddingLeft();
            int top = page.getPaddingTop();
            int right = page.getPaddingRight();
            if(!isUnlocked) {
                page.setPadding(left, top, right, 0);
            } else {
                int bottom = page.getResources().getDimensionPixelSize(R.dimen.default_banner_height);
                page.setPadding(left, top, right, bottom);
            }
        }
    }

    public static void applyBannerPadding(View page) {
        if (page != null) {
            // Reads the purchase state from PurchaseSettings on every call, so the padding
            // reflects the state at that moment.
            boolean isUnlocked = PurchaseSettings.getInstance(page.getContext()).isContentUnlocked();
            setBannerPadding(isUnlocked, page);
        }
    }

    /**
     * Decodes the locally stored photo, passing the screen size as width and height. If the file
     * is missing, decodeBitmap returns null and the view is cleared. On OutOfMemoryError the view
     * keeps whatever it showed before.
     */
    public static void loadPoseImage(Activity activity, ImageView imageView, Pose pose) {
        final String imagePath = PoseResources.getLocalImagePath(activity, pose);

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        try {
            Bitmap bitmap = FileUtils.decodeBitmap(imagePath, metrics.widthPixels, metrics.heightPixels);
            imageView.setImageBitmap(bitmap);
        } catch (OutOfMemoryError ignored) {
        }
    }
}
