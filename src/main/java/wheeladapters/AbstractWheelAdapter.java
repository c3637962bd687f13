package wheeladapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Adapter of a WheelView: inflates the item layout (a plain TextView when the layout id is not
 * positive) and puts getItemText(i) into the TextView whose id is itemTextResourceId (also called
 * textViewId; 0 = the item view itself). Subclasses give the count as getItemsCount() or
 * getItemCount() and may override the view as getItem(...) or getItemView(...).
 */
public abstract class AbstractWheelAdapter {
    public Context context;
    public int itemResourceId;
    public int itemTextResourceId;
    public int textViewId;

    protected AbstractWheelAdapter(Context context, int itemResource, int itemTextResource) {
        this.context = context;
        this.itemResourceId = itemResource;
        this.itemTextResourceId = itemTextResource;
    }

    public abstract CharSequence getItemText(int index);

    /**
     * getItemsCount and getItemCount call each other, so a subclass must override at least one or
     * the call overflows the stack.
     */
    public int getItemsCount() {
        return getItemCount();
    }

    public int getItemCount() {
        return getItemsCount();
    }

    /**
     * getItemView defaults to getItem, so overriding either one changes the views.
     */
    public View getItemView(int index, View convertView, ViewGroup parent) {
        return getItem(index, convertView, parent);
    }

    public View getItem(int index, View convertView, ViewGroup parent) {
        // An index outside 0..count-1 returns null instead of a view.
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        // convertView is reused as it is; it must come from the same layout, or findViewById may
        // not find the text view.
        View view = convertView;
        if (view == null) {
            view = itemResourceId > 0
                    ? LayoutInflater.from(context).inflate(itemResourceId, parent, false)
                    : new TextView(context);
        }
        // itemTextResourceId wins over textViewId; when both are 0, the item view itself gets the
        // text.
        int textId = itemTextResourceId != 0 ? itemTextResourceId : textViewId;
        View text = textId != 0 ? view.findViewById(textId) : view;
        // Text is set only when the found view is a TextView; an id missing from the layout leaves
        // the item blank.
        if (text instanceof TextView) {
            ((TextView) text).setText(getItemText(index));
        }
        return view;
    }
}
