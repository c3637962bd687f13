/*
 * Scrolling is kept as scrollOffset, the pixel shift from the current item's resting place.
 * scrollBy turns every whole item height in it into a change of currentItem. Drags feed scrollBy
 * directly through the GestureDetector; flings run a Scroller that computeScroll steps each frame.
 * Both end in finishScrolling, which snaps to the nearest item. Item views are measured and cached
 * by wrapped index, and the first one measured fixes itemHeight, which layout, hit-testing and
 * drawing all share.
 */
package com.cyrobex.ifora.widget.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.LinkedList;
import java.util.List;

import wheeladapters.AbstractWheelAdapter;
import wheelevents.OnWheelChangedListener;
import wheelevents.OnWheelScrollListener;

/**
 * Vertical wheel picker: draws visibleItems items of its adapter around the current one, scrolls
 * and flings by touch, snaps to an item, and tells changingListeners (new current item),
 * scrollingListeners (start/end) and clickingListeners (tapped item, made current).
 */
public class WheelView extends View {
    public String label;
    public int labelTextSize;
    public boolean cyclic;
    /**
     * Listeners are called over a toArray copy, so one may add or remove listeners during its
     * callback.
     */
    public final List<OnWheelChangedListener> changingListeners = new LinkedList<>();
    public final List<OnWheelScrollListener> scrollingListeners = new LinkedList<>();
    public final List<OnWheelChangedListener> clickingListeners = new LinkedList<>();

    public AbstractWheelAdapter viewAdapter;
    public int visibleItems = 5;
    public int currentItem;
    /**
     * Positive values move the items down, toward earlier ones; scrollBy keeps it below one item
     * height, and at the non-cyclic ends below half of one.
     */
    public int scrollOffset;
    public boolean scrolling;
    /**
     * 0 means not yet known; getItemHeight fills it, and setViewAdapter resets it.
     */
    public int itemHeight;
    /**
     * Views are cached by wrapped adapter index and handed back to the adapter for reuse.
     */
    public final SparseArray<View> itemViews = new SparseArray<>();
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Scroller scroller;
    /**
     * The scroller's last y, so each frame of computeScroll passes only the change since the frame
     * before.
     */
    public int lastScrollY;
    public final GestureDetector gestures;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A touch stops a running fling; returning true lets the detector go on to see
                // scrolls and flings.
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                startScrolling();
                // The detector's dy is the previous position minus the current one, so it is
                // negated: a finger moving down gives a positive shift.
                scrollBy((int) -dy);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                startScrolling();
                lastScrollY = 0;
                // The fling starts from 0 with very wide limits; scrollBy and computeScroll
                // enforce the real ends.
                scroller.fling(0, 0, 0, (int) vy, 0, 0, -100000, 100000);
                invalidate();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // The tapped row is its distance from the centre in item heights, rounded: with
                // height 200, item height 40 and a tap at y=170, (170-100)/40 = 1.75 rounds to 2,
                // so currentItem+2.
                int index = currentItem + Math.round((e.getY() - getHeight() / 2f) / getItemHeight());
                if (viewAdapter != null && (cyclic || (index >= 0 && index < viewAdapter.getItemsCount()))) {
                    setCurrentItem(index);
                    // Listeners get currentItem after the set, which is the wrapped index on a
                    // cyclic wheel.
                    for (OnWheelChangedListener l : clickingListeners.toArray(new OnWheelChangedListener[0])) {
                        l.onItemClicked(WheelView.this, currentItem);
                    }
                }
                return true;
            }
        });
    }

    public AbstractWheelAdapter getViewAdapter() {
        return viewAdapter;
    }

    /** Sets the adapter; null detaches the old one. */
    public void setViewAdapter(AbstractWheelAdapter adapter) {
        viewAdapter = adapter;
        // Keeps the current item inside the new range; with an empty adapter it becomes 0.
        if (adapter != null && currentItem >= adapter.getItemsCount()) {
            currentItem = Math.max(adapter.getItemsCount() - 1, 0);
        }
        // Cached views and the item height belong to the old adapter, so both are measured again.
        itemViews.clear();
        itemHeight = 0;
        scrollOffset = 0;
        requestLayout();
        invalidate();
    }

    public List<OnWheelChangedListener> getClickingListeners() {
        return clickingListeners;
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        requestLayout();
    }

    public int getVisibleItems() {
        return visibleItems;
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index, boolean animated) {
        setCurrentItem(index);
    }

    /** Makes index current (wrapped when cyclic, ignored when out of range) and tells changingListeners. */
    public void setCurrentItem(int index) {
        int count = viewAdapter == null ? 0 : viewAdapter.getItemsCount();
        if (count == 0) {
            return;
        }
        if (cyclic) {
            // Double modulo wraps negatives: with count 5, -1 % 5 = -1, then +5 gives 4, and 4 % 5
            // = 4.
            index = ((index % count) + count) % count;
        } else if (index < 0 || index >= count) {
            return;
        }
        // Listeners hear only real changes, but the view is redrawn every time.
        if (index != currentItem) {
            currentItem = index;
            for (OnWheelChangedListener l : changingListeners.toArray(new OnWheelChangedListener[0])) {
                l.onChanged(this, index);
            }
        }
        invalidate();
    }

    public int getItemHeight() {
        // Measured lazily from the current item's view; when there is no view, or its height is 0,
        // it falls back to 40 dp.
        if (itemHeight <= 0) {
            View first = getItemView(currentItem);
            itemHeight = first != null ? first.getMeasuredHeight() : 0;
            if (itemHeight <= 0) {
                itemHeight = (int) (40 * getResources().getDisplayMetrics().density);
            }
        }
        return itemHeight;
    }

    public View getItemView(int index) {
        int count = viewAdapter == null ? 0 : viewAdapter.getItemsCount();
        // Null for out-of-range indexes on a non-cyclic wheel, so onDraw leaves the space beyond
        // the ends empty.
        if (count == 0 || (!cyclic && (index < 0 || index >= count))) {
            return null;
        }
        index = ((index % count) + count) % count;
        View view = viewAdapter.getItemView(index, itemViews.get(index), null);
        itemViews.put(index, view);
        if (view.getLayoutParams() == null) { // a TextView without them throws when its text is set again
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // Before the first layout the width is 0, so the screen width is used instead.
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Items are laid out at the origin; onDraw moves the canvas to each one's place.
        view.layout(0, 0, width, view.getMeasuredHeight());
        return view;
    }

    public void startScrolling() {
        if (!scrolling) {
            scrolling = true;
            for (OnWheelScrollListener l : scrollingListeners.toArray(new OnWheelScrollListener[0])) {
                l.onScrollingStarted(this);
            }
        }
    }

    /** Moves the items by dy pixels (down = earlier items), stopping at the ends unless cyclic. */
    public void scrollBy(int dy) {
        int h = getItemHeight();
        scrollOffset += dy;
        // Integer division truncates toward zero: with h 40 and an offset of 90, steps is 2 and 10
        // px remain.
        int steps = scrollOffset / h;
        int target = currentItem - steps;
        int count = viewAdapter == null ? 0 : viewAdapter.getItemsCount();
        if (!cyclic && count > 0) {
            if (target < 0) {
                steps = currentItem;
                // At the first item the steps are limited to currentItem and what is left is
                // capped at h/2: with current 1 and an offset of 90, steps is 1 and the offset
                // becomes min(50, 20) = 20.
                scrollOffset = Math.min(scrollOffset - steps * h, h / 2);
            } else if (target >= count) {
                // This mirrors the start: steps is zero or negative, reaching at most the last
                // item, and the offset is floored at -h/2.
                steps = currentItem - count + 1;
                scrollOffset = Math.max(scrollOffset - steps * h, -h / 2);
            } else {
                scrollOffset -= steps * h;
            }
        } else {
            scrollOffset -= steps * h;
        }
        if (steps != 0) {
            setCurrentItem(currentItem - steps);
        }
        invalidate();
    }

    /** Ends a scroll: snaps to the nearest item and tells scrollingListeners. */
    public void finishScrolling() {
        int h = getItemHeight();
        // Past half an item the rest of the way is scrolled: with h 40 and an offset of 25,
        // scrollBy(15) makes the offset 40, which is one step with offset 0. Otherwise the offset
        // just returns to 0.
        if (Math.abs(scrollOffset) > h / 2) {
            scrollBy(scrollOffset > 0 ? h - scrollOffset : -h - scrollOffset);
        }
        scrollOffset = 0;
        invalidate();
        if (scrolling) {
            scrolling = false;
            for (OnWheelScrollListener l : scrollingListeners.toArray(new OnWheelScrollListener[0])) {
                l.onScrollingFinished(this);
            }
        }
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            int y = scroller.getCurrY();
            scrollBy(y - lastScrollY);
            lastScrollY = y;
            // The fling stops when the scroller is done, or when a non-cyclic wheel is pushing
            // against an end; there scrollBy's h/2 cap holds the offset at half an item.
            if (scroller.isFinished() || (!cyclic && (currentItem == 0 || currentItem == viewAdapter.getItemsCount() - 1)
                    && Math.abs(scrollOffset) >= getItemHeight() / 2)) {
                scroller.forceFinished(true);
                finishScrolling();
            } else {
                postInvalidateOnAnimation();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || viewAdapter == null) {
            return true;
        }
        gestures.onTouchEvent(event);
        int action = event.getActionMasked();
        // A release with no fling running snaps now; once a fling has started, computeScroll
        // finishes it.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scroller.isFinished()) {
            finishScrolling();
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With item height 40, five visible items and no padding, the wanted height is 200.
        int height = getItemHeight() * visibleItems + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (viewAdapter == null || viewAdapter.getItemsCount() == 0) {
            return;
        }
        int h = getItemHeight();
        float center = getHeight() / 2f;
        // One extra item is drawn above and below the visible band so partly scrolled rows fill
        // the edges; with 5 visible items, i runs from -3 to 3.
        for (int i = -visibleItems / 2 - 1; i <= visibleItems / 2 + 1; i++) {
            View item = getItemView(currentItem + i);
            if (item != null) {
                canvas.save();
                // Item i's top is centre - h/2 + i*h + scrollOffset, so i = 0 sits centred between
                // the two lines.
                canvas.translate(0, center - h / 2f + i * h + scrollOffset);
                item.draw(canvas);
                canvas.restore();
            }
        }
        paint.setColor(0xFF888888);
        canvas.drawLine(0, center - h / 2f, getWidth(), center - h / 2f, paint);
        canvas.drawLine(0, center + h / 2f, getWidth(), center + h / 2f, paint);
        if (label != null) {
            paint.setColor(0xFF000000);
            paint.setTextSize(labelTextSize > 0 ? labelTextSize : h / 2f);
            // The label is right-aligned 8 px from the edge; a baseline at centre plus a third of
            // the text size roughly centres it vertically.
            canvas.drawText(label, getWidth() - paint.measureText(label) - 8, center + paint.getTextSize() / 3, paint);
        }
    }
}
