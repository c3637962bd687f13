package com.cyrobex.ifora;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its launcher does, prints the texts on the screen and writes the screen to a
 * PNG (-Dscreen.png=path; build folder's screen.png by default). -Dscreen.taps="text;text" first taps,
 * in order, the view that shows each text (or an image button described by it) on the top window,
 * or the clickable view around it, as a user does, waiting for each to show (e.g. the EULA's box,
 * its OK, then what the first start shows).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowScreen {

    @Test
    public void show() throws Exception {
        // Clears what an earlier test left in this JVM, so this is a first start with the EULA up.
        new TDLinkActivityTest().freshProcess();
        TDLinkActivity activity = TDLinkActivityTest.start();
        for (String text : System.getProperty("screen.taps", "").split(";")) {
            if (text.isEmpty()) continue;
            // A user waits (up to five seconds) for the text to show on the top window.
            View view = null;
            // Up to 51 looks with 100 ms of main-looper time between them, about five seconds. The
            // top window is read again each time because a tap may have opened a new one.
            for (int wait = 0; view == null && wait <= 50; wait++) {
                List<View> windows = windows();
                // The last window is the top one, since windows() sorts by type.
                view = find(windows.get(windows.size() - 1), text);
                if (view == null) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            while (view != null && !view.isClickable()) view = view.getParent() instanceof View ? (View) view.getParent() : null;
            // Also thrown when the text did show but neither its view nor any parent of it is
            // clickable.
            if (view == null) throw new AssertionError("Nothing to tap shows \"" + text + "\" on the top window");
            view.performClick();
            // Runs what the click posted, so the next text can already be on the window it opens.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Every window is laid out at this fixed size and drawn over the ones before it, so later,
        // higher windows cover lower ones.
        int width = 480, height = 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        StringBuilder texts = new StringBuilder();
        // The activity and the windows over it (start screen, EULA, dialogs), in the order they came.
        for (View window : windows()) {
            // A hidden window gives neither pixels nor texts.
            if (window.getVisibility() != View.VISIBLE) continue;
            texts.append("[window ").append(((WindowManager.LayoutParams) window.getLayoutParams()).getTitle()).append("]\n");
            draw(window, canvas, width, height, texts);
        }
        System.out.println("Tab: " + activity.tabHost.getCurrentTabTag() + "\n" + texts);
        // Without -Dscreen.png the file goes into the folder named by build.dir, or into "target".
        File png = new File(System.getProperty("screen.png", System.getProperty("build.dir", "target") + "/screen.png"));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
        // Fails when no visible window showed any text.
        assertTrue(texts.length() > 0);
    }

    static List<View> windows() {
        List<View> windows = new ArrayList<>();
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
            windows.add(WindowManagerGlobal.getInstance().getRootView(name));
        }
        // The activity's own window lies under the windows it opens, whenever these were added.
        windows.sort(Comparator.comparingInt(window -> ((WindowManager.LayoutParams) window.getLayoutParams()).type));
        return windows;
    }

    /**
     * Depth-first, returning the first match in child order. Only the whole text matches, and a
     * hidden view hides its whole subtree.
     */
    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        // An image button by the word it is described with (its placeholder art shows that word).
        if (view.getContentDescription() != null && text.contentEquals(view.getContentDescription())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * EXACTLY specs make the window fill the canvas, whatever its own layout params ask for.
     */
    static void draw(View view, Canvas canvas, int width, int height, StringBuilder texts) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        view.draw(canvas);
        collect(view, texts);
    }

    /**
     * Walks the tree in the same order as find and skips hidden views the same way; empty texts
     * are left out.
     */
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
