package app.tab;

import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RadioGroup;

/**
 * The data tab's page chooser: a radio group (one button per data page) in a popup above the
 * tab bar. The data pages check the button of the page shown; release() closes it.
 */
public class TabController implements TabListener {

    public final RadioGroup radioGroup;
    public final PopupWindow window;

    public TabController(RadioGroup group, View anchor) {
        radioGroup = group;
        window = new PopupWindow(group, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setOutsideTouchable(true);
        // Shown at once, below anchor, so anchor must already be attached to a window.
        window.showAsDropDown(anchor);
    }

    public boolean isShowing() {
        return window.isShowing();
    }

    public void refresh() {
        // Call after the page changes so the checked button redraws.
        radioGroup.invalidate();
        window.update();
    }

    public void release() {
        window.dismiss();
    }
}
