/*
 * Base view for the keypads. Subclasses inflate their buttons, register them with cfgButton, map
 * each tap to a KEYCODE_* constant and call onKey. onKey hands the code first to the view focused
 * in the Window given by setWindow, when it is an AbsEditText, then to every registered
 * OnPressKeyListener in the order they were added. mMode holds one of OPEN, OPENING, CLOSING or
 * GONE; isOpen reads it, and onLayout uses it to place the view.
 */
package com.meldeza.pf.ui.inputs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.meldeza.pf.App;
import com.meldeza.pf.ui.widget.edit.AbsEditText;

import java.util.ArrayList;
import java.util.List;

public abstract class Keyboard extends FrameLayout implements View.OnClickListener {
    /**
     * Display states stored in mMode; in onLayout, only GONE moves the view away from its laid-out
     * position.
     */
    public final static int OPEN = 0x01;
    public final static int OPENING = 0x02;
    public final static int CLOSING = 0x03;
    public final static int GONE = 0x04;

    /**
     * Operation and control codes are negative and digit and comma codes positive, so none equals
     * 0, which subclasses use to mean no key.
     */
    public final static int KEYCODE_OPERATION_MULTIPLY = -104;
    public final static int KEYCODE_OPERATION_DIVIDE = -103;

    public final static int KEYCODE_OPERATION_MINUS = -102;
    public final static int KEYCODE_OPERATION_PLUS = -101;
    public final static int KEYCODE_OPERATION_COMPUTE = -100;

    public final static int KEYCODE_DEL = -3;
    public final static int KEYCODE_CLEAR = -4;
    public final static int KEYCODE_ENTER = -5;
    public final static int KEYCODE_COMMA = 44;//44 = comma

    public final static int KEYCODE_1 = 49;
    public final static int KEYCODE_2 = 50;
    public final static int KEYCODE_3 = 51;
    public final static int KEYCODE_4 = 52;
    public final static int KEYCODE_5 = 53;
    public final static int KEYCODE_6 = 54;
    public final static int KEYCODE_7 = 55;
    public final static int KEYCODE_8 = 56;
    public final static int KEYCODE_9 = 57;
    public final static int KEYCODE_0 = 48;

    public final static int KEYCODE_HASH_TAG = -20; // #
    public final static int KEYCODE_COMMENT = -20; // #

    public final static int KEYCODE_SET_DATE = -10;
    public final static int KEYCODE_TODAY = -11;
    public final static int KEYCODE_YESTERDAY = -12;

    /**
     * Starts as OPEN, so a new keyboard is laid out in place until setMode(GONE) is called.
     */
    protected int mMode = OPEN;

    /**
     * Source of the focused view in onKey; while it is null, key codes reach only the listeners
     * and a log line is written.
     */
    private Window window;
    /**
     * Recomputed on every layout pass: openY is the view's top, and closeY is that top plus the
     * view's height.
     */
    private int openY = 0;
    private int closeY = 0;

    public Keyboard(Context context) {
        this(context, null);
    }

    public Keyboard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Keyboard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setMode(int mode) {
        mMode = mode;
    }

    public int getMode() {
        return mMode;
    }

    public void open() {
    }

    public void close() {
    }

    public void setWindow(Window window) {
        this.window = window;
    }

    /**
     * Created on the first add. Duplicates are kept, so a listener added twice is called twice per
     * key, and remOnPressKeyListener removes only one copy.
     */
    private List<OnPressKeyListener> listeners;

    public void addOnPressKeyListener(OnPressKeyListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        listeners.add(listener);
    }

    public void remOnPressKeyListener(OnPressKeyListener listener) {
        if (listener != null && listeners != null) {
            listeners.remove(listener);
        }
    }

    /**
     * @param keyCode see Keyboard.KEYCODE_*
     */
    protected void onKey(int keyCode) {
        // Focus is read at the moment the key is pressed, so the code goes to whichever view holds
        // focus now.
        if (window != null) {
            View view = window.getCurrentFocus();
            if (view != null) {
                if (view instanceof AbsEditText) {
                    ((AbsEditText) view).KeyPressed(keyCode);
                }
                boolean isEdit = view instanceof EditText;
            } else {
                App.SystemLog("focus is null");
            }
        } else {
            App.SystemLog("window is null, need setContentControllerParams to window");
        }
        // Listeners run after the focused field has handled the key; null entries are skipped.
        if (listeners != null) {
            for (OnPressKeyListener listener : listeners) {
                if (listener != null) {
                    listener.onPressKey(keyCode);
                }
            }
        }
    }

    /**
     * Sets this keyboard as the click handler, so the subclass onClick receives the tap; btn must
     * be non-null.
     */
    protected void cfgButton(View btn) {
        btn.setOnClickListener(this);
        btn.setHapticFeedbackEnabled(true);
    }

    public boolean isOpen() {
        // True for OPEN and OPENING; CLOSING and GONE count as not open.
        return (mMode == OPEN | mMode == OPENING);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        openY = getTop();
        closeY = getTop() + getHeight();
        // Example: top 800 and height 300 give openY 800 and closeY 1100, so in GONE mode the view
        // is shifted down by its full height. Every other mode, including CLOSING, keeps the view
        // at openY.
        setY((mMode != GONE) ? openY : closeY);
    }

}
