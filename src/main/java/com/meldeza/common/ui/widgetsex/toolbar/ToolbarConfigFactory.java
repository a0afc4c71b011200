/*
 * Builds a ToolbarConfig from a ToolbarStyle by resolving its four color resource ids to color
 * ints through the context's resources and copying the button drawable id. The config starts
 * empty, so elements added later take the style's colors.
 */
package com.meldeza.common.ui.widgetsex.toolbar;

import android.content.Context;

public class ToolbarConfigFactory {

	public static ToolbarConfig get(Context context, ToolbarStyle style) {
		ToolbarConfig config = new ToolbarConfig();
		config.setStatusBarColor(context.getResources().getColor(style.getStatusBarColor()));
		config.setBackgroundColor(context.getResources().getColor(style.getBackgroundColor()));
		config.setDividerColor(context.getResources().getColor(style.getDividerColor()));
		config.setTextColor(context.getResources().getColor(style.getTextColor()));
		config.setImageBtnBackground(style.getImgBtnBackground());
		return config;
	}

}
