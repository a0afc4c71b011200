/*
 * Wraps an ImageButton in a square toolbar cell, filling it with a 2dp margin. Backgrounds and
 * clicks go to the inner button, but click listeners are kept on this wrapper and receive the
 * wrapper, not the inner view, as the clicked view.
 */
package com.meldeza.common.ui.widgetsex.toolbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageButton;

import com.meldeza.common.Utils;

public class ToolbarImageButton extends ToolbarButton {

	private ImageButton imageButton;
	private OnClickListener onClickListener;

	public ToolbarImageButton(Context context, String tag, int imageId) {
		super(context, tag);

		imageButton = new ImageButtonEx(context);

		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		int margin = Utils.dpToPx(2);
		layoutParams.setMargins(margin, margin, margin, margin);
		imageButton.setLayoutParams(layoutParams);
		imageButton.setImageResource(imageId);

		addView(imageButton);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// keeps width equals to height
		int height = MeasureSpec.getSize(heightMeasureSpec);
		super.onMeasure(
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}

	/**
	 * Does not call super, so the frame itself never gets a listener; only the inner button's
	 * click reaches this one.
	 */
	@Override
	public void setOnClickListener(OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}

	public void setImageResource(int id) {
		imageButton.setImageResource(id);
	}

	public void setImageBitmap(Bitmap bitmap) {
		imageButton.setImageBitmap(bitmap);
	}

	/**
	 * Redirects so the drawable from ToolbarConfig lands on the pressable inner view rather than
	 * the frame behind it.
	 */
	@Override
	public void setBackgroundResource(int id) {
		imageButton.setBackgroundResource(id);
	}

	private class ImageButtonEx extends ImageButton implements OnClickListener {

		ImageButtonEx(Context context) {
			super(context);
			// Resolves to the inherited ImageButton method, registering this inner view as its own
			// click handler.
			setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			if(onClickListener != null) {
				onClickListener.onClick(ToolbarImageButton.this);
			}
		}
	}
}
