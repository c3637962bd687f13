// Stand-in for androidx.viewpager.widget.ViewPager: shows one page of its PagerAdapter at a time,
// filling the pager; setCurrentItem (with or without animation) or a horizontal swipe changes the
// page, and OnPageChangeListener (the app also called it h_2) hears of it.
package androidx.viewpager.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;

public class ViewPager extends ViewGroup {
    public static final int SCROLL_STATE_IDLE = 0, SCROLL_STATE_DRAGGING = 1, SCROLL_STATE_SETTLING = 2;

    public interface OnPageChangeListener {
        default void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
        default void onPageSelected(int position) { }
        default void onPageScrollStateChanged(int state) { }
    }

    public static class SimpleOnPageChangeListener implements OnPageChangeListener {
    }

    private PagerAdapter mAdapter;
    private int mCurItem;
    private Object mCurObject;
    private int mCurObjectPos = -1;
    private OnPageChangeListener mOnPageChangeListener;
    private final ArrayList<OnPageChangeListener> mListeners = new ArrayList<>();
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() { dataSetChanged(); }
        @Override
        public void onInvalidated() { dataSetChanged(); }
    };
    private final int mTouchSlop;
    private float mDownX, mDownY;
    private boolean mDragging;

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(PagerAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.setViewPagerObserver(null);
            if (mCurObject != null) {
                mAdapter.startUpdate(this);
                mAdapter.destroyItem(this, mCurObjectPos, mCurObject);
                mAdapter.finishUpdate(this);
            }
            mCurObject = null;
            mCurObjectPos = -1;
        }
        mAdapter = adapter;
        mCurItem = 0;
        if (adapter != null) {
            adapter.setViewPagerObserver(mObserver);
            populate();
        }
    }

    public PagerAdapter getAdapter() { return mAdapter; }

    public int getCurrentItem() { return mCurItem; }

    public void setCurrentItem(int item) { setCurrentItem(item, true); }

    /**
     * Nothing is animated here: with smoothScroll the listeners get SETTLING and then IDLE around
     * an immediate page change, plus one onPageScrolled at offset zero, where androidx scrolls to
     * the page over time.
     */
    public void setCurrentItem(int item, boolean smoothScroll) {
        if (mAdapter == null || mAdapter.getCount() <= 0) return;
        item = Math.max(0, Math.min(item, mAdapter.getCount() - 1));
        if (item == mCurItem && mCurObject != null) return;
        mCurItem = item;
        if (smoothScroll) dispatchScrollState(SCROLL_STATE_SETTLING);
        populate();
        for (OnPageChangeListener l : listeners()) l.onPageSelected(item);
        for (OnPageChangeListener l : listeners()) l.onPageScrolled(item, 0f, 0);
        if (smoothScroll) dispatchScrollState(SCROLL_STATE_IDLE);
    }

    @Deprecated
    public void setOnPageChangeListener(OnPageChangeListener listener) { mOnPageChangeListener = listener; }
    public void addOnPageChangeListener(OnPageChangeListener listener) { mListeners.add(listener); }
    public void removeOnPageChangeListener(OnPageChangeListener listener) { mListeners.remove(listener); }
    /**
     * The limit is ignored because this stub holds only the current page, while androidx keeps
     * that many pages on each side of it alive (one by default).
     */
    public void setOffscreenPageLimit(int limit) { }

    private ArrayList<OnPageChangeListener> listeners() {
        ArrayList<OnPageChangeListener> all = new ArrayList<>(mListeners);
        if (mOnPageChangeListener != null) all.add(mOnPageChangeListener);
        return all;
    }

    private void dispatchScrollState(int state) {
        for (OnPageChangeListener l : listeners()) l.onPageScrollStateChanged(state);
    }

    /** Makes the current item the one page the pager holds. */
    void populate() {
        if (mAdapter == null) return;
        int count = mAdapter.getCount();
        mAdapter.startUpdate(this);
        if (mCurObject != null && mCurObjectPos != mCurItem) {
            mAdapter.destroyItem(this, mCurObjectPos, mCurObject);
            mCurObject = null;
            mCurObjectPos = -1;
        }
        if (mCurObject == null && mCurItem < count) {
            mCurObject = mAdapter.instantiateItem(this, mCurItem);
            mCurObjectPos = mCurItem;
        }
        if (mCurObject != null) mAdapter.setPrimaryItem(this, mCurItem, mCurObject);
        mAdapter.finishUpdate(this);
        requestLayout();
    }

    void dataSetChanged() {
        if (mAdapter == null) return;
        int count = mAdapter.getCount();
        if (mCurObject != null) {
            int pos = mAdapter.getItemPosition(mCurObject);
            if (pos == PagerAdapter.POSITION_NONE || mCurObjectPos >= count) {
                mAdapter.startUpdate(this);
                mAdapter.destroyItem(this, mCurObjectPos, mCurObject);
                mAdapter.finishUpdate(this);
                mCurObject = null;
                mCurObjectPos = -1;
            } else if (pos >= 0) {
                mCurObjectPos = pos;
                mCurItem = pos;
            }
        }
        mCurItem = Math.max(0, Math.min(mCurItem, count - 1));
        populate();
    }

    // ---- horizontal swipe: a drag past the touch slop and a quarter of the width turns the page ----
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - mDownX), dy = Math.abs(ev.getY() - mDownY);
                if (dx > mTouchSlop && dx > dy) startDrag();
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mAdapter == null || mAdapter.getCount() == 0) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - mDownX;
                if (!mDragging && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY)) startDrag();
                if (mDragging && getWidth() > 0) {
                    for (OnPageChangeListener l : listeners()) {
                        // Unlike androidx, the page does not follow the finger, and the offset is
                        // the drag distance over the width, capped at one, whichever way the drag
                        // goes.
                        l.onPageScrolled(mCurItem, Math.min(1f, Math.abs(dx) / getWidth()), (int) Math.abs(dx));
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                float moved = ev.getX() - mDownX;
                // Only the drag distance decides the turn; androidx also turns the page on a fast
                // fling, which this stub does not measure.
                boolean turn = mDragging && ev.getActionMasked() == MotionEvent.ACTION_UP
                        && Math.abs(moved) > Math.max(mTouchSlop, getWidth() / 4f);
                mDragging = false;
                int target = turn ? mCurItem + (moved < 0 ? 1 : -1) : mCurItem;
                target = Math.max(0, Math.min(target, mAdapter.getCount() - 1));
                if (target != mCurItem) {
                    setCurrentItem(target, true);
                } else {
                    dispatchScrollState(SCROLL_STATE_IDLE);
                }
                return true;
        }
        return false;
    }

    private void startDrag() {
        if (mDragging) return;
        mDragging = true;
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        dispatchScrollState(SCROLL_STATE_DRAGGING);
    }

    // ---- layout: every child fills the pager; only the adapter's current page is laid out ----
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        int w = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int h = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        int ws = MeasureSpec.makeMeasureSpec(Math.max(0, w), MeasureSpec.EXACTLY);
        int hs = MeasureSpec.makeMeasureSpec(Math.max(0, h), MeasureSpec.EXACTLY);
        for (int n = 0; n < getChildCount(); n++) {
            View child = getChildAt(n);
            if (child.getVisibility() != GONE) child.measure(ws, hs);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Only the current page is placed, at the padding origin; androidx lays out the
        // neighbouring pages beside it, offset by their page widths.
        for (int n = 0; n < getChildCount(); n++) {
            View child = getChildAt(n);
            if (child.getVisibility() != GONE && mCurObject != null && mAdapter.isViewFromObject(child, mCurObject)) {
                child.layout(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + child.getMeasuredWidth(),
                        getPaddingTop() + child.getMeasuredHeight());
            }
        }
    }
}
