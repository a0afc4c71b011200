/*
 * Base for square icon views: every subclass is measured as a square whose side is the width the
 * parent offers, and must supply image, bitmap, colour and text setters, any of which may do
 * nothing.
 */
package com.meldeza.pf.ui.widget.icons;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public abstract class AbsIconView extends FrameLayout {

  public AbsIconView(Context context) {
    this(context, null);
  }

  public AbsIconView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AbsIconView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Always return a square size
    int s = View.MeasureSpec.getSize(widthMeasureSpec);
    // Both specs become EXACTLY with the width's size, so the height spec is ignored; a 120px-wide
    // slot gives a 120x120 view.
    super.onMeasure(
            View.MeasureSpec.makeMeasureSpec(s, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(s, View.MeasureSpec.EXACTLY));
  }

  public abstract void setImageResource(int resId);

  public abstract void setImageBitmap(Bitmap bitmap);

  public abstract void setColor(int color);

  public abstract void setText(String text);
}
