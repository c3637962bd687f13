/*
 * Both extra behaviours are driven by listener fields set through setters. A TextWatcher installed
 * once in the constructor stays for the view's lifetime and forwards each callback to
 * textWatcherExtended, if one is set, adding this view as the first argument. onKeyPreIme reports
 * the back key's release with the current text, then lets normal handling continue.
 */
package com.cyrobex.ifora.widget.edittext;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import app.callback.TextWatcherExtended;

/**
 * EditText that reports the back key pressed while the soft keyboard is up (ImeBackListener, with
 * the current text) and forwards text changes, naming itself, to a TextWatcherExtended.
 */
public class AEditText extends EditText {
    public interface ImeBackListener {
        void onImeBack(AEditText editText, String text);
    }

    public ImeBackListener imeBackListener;
    public TextWatcherExtended textWatcherExtended;
    public boolean isNewPlanPage;

    public AEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The inner watcher checks the field on every call, so a watcher set or cleared later
        // takes effect at once without re-registering.
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (textWatcherExtended != null) textWatcherExtended.beforeTextChanged(AEditText.this, s, start, count, after);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (textWatcherExtended != null) textWatcherExtended.onTextChanged(AEditText.this, s, start, before, count);
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (textWatcherExtended != null) textWatcherExtended.afterTextChanged(AEditText.this, s);
            }
        });
    }

    public void setOnEditTextImeBackListener(ImeBackListener listener) {
        imeBackListener = listener;
    }

    public void setTextWatcherExtendedListener(TextWatcherExtended watcher) {
        textWatcherExtended = watcher;
    }

    public void setIsNewPlanPage(boolean newPlanPage) {
        isNewPlanPage = newPlanPage;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Checking only ACTION_UP reports each press once. Because super's result is returned
        // either way, the listener cannot consume the back key; the keyboard still closes.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && imeBackListener != null) {
            imeBackListener.onImeBack(this, getText().toString());
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
