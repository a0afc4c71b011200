/*
 * Draws an image in a square at the bottom centre of the view and writes a caption along the
 * circle inscribed in that square, centred over the circle's top point. If no image is set, the
 * circle itself is stroked in black. onSizeChanged builds the circular path and fits any existing
 * image to the square, while setBitmap and setImageResource fit a new image using the current
 * size. Attributes can set text color, text size, padding, image size and caption; the defaults
 * are 14 dp text, a 56 dp image and 4 dp padding.
 */
package com.meldeza.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.meldeza.common.Typefaces;
import com.meldeza.common.Utils;
import com.meldeza.ui.R;

/**
 * Виджет для вывода изображения и подписи к нему по нужной дуге.
 * <p/>
 * Применение:<br>
 * <ul>
 * <li>Задать изображение.</li>
 * <li>Задать надпись.</li>
 * </ul>
 */
@SuppressWarnings("ALL")
public class RoundImageView extends View {
    private static final String FONT_REGULAR = "HelveticaNeueCyr-Roman.otf";
    private static final String FONT_MEDIUM = "HelveticaNeueCyr-Medium.otf";
    private String text = "";
    private TextPaint textPaint;
    private Paint basePaint;
    private int textPaddingPx;
    private int textSizePx;
    private int textColor;
    private Drawable drawable;
    private int imgSizePx;
    private Path path;
    private RectF bmBounds;

    public RoundImageView(Context context) {
        this(context, null);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyleAttrs) {
        super(context, attrs, defStyleAttrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundImageView, defStyleAttrs, 0);
        textColor = context.getResources().getColor(R.color.__ui_regularTextColor);
        textSizePx = Utils.dpToPx(context, 14);
        imgSizePx = Utils.dpToPx(context, 56);
        textPaddingPx = Utils.dpToPx(context, 4);

        if (a != null) {
            int attrCount = a.getIndexCount();
            for (int i = 0; i < attrCount; i++) {
                int attr = a.getIndex(i);
                if (attr == R.styleable.RoundImageView_textColor) {
                    textColor = a.getColor(attr, textColor);
                } else if (attr == R.styleable.RoundImageView_textSize) {
                    textSizePx = a.getDimensionPixelSize(attr, textSizePx);
                } else if (attr == R.styleable.RoundImageView_textPadding) {
                    textPaddingPx = a.getDimensionPixelSize(attr, textPaddingPx);
                } else if (attr == R.styleable.RoundImageView_imageSize) {
                    imgSizePx = a.getDimensionPixelSize(attr, imgSizePx);
                } else if (attr == R.styleable.RoundImageView_text) {
                    text = a.getString(attr);
                }
            }
            a.recycle();
        }

        // Replaces the paint's default typeface with the one Typefaces.get returns for the regular
        // font file.
        Typeface typeface = Typefaces.get(context, FONT_REGULAR);
        path = new Path();
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(textSizePx);
        textPaint.setColor(textColor);
        textPaint.setTypeface(typeface);

        basePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        basePaint.setStrokeWidth(1f);
        basePaint.setStyle(Paint.Style.STROKE);
        basePaint.setColor(Color.BLACK);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The desired width leaves one padding and one text height on each side of the image for
        // the curved caption, and the desired height adds them only above it. With the defaults
        // that is 56+8+28=92 dp wide and 56+4+14=74 dp tall.
        int desiredWidth = imgSizePx + 2 * textPaddingPx + 2 * textSizePx;
        int desiredHeight = imgSizePx + textPaddingPx + textSizePx;
        int width = MeasureSpec.makeMeasureSpec(desiredWidth, MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.EXACTLY);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        path.reset();
        // Angles run clockwise from the 3 o'clock position, so the arc starts at the bottom point
        // and sweeps 359 degrees through left, top and right. At the top it runs left to right, so
        // text on it reads upright. Integer division floors the square's left and right edges when
        // the sizes are odd.
        path.addArc(new RectF((w - imgSizePx) / 2, h - imgSizePx, (w + imgSizePx) / 2, h), 90f, 359);
        // Joins the one-degree gap with a straight segment, so the outline drawn without an image
        // is closed.
        path.close();

        bmBounds = new RectF((w - imgSizePx) / 2, h - imgSizePx, (w + imgSizePx) / 2, h);

        int left = (w - imgSizePx) / 2;
        int top = h - imgSizePx;
        int right = (w + imgSizePx) / 2;
        int bottom = h;
        // The image is fitted to the same square as the circle. A drawable set later is fitted
        // by setBitmap.
        if (drawable != null) {
            Rect rect = new Rect(left, top, right, bottom);
            drawable.setBounds(rect);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        canvas.save();
        // Half the circumference, π times the radius imgSizePx/2, is the distance along the path
        // from the bottom start to the top point. Subtracting half the text width centres the
        // caption there: with a 56 px image and 40 px of text, 28π≈88 minus 20 gives about 68.
        // imgSizePx/2 uses integer division.
        float hOffset = (imgSizePx / 2) * (float) Math.PI - textPaint.measureText(text) / 2f ;
        // A negative vertical offset places the text outside the circle, textPaddingPx away from
        // its line.
        canvas.drawTextOnPath(text, path, hOffset, -textPaddingPx, textPaint);
        if (drawable == null) {
          canvas.drawPath(path, basePaint);
        } else {
            drawable.draw(canvas);
        }
        canvas.restore();
    }

    public void setBitmap(Bitmap bitmap) {
        // Before layout, getWidth and getHeight are 0, so the bounds sit above and left of the
        // view until onSizeChanged refits the image.
        drawable = new BitmapDrawable(getContext().getResources(), bitmap);
        // The same square as onSizeChanged fits it to, for a view that is already laid out.
        drawable.setBounds((getWidth() - imgSizePx) / 2, getHeight() - imgSizePx,
                (getWidth() + imgSizePx) / 2, getHeight());
        invalidate();
    }

    public void setImageResource(int resId) {
        // Whatever the decoded bitmap's own size, its bounds stretch it to the square.
        Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), resId);
        setBitmap(bitmap);
    }

    public void setText(String text) {
        this.text = text;
        // Only redraws, because the measured size does not depend on the text.
        invalidate();
    }

    public void setTypeface(Typeface typeface){
        // Does not invalidate, so the new typeface shows on the next draw.
        textPaint.setTypeface(typeface);
    }
}
