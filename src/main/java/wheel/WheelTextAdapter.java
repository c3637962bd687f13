package wheel;

import android.content.Context;

import wheeladapters.AbstractWheelAdapter;

/** A wheel adapter given as a count and a label per position. */
public abstract class WheelTextAdapter extends AbstractWheelAdapter {
    public WheelTextAdapter(Context context, int itemResource, int itemTextResource) {
        super(context, itemResource, itemTextResource);
    }

    public abstract CharSequence getLabel(int position);

    public abstract int getCount();

    /**
     * Maps the base adapter's calls onto getLabel and getCount, so subclasses implement only those
     * two.
     */
    @Override
    public CharSequence getItemText(int index) {
        return getLabel(index);
    }

    @Override
    public int getItemsCount() {
        return getCount();
    }
}
