/*
 * Reads and writes the system clipboard through the ClipboardManager service, to check whether a
 * primary clip exists and to put plain text on it.
 */
package app.clipboard;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.Log;

public final class ClipboardHelper
{
    public static final int DEFAULT_VALUE = 0;

    //--- Public Static Methods
    public static boolean hasClipboardContent(Context context){
        boolean hasClipboardContent;
        ClipData clip = ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        // A clip with zero items counts as empty, the same as no clip at all.
        hasClipboardContent = (clip != null && clip.getItemCount() > 0);
        return hasClipboardContent;
    }

    public static void copyToClipboard(CharSequence text, Context context){
        // Null text is ignored, and the clipboard keeps what it held.
        if(text != null){
            try {
                ClipboardManager sdk = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                sdk.setPrimaryClip(ClipData.newPlainText(null, text));
            }
            catch(NullPointerException ignore){
                // These two exceptions are logged as warnings and swallowed, so the caller gets no
                // signal that the copy failed.
                Log.w("a", "Clipboard bug", ignore);
            }
            catch(IllegalStateException ignore){
                Log.w("a", "Clipboard bug", ignore);
            }
        }
    }

}
