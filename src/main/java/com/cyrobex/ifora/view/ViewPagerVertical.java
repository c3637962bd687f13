/*
 * Vertical paging replaces the base pager's touch handling completely, because neither touch
 * method calls super. onInterceptTouchEvent watches a gesture from its down event, and once the
 * finger has moved vertically past the touch slop, and more vertically than sideways, startDrag
 * takes the gesture from the child views and from the parent. onTouchEvent then decides on release
 * whether to turn a page, and clamps the new index to the adapter's range. Saved state holds the
 * page and the adapter's state; if no adapter is set yet when it is restored, the restored* fields
 * hold it until setAdapter applies it.
 */
package com.cyrobex.ifora.view;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.parcel.ParcelCreatorWrapper;
import app.parcel.ParcelFactory;

/**
 * The data tab's pager turned on its side: one page at a time, an up or down drag of a quarter of
 * its height turns to the next or the previous page. Its saved state keeps the page shown (and the
 * adapter's state) across a recreation of the view.
 */
public class ViewPagerVertical extends ViewPager {

    /** Hears of page changes (the same calls as the horizontal pager's listener). */
    public interface OnPageChangeListener extends ViewPager.OnPageChangeListener {
    }

    /**
     * The distance, scaled to the screen, a finger may move before it counts as a drag; both the
     * start of a drag and the page-turn threshold use it.
     */
    public final int touchSlop;
    /**
     * Where the current gesture went down; whichever of the two touch handlers sees ACTION_DOWN
     * first sets these.
     */
    public float downX, downY;
    /**
     * True once startDrag has run for this gesture; each down, up and cancel clears it.
     */
    public boolean dragging;
    /** The page of a restored state, shown once an adapter is set; -1 when none is pending. */
    public int restoredPosition = -1;
    /**
     * Pending adapter state and class loader, kept and cleared together with restoredPosition.
     */
    public Parcelable restoredAdapterState;
    public ClassLoader restoredClassLoader;

    public ViewPagerVertical(Context context) {
        this(context, null);
    }

    public ViewPagerVertical(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        // Runs only when a restore came before any adapter. It is applied once and then cleared,
        // so setting another adapter later does not replay an old page.
        if (adapter != null && restoredPosition >= 0) {
            adapter.restoreState(restoredAdapterState, restoredClassLoader);
            setCurrentItem(restoredPosition, false);
            restoredPosition = -1;
            restoredAdapterState = null;
            restoredClassLoader = null;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - downX), dy = Math.abs(ev.getY() - downY);
                // A drag starts only when vertical movement dominates: with a slop of 16, dx 10
                // and dy 20 start a drag, but dx 30 leaves the gesture to the child.
                if (dy > touchSlop && dy > dx) startDrag();
                break;
        }
        // Returning true takes the rest of the gesture away from the children and sends it to
        // onTouchEvent.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        PagerAdapter adapter = getAdapter();
        // With no pages the gesture is not consumed, so it can reach other views.
        if (adapter == null || adapter.getCount() == 0) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                // Consuming the down event is what makes the following move and up events arrive
                // here.
                return true;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                if (!dragging && Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(ev.getX() - downX)) startDrag();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                float moved = ev.getY() - downY;
                // Only an UP that ends a real drag turns a page; a cancel never does. The
                // threshold is the larger of the slop and a quarter of the height: at a height of
                // 800 it is 200 px, so moving -250 turns the page and -150 does not.
                boolean turn = dragging && ev.getActionMasked() == MotionEvent.ACTION_UP
                        && Math.abs(moved) > Math.max(touchSlop, getHeight() / 4f);
                dragging = false;
                if (turn) {
                    // A finger moving up (moved < 0) goes to the next page. The clamp keeps the
                    // target within 0..count-1, so an upward drag on the last page stays there.
                    int target = getCurrentItem() + (moved < 0 ? 1 : -1);
                    setCurrentItem(Math.max(0, Math.min(target, adapter.getCount() - 1)), true);
                }
                return true;
        }
        return false;
    }

    private void startDrag() {
        // Calling this again during the same drag does nothing. Asking the parent not to intercept
        // keeps a scrolling container from taking over the vertical gesture.
        if (dragging) return;
        dragging = true;
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        SavedState state = new SavedState(super.onSaveInstanceState());
        state.position = getCurrentItem();
        // With no adapter, adapterState stays null and is written to the parcel as null.
        if (getAdapter() != null) state.adapterState = getAdapter().saveState();
        return state;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // A state this class did not create goes straight to the base class.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState saved = (SavedState) state;
        super.onRestoreInstanceState(saved.getSuperState());
        if (getAdapter() != null) {
            getAdapter().restoreState(saved.adapterState, saved.loader);
            setCurrentItem(saved.position, false);
        } else {
            // No adapter yet, so the values wait here for setAdapter.
            restoredPosition = saved.position;
            restoredAdapterState = saved.adapterState;
            restoredClassLoader = saved.loader;
        }
    }

    /** The page shown and the adapter's own state. */
    public static class SavedState extends BaseSavedState {
        public int position;
        public Parcelable adapterState;
        public ClassLoader loader;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public SavedState(Parcel in, ClassLoader loader) {
            super(in, loader);
            // With no class loader given, this class's own loader is used so that readParcelable
            // can resolve the adapter's state class. It is kept in loader for restoreState.
            if (loader == null) loader = getClass().getClassLoader();
            position = in.readInt();
            // The read order must match writeToParcel: the super state, then the int, then the
            // parcelable. The loader itself is never written.
            adapterState = in.readParcelable(loader);
            this.loader = loader;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(position);
            out.writeParcelable(adapterState, flags);
        }

        /**
         * Android finds this static CREATOR field when it rebuilds a SavedState from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new ParcelCreatorWrapper<SavedState>(new Factory());

        /** The legacy factory the creator wraps. */
        public static class Factory implements ParcelFactory<SavedState> {
        }
    }
}
