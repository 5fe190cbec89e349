/*
 * An EditText that applies the app's font attributes and default line spacing at construction. It
 * also tells an optional listener when the back key arrives before the input method sees it.
 */
package com.zenritec.rave.ife.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.zenritec.rave.ife.util.FontHelper;

public class RaveEditText extends EditText {

    private KeyboardListener keyboardListener;

    public RaveEditText(Context context) {
        super(context);
        initStyle(null, 0, 0);
    }

    public RaveEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initStyle(attrs, 0, 0);
    }

    public RaveEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initStyle(attrs, defStyle, 0);
    }

    @SuppressLint("NewApi")
    public RaveEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initStyle(attrs, defStyleAttr, defStyleRes);
    }

    private void initStyle(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        FontHelper.applyAttributes(this, attrs, defStyleAttr, defStyleRes);
        FontHelper.applyDefaultLineSpacing(this);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // onKeyPreIme runs before the soft keyboard handles the key, so the listener hears back
        // presses even while the keyboard is open. Checking only ACTION_DOWN fires it once per
        // press.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyboardListener != null) {
                keyboardListener.onBackPressed();
            }
        }

        // The key is always passed on to super, so the default back behaviour still runs after the
        // listener.
        return super.onKeyPreIme(keyCode, event);
    }

    /**
     * Passing null stops notifications.
     */
    public void setKeyboardListener(KeyboardListener keyboardListener) {
        this.keyboardListener = keyboardListener;
    }

    public interface KeyboardListener {
        void onBackPressed();
    }
}
