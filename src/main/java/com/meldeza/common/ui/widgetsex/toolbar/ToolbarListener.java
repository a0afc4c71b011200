/*
 * Callback for presses, receiving the ToolbarButton that was pressed.
 */
package com.meldeza.common.ui.widgetsex.toolbar;

public interface ToolbarListener {
	void onBtnPressed(ToolbarButton btn);
}
