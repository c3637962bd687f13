/*
 * Touch listener that makes the fragment's filter view visible on every touch, then returns false
 * so the touched view still handles the event itself.
 */
package app.ui;

import android.view.MotionEvent;
import android.view.View;

/**
 * 面板触摸事件，显示过滤视图
 */
public class PanelShowTouchListener implements View.OnTouchListener {
    public final GettingStartedFragment panel;

    public PanelShowTouchListener(GettingStartedFragment gettingStartedPanel) {
        panel = gettingStartedPanel;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        panel.filterView.setVisibility(View.VISIBLE);
        return false;
    }
}
