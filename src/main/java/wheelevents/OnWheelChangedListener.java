package wheelevents;

import com.cyrobex.ifora.widget.wheel.WheelView;

/**
 * Listener of a WheelView: as a changing listener it hears onChanged(wheel, newItem); as a
 * clicking listener it hears onItemClicked(wheel, item), which some callers name onChanged.
 */
public interface OnWheelChangedListener {
    default void onChanged(WheelView wheel, int newValue) {
    }

    /**
     * By default a click arrives as onChanged with the clicked index; override this to tell the
     * two apart.
     */
    default void onItemClicked(WheelView wheel, int itemIndex) {
        onChanged(wheel, itemIndex);
    }
}
