package com.cyrobex.ifora.widget.edittext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * Notes field ruled like paper (a line under every text line, down to the bottom of the view)
 * that reports the back key pressed while the soft keyboard is up, with the current text.
 */
public class LinedEditText extends EditText {
    public interface ImeBackListener {
        void onImeBack(LinedEditText editText, String text);
    }

    public ImeBackListener imeBackListener;
    public final Paint linePaint = new Paint();

    public LinedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(0x800000FF);
    }

    public void setOnEditTextImeBackListener(ImeBackListener listener) {
        imeBackListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int lineHeight = getLineHeight();
        // Rules at least every text line and enough more to fill the view. lineHeight is floored
        // at 1 to keep the division defined. Example: 600 px high, 40 px lines, 3 text lines gives
        // 15 rules.
        int lines = Math.max(getLineCount(), getHeight() / Math.max(lineHeight, 1));
        int baseline = getLineBounds(0, null);
        for (int i = 0; i < lines; i++) {
            // One pixel below each baseline, drawn before the text so the text lies on top.
            canvas.drawLine(0, baseline + 1, getWidth(), baseline + 1, linePaint);
            baseline += lineHeight;
        }
        super.onDraw(canvas);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && imeBackListener != null) {
            imeBackListener.onImeBack(this, getText().toString());
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
