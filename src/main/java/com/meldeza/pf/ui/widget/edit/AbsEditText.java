/*
 * Base for the keypad-driven input widgets. The view makes itself focusable in touch mode and
 * listens to its own clicks and focus changes, and both paths report to one OnSelectListener.
 * Subclasses turn integer key codes into edits in KeyPressed and expose their own value type
 * through getValue and setValue.
 */
package com.meldeza.pf.ui.widget.edit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public abstract class AbsEditText extends FrameLayout implements View.OnClickListener, View.OnFocusChangeListener {
    public interface OnSelectListener {
        void onSelect(AbsEditText view);
    }

    private OnSelectListener onSelectListener;
    /**
     * When false, neither a click nor gaining focus reaches the select listener; enableSelected
     * switches it.
     */
    private boolean isEnableNotifyWhenHasFocus = true;

    protected String prefix = "";

    public AbsEditText(Context context) {
        this(context, null);
    }

    public AbsEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AbsEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // With this on, a tap on an unfocused view takes focus instead of clicking. The first tap
        // therefore reports through onFocusChange, and later taps report through onClick.
        setFocusableInTouchMode(true);
        setOnClickListener(this);
        setOnFocusChangeListener(this);
    }

    public void enableSelected(boolean enable) {
        this.isEnableNotifyWhenHasFocus = enable;
    }

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setPrefix(int code) {
        // The int is cast to a single char, so only the low 16 bits of code are kept.
        this.prefix = Character.toString((char)code);
    }

    public void setApproximatePrefix() {
        this.setPrefix(0x2248);
    }

    public void resetPrefix() {
        this.prefix = "";
    }

    public abstract void KeyPressed(int kc);

    public abstract Object getValue();

    public abstract void setValue(Object obj);

    @Override
    public void onClick(View v) {
        if(isEnableNotifyWhenHasFocus) {
            if (onSelectListener != null) {
                onSelectListener.onSelect(this);
            }
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only gaining focus notifies; losing focus is ignored.
        if(hasFocus && isEnableNotifyWhenHasFocus) {
            if (onSelectListener != null) {
                onSelectListener.onSelect(this);
            }
        }
    }
}
