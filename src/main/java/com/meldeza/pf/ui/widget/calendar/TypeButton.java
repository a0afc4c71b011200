/*
 * A checkable button made of one centred TextView, with its colour, size, text and background read
 * from TypeButton style attributes. Its checked state adds state_checked to the background's
 * drawable state and switches the label between the medium font with the selected colour and the
 * regular font with the regular colour. A click can only check the button: toggle does nothing
 * when it is already checked, and only toggle calls the listener. Unchecking is left to outside
 * setChecked calls, which never notify.
 */
package com.meldeza.pf.ui.widget.calendar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.meldeza.common.Utils;
import com.meldeza.pf.App;
import com.meldeza.pf.R;

public class TypeButton extends FrameLayout implements Checkable {

    /**
     * Merged into the drawable state while checked, so selector backgrounds show their checked
     * look.
     */
    private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

    public interface OnCheckedChangeListener {
        void onCheck(TypeButton button);
    }

    private TextView label;
    private boolean checked = false;

    private OnCheckedChangeListener onCheckedChangeListener;

    public TypeButton(Context context) {
        this(context, null);
    }

    public TypeButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TypeButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Defaults set below stay in place for any attribute the style does not set.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TypeButton, defStyle, 0);

        int textColor = context.getResources().getColor(R.color.regularTextColor);
        int textSize = Utils.dpToPx(13);
        String labelText = "";
        Drawable background = null;
        if (a != null) {
            // Loops only over the attributes that are actually present.
            int index = a.getIndexCount();
            // indices within R.styleable.TypeButton
            for (int i = 0; i < index; i++) {
                int attr = a.getIndex(i);
                if (attr == R.styleable.TypeButton_textColor) {
                    textColor = a.getColor(attr, textColor);
                }
                if (attr == R.styleable.TypeButton_textSize) {
                    textSize = a.getDimensionPixelSize(attr, textSize);
                }
                if (attr == R.styleable.TypeButton_label) {
                    labelText = a.getString(attr);
                }
                if (attr == R.styleable.TypeButton_buttonBackground) {
                    background = a.getDrawable(attr);
                }
            }
            // Recycled only after every value has been read from it.
            a.recycle();
        }

        label = new TextView(context);
        label.setTextColor(textColor);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        label.setText(labelText);
        label.setTypeface(App.getRegularTypeface());
        label.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        addView(label);

        if (background != null) {
            // setBackground exists only from API 16; older versions fall back to the deprecated
            // call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                setBackground(background);
            } else {
                //noinspection deprecation
                setBackgroundDrawable(background);
            }
        }

        // Clickable, so taps reach performClick and check the button.
        setClickable(true);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener onCheckedChangeListener) {
        this.onCheckedChangeListener = onCheckedChangeListener;
    }

    @Override
    public void setChecked(boolean checked) {
        // Setting the same value does nothing, which avoids extra refreshes and label restyling.
        if (this.checked != checked) {
            this.checked = checked;
            // Rebuilds the drawable state through onCreateDrawableState so the background picks up
            // the new checked flag.
            refreshDrawableState();
            if (checked) {
                label.setTypeface(App.getMediumTypeface());
                label.setTextColor(getResources().getColor(R.color.calendar_widget_selected_color));
            } else {
                label.setTypeface(App.getRegularTypeface());
                label.setTextColor(getResources().getColor(R.color.regularTextColor));
            }
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        // Only unchecked to checked; setChecked(!checked) here always means setChecked(true).
        if (!isChecked()) {
            setChecked(!checked);
            if (onCheckedChangeListener != null) {
                // Called after the state changes, so isChecked() is already true inside onCheck.
                onCheckedChangeListener.onCheck(this);
            }
        }
    }

    @Override
    public boolean performClick() {
        // Toggles before the superclass runs click listeners, so they already see the new state.
        toggle();
        return super.performClick();
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Asks for one spare slot to hold state_checked when it is merged.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        Drawable d = getBackground();
        if (d != null) {
            // Pushes the current drawable state to the background and redraws, so a change in
            // checked state shows at once.
            d.setState(getDrawableState());
            invalidate();
        }
    }

    public void setTypeface(Typeface typeface) {
        label.setTypeface(typeface);
    }
}
