// Stand-in for androidx.viewpager.widget.PagerAdapter (the app also called it
// pager.DataSetHolder and i0.a): supplies a ViewPager's pages. Mangled spellings: c() = getCount(),
// fields a = mObservable, b = mViewPagerObserver (the pager's own observer).
package androidx.viewpager.widget;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

public abstract class PagerAdapter {
    public static final int POSITION_UNCHANGED = -1;
    public static final int POSITION_NONE = -2;

    /** mObservable */
    public final DataSetObservable a = new DataSetObservable();
    /** mViewPagerObserver */
    public DataSetObserver b;
    private boolean mInCount;

    /** The number of pages; subclasses override this or c(). */
    public int getCount() { return c(); }

    public int c() {
        if (mInCount) return 0;
        mInCount = true;
        try {
            return getCount();
        } finally {
            mInCount = false;
        }
    }

    public void startUpdate(ViewGroup container) { }

    public Object instantiateItem(ViewGroup container, int position) {
        throw new UnsupportedOperationException("Required method instantiateItem was not overridden");
    }

    public void destroyItem(ViewGroup container, int position, Object object) {
        throw new UnsupportedOperationException("Required method destroyItem was not overridden");
    }

    public void setPrimaryItem(ViewGroup container, int position, Object object) { }

    public void finishUpdate(ViewGroup container) { }

    public abstract boolean isViewFromObject(View view, Object object);

    public Parcelable saveState() { return null; }

    public void restoreState(Parcelable state, ClassLoader loader) { }

    public int getItemPosition(Object object) { return POSITION_UNCHANGED; }

    public CharSequence getPageTitle(int position) { return null; }

    public float getPageWidth(int position) { return 1f; }

    public void notifyDataSetChanged() {
        synchronized (this) {
            if (b != null) b.onChanged();
        }
        a.notifyChanged();
    }

    public void registerDataSetObserver(DataSetObserver observer) { a.registerObserver(observer); }

    public void unregisterDataSetObserver(DataSetObserver observer) { a.unregisterObserver(observer); }

    void setViewPagerObserver(DataSetObserver observer) {
        synchronized (this) {
            b = observer;
        }
    }
}
