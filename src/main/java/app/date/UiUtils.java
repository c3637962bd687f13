/*
 * Static UI helpers that share no state: text and dimension measurement, dp to pixel conversion,
 * app version lookup, dialog dismissal, screen size, bitmap scaling, soft keyboard control,
 * message dialogs and sharing a capture of a view. EmailSendHandler uses dismissFragmentByTag to
 * close the export progress dialog. saveViewAsImage follows the same save-then-delete scheme as
 * the CSV export, removing the previously shared image by its stored path.
 */
package app.date;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.cyrobex.ifora.R;

import network.NetworkUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

public class UiUtils {

    /**
     * Distance from baseline to ascent plus descent; ascent is negative, so the magnitudes of both
     * are added to give a positive height.
     */
    public static float getTextHeight(Paint paint) {
        Paint.FontMetrics metrics = paint.getFontMetrics();
        return Math.abs(metrics.ascent) + Math.abs(metrics.descent);
    }
    /**
     * The unit is a TypedValue constant. For example, COMPLEX_UNIT_DIP with 16 on a screen of
     * density 2.0 gives 32 pixels.
     */
    public static float dimensionToPixels(Context context, float dimensionValue, int dimensionUnit) {
        return TypedValue.applyDimension(dimensionUnit, dimensionValue, context.getResources().getDisplayMetrics());
    }

    /**
     * The result is rounded to whole pixels: at density 1.5, 25 dp is 37.5 and rounds to 38.
     */
    public static int dp25ToPx(Context appContext) {
        float dpValue = 25f;
        DisplayMetrics d = appContext.getResources().getDisplayMetrics();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, d));
    }
    /**
     * At density 1.5, 48 dp gives exactly 72 pixels.
     */
    public static int dp48ToPx(Context appContext) {
        float dpValue = 48f;
        DisplayMetrics d = appContext.getResources().getDisplayMetrics();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, d));
    }

    /** The app's versionName, "" when the package is not found. */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** The app's versionCode, -1 when the package is not found. */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    /**
     * Nothing happens when no fragment has the tag. A fragment found under the tag must be a
     * DialogFragment for the cast to work. executePendingTransactions applies the dismissal now,
     * so a lookup by the same tag right after no longer finds it.
     */
    public static void dismissFragmentByTag(FragmentManager fragmentManager, String tag) {
        DialogFragment fragment = (DialogFragment)fragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            fragment.dismiss();
            fragmentManager.executePendingTransactions();
        }
    }

    /**
     * The map keys are SCREEN_HEIGHT and SCREEN_WIDTH. Display.getSize reports the area available
     * to the app, which may leave out system bars.
     */
    public static Map<String, Integer> getScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        Map<String, Integer> map = new HashMap<String, Integer>();
        map.put("SCREEN_HEIGHT", height);
        map.put("SCREEN_WIDTH", width);
        return map;
    }

    /**
     * Each axis is scaled on its own, so the aspect ratio can change. A 100×50 bitmap scaled to
     * 200×200 uses factors 2.0 and 4.0. The filter flag smooths the resampled pixels.
     */
    public static BitmapDrawable scaleBitmap(Resources resources, Bitmap bitmap, int dstWidth, int dstHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix matrix = new Matrix();
        float scaleWidth = ((float)dstWidth ) / width;
        float scaleHeight = ((float)dstHeight ) / height;
        matrix.postScale(scaleWidth, scaleHeight);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        return new BitmapDrawable(resources, bitmap);
    }


    public static void toggleKeyboard (Context appContext, EditText editText, int type) {
        InputMethodManager imm = (InputMethodManager) appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // type is a view visibility: hidden or gone hides the keyboard, visible shows it
        switch(type) {
            case View.INVISIBLE:
            case View.GONE:
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                break;
            case View.VISIBLE:
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                break;
        }
    }
    
    /**
     * Resolves the message resource to text and passes everything on to showMessageDialog.
     */
    public static void showMessageDialogRes(Context context, int title, int message, boolean isCancel, final DialogInterface.OnClickListener listener) {
        showMessageDialog (context, title, context.getString(message), isCancel, listener);
    }
    
    /**
     * The dialog has only a positive button. The listener may be null, in which case the button
     * just closes the dialog. isCancel decides whether back or an outside tap can close it.
     */
    public static void showMessageDialog(Context context, int title, String message, boolean isCancel, final DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(listener!=null){
                            listener.onClick(dialog,which);
                        }
                    }
                });
        builder.setCancelable(isCancel).show();
    }

    /**
     * Captures the whole root view of the given view into a bitmap. When a network is available,
     * it writes that bitmap as a PNG into the app's pictures folder and opens a share chooser. It
     * returns false when there is no network, or when the bitmap or context is null.
     */
    public static boolean saveViewAsImage(Context context, View view, String fileName) {

        boolean success = true;
        View rootView = view.getRootView();
        rootView.setDrawingCacheEnabled(true);
        // The drawing cache is released once caching is disabled on the next line, so a mutable
        // copy is kept first; a Canvas needs a mutable bitmap to draw on.
        Bitmap mBitmap = rootView.getDrawingCache().copy(Bitmap.Config.ARGB_8888, true);
        rootView.setDrawingCacheEnabled(false);

        Canvas c = new Canvas(mBitmap);
        // The root is measured exactly at its current size, laid out, and drawn again onto the
        // copy.
        rootView.measure(
                View.MeasureSpec.makeMeasureSpec(rootView.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(rootView.getHeight(), View.MeasureSpec.EXACTLY)
        );
        rootView.layout(0, 0, rootView.getMeasuredWidth(), rootView.getMeasuredHeight());
        rootView.draw(c);

        if (!NetworkUtils.isNetworkAvailable(context)) {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.confirm)
                    .setMessage(R.string.connet_to_internet)
                    .setPositiveButton(R.string.ok, null)
                    .show();
            success = false;
        } else {
            if (mBitmap != null && context != null) {

                // Removes the image from the previous share, found by the path saved at the end of
                // this method.
                String preFile = String.valueOf(PrefsUtils.getPreference(context, "SEND_TREND_CHART_FILE", ""));
                if (preFile.length() > 0) {
                    File f = new File(preFile);
                    if (f.exists()) f.delete();
                }

                File path = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                if (!path.exists()) path.mkdirs();
                File file = null;
                // An empty or null name falls back to a fixed default file name.
                if (!TextUtils.isEmpty(fileName)) {
                    file = new File(path, fileName);
                } else {
                    file = new File(path, "captured_bitmap.png");
                }
                if (file.exists()) file.delete();

                try {
                    FileOutputStream out = new FileOutputStream(file);
                    mBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    file = null;
                }
                if (file != null) {
                    Uri contentUri = FileProvider.getUriForFile(context, "com.cyrobex.ifora.fileprovider", file);
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("image/png");
                    sendIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                    context.startActivity(Intent.createChooser(sendIntent, "Send email..."));
                    // The path is stored so the next call can delete this file before writing a
                    // new one.
                    PrefsUtils.savePreference(context, "SEND_TREND_CHART_FILE", file.getAbsolutePath());
                }
            } else {
                success = false;
            }
        }
        // The pixel memory is freed here, since the bitmap was needed only for writing the PNG.
        mBitmap.recycle();
        return success;
    }
}
