/*
 * A menu row with an icon, a title and an optional comment line. Every constructor leads to the
 * one-argument form, which inflates the layout, applies the regular typeface and hides the
 * comment; the others then set title, icon and, where given, the view id. setComment later shows
 * or hides the comment line.
 */
package com.meldeza.pf.ui.menu;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldeza.pf.App;
import com.meldeza.pf.R;

public class SimpleMenuItem extends FrameLayout {
	private TextView label;
	private TextView comment;
	private ImageView icon;

	public SimpleMenuItem(Context context) {
		super(context);
		View.inflate(context, R.layout.menu_item_simple, this);

		label = (TextView) findViewById(R.id.label);
		comment = (TextView) findViewById(R.id.comment);
		icon = (ImageView) findViewById(R.id.icon);
		label.setTypeface(App.getRegularTypeface());
		comment.setTypeface(App.getRegularTypeface());
		// GONE keeps a row without a comment from reserving space for it until setComment gets
		// non-empty text.
		comment.setVisibility(GONE);
	}

	public SimpleMenuItem(Context context, String title, int iconResId) {
		this(context);
		label.setText(title);
		icon.setImageResource(iconResId);
	}

	public SimpleMenuItem(Context context, int titleResId, int iconResId) {
		this(context, context.getString(titleResId), iconResId);
	}

	public SimpleMenuItem(Context context, int titleResId) {
		// With only a title, the row gets the default ic_menu_indefinite_item icon.
		this(context, context.getString(titleResId), R.drawable.ic_menu_indefinite_item);
	}

	/**
	 * With three ints the order is (id, titleResId, iconResId); with two it is (titleResId,
	 * iconResId), so the argument count decides which meaning applies.
	 */
	public SimpleMenuItem(Context context, int id, int titleResId, int iconResId) {
		this(context, titleResId, iconResId);
		setId(id);
	}

	public SimpleMenuItem(Context context, int id, String title, int iconResId) {
		this(context, title, iconResId);
		setId(id);
	}

	public void setComment(String text){
		// text must not be null, since equals is called on it. An empty string hides the line, and
		// the earlier text stays in the view; any other text is shown.
		if(!text.equals("")) {
			comment.setText(text);
			comment.setVisibility(VISIBLE);
		} else {
			comment.setVisibility(GONE);
		}
	}
}
