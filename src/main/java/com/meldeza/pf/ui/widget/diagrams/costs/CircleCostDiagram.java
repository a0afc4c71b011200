/*
 * Draws a cost breakdown as a ring of coloured arcs, with the total in the middle, a heading at
 * the top, and an accumulation row with a sign-coloured dot along the bottom. For each animation
 * fraction from AbsDiagram, update interpolates the accumulation and the total between the
 * previous and the current data. It then rebuilds the sectors from the current data through
 * createSectors, scaling each sweep by the fraction. onDraw only reads the resulting DiagramState,
 * and draws per-sector amount labels with icons only once the fraction reaches 1. setOtherItem
 * supplies the name, colour and icon of the bucket that small costs are merged into.
 */
package com.meldeza.pf.ui.widget.diagrams.costs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.meldeza.common.Utils;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.ui.widget.diagrams.AbsDiagram;

import java.text.DecimalFormat;
import java.text.Format;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CircleCostDiagram extends AbsDiagram<CircleCostDiagramData> {

    private static final boolean DEBUG = true;
    private int mWidth;
    private int mHeight;

    private final int positiveColor;
    private final int negativeColor;
    private final int regularTextColor;
    private final int dividerColor;

    private final Typeface regularFont = App.getRegularTypeface();
    private final Typeface mediumFont = App.getMediumTypeface();

    /**
     * When true, createSectors folds every value under 5 % of the total into one extra "other"
     * value.
     */
    private boolean groupToOther = true;
    private String otherItemName;
    private int otherItemColor;
    private int otherItemResId;
    private int accumMarkerColor;
    /**
     * Sizes in dp; intiView converts each one into the matching *Px field, while textCenterCorrect
     * reads the dp values.
     */
    private int defaultTextSize = 16;
    private int headerTextSize = 18;
    private int labelTextSize = 12;
    private int costAmountTextSize = 22;
    private int circleStrokeWidth = 20;
    private int iconSize = 26;

    private int defaultTextSizePx;
    private int headerTextSizePx;
    private int labelTextSizePx;
    private int costAmountTextSizePx;
    private int circleStrokeWidthPx;
    private int iconSizePx;

    private ShapeDrawable bgRect;
    /**
     * Written by update and read by onDraw, so a draw always shows the last computed frame.
     */
    private DiagramState curDiagramState = new DiagramState();

    private int defaultMarginPx;
    private int halfMarginPx;

    TextPaint textPaint;
    TextPaint labelPaint;
    Format numberFormat;
    Paint basePaint;
    Paint markerPaint;

    public CircleCostDiagram(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        positiveColor = context.getResources().getColor(R.color.positiveValueTextColor);
        negativeColor = context.getResources().getColor(R.color.negativeValueTextColor);
        regularTextColor = context.getResources().getColor(R.color.regularTextColor);
        dividerColor = context.getResources().getColor(R.color.dividerColor);

        intiView(context);
    }

    public CircleCostDiagram(Context context) {
        this(context, null);
    }

    public CircleCostDiagram(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setOtherItem(String name, int color, int iconResId) {
        this.otherItemName = name;
        this.otherItemColor = color;
        otherItemResId = iconResId;
    }

    private void intiView(Context context) {
        defaultMarginPx = getResources().getDimensionPixelOffset(R.dimen.default_margin);
        halfMarginPx = getResources().getDimensionPixelOffset(R.dimen.half_margin);

        defaultTextSizePx = Utils.dpToPx(defaultTextSize);
        headerTextSizePx = Utils.dpToPx(headerTextSize);
        labelTextSizePx = Utils.dpToPx(labelTextSize);
        costAmountTextSizePx = Utils.dpToPx(costAmountTextSize);
        circleStrokeWidthPx = Utils.dpToPx(circleStrokeWidth);
        iconSizePx = Utils.dpToPx(iconSize);

        float r = Utils.dpToPx(context, 2);
        float[] outerR = new float[] { r, r, r, r, r, r, r, r };

        RoundRectShape rr = new RoundRectShape(outerR, null, null);
        bgRect = new ShapeDrawable(rr);
        bgRect.getPaint().setColor(Color.parseColor("#FFFFFF"));

        basePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setColor(regularTextColor);
        labelPaint.setTextSize(labelTextSizePx);
        labelPaint.setTypeface(regularFont);

        // Whole numbers with grouping and no decimals, e.g. 1234567.8 is shown as 1,234,568 where
        // the separator is a comma.
        numberFormat = new DecimalFormat("###,##0");
    }

    /**
     * Turns a distance from the bottom edge into a canvas y, so the bottom row can be laid out
     * upward from the lower edge.
     */
    private float getY(float y) {
        return mHeight - y;
    }

    /**
     * Returns a dp offset that raises text baselines: 1 dp for sizes up to 10, 2 dp up to 18, 3 dp
     * for 19 to 22 and 0 above 22; the default size 16 gives 2 dp and the cost amount size 22
     * gives 3 dp.
     */
    private int textCenterCorrect(int textSizeSize) {
        return Utils
                .dpToPx(textSizeSize <= 10 ? 1 : textSizeSize <= 18 ? 2 : textSizeSize > 22 ? 0 : 3);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mWidth = w;
        mHeight = h;

        bgRect.setBounds(0, 0, mWidth, mHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        bgRect.draw(canvas);

        //draw top texts
        {
            basePaint.setStyle(Paint.Style.STROKE);
            basePaint.setStrokeWidth(Utils.dpToPx(1));

            basePaint.setColor(dividerColor);
            // The divider sits one text row plus two half margins above the bottom edge,
            // separating the accumulation row from the ring.
            float y = getY(halfMarginPx + halfMarginPx + defaultTextSizePx);
            canvas.drawLine(halfMarginPx, y, mWidth - halfMarginPx, y, basePaint);

            basePaint.setStyle(Paint.Style.FILL);
            int color = curDiagramState.accumulations >= 0 ? positiveColor : negativeColor;
            basePaint.setColor(color);

            // A dot with diameter defaultTextSizePx, centred half a margin in from the bottom-left
            // corner; its colour counts zero as positive.
            canvas.drawCircle((defaultTextSizePx / 2) + halfMarginPx, getY(
                            (defaultTextSizePx / 2) + halfMarginPx),
                    defaultTextSizePx / 2, basePaint);

            textPaint.setColor(regularTextColor);
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setTextSize(defaultTextSizePx);
            textPaint.setTypeface(regularFont);

            float x = (float) defaultTextSizePx + halfMarginPx * 2;
            float yy = getY(halfMarginPx) - textCenterCorrect(defaultTextSize);

            canvas.drawText(getResourceString(R.string.circle_diagram_accumulations_by_month), x, yy, textPaint);

            textPaint.setTextAlign(Paint.Align.RIGHT);
            x = mWidth - halfMarginPx;

            String text = curDiagramState != null
                    ? numberFormat.format(curDiagramState.accumulations)
                    : "0";

            canvas.drawText(text, x, yy, textPaint);
        }

        //draw big ring
        basePaint.setStyle(Paint.Style.STROKE);
        basePaint.setStrokeWidth(circleStrokeWidthPx);
        basePaint.setColor(Color.parseColor("#cccccc"));

        float cx = mWidth / 2;
        // Space kept above the ring for the heading; radiusY subtracts it twice, so the same gap
        // also stays below the ring, above the bottom row.
        int offsetY = halfMarginPx + defaultMarginPx + headerTextSizePx;
        int offsetBottom = halfMarginPx + halfMarginPx + defaultTextSizePx;
        int radiusY = (mHeight - offsetBottom - offsetY - offsetY) / 2;
        float cy = offsetY + radiusY;
        // Horizontal room one label needs: the icon, three half margins and the width of a
        // six-digit amount.
        float width = halfMarginPx * 3 + iconSizePx + labelPaint.measureText("999 999");

        // The ring must fit vertically, less half the stroke so the stroke stays inside, and must
        // leave room for a label on each side; the smaller limit wins.
        float radius = Math.min(radiusY - (circleStrokeWidthPx / 2),
                (mWidth / 2) - (width));

        canvas.drawCircle(cx, cy, radius, basePaint);

        RectF rect = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
        //draw arc for segments
        for (Sector sector : curDiagramState.sectors) {
            basePaint.setStyle(Paint.Style.STROKE);
            basePaint.setColor(sector.color);

            canvas.drawArc(rect, sector.startAngle,
                    sector.sweepAngle, false, basePaint);

            if (curDiagramState.isDrawLabels) {
                // Labels are placed from the outer edge of the stroke, the radius plus half the
                // stroke width.
                drawLabelAmount(canvas, curDiagramState.labelAlpha, cx, cy, radius +
                                circleStrokeWidthPx / 2,
                        sector.startAngle, sector.sweepAngle, sector.color,
                        Utils.ifNull(sector.title, ""),
                        sector.amount, sector.drawable);
            }
        }

        //draw big total costs
        textPaint.setColor(regularTextColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(costAmountTextSizePx);
        textPaint.setTypeface(mediumFont);
        float x = cx;
        // Moves the baseline half the text size below cy, minus the correction for the 22 dp size,
        // so the total sits in the ring's centre.
        float y = cy + costAmountTextSizePx / 2 - textCenterCorrect(costAmountTextSize);

        canvas.drawText(curDiagramState != null
                ? numberFormat.format(curDiagramState.totalCosts)
                : "0", x, y, textPaint);

        //draw costs
        textPaint.setColor(regularTextColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(headerTextSizePx);
        textPaint.setTypeface(mediumFont);

        x = mWidth / 2;
        // The heading's baseline is measured from the top edge, unlike the bottom row.
        y = headerTextSizePx + halfMarginPx;

        canvas.drawText(getResourceString(R.string.circle_diagram_costs), x, y, textPaint);
    }

    private void drawLabel(
            Canvas canvas,
            float cx,
            float cy,
            float r1,
            float r2,
            float startAngle,
            float sweepAngle,
            int color,
            String text,
            float amount,
            Bitmap bitmap
    ) {
    }

    private void drawLabelAmount(
            Canvas canvas,
            float alpha,
            float cx,
            float cy,
            float r,
            float startAngle,
            float sweepAngle,
            int color,
            String text,
            float amount,
            Drawable drawable
    ) {

        // Alpha from 0 to 1 is scaled to the paint's 0 to 255 range, and the marker uses the same
        // value.
        int alpha1 = (int) (255f * alpha);
        labelPaint.setAlpha(alpha1);

        int icRadius = iconSizePx / 2;
        // The icon centre lies half a margin plus its own radius outside the ring edge.
        int icDistanceFromTheEdge = (int) r + halfMarginPx + icRadius;
        // The label goes at the sector's mid angle, cut to whole degrees; canvas angles run
        // clockwise from 3 o'clock, so the cos and sin below give the screen offset.
        int angle = (int) (startAngle + sweepAngle / 2);

        int x = (int) (cx + icDistanceFromTheEdge * Math.cos(Math.toRadians(angle)));
        int y = (int) (cy + icDistanceFromTheEdge * Math.sin(Math.toRadians(angle)));

        markerPaint.setColor(color);
        markerPaint.setAlpha(alpha1);
        markerPaint.setStyle(Paint.Style.FILL);

        if (drawable != null) {
            drawable.setBounds(x - icRadius, y - icRadius, x + icRadius, y + icRadius);
            drawable.draw(canvas);
        } else {
            canvas.drawCircle(x, y, icRadius, markerPaint);
        }

        int     padding;
        // Mid angles strictly between 90 and 270 lie on the left half of the ring, where the
        // amount is right-aligned and placed left of the icon, away from the ring.
        boolean right    = (angle < 270) & (angle > 90);
        if (right) {
            labelPaint.setTextAlign(Paint.Align.RIGHT);
            padding = x - icRadius - (halfMarginPx / 2);
        } else {
            labelPaint.setTextAlign(Paint.Align.LEFT);
            padding = x + icRadius + (halfMarginPx / 2);
        }

        x = padding;
        // Moves the baseline down by half the label size, less 1.5 dp, so the text lines up with
        // the icon.
        y = y + labelTextSizePx / 2 - Utils.dpToPx(1.5f);

        canvas.drawText(new DecimalFormat("###,##0").format(amount), x, y, labelPaint);
    }

    @Override
    protected void update(float animatedFraction) {
        // The first update has no previous data, so a freshly constructed CircleCostDiagramData
        // serves as the starting point.
        if (diagramDataPrev == null) {
            diagramDataPrev = new CircleCostDiagramData();
        }

        // Linear interpolation: with a previous value of 100, a new value of 300 and a fraction of
        // 0.25, this gives 100 + 200 * 0.25 = 150.
        float accumulations = diagramDataPrev.getAccumulations() + (diagramData.getAccumulations() -
                        diagramDataPrev.getAccumulations()) *
                        animatedFraction;
        float totalCosts = diagramDataPrev.getCostsTotal() + (diagramData.getCostsTotal() -
                        diagramDataPrev.getCostsTotal()) *
                        animatedFraction;

        curDiagramState.accumulations = accumulations;
        curDiagramState.totalCosts = totalCosts;

        curDiagramState.sectors.clear();

        // Sectors are rebuilt from the new data on every frame. Each keeps its final start angle
        // while its sweep grows with the fraction, so the arcs grow clockwise from their starts
        // instead of morphing from the old layout.
        for (Sector sector : createSectors(diagramData)) {
            Sector newSector = new Sector(sector.startAngle, sector.sweepAngle * animatedFraction);
            newSector.title = sector.title;
            newSector.color = sector.color;
            newSector.amount = sector.amount;
            newSector.drawable = sector.drawable;
            curDiagramState.sectors.add(newSector);
        }

        // Labels appear only on the last frame, or at once when updDiagram applies a fraction of
        // 1.
        curDiagramState.isDrawLabels = animatedFraction == 1;
    }

    /**
     * Turns the values into arcs laid end to end around the ring, largest first.
     */
    private List<Sector> createSectors(CircleCostDiagramData diagramData) {
        List<Sector> sectors = new ArrayList<>();
        List<CircleCostDiagramData.Value> mValues = new ArrayList<>();

        final float costsTotal = diagramData.getCostsTotal();

        if (groupToOther) {
            float otherValuesTotal = 0f;
            for (CircleCostDiagramData.Value value : diagramData.getValues()) {
                // A value below 5 % of the total is folded into the other bucket, e.g. 40 out of a
                // total of 1000 is 4 %.
                if (value.getAmount() / costsTotal < 0.05)
                    otherValuesTotal += value.getAmount();
                else
                    mValues.add(value);
            }
            // The other bucket is added only when something was folded into it, and the sort then
            // places it by its amount.
            if (otherValuesTotal > 0) {
                mValues.add(new CircleCostDiagramData.Value(
                                Utils.ifNull(otherItemName, ""),
                                otherValuesTotal,
                                otherItemResId,
                                otherItemColor));
            }
        } else {
            mValues.addAll(diagramData.getValues());
        }

        Collections.sort(mValues, new Comparator<CircleCostDiagramData.Value>() {
            @Override
            public int compare(CircleCostDiagramData.Value lhs, CircleCostDiagramData.Value rhs) {
                // Sorts in descending order; the difference is cut to an int, so amounts less than
                // 1 apart count as equal and keep their order, because Collections.sort is stable.
                return (int) (rhs.getAmount() - lhs.getAmount());
            }
        });

        if (mValues.size() > 0) {
            if (mValues.size() == 1) {
                final CircleCostDiagramData.Value value = mValues.get(0);
                // A single value fills the whole circle.
                Sector sector = new Sector(45, 360);
                sector.color = value.getColor();
                sector.title = value.getText();
                sector.amount = value.getAmount();
                sector.drawable = composeDrawable(value);
                sectors.add(sector);
            } else {
                final CircleCostDiagramData.Value firstValue = mValues.get(0);
                float circleDegree = 360f;
                float sweep = (firstValue.getAmount() / costsTotal) * circleDegree;
                // The largest arc is always centred on 45 + 180 = 225 degrees: at 50 % the sweep
                // is 180 and the start is 45 + 90 = 135.
                float startAngle = 45 + ((circleDegree - sweep) / 2);
                Sector sector = new Sector(startAngle, sweep);
                sector.color = firstValue.getColor();
                sector.title = firstValue.getText();
                sector.amount = firstValue.getAmount();
                sector.drawable = composeDrawable(firstValue);
                sectors.add(sector);
                for (int i = 1; i < mValues.size(); i++) {
                    final CircleCostDiagramData.Value value = mValues.get(i);
                    // Each next arc starts 0.25 degrees before the previous one ends, so
                    // neighbouring arcs overlap; after the arc from 135 with sweep 180, the next
                    // starts at 314.75.
                    float offset = startAngle + (sweep - 0.25f);
                    sweep = (value.getAmount() / costsTotal) * circleDegree;
                    // The start is wrapped below 360 using its whole-degree part, e.g. 422.5
                    // becomes 62.5, while startAngle keeps the unwrapped value for the next step.
                    sector = new Sector(offset - ((int) offset / 360 * 360), sweep);
                    sector.color = value.getColor();
                    sector.title = value.getText();
                    sector.amount = value.getAmount();
                    sector.drawable = composeDrawable(value);
                    sectors.add(sector);
                    startAngle = offset;
                }
                //dirty
                Sector last = sectors.get(sectors.size() - 1);
                // Lengthens the last arc by (count + 2) * 0.25 degrees, which is 1.25 degrees for
                // three sectors.
                last.sweepAngle += (sectors.size() + 2) * 0.25f;
            }
        }
        return sectors;
    }

    private Drawable composeDrawable(CircleCostDiagramData.Value value) {
        // Type 1 loads a resource icon and type 2 wraps a bitmap; any other type returns null, and
        // the label then falls back to a coloured dot.
        switch (value.getDrawableType()) {
            case 1:
                return getContext().getResources().getDrawable(value.getIconResId());
            case 2:
                return new BitmapDrawable(getContext().getResources(), value.getIconBitmap());
            default:
                return null;
        }
    }

    private void demo() {}

    /**
     * Snapshot of one animation frame: the interpolated numbers and the scaled sectors that onDraw
     * paints.
     */
    private static class DiagramState {

        float accumulations;
        float totalCosts;
        List<Sector> sectors = new ArrayList<>();
        float labelAlpha = 1;
        boolean isDrawLabels = false;

        DiagramState() {}
    }

    /**
     * One arc: start and sweep in canvas degrees, plus the label data copied from its value.
     */
    private static class Sector {

        float startAngle;
        float sweepAngle;
        int color;
        String title;
        float amount;
        Drawable drawable;

        Sector(float startAngle, float sweepAngle) {
            this.startAngle = startAngle;
            this.sweepAngle = sweepAngle;
        }
    }
}
