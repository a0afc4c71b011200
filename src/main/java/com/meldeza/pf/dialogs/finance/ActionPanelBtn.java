/*
 * Builds a vertical button with an icon above a label. The icon, label and enabled state come from
 * the ActionPanelBtn XML attributes text, itemIcon and itemEnabled, or from the setters in code.
 * Disabling the button also fades its icon.
 */
package com.meldeza.pf.dialogs.finance;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldeza.pf.App;
import com.meldeza.pf.R;

public class ActionPanelBtn extends LinearLayout {
    private ImageView icon;
    private TextView label;

    public ActionPanelBtn(Context context) {
        // Both shorter constructors delegate down to the three-argument one, so all setup lives
        // there.
        this(context, null);
    }

    public ActionPanelBtn(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ActionPanelBtn(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Defaults used when an attribute is absent: the "noAction" label, the indefinite icon and
        // enabled.
        CharSequence text = "noAction";
        int iconId = R.drawable.ic_action_indefinite;
        boolean enable = true;
        setOrientation(LinearLayout.VERTICAL);
        inflate(context, R.layout.widget_item_action_panel_btn, this);
        icon = (ImageView) findViewById(R.id.icon);
        label = (TextView) findViewById(R.id.label);
        // In the layout editor preview, isInEditMode is true and the App typeface is skipped.
        if (!isInEditMode()) {
            label.setTypeface(App.getRegularTypeface());
        }
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ActionPanelBtn, defStyleAttr, 0);
        if (typedArray != null) {
            // getIndexCount and getIndex visit only the attributes actually set, so unset ones
            // keep the defaults above.
            int N = typedArray.getIndexCount();
            for (int i = 0; i < N; ++i) {
                int attr = typedArray.getIndex(i);
                if (attr == R.styleable.ActionPanelBtn_text) {
                    text = typedArray.getText(attr);
                }
                if (attr == R.styleable.ActionPanelBtn_itemIcon) {
                    iconId = typedArray.getResourceId(attr, iconId);
                }
                if (attr == R.styleable.ActionPanelBtn_itemEnabled) {
                    enable = typedArray.getBoolean(attr, enable);
                }
            }
            // A recycled TypedArray must not be read again, so values are copied out before this.
            typedArray.recycle();
        }
        // Values are applied through the setters, so the enabled state also sets the icon's alpha.
        setText(text);
        setImageResource(iconId);
        setEnabled(enable);
    }

    @Override public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // 255 is fully opaque; 178 is about 70 percent (178 / 255 ≈ 0.70).
        icon.setImageAlpha(enabled ? 255 : 178);
        label.setEnabled(enabled);
    }

    public void setImageResource(int iconId) {
        icon.setImageResource(iconId);
    }

    public void setText(CharSequence text) {
        label.setText(text);
    }

    public void setTypeface(Typeface typeface) {
        label.setTypeface(typeface);
    }
}
