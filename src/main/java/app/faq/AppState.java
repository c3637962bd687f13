/*
 * Keeps FAQ content on external storage in step with the server and tracks whether it is usable.
 * checkAndLoad backs up the stored index file, downloads a fresh one through DownloadTask,
 * compares first lines with the backup, and fetches localized pages through PageLoadCallback when
 * content changed or is missing. The static ready, checked and index fields it sets are read
 * through isPrimaryReady and isSecondaryReady, with mode 0 meaning primary and mode 1 secondary.
 * startDownload queues a separate archive through DownloadManager, and downloadReceiver unpacks it
 * on a worker thread once its id comes back.
 */
package app.faq;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.cyrobex.ifora.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import network.NetworkUtils;
import app.ui.FaqContentTask;

import org.apache.http.util.ByteArrayBuffer;

public class AppState
{
	public static int primaryIndex;											// Index of the matched URL for mode 0
	public static int secondaryIndex;										// Index of the matched URL for mode 1
	/**
	 * Static, so shared by every instance; set when the master and index are current, either on
	 * the offline path or in the download callback of checkAndLoad.
	 */
	public static boolean primaryReady = false;
	public static boolean secondaryReady = false;
	/**
	 * Set when the localized page for the matched index exists or was just fetched;
	 * PageLoadCallback also sets it.
	 */
	public static boolean primaryChecked = false;
	public static boolean secondaryChecked = false;
	public static boolean contentUpdated = false;								// a list page cached a fresh index (mode 0)
	public static boolean cacheUpdated = false;								// the medication page cached a fresh index (mode 1)
	/**
	 * Per instance, unlike the flags above; cleared once checkAndLoad or its page download
	 * finishes for that mode.
	 */
	public boolean primaryLoading  = false;
	public boolean secondaryLoading = false;
	public boolean downloadReady;
	public File downloadedFile;
	/**
	 * -1 means no pending request; downloadReceiver compares each completed download's id against
	 * these two.
	 */
	public long checkDownloadId = -1L;
	public long zipDownloadId = -1L;
	public String zipUrl = "http://www.faq-content.example/app/content/faq_v2/en/gettingstarted.zip";
	public Locale locale;
	public Context appContext;
	public String defaultLanguage;
	public Listener listener;
	
	/**
	 * Uses English ("en") as the default language and installs defaultListener, so checkAndLoad's
	 * callbacks record the matched index unless listener is replaced.
	 */
	public AppState(Context ctx) {
		appContext = ctx;
		locale = ctx.getResources().getConfiguration().locale;
		defaultLanguage = Locale.US.getLanguage(); 	
		listener = defaultListener;
	}
	
	/**
	 * Content counts as usable only when both the ready and checked flags are set; & on booleans
	 * gives the same result as && but evaluates both sides.
	 */
	public static boolean isPrimaryReady() {
		return primaryReady & primaryChecked;
	}
	
	public static boolean isSecondaryReady() {
		return secondaryReady & secondaryChecked;
	}
	
	/**
	 * Records which of the first two props entries equals matchURL, compared as strings, but only
	 * once the mode's flags report the content usable; props must then hold at least two entries.
	 */
	public Listener defaultListener = new Listener() {
		
		@Override
		public void onUrlChecked(URL[] props, URL matchURL, int mode) {
			
			if (mode == 1 ? isSecondaryReady() : isPrimaryReady()) 
			{
				for (int i=0; i < 2; i++) 
				{					
					if (matchURL != null && props[i].toString().equals(matchURL.toString())) {
						if (mode == 0) {
							primaryIndex = i;
						} else if (mode == 1) {
							secondaryIndex = i;
						}
						break;
					}
				}
			}
		}
	};
	
	/**
	 * Called by checkAndLoad's index callback after every index download, whether it succeeded or
	 * not.
	 */
	public interface Listener {
		public void onUrlChecked(URL[] props, URL matchURL, int mode);
	}

	/**
	 * resultCode is 0 after DownloadTask stored the data and -1 when the data was empty or could
	 * not be stored; matchUrl is the task's lastUrl.
	 */
	public interface Callback {
		void onResult(int resultCode, ByteArrayBuffer data, URL matchUrl);
	}

	/**
	 * Returns the bare language code, except for Chinese, where only Taiwan keeps its region. For
	 * example zh_TW_#Hant becomes zh_TW and is returned, zh_CN falls back to en, and a null locale
	 * also gives en.
	 */
	public final String getLanguageCode (Locale locale) {
		
		String langCode = Locale.US.getLanguage();
		
		if (locale != null) {
			
			if (locale.getLanguage().equals(Locale.CHINESE.getLanguage()))
			{
			    String localeStr = locale.toString();
			    
			    if (localeStr.equals("zh_TW_#Hant")) { 
			    	localeStr = localeStr.replace("_#Hant", "");
			    }
			    
			    if (localeStr.equals("zh_TW")) {
			        langCode = localeStr;
			    } else {    	
			    	langCode = Locale.US.getLanguage();
			    }
			
			}  else {
				langCode = locale.getLanguage();
			}
		}
		
		return langCode;
	}
			
	/**
	 * Maps a content URL to a file under a dot-prefixed folder named after the app on external
	 * storage, keeping only the path after faq_v2/. A URL ending in faq_v2/en/list.txt gives
	 * <external storage>/.<app_name>/en/list.txt, with both folders created when createDir is set.
	 * Returns null when the storage is removed.
	 */
	public static File getLocalFile(Context ctx, String path, boolean createDir)
	{
		StringBuffer buf = new StringBuffer(path);
		// 7 is the length of faq_v2/, so the delete keeps only what follows it.
		int index = buf.indexOf("faq_v2/");
		
		if (index != -1)
		{
			buf = buf.delete(0, index + 7);
		}

		// Searches what is left; index + 6 also drops the character after the five-character
		// :8080, so abc:8080/en/list.txt becomes en/list.txt.
		index = buf.indexOf(":8080");
		
		if (index != -1) 
		{
			buf = buf.delete(0, index + 6);
		}
		
		File localFile = null;			
		
		try {
			
			String state = Environment.getExternalStorageState();
			
			if (state.equals(Environment.MEDIA_REMOVED)) 
			{
			    return localFile;
			}
	    	
			localFile = Environment.getExternalStorageDirectory();
			ArrayList<String> dirs = new ArrayList<String>(Arrays.asList(buf.toString().split("/")));
			dirs.add(0, "." + ctx.getString(R.string.app_name));
			
			// All segments but the last are folders, walked from the storage root down, so each
			// mkdir only needs the parent made in the step before.
			for (int i=0; i < dirs.size() - 1; i++)
			{
				localFile = new File(localFile,dirs.get(i));
				
				if (createDir && !localFile.exists())
				{
					localFile.mkdir();
				}
			}
			
			localFile = new File(localFile,dirs.get(dirs.size() - 1));
		}
		catch (Exception exce)
		{
			// On failure the partly built path is returned, or null if the failure came before the
			// storage root was read.
			exce.printStackTrace();
		}
		
		return localFile;
	}
			
	/**
	 * Reads the whole file into a buffer that starts at 5000 bytes and grows. Each pass blocks for
	 * one byte, which also detects end of file, then drains whatever available() reports in
	 * chunks. Returns null when the file cannot be opened and the bytes read so far when a later
	 * read fails.
	 */
	public static ByteArrayBuffer readFile(File file) 
	{
	    ByteArrayBuffer buff = null;
	    BufferedInputStream buffStream;
	    int current;
	    
		try {
	    	    	    	
	    	FileInputStream fileStream = new FileInputStream(file);
	    	buffStream = new BufferedInputStream(fileStream);
	    	buff = new ByteArrayBuffer(5000);
	        	    	    
	    	while ((current = buffStream.read()) != -1) 
	        {
	    		buff.append(current);

	    		int available;
	        	while ((available = buffStream.available()) > 0)
	        	{
	        		byte[] buffer = new byte[available];
	        		// readLength can be below available, so only the bytes actually read are
	        		// appended.
	        		int readLength = buffStream.read(buffer, 0, available);
	        		buff.append(buffer, 0, readLength);
	        	}	    		
	        }		                
		} catch (FileNotFoundException e) {
	        e.printStackTrace();
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	        
		return buff;
	}	
	
	/**
	 * Resolves both paths canonically, so .. segments are followed, and rejects an entry whose
	 * target is neither dir itself nor inside it. dir must end with a separator, as both unzip
	 * methods pass it, because the name is appended directly. An entry such as ../x.txt throws,
	 * which ends the unzip call with false.
	 */
	private static void checkEntryPath(String dir, String name) throws IOException
	{
		String base = new File(dir).getCanonicalPath();
		String target = new File(dir + name).getCanonicalPath();
		
		if (!target.equals(base) && !target.startsWith(base + File.separator))
		{
			throw new IOException("Zip entry outside of target directory: " + name);
		}
	}
	
	/**
	 * After FaqContentTask finishes, onPostExecute saves the bytes at the local path derived from
	 * lastUrl, unpacks archives, and reports the outcome to callback.
	 */
	public static class DownloadTask extends FaqContentTask
	{
	  	public Callback callback;
	  	
	  	public DownloadTask(Context ctx) {
	  		
	  		super(ctx);
	  	}
	  	  		  	
	  	@Override
	  	public void onPostExecute(Object result) 
	  	{
	  		// A null or empty result skips saving and is reported with -1.
	  		ByteArrayBuffer value = (ByteArrayBuffer)result;
	  		
	  		super.onPostExecute(value);
	  		
	  		if (value != null && value.length() > 0)
	  		{
				// Only the path after faq_v2/ is kept; unlike getLocalFile, :8080 is not stripped
				// here and folders are always created.
				StringBuffer buf = new StringBuffer(lastUrl.toString());
				
	    		int index = buf.indexOf("faq_v2/");	    		    		
	    		
	    		if (index != -1)
	    		{
	    			buf = buf.delete(0, index + 7);
	    		}
	    					    					    		
				File localFile = null;
	    		
	    		try {
	    			
	    			String state = Environment.getExternalStorageState();
	    			
	    			// Without external storage the file name stays relative
	    			if (!state.equals(Environment.MEDIA_REMOVED)) 
	    			{
	    				localFile = Environment.getExternalStorageDirectory();
	    				ArrayList<String> dirs = new ArrayList<String>(Arrays.asList(buf.toString().split("/")));
	    				dirs.add(0, "." + context.getString(R.string.app_name));
	    				
	    				for (int i=0; i < dirs.size() - 1; i++)
	    				{
	    					localFile = new File(localFile,dirs.get(i));
	    									
	    					if (!localFile.exists())
	    					{
	    						localFile.mkdir();
	    					}
	    				}
	    			}
		
		    	}
		    	catch (Exception exce)
		    	{
		    		exce.printStackTrace();
		    	}
	            	    	            	            	
	    		try {
	    			ArrayList<String> dirs = new ArrayList<String>(Arrays.asList(buf.toString().split("/")));
	    			// The segments are split again because the first try's list is out of scope;
	    			// the last segment is the file name.
	    			localFile = new File(localFile,dirs.get(dirs.size() - 1));	    			
	    			
	    			if (localFile.exists())
	    			{
	    				localFile.delete();
	    			}	    			
	    			
	    			boolean isZip = false;
	    			
	    			// Locale.US keeps the lowercase conversion independent of the device locale,
	    			// so the .zip check behaves the same everywhere.
	    			if (localFile.getAbsolutePath().toLowerCase(Locale.US).endsWith(".zip")) 
	    				isZip = true;
	    			
	    			FileOutputStream fileStream = new FileOutputStream(localFile);
	    			fileStream.write(value.toByteArray());
	    			fileStream.close();
					
					// Archives are unpacked into the folder they were saved in, and the archive
					// file itself is kept.
					if (isZip)
						unzip(localFile.getParent() + "/", localFile.getName());
									
					if (callback != null)
						callback.onResult(0, value, lastUrl);
										
					// Returning here leaves the -1 report below for the empty-data and failure
					// paths only.
					return;
					
		    	} catch (Exception exce) {		    		
		    		exce.printStackTrace();
		    	}	    		
	  	    }
	  		
			if (callback != null)
				callback.onResult(-1, value, lastUrl);
	  	}
	  	
		/**
		 * Extracts every entry of dir + filename into dir, copying file data in 1024-byte chunks.
		 * Returns false at the first IOException, including a rejected entry path, with entries
		 * already written left on disk. A file entry's folder must already exist, for instance
		 * from an earlier directory entry.
		 */
		public final boolean unzip(String dir, String filename)
		{
			try {
		    	FileInputStream fileStream = new FileInputStream(dir + filename);
		    	BufferedInputStream buffStream = new BufferedInputStream(fileStream);
		        ZipInputStream zipStream = new ZipInputStream(buffStream);
		        ZipEntry zipEntry = null;
		        byte[] buffer = new byte[1024];
		        int count = 0;

			    while ((zipEntry = zipStream.getNextEntry()) != null) 
			    {
			    	String zipEntryName = zipEntry.getName();
			    	// Checked before anything is created, so a rejected entry writes nothing.
			    	checkEntryPath(dir, zipEntryName);
			        File fmd = null;
			        
			        if (zipEntry.isDirectory()) 
			        {
			        	fmd = new File(dir + zipEntryName);
			        	fmd.mkdirs();
			        	continue;
			        }
			        
			        FileOutputStream fout = new FileOutputStream(dir + zipEntryName);
			        
			        while ((count = zipStream.read(buffer)) != -1) 
			        {
			        	fout.write(buffer, 0, count);             
			        }
			        
			        fout.close();               
			        zipStream.closeEntry();
			    }       
			    
			    zipStream.close();			    
			    
			    return true;
			} catch(IOException e) {
			    e.printStackTrace();
			}
			
			return false;
		}
	}
	  	
	/**
	 * Handles DownloadManager completion broadcasts; the id extra defaults to 0 when absent, and
	 * only ids equal to checkDownloadId or zipDownloadId lead to any action.
	 */
	public BroadcastReceiver downloadReceiver = new BroadcastReceiver()
	{		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			long myDownloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

			if (myDownloadID == checkDownloadId)
			{				
				Uri uri = null;
				
				downloadReady = filesMatch(null, null, true);					
					
				if (downloadReady)
				{
					uri = Uri.parse(zipUrl);
					downloadedFile = getLocalFile(appContext, uri.toString(), true);
					
					// An archive with no unpacked gettingstarted folder beside it is deleted, so
					// the existence check below starts a new download.
					boolean gettingstarted = new File(downloadedFile.getParent() + "/gettingstarted").exists();
					
					if (downloadedFile.exists() && !gettingstarted)
					{
						downloadedFile.delete();
					}
															
					if (downloadedFile != null) 
					{
						if (downloadedFile.exists()) 
						{
						} else {					
							startDownload();
						}
					}
				}  else {
					
					startDownload();
				}
			}
				 
			// The finished archive is unpacked from downloadedFile, which startDownload set to the
			// archive's local path.
			if (myDownloadID == zipDownloadId)
			{
				// Unpack the downloaded archive off the main thread
				Thread unzipThread = new Thread(new Runnable() {
					public void run() {
						unzipFolder(downloadedFile.getParent() + "/", downloadedFile.getName());						
					}
				}
				);

				unzipThread.start();				
			}
		}
	};
		
	/**
	 * Same extraction as DownloadTask.unzip, as an instance method for the receiver's worker
	 * thread.
	 */
	boolean unzipFolder(String dir, String filename)
	{
		try {
	    	FileInputStream fileStream = new FileInputStream(dir + filename);
	    	BufferedInputStream buffStream = new BufferedInputStream(fileStream);
	        ZipInputStream zipStream = new ZipInputStream(buffStream);
	        ZipEntry zipEntry = null;
	        byte[] buffer = new byte[1024];
	        int count = 0;

		    while ((zipEntry = zipStream.getNextEntry()) != null) 
		    {
		    	String zipEntryName = zipEntry.getName();
		    	checkEntryPath(dir, zipEntryName);
		        File fmd = null;
		        
		        if (zipEntry.isDirectory()) 
		        {
		        	fmd = new File(dir + zipEntryName);
		        	fmd.mkdirs();
		        	continue;
		        }
		        
		        FileOutputStream fout = new FileOutputStream(dir + zipEntryName);
		        
		        while ((count = zipStream.read(buffer)) != -1) 
		        {
		        	fout.write(buffer, 0, count);             
		        }
		        
		        fout.close();               
		        zipStream.closeEntry();
		    }       
		    
		    zipStream.close();			    
		    
		    return true;
		} catch(IOException e) {
		    e.printStackTrace();
		}
		
		return false;
	}
		
	/**
	 * Clears the previous request's ids and file before queuing a new one, so an older completion
	 * broadcast no longer matches either id.
	 */
	public void startDownload()
	{		
		checkDownloadId = -1;
		zipDownloadId = -1;
		downloadReady = false;
		downloadedFile = null;		
		
		Uri uri = Uri.parse(zipUrl);
		final DownloadManager.Request request = new DownloadManager.Request(uri);
		
		// Allowed over mobile data or Wi-Fi, but not while roaming.
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
		request.setAllowedOverRoaming(false);
				
		IntentFilter downloadFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		
		// RECEIVER_EXPORTED exists only from Android 13, so older versions use the two-argument
		// registration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			appContext.registerReceiver(downloadReceiver, downloadFilter, Context.RECEIVER_EXPORTED);
		} else {
			appContext.registerReceiver(downloadReceiver, downloadFilter);
		}
	
		// The download runs without a notification or an entry in the downloads list.
		request.setVisibleInDownloadsUi(false);
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);

		// downloadedFile is the archive's expected local path, later unpacked by the receiver; any
		// old copy is removed first.
		downloadedFile = getLocalFile(appContext, uri.toString(), true);
		
		if (downloadedFile.exists()) 
		{
			downloadedFile.delete();
		}			
		
		Environment.getExternalStorageDirectory().getPath();
        				
		// Saves to .<app_name>/<defaultLanguage>/gettingstarted.zip on external storage, the same
		// path getLocalFile gives for zipUrl while defaultLanguage is en.
		request.setDestinationInExternalPublicDir("/." + appContext.getString(R.string.app_name) + "/" + defaultLanguage, "gettingstarted.zip");
		
		DownloadManager downloadManager = (DownloadManager) appContext.getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);			
		// The returned id is what downloadReceiver matches to start unpacking.
		zipDownloadId = downloadManager.enqueue(request);			
	}
		
	/**
	 * Compares only the first line of each file, so files that differ further down still count as
	 * matching. The backup is deleted only when removeBackup is set and both files were read
	 * without an IOException; such an exception yields false.
	 */
	public boolean filesMatch(File fileProp, File backupFileProp, boolean removeBackup)
	{
		boolean matched = false;
		String line1 = "";
		String line2 = "";
		
		try {
						
		    FileInputStream fIStream1 = new FileInputStream(fileProp);
		    FileInputStream fIStream2 = new FileInputStream(backupFileProp);
		    
		    InputStreamReader inputStreamReader1 = new InputStreamReader(fIStream1);
		    InputStreamReader inputStreamReader2 = new InputStreamReader(fIStream2);
		    
		    BufferedReader bufReader1 = new BufferedReader(inputStreamReader1);
		    BufferedReader bufReader2 = new BufferedReader(inputStreamReader2);
		            
		    line1 = bufReader1.readLine();
		    line2 = bufReader2.readLine();
		    		    		    
		    if (line1.equals(line2))
		    {
		    	matched = true;
		    }
		    
		    bufReader1.close();
		    bufReader2.close();		    
		    
		    inputStreamReader1.close();
		    inputStreamReader2.close();
		    
		    fIStream1.close();
		    fIStream2.close();
		    
		    if (removeBackup)
		    {
		    	backupFileProp.delete();
		    }	    
		    		    	    
		} catch (IOException e) {		    			    
		    e.printStackTrace();
		}
		
		return matched;
	}	

	/**
	 * Refreshes the index files in listeners for one mode (0 primary, 1 secondary); all three
	 * arrays are read at indexes 0 and 1, and masters may be null. The result lands in the mode's
	 * static ready, checked and index fields, set either on the offline path here or in the
	 * download callbacks.
	 */
	public final void checkAndLoad(URL[] masters, final URL[] listeners, final URL[] localizedListeners, final int mode)
	{
		int found = -1;
		
		// Back up the first existing file so a fresh download can be compared with it
		for (int i=0; i < 2; i++) {
						
			// The backup sits beside the index file, with _back.txt replacing .txt in its path.
			File file = getLocalFile(appContext, listeners[i].toString(), true);				
			File backupFile = new File(file.getAbsolutePath().replace(".txt", "_back.txt"));
			
			if (file.exists()) {
									
				try {
					FileInputStream in = new FileInputStream(file);
					FileOutputStream out = new FileOutputStream(backupFile);
					FileChannel channelIn = in.getChannel();
					FileChannel channelOut = out.getChannel();
					
					// A failed copy is ignored, and the file still counts as found.
					channelIn.transferTo(0, channelIn.size(), channelOut);
					in.close();
					out.close();
				} catch (IOException e) {
				}
				
				found = i;
				break;								
			}
		}	
		
		// Offline with local content: use what is already stored
		if (!NetworkUtils.isNetworkAvailable(appContext) && found != -1)
		{
			// Scanning starts at the first index whose index file exists and takes the first one
			// whose localized page is also stored; if none is, the flags keep their values and
			// only loading is cleared.
			for (int i = found; i < 2; i++) {
							
				File file = getLocalFile(appContext, localizedListeners[i].toString(), true);
				
				if (file.exists()) {					
						
					if (mode == 0) {
						primaryReady = true;
						primaryChecked = true;
						primaryIndex = i;
					} else if (mode == 1) {
						secondaryReady = true;
						secondaryChecked = true;
						secondaryIndex = i;
					}
					
					break;
				}
			}
			
			if (mode == 0) {						
				primaryLoading = false;
			} else if (mode == 1) {
				secondaryLoading = false;
			}	
			
			return;
		}
		
		Callback callBack = new Callback() 
		{
			@Override
			public void onResult(int resultCode, ByteArrayBuffer data, URL matchUrl) 
			{
				// Only a successful download with a URL updates the flags; otherwise the listener
				// is still told, with the flags unchanged.
				if (resultCode >= 0 && matchUrl != null && !TextUtils.isEmpty(matchUrl.toString()))
				{
					// Stays 0 when matchUrl equals neither listeners entry.
					int index = 0;
			    					    					    		
		    		for (int i=0; i < 2; i++) 
		    		{					
		    			if (matchUrl.toString().equals(listeners[i].toString())) {							
		    				index = i;											
		    				break;
		    			}
		    		}	 		    		
		    		
		    		File mfile = masters==null ? null : getLocalFile(appContext, masters[index].toString(), true);
		    		File lfile = getLocalFile(appContext, localizedListeners[index].toString(), true);
		    		// sfile is the index file DownloadTask just saved, so its folders already
		    		// exist and are not created again.
		    		File sfile = getLocalFile(appContext, matchUrl.toString(), false);	    					    					    		
		    													
					boolean backup = true;
					
					File backupFile = new File(sfile.getAbsolutePath().replace(".txt", "_back.txt"));
					
					// A backup with the same first line means the index is unchanged: backup
					// becomes false and filesMatch removes the backup. A differing backup is
					// deleted here.
					if (backupFile.exists()) 
					{
						if (filesMatch(sfile, backupFile, true)) {
							backup = false;
						} else {
							backupFile.delete();
						}
					}
					
					// "true" means the content changed or is missing locally
					boolean source = backup;
					boolean local = backup;
			    
		    		// Unchanged content is still handled as changed when the master file is
		    		// missing (source) or the localized page is missing (local).
		    		if (!source) 
		    		{
		    			if (mfile != null && !mfile.exists()) {
		    				source = true;
		    			}
		    		}
		    		
		    		if (!local)
		    		{
		    			if (!lfile.exists()) {
		    				local = true;
		    			}
		    		}
		    		
					// Changed or missing pages are fetched through PageLoadCallback, which later
					// sets checked and the index for this mode; otherwise loading ends here.
					if (local) {
					
						PageLoadCallback pageLoadCallback = new PageLoadCallback(AppState.this, localizedListeners, mode);
						DownloadTask task = new DownloadTask(appContext); 
						task.callback = pageLoadCallback;
						task.execute(localizedListeners);
					} else {
										
						if (mode == 0) {						

							primaryLoading = false;
						} else if (mode == 1) {
						
							secondaryLoading = false;			
						}
					}

					// Flags are set only while a listener exists. Trace: unchanged index with
					// master and page stored gives ready and checked true, so defaultListener
					// records the index at once. A changed index gives both false;
					// PageLoadCallback later sets checked, but ready stays false until a later
					// call finds the index unchanged.
					if (listener != null)
					{
						if (mode == 0) {
							primaryReady = !source;
							primaryChecked = !local;
						} else if (mode == 1) {
							secondaryReady = !source;
							secondaryChecked = !local;
						}
												
						listener.onUrlChecked(masters, matchUrl, mode);
					}
				} else {
					
					if (listener != null)
					{
						listener.onUrlChecked(masters, matchUrl, mode);
					}
				}
			}
		};
		
		// Starts the index download; the callback above runs when it finishes.
		DownloadTask task = new DownloadTask(appContext); 
		task.callback = callBack;
		task.execute(listeners);		
	}
}
