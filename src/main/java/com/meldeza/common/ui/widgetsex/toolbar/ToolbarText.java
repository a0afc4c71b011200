/*
 * Shows a label in the toolbar: a TextView vertically centered at its own width with 4dp side
 * margins, in the default text color until ToolbarConfig applies its own.
 */
package com.meldeza.common.ui.widgetsex.toolbar;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.meldeza.common.R;
import com.meldeza.common.Utils;

public class ToolbarText extends ToolbarElement {

	private TextView textView;

	public ToolbarText(Context context, String text) {
		super(context);

		textView = new TextView(context);

		LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL);
		layoutParams.leftMargin = layoutParams.rightMargin = Utils.dpToPx(4);

		textView.setLayoutParams(layoutParams);

		textView.setTextColor(getResources().getColor(R.color.__cm_text_color_default));
		textView.setText(text);

		addView(textView);
	}

	public void setText(String text) {
		textView.setText(text);
	}

	/**
	 * Size is in raw pixels, not sp, so callers must convert scaled sizes themselves; 42 means
	 * 42px on any screen.
	 */
	public void setTextSize(int size) {
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}

	public void setTypeface(Typeface typeface) {
		textView.setTypeface(typeface);
	}

	public void setTextColor(int textColor) {
		textView.setTextColor(textColor);
	}
}
