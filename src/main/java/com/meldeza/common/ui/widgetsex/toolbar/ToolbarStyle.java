/*
 * Predefined toolbar themes, each a set of resource ids: colors for the status bar, background,
 * divider and text, plus a drawable for image buttons. The ids are resolved to color ints in
 * ToolbarConfigFactory, so the enum itself needs no Context.
 */
package com.meldeza.common.ui.widgetsex.toolbar;

import com.meldeza.common.R;

public enum ToolbarStyle {

	DEFAULT(
			R.color.__cm_status_bar_color_default,
			R.color.__cm_toolbar_background_color_default,
			R.color.__cm_divider_color_default,
			R.color.__cm_text_color_default,
			R.drawable.__cm_btn_toolbar_regular
	),

	RED(
			R.color.__cm_toolbar_status_bar_color_red,
			R.color.__cm_toolbar_color_red,
			R.color.__cm_toolbar_divider_color_red,
			R.color.__cm_toolbar_text_color_red,
			R.drawable.__cm_btn_toolbar_regular
	),

	GREEN(
			R.color.__cm_toolbar_status_bar_color_green,
			R.color.__cm_toolbar_color_green,
			R.color.__cm_toolbar_divider_color_green,
			R.color.__cm_toolbar_text_color_green,
			R.drawable.__cm_btn_toolbar_regular
	),

	/**
	 * Every color slot uses the same transparent resource, text included.
	 */
	TRANSPARENT(
			R.color.__cm_toolbar_transparent,
			R.color.__cm_toolbar_transparent,
			R.color.__cm_toolbar_transparent,
			R.color.__cm_toolbar_transparent,
			R.drawable.__cm_btn_toolbar_regular
	),
	;

	private int statusBarColor;
	private int backgroundColor;
	private int dividerColor;
	private int textColor;
	private int imgBtnBackground;

	/**
	 * Argument order is status bar, background, divider, text, button drawable; swapping two color
	 * ids still compiles but puts the colors in the wrong places.
	 */
	ToolbarStyle(int statusBarColor, int backgroundColor, int dividerColor, int textColor, int imgBtnBackground) {
		this.statusBarColor = statusBarColor;
		this.backgroundColor = backgroundColor;
		this.dividerColor = dividerColor;
		this.textColor = textColor;
		this.imgBtnBackground = imgBtnBackground;
	}

	public int getStatusBarColor() {
		return statusBarColor;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public int getDividerColor() {
		return dividerColor;
	}

	public int getTextColor() {
		return textColor;
	}

	public int getImgBtnBackground() {
		return imgBtnBackground;
	}
}
