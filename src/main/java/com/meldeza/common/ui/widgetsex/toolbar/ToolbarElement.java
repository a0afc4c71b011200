/*
 * Common FrameLayout base for what a ToolbarConfig holds; the two shorter constructors chain to
 * the three-argument one with null attributes and a zero default style attribute.
 */
package com.meldeza.common.ui.widgetsex.toolbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public abstract class ToolbarElement extends FrameLayout {

	public ToolbarElement(Context context) {
		this(context, null);
	}

	public ToolbarElement(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ToolbarElement(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

}
