package com.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a bitmap scaled to fit the view and centred, with a crop rectangle over it.
 * <p/>
 * Dragging inside the rectangle moves it, dragging near a corner resizes it.
 * getCroppedImage() returns the part of the original bitmap under the rectangle.
 */
public class CropImageView extends View {

    private static final int NONE = -1;
    private static final int MOVE = 0;
    private static final int LEFT_TOP = 1;
    private static final int RIGHT_TOP = 2;
    private static final int LEFT_BOTTOM = 3;
    private static final int RIGHT_BOTTOM = 4;

    private Bitmap bitmap;

    /**
     * The crop rectangle in bitmap pixels, so it stays on the same part of the image whatever the
     * view size.
     */
    private final RectF cropRect = new RectF();

    /**
     * Where the bitmap is drawn in the view, and its scale (view px per bitmap px).
     */
    private final RectF imageRect = new RectF();
    private float scale = 1f;

    private final RectF viewCropRect = new RectF();

    private Paint bitmapPaint;
    private Paint shadePaint;
    private Paint borderPaint;
    private Paint cornerPaint;

    private float touchRadiusPx;
    private float cornerLengthPx;
    private float minSizePx;

    private int pressed = NONE;
    private float lastX, lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        touchRadiusPx = 24 * density;
        cornerLengthPx = 16 * density;
        minSizePx = 40 * density;

        bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

        shadePaint = new Paint();
        shadePaint.setStyle(Paint.Style.FILL);
        shadePaint.setColor(0xB0000000);

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(1 * density);
        borderPaint.setColor(Color.WHITE);

        cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cornerPaint.setStyle(Paint.Style.STROKE);
        cornerPaint.setStrokeWidth(3 * density);
        cornerPaint.setColor(Color.WHITE);
    }

    /**
     * Shows the bitmap (null shows nothing) and puts the crop rectangle over its middle, a tenth of
     * each side in from the edges.
     */
    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        if (bitmap != null) {
            float marginX = bitmap.getWidth() * 0.1f;
            float marginY = bitmap.getHeight() * 0.1f;
            cropRect.set(marginX, marginY, bitmap.getWidth() - marginX, bitmap.getHeight() - marginY);
        } else {
            cropRect.setEmpty();
        }
        pressed = NONE;
        updateImageRect();
        invalidate();
    }

    public void setImageResource(int resId) {
        setImageBitmap(BitmapFactory.decodeResource(getResources(), resId));
    }

    /**
     * The bitmap shown, or null when there is none.
     */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Drops the bitmap; the view shows nothing until the next one is set.
     */
    public void clearImage() {
        setImageBitmap(null);
    }

    /**
     * A new bitmap holding the part of the original under the crop rectangle, or null with no
     * bitmap.
     */
    public Bitmap getCroppedImage() {
        if (bitmap == null) {
            return null;
        }
        Rect rect = new Rect();
        cropRect.round(rect);
        if (!rect.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) {
            return null;
        }
        return Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateImageRect();
    }

    /**
     * Fits the bitmap into the view's content area keeping its proportions, centred.
     */
    private void updateImageRect() {
        if (bitmap == null) {
            imageRect.setEmpty();
            return;
        }
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        scale = Math.min(w / bitmap.getWidth(), h / bitmap.getHeight());
        if (scale <= 0) {
            // Not laid out yet.
            scale = 1f;
            imageRect.setEmpty();
            return;
        }
        float drawW = bitmap.getWidth() * scale;
        float drawH = bitmap.getHeight() * scale;
        float left = getPaddingLeft() + (w - drawW) / 2f;
        float top = getPaddingTop() + (h - drawH) / 2f;
        imageRect.set(left, top, left + drawW, top + drawH);
    }

    private void updateViewCropRect() {
        viewCropRect.set(
                imageRect.left + cropRect.left * scale,
                imageRect.top + cropRect.top * scale,
                imageRect.left + cropRect.right * scale,
                imageRect.top + cropRect.bottom * scale);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || imageRect.isEmpty()) {
            return;
        }
        canvas.drawBitmap(bitmap, null, imageRect, bitmapPaint);

        updateViewCropRect();
        RectF c = viewCropRect;

        // Darkens the image around the rectangle: above, below, left and right of it.
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, c.top, shadePaint);
        canvas.drawRect(imageRect.left, c.bottom, imageRect.right, imageRect.bottom, shadePaint);
        canvas.drawRect(imageRect.left, c.top, c.left, c.bottom, shadePaint);
        canvas.drawRect(c.right, c.top, imageRect.right, c.bottom, shadePaint);

        canvas.drawRect(c, borderPaint);

        float len = Math.min(cornerLengthPx, Math.min(c.width(), c.height()) / 2f);
        canvas.drawLine(c.left, c.top, c.left + len, c.top, cornerPaint);
        canvas.drawLine(c.left, c.top, c.left, c.top + len, cornerPaint);
        canvas.drawLine(c.right, c.top, c.right - len, c.top, cornerPaint);
        canvas.drawLine(c.right, c.top, c.right, c.top + len, cornerPaint);
        canvas.drawLine(c.left, c.bottom, c.left + len, c.bottom, cornerPaint);
        canvas.drawLine(c.left, c.bottom, c.left, c.bottom - len, cornerPaint);
        canvas.drawLine(c.right, c.bottom, c.right - len, c.bottom, cornerPaint);
        canvas.drawLine(c.right, c.bottom, c.right, c.bottom - len, cornerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null || imageRect.isEmpty()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                updateViewCropRect();
                pressed = findPressed(x, y);
                lastX = x;
                lastY = y;
                return pressed != NONE;

            case MotionEvent.ACTION_MOVE:
                if (pressed == NONE) {
                    return false;
                }
                float dx = (x - lastX) / scale;
                float dy = (y - lastY) / scale;
                lastX = x;
                lastY = y;
                if (pressed == MOVE) {
                    moveBy(dx, dy);
                } else {
                    resizeBy(dx, dy);
                }
                invalidate();
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean handled = pressed != NONE;
                pressed = NONE;
                return handled;
        }
        return false;
    }

    /**
     * A corner within the touch radius wins over the inside, so a small rectangle can still be
     * resized.
     */
    private int findPressed(float x, float y) {
        RectF c = viewCropRect;
        int corner = NONE;
        float best = touchRadiusPx;
        float d;
        if ((d = distance(x, y, c.left, c.top)) <= best) { best = d; corner = LEFT_TOP; }
        if ((d = distance(x, y, c.right, c.top)) <= best) { best = d; corner = RIGHT_TOP; }
        if ((d = distance(x, y, c.left, c.bottom)) <= best) { best = d; corner = LEFT_BOTTOM; }
        if ((d = distance(x, y, c.right, c.bottom)) <= best) { corner = RIGHT_BOTTOM; }
        if (corner != NONE) {
            return corner;
        }
        return c.contains(x, y) ? MOVE : NONE;
    }

    private static float distance(float x1, float y1, float x2, float y2) {
        return (float) Math.hypot(x1 - x2, y1 - y2);
    }

    /**
     * Moves the rectangle, keeping it inside the bitmap.
     */
    private void moveBy(float dx, float dy) {
        dx = Math.max(-cropRect.left, Math.min(dx, bitmap.getWidth() - cropRect.right));
        dy = Math.max(-cropRect.top, Math.min(dy, bitmap.getHeight() - cropRect.bottom));
        cropRect.offset(dx, dy);
    }

    /**
     * Moves the pressed corner, keeping it inside the bitmap and the rectangle no smaller than the
     * minimum size (or the bitmap, if that is smaller).
     */
    private void resizeBy(float dx, float dy) {
        float minW = Math.min(minSizePx / scale, bitmap.getWidth());
        float minH = Math.min(minSizePx / scale, bitmap.getHeight());

        if (pressed == LEFT_TOP || pressed == LEFT_BOTTOM) {
            cropRect.left = Math.max(0, Math.min(cropRect.left + dx, cropRect.right - minW));
        } else {
            cropRect.right = Math.min(bitmap.getWidth(), Math.max(cropRect.right + dx, cropRect.left + minW));
        }
        if (pressed == LEFT_TOP || pressed == RIGHT_TOP) {
            cropRect.top = Math.max(0, Math.min(cropRect.top + dy, cropRect.bottom - minH));
        } else {
            cropRect.bottom = Math.min(bitmap.getHeight(), Math.max(cropRect.bottom + dy, cropRect.top + minH));
        }
    }
}
