/*
 * Manages demo data in the app database. The constructor opens a writable database and picks the
 * repository for the DEMO_MODE preference, and refreshDemoData deletes the stored rows of
 * whichever mode the preference currently selects. UpdateThread regenerates demo plans in the
 * background, saves the time it did so, and sends message 1 to UiHandler so the activity refreshes
 * its demo tab on the handler's thread.
 */
package app.faq;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;

import com.cyrobex.ifora.TDLinkActivity;

import java.util.Calendar;
import java.util.HashMap;

import app.date.PrefsUtils;
import app.date.TdLinkDbHelper;
import app.plan.AppRepository;

public class DemoDataManager
{
	/**
	 * Static, so shared by all instances; run skips its work while it is set.
	 */
	public static boolean updating;
	public UpdateThread updateThread;
	public Context context;
	public AppRepository repository;
	public UiHandler handler;
	public SQLiteDatabase database;

	
	public DemoDataManager(Context ctx)
	{
		context = ctx;
		
		database = TdLinkDbHelper.getInstance(ctx).getWritableDatabase();
		// The preference is read as text, and Boolean.valueOf yields true only for "true",
		// ignoring case.
		boolean demoMode = Boolean.valueOf(PrefsUtils.getPreference(context, "DEMO_MODE", false).toString());

		repository = AppRepository.getInstance(database, demoMode);
	}
	
	// Deletes the records of the current mode and the matching meter profile table
	public void refreshDemoData(Context ctx)
	{
		boolean showingDemo = Boolean.valueOf(PrefsUtils.getPreference(ctx, "DEMO_MODE", false).toString());
		
		HashMap<String, String> recordArgs = new HashMap<>();
		// The same isdemo value filters all three stores, so only rows of the current mode are
		// deleted.
		recordArgs.put("isdemo", (showingDemo ? "1" : "0"));
		repository.recordDao.deleteWhere(recordArgs);
		
		HashMap<String, String> planArgs = new HashMap<>();
		planArgs.put("isdemo", (showingDemo ? "1" : "0"));
		repository.planDao.deleteWhere(planArgs);
		
		HashMap<String, String> storeArgs = new HashMap<>();
		storeArgs.put("isdemo", (showingDemo ? "1" : "0"));
		repository.recordStore.deleteWhere(storeArgs);
		
		((SQLiteDatabase) repository.scheduleDao.store).delete((showingDemo ? "demo_" : "") + "meter_profile", null, null);		
	}
	
	public class UpdateThread extends Thread
	{
		public Context context;
		
		public UpdateThread(Context ctx) {
			
			context = ctx;
		}
		
		@Override
		public void run()
		{
			if (!updating)
			{
				updating = true;
				repository.generateDemoPlans(context);
				
				Calendar calendar = Calendar.getInstance();
				PrefsUtils.savePreference(context, "DEMO_UPDATED_DATE", calendar.getTimeInMillis());
				// handler must be assigned before the thread runs, since this message is posted to
				// it once the plans are generated.
				handler.sendEmptyMessage(1);
				
				updating = false;
			}
		}
	}
		
	
	public static class UiHandler extends Handler
	{
		public Context context;
	
		public UiHandler(Context ctx) { 
			
			context = ctx; 
		}
	
		@Override
		public void handleMessage(Message msg) 
		{
			if (msg != null && context != null) 
			{								
				// Only message 1, sent by UpdateThread, is handled; context must be a
				// TDLinkActivity or the cast throws.
				if (msg.what == 1) {
				
					TDLinkActivity activity = (TDLinkActivity)context;					
						
					activity.refreshDemoTab();
				}
			}
		}
	};
}
