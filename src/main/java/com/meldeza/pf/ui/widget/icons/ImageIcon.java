/*
 * Icon that shows only an image: one ImageView fills the square frame from the base class and
 * receives resource and bitmap calls, while colour and text calls are accepted and ignored.
 */
package com.meldeza.pf.ui.widget.icons;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.meldeza.pf.R;

public class ImageIcon extends AbsIconView {

  private ImageView imageView;

  public ImageIcon(Context context) {
    this(context, null);
  }

  public ImageIcon(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ImageIcon(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    imageView = new ImageView(context);
    // MATCH_PARENT on both axes makes the image take the whole square the base class measures.
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    imageView.setLayoutParams(params);
    // The default icon stays until a caller supplies a resource or bitmap.
    imageView.setImageResource(R.drawable.icon_default);
    addView(imageView);
  }

  @Override
  public void setImageResource(int resId) {
    imageView.setImageResource(resId);
  }

  @Override
  public void setImageBitmap(Bitmap bitmap) {
    imageView.setImageBitmap(bitmap);
  }

  @Override
  public void setColor(int color) {
  }

  @Override
  public void setText(String text) {
  }
}
