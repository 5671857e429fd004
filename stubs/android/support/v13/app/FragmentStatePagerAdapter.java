// Stand-in for support-v13's android.support.v13.app.FragmentStatePagerAdapter (not served): as
// FragmentPagerAdapter, but a page leaving the pager's range is removed from the FragmentManager.
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.view.ViewGroup;

public abstract class FragmentStatePagerAdapter extends FragmentPagerAdapter {

    public FragmentStatePagerAdapter(FragmentManager manager) {
        super(manager);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        transaction().remove((Fragment) object);
    }
}
