package wheelevents;

import com.cyrobex.ifora.widget.wheel.WheelView;

/** Hears a WheelView's scrolling start and its end (once it has snapped to an item). */
public interface OnWheelScrollListener {
    /**
     * Both methods must be implemented; neither has a default body.
     */
    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
