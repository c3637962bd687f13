/*
 * Touch listener that makes the fragment's filter view visible on every touch, skipping it while
 * that view is null, and returns false so the touched view still handles the event.
 */
package app.ui;

import android.view.MotionEvent;
import android.view.View;

/**
 * 面板触摸事件，显示过滤视图
 */
public class PanelShowTouchListener2 implements View.OnTouchListener {
    public final GettingStartedFragment panel;

    public PanelShowTouchListener2(GettingStartedFragment gettingStartedPanel) {
        panel = gettingStartedPanel;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (panel.filterView != null)
            panel.filterView.setVisibility(View.VISIBLE);
        return false;
    }
}
