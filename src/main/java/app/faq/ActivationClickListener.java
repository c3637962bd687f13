/*
 * Dialog click handler that, for any button pressed, clears the active flag on the parent
 * activity's monitor service.
 */
package app.faq;

import android.content.DialogInterface;

import com.cyrobex.ifora.TDLinkActivity;

public class ActivationClickListener implements DialogInterface.OnClickListener
{
	public final TDLinkActivity activity;
	
	public ActivationClickListener(TDLinkActivity parent)
	{
		activity = parent;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		activity.monitorService.active = false;
	}
}
