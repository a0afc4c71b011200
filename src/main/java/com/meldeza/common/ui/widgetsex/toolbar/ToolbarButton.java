package com.meldeza.common.ui.widgetsex.toolbar;

import android.content.Context;

/**
 * Clickable toolbar element. Its action key (one of {@link ToolbarAction} or the caller's own)
 * tells the {@link ToolbarListener} which button was pressed.
 */
public abstract class ToolbarButton extends ToolbarElement {

	private final String action;

	public ToolbarButton(Context context, String action) {
		super(context);
		this.action = action;
	}

	public String getAction() {
		return action;
	}
}
