/*
 * Shows a non-clickable image in a square toolbar cell: the ImageView is centered at its own size
 * with a 4dp margin, and onMeasure makes the cell as wide as it is tall.
 */
package com.meldeza.common.ui.widgetsex.toolbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.widget.ImageView;

import com.meldeza.common.Utils;

public class ToolbarImage extends ToolbarElement {

	private ImageView imageView;

	public ToolbarImage(Context context) {
		super(context);

		imageView = new ImageView(context);

		LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		int margin = Utils.dpToPx(4);
		layoutParams.setMargins(margin, margin, margin, margin);

		imageView.setLayoutParams(layoutParams);
		addView(imageView);
	}

	/**
	 * Both specs become EXACTLY the height size, so a 48px-high slot yields a 48x48 cell; the
	 * incoming width spec and height mode are ignored.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// keeps width equals to height
		int height = MeasureSpec.getSize(heightMeasureSpec);
		super.onMeasure(
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}

	public void setImageResource(int id) {
		imageView.setImageResource(id);
	}

	public void setImageBitmap(Bitmap bitmap) {
		imageView.setImageBitmap(bitmap);
	}
}
