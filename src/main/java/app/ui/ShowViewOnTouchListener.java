/*
 * On any touch, makes the owning tutorial fragment's filterView visible, and returns false so the
 * touch is not consumed and still goes on to the view's other handling.
 */
package app.ui;

import android.view.MotionEvent;
import android.view.View;

/**
 * 觸碰時將圖層設為可見的監聽器.
 */
public class ShowViewOnTouchListener implements View.OnTouchListener
{
	public final TutorialFragment owner;

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		owner.filterView.setVisibility(View.VISIBLE);
		return false;
	}

	public ShowViewOnTouchListener(TutorialFragment owner)
	{
		this.owner = owner;
	}
}
