package ui;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.ui.LogBookPagerFragment;
import app.ui.RecordListFragment;
import app.ui.RecordPagerFragment;
import app.ui.StandardDayFragment;
import app.ui.TrendChartFragment;

/**
 * Pager adapter that attaches one fragment per page, reusing fragments found by tag.
 */
public abstract class TabFragmentPagerAdapter  extends BasePagerAdapter {
    /**
     * One transaction gathers every attach, detach and add until finishUpdate commits it; null
     * while nothing is pending.
     */
    public FragmentTransaction transaction = null;
    /**
     * Fragment last passed to setPrimaryItem; only it has its menu and user-visible hint switched
     * on.
     */
    public Fragment currentPrimary = null;
    public final FragmentManager fragmentManager;

    public TabFragmentPagerAdapter(FragmentManager fm) {
        fragmentManager = fm;
    }

    /**
     * Tags pages as android:switcher:containerId:position, e.g. container 100, page 2 gives
     * "android:switcher:100:2", so a fragment can be found again by its tag.
     */
    public static String makeFragmentTag(int containerId, long itemId) {
        return "android:switcher:" + containerId + ":" + itemId;
    }

    @Override
    public void startUpdate(ViewGroup container) {

    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }

        // Detaching keeps the fragment in the manager under its tag, so instantiateItem can
        // reattach it instead of creating another.
        transaction.detach((Fragment)object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }

        // Do we already have this fragment?
        String name = makeFragmentTag(container.getId(), position);
        Fragment fragment = fragmentManager.findFragmentByTag(name);
        if (fragment != null) {
            transaction.attach(fragment);
        } else {
            // Only positions 0 to 4 have a fragment type.
            switch (position) {
                case 0: fragment = new RecordPagerFragment(); break;
                case 1: fragment = new RecordListFragment(); break;
                case 2: fragment = new LogBookPagerFragment(); break;
                case 3: fragment = new TrendChartFragment(); break;
                case 4: fragment = new StandardDayFragment(); break;
            }
            transaction.add(container.getId(), fragment, makeFragmentTag(container.getId(), position));
        }
        // Pages other than the primary start with menu and hint off until setPrimaryItem turns
        // them on.
        if (fragment != currentPrimary) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }
        return fragment;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            // Commits even after the state has been saved, then runs the transaction at once so
            // the fragments' views exist for isViewFromObject.
            transaction.commitAllowingStateLoss();
            transaction = null;
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment)object).getView() == view;
    }

    @Override
    public Parcelable saveState() {
        // Nothing is saved, so restoreState below has nothing to restore.
        return null;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment)object;
        // Switching primary turns the old fragment's menu and hint off before turning the new
        // one's on.
        if (fragment != currentPrimary) {
            if (currentPrimary != null) {
                currentPrimary.setMenuVisibility(false);
                currentPrimary.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            currentPrimary = fragment;
        }
    }
}
