package com.cyrobex.ifora.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that tells when the soft keyboard opens or closes, seen as its height shrinking
 * or growing back while the width stays (the window resizes for the keyboard).
 */
public class KeyboardAwareRelativeLayout extends RelativeLayout {
    /**
     * The states are negative constants; keyboardState stays INIT until the first height-only
     * change is seen.
     */
    public static final int KEYBOARD_STATE_INIT = -1;
    public static final int KEYBOARD_STATE_HIDE = -2;
    public static final int KEYBOARD_STATE_SHOW = -3;

    public KeyboardStateListener keyboardStateListener;
    public OnLayoutChangedListener layoutChangedListener;
    public int keyboardState = KEYBOARD_STATE_INIT;

    public interface KeyboardStateListener {
        void onKeyboardStateChanged(int state);
    }

    /** Told of layout changes; it has nothing to implement. */
    public interface OnLayoutChangedListener {
    }

    public KeyboardAwareRelativeLayout(Context context) {
        super(context);
    }

    public KeyboardAwareRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyboardAwareRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnKeyboardStateChangedListener(KeyboardStateListener listener) {
        keyboardStateListener = listener;
    }

    public void setOnLayoutChangedListener(OnLayoutChangedListener listener) {
        layoutChangedListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Ignores the first layout (old size zero), any width change such as a rotation, and
        // changes that leave the height alone.
        if (oldw == 0 || oldh == 0 || w != oldw || h == oldh) {
            return;
        }
        // A shrinking height means the keyboard opened. The listener is told on every such change,
        // even when the state repeats.
        keyboardState = h < oldh ? KEYBOARD_STATE_SHOW : KEYBOARD_STATE_HIDE;
        if (keyboardStateListener != null) {
            keyboardStateListener.onKeyboardStateChanged(keyboardState);
        }
    }
}
