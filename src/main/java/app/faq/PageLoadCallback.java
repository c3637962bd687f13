/*
 * Finishes a localized page download started by AppState.checkAndLoad: on success it finds which
 * of the first two urls equals matchUrl and marks that index as checked for the mode, then clears
 * the owner's loading flag whatever the result.
 */
package app.faq;

import java.net.URL;

import org.apache.http.util.ByteArrayBuffer;

public class PageLoadCallback implements AppState.Callback 
{	
	public final URL[] urls;   
	public final int mode; 
	public final AppState owner;
	
	public PageLoadCallback(AppState instance, URL[] properties, int option) 
	{
		owner = instance;
		urls = properties;
		mode = option;
	}
	
	@Override
	public void onResult(int resultCode, ByteArrayBuffer data, URL matchUrl) 
	{
		// A failed download leaves checked and the index unchanged.
		if (resultCode >= 0)
		{
			for (int i=0; i < 2; i++) 
			{					
				if (matchUrl != null && urls[i].toString().equals(matchUrl.toString())) {
					if (mode == 0) {						
						AppState.primaryChecked = true;
						AppState.primaryIndex = i;
					} else if (mode == 1) {
						AppState.secondaryChecked = true;
						AppState.secondaryIndex = i;
					}
					break;
				}
			}				
		}
		
		if (mode == 0) {						
			owner.primaryLoading = false;
		} else if (mode == 1) {
			owner.secondaryLoading = false;
		}				
	}		
}
