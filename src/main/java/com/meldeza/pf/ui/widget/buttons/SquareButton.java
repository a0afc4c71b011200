/*
 * A square FrameLayout that stacks a centered ImageView under a centered TextView and can carry a
 * checked state. The constructor reads styled attributes into local defaults and applies them
 * through the text setters. It then adds the two children and sets the background, clickability
 * and enabled state. onMeasure forces both sides to the smaller offered size. setChecked stores
 * the flag and refreshes the drawable state, which runs onCreateDrawableState to add state_checked
 * and then drawableStateChanged to push the new state to the background.
 */
package com.meldeza.pf.ui.widget.buttons;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldeza.common.Utils;
import com.meldeza.pf.App;
import com.meldeza.pf.R;

public class SquareButton extends FrameLayout {

    private TextView textView;
    private ImageView imageView;
    /**
     * Read by onCreateDrawableState; it changes only through setChecked, which also triggers the
     * drawable-state refresh.
     */
    private boolean mSelected = false;

    public SquareButton(Context context) {
        this(context, null);
    }

    public SquareButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SquareButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        textView = new TextView(context);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        textView.setLayoutParams(params);

        imageView = new ImageView(context);
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        // A 4 dp margin on every side keeps the image inset from the button's edges, while the
        // text gets no margin.
        params.setMargins(Utils.dpToPx(4), Utils.dpToPx(4), Utils.dpToPx(4), Utils.dpToPx(4));
        imageView.setLayoutParams(params);

        // Defaults used when an attribute is absent: empty text, 16 dp converted to pixels, a
        // light grey colour, a transparent background and image, and enabled.
        String text = "";
        int textSize = Utils.dpToPx(16);
        int textColor = Color.parseColor("#cccccc");
        int bg = R.color.transparent;
        int image = R.color.transparent;
        boolean enabled = true;
        // getIndex yields only the attributes actually set, so the loop overrides just those
        // defaults.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SquareButton, defStyleAttr, 0);
        if (a != null) {
            int index = a.getIndexCount();
            for (int i = 0; i < index; i++) {
                int attr = a.getIndex(i);
                // indices within R.styleable.SquareButton
                if (attr == R.styleable.SquareButton_text) {
                    text = a.getText(attr).toString();
                }
                if (attr == R.styleable.SquareButton_textSize) {
                    textSize = a.getDimensionPixelSize(attr, textSize);
                }
                if (attr == R.styleable.SquareButton_textColor) {
                    textColor = a.getColor(attr, textColor);
                }
                if (attr == R.styleable.SquareButton_bg) {
                    bg = a.getResourceId(attr, bg);
                }
                if (attr == R.styleable.SquareButton_image) {
                    image = a.getResourceId(attr, image);
                }
                if (attr == 5) {
                    enabled = a.getBoolean(attr, enabled);
                }
            }
            // Recycling hands the TypedArray back, so it has to come after the last read from it.
            a.recycle();
        }

        setText(text);
        // textSize already holds pixels, from dpToPx or getDimensionPixelSize, so the unit is PX
        // to avoid scaling it a second time.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        setTextColor(textColor);
        // Layout-editor previews skip the typeface supplied by App.
        if (!isInEditMode()) {
            setTypeface(App.getRegularTypeface());
        }
        imageView.setImageResource(image);

        addView(imageView);
        // The text is added after the image, so it draws on top of it.
        addView(textView);

        setBackgroundResource(bg);
        setClickable(true);
        setEnabled(enabled);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        // The smaller offered size becomes both dimensions, so the view stays square; for example,
        // 300 by 200 px gives 200 by 200.
        int size = Math.min(w, h);
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)
        );
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
    }

    public void setTextSize(int unit, float size) {
        textView.setTextSize(unit, size);
    }

    public void setText(String s) {
        textView.setText(s);
    }

    public void setTypeface(Typeface tf) {
        textView.setTypeface(tf);
    }

    /**
     * Returns the checked state of this view.
     *
     * @return true, if the view is checked
     */
    public boolean isChecked() {
        return mSelected;
    }

    /**
     * Sets the checked state and refreshes the drawable state.
     *
     * @param checked true, if the view is checked
     */
    public void setChecked(boolean checked) {
        this.mSelected = checked;
        refreshDrawableState();
    }

    /**
     * Merged into the drawable state only while the view is checked.
     */
    private static final int[] CHECKED_STATE_SET = {
            android.R.attr.state_checked
    };

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved so mergeDrawableStates has room to write state_checked into
        // the array.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // The background receives the full state array, including checked, and the view is redrawn
        // so a state-list background can switch its image.
        Drawable drawable = getBackground();
        if (drawable != null) {
            drawable.setState(getDrawableState());
            invalidate();
        }
    }

}
