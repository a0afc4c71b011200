/*
 * A toolbar button backed by a plain Button that fills the cell with a 4dp margin; the constructor
 * hands its text to ToolbarButton, while the Button's label is set only through setText.
 */
package com.meldeza.common.ui.widgetsex.toolbar;

import android.content.Context;
import android.widget.Button;

import com.meldeza.common.Utils;

public class ToolbarTextButton extends ToolbarButton {

	private Button btn;

	public ToolbarTextButton(Context context, String text) {
		super(context, text);

		btn = new Button(context);

		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		int margin = Utils.dpToPx(4);
		layoutParams.setMargins(margin, margin, margin, margin);

		btn.setLayoutParams(layoutParams);

		addView(btn);
	}

	@Override
	public void setBackgroundResource(int id) {
		btn.setBackgroundResource(id);
	}

	public void setText(String text) {
		btn.setText(text);
	}
}
