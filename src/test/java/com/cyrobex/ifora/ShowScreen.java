package com.cyrobex.ifora;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertTrue;

/**
 * Starts the app as its launcher does, prints the texts on the screen and writes the screen to a
 * PNG (-Dscreen.png=path; build folder's screen.png by default).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowScreen {

    @Test
    public void show() throws Exception {
        new TDLinkActivityTest().freshProcess();
        TDLinkActivity activity = TDLinkActivityTest.start();
        View root = activity.getWindow().getDecorView();
        int width = 480, height = 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        StringBuilder texts = new StringBuilder();
        draw(root, canvas, width, height, texts);
        // Dialogs (start screen, EULA) are windows of their own, drawn over the activity.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            Dialog dialog = fragment instanceof DialogFragment ? ((DialogFragment) fragment).getDialog() : null;
            if (dialog != null && dialog.isShowing()) {
                texts.append("[dialog ").append(fragment.getTag()).append("]\n");
                draw(dialog.getWindow().getDecorView(), canvas, width, height, texts);
            }
        }
        System.out.println("Tab: " + activity.tabHost.getCurrentTabTag() + "\n" + texts);
        File png = new File(System.getProperty("screen.png", System.getProperty("build.dir", "target") + "/screen.png"));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
        assertTrue(texts.length() > 0);
    }

    static void draw(View view, Canvas canvas, int width, int height, StringBuilder texts) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        view.draw(canvas);
        collect(view, texts);
    }

    static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
