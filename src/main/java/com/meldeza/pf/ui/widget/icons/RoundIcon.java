/*
 * Draws a round badge: a thin outer ring, text curved along an inner circle and centred at the
 * top, and a drawable inside that circle. onSizeChanged derives the inner radius, the circle path
 * and the drawable bounds from the view size, and onDraw uses them; setImageResource recomputes
 * the bounds from whatever radius is current.
 */
package com.meldeza.pf.ui.widget.icons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.meldeza.common.Utils;
import com.meldeza.pf.R;

public class RoundIcon extends AbsIconView {

  private String text = "";
  private Drawable drawable;
  private int textSizePx = Utils.dpToPx(10f);
  private int textMarginPx = Utils.dpToPx(.5f);
  private TextPaint textPaint;
  private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Path path;
  private Rect drawableRect;
  private float radius;
  private float circumference;

  public RoundIcon(Context context) {
    this(context, null);
  }

  public RoundIcon(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public RoundIcon(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    paint.setColor(0xff000000);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(2);

    textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    textPaint.setTextSize(textSizePx);
    textPaint.setColor(getResources().getColor(R.color.regularTextColor));

    path = new Path();
    // A FrameLayout skips onDraw unless this is cleared, so without it nothing would be painted.
    setWillNotDraw(false);
    // Sample content only for the layout editor preview.
    if (isInEditMode()) {
      drawable = getResources().getDrawable(R.drawable.icon_account_bank_roket_g_unpressed);
      text = "Test";
    }
  }

  @Override
  public void setImageResource(int resId) {
    drawable = getResources().getDrawable(resId);
    // Half the side of the square inscribed in the inner circle; before the first onSizeChanged
    // the radius is 0, so the bounds stay empty until that callback sets them again.
    int offset = (int) (radius * Math.cos(Math.toRadians(45)));
    drawable.setBounds(getWidth() / 2 - offset, getHeight() / 2 - offset,
        getWidth() / 2 + offset, getHeight() / 2 + offset);
    invalidate();
  }

  @Override
  public void setImageBitmap(Bitmap bitmap) {
  }

  @Override
  public void setColor(int color) {
  }

  @Override
  public void setText(String text) {
    // Text is uppercased and cut to its first 18 characters; a null argument throws.
    if (text.length() > 18) {
      this.text = text.toUpperCase().substring(0, 18);
    } else {
      this.text = text.toUpperCase();
    }
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // Leaves room outside the path for one line of text plus a margin; with h = 200, textSizePx =
    // 30 and textMarginPx = 1 the radius is 69 and the drawable offset 48.
    radius = h / 2 - textMarginPx - textSizePx;
    circumference = (float) (2 * Math.PI * radius);
    if (drawable != null) {
      int offset = (int) (radius * Math.cos(Math.toRadians(45)));
      drawable.setBounds(w / 2 - offset, h / 2 - offset, w / 2 + offset, h / 2 + offset);
    }
    path.reset();
    path.addCircle(w / 2, h / 2, radius, Path.Direction.CW);
    path.close();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    int w = getWidth();
    int h = getHeight();
    // The outer ring is inset by one dp from the view edge, independent of the inner text radius.
    canvas.drawCircle(w / 2, h / 2, w / 2 - Utils.ONE_DP, paint);
    float radius = this.radius;
    float tw = textPaint.measureText(text);
    canvas.save();
    // Rotate so the text is centered at the top of the circle
    float degree = -90 - tw / circumference * 180f;

    // The circle path starts at its rightmost point, so -90 moves the start to the top and
    // subtracting half the text's arc (tw / circumference * 360 / 2) centres it; text a quarter of
    // the circumference long gives -135 degrees.
    canvas.rotate(degree, w / 2, h / 2);
    canvas.drawTextOnPath(text, path, 0, 0, textPaint);
    canvas.restore();
    if (drawable != null) {
      // Drawn after the text so it sits on top. Its bounds are set in onSizeChanged and setImageResource.
      drawable.draw(canvas);
    }
  }

}
