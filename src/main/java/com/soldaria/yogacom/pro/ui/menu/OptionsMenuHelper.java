/*
 * Placeholder menu hooks: inflateMenu adds nothing, and onMenuItemSelected returns false, which
 * leaves every item to normal handling.
 */
package com.soldaria.yogacom.pro.ui.menu;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

public final class OptionsMenuHelper {

    public static void inflateMenu(final Menu menu, final MenuInflater inflater) {
    }

    public static boolean onMenuItemSelected(final Context context, final MenuItem item) {
        return false;
    }
}
