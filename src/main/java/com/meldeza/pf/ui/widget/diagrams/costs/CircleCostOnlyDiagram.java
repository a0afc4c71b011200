/*
 * Draws an animated ring chart of costs: a grey base circle, one colored arc per value, an icon
 * and amount beside each arc, the total in the center and a title above. update(progress) turns
 * the current and previous data into sectors held in curDiagramState, scaling each arc's sweep by
 * progress and interpolating the total. onDraw then paints whatever that state holds.
 * createSectors merges small values into one "other" entry configured by setOtherItem, sorts by
 * amount and lays the arcs out clockwise starting from the largest.
 */
package com.meldeza.pf.ui.widget.diagrams.costs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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

public class CircleCostOnlyDiagram extends AbsDiagram<CircleCostDiagramData> {
    private static final boolean DEBUG = true;

    /**
     * One arc in canvas degrees, measured clockwise from the positive x axis, plus the value data
     * its label needs.
     */
    private static class Sector {
        float startAngle;
        float sweepAngle;

        String title;
        int color;
        float amount;
        Drawable drawable;

        Sector(float startAngle, float sweepAngle) {
            this.startAngle = startAngle;
            this.sweepAngle = sweepAngle;
        }
    }

    /** состояние диаграммы, передаваемое в отрисовку */
    private static class DiagramState {
        /**
         * Total shown in the ring's center, interpolated between the previous and current data
         * totals.
         */
        float totalCosts;
        float accumulations;
        List<Sector> sectors = new ArrayList<Sector>();

        float labelAlpha = 1.0f;

        boolean isDrawLabels = false;
    }


    /**
     * Sizes in dp; intiView converts each into its matching Px field, and drawing uses only the Px
     * values.
     */
    private int defaultTextSize = 16; // dp
    private int defaultTextSizePx;

    private int headerTextSize = 18; // dp
    private int headerTextSizePx;

    private int labelTextSize = 12; // dp
    private int labelTextSizePx;

    private int circleStrokeWidth = 16; // dp
    private int circleStrokeWidthPx;

    private int costAmountTextSize = 22; // dp
    private int costAmountTextSizePx;

    private int iconSize = 26; // dp
    private int iconSizePx;

    private TextPaint labelPaint;
    private Paint basePaint;
    private Paint sectorPaint;
    private TextPaint textPaint;

    private final RectF oval = new RectF();

    // Типфейсы
    private final Typeface regularFont;
    private final Typeface mediumFont;

    private final int positiveColor;
    private final int negativeColor;
    private final int regularTextColor;

    // переданное состояние диаграммы
    private DiagramState curDiagramState = new DiagramState();

    /**
     * Caption, color and icon resource for the merged "other" sector; when setOtherItem is not
     * called they stay null (drawn as an empty caption), color 0 and resource id 0.
     */
    private String otherItemName;

    private int otherItemColor;

    private int otherItemResId;

    private final Format numberFormat;

    private final int defaultMarginPx;

    private final int halfMarginPx;

    /**
     * createSectors reads this view-side flag, not the data's isGroupToOther; it starts true.
     */
    private boolean groupToOther = true;


    public CircleCostOnlyDiagram(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        regularFont = App.getRegularTypeface();
        mediumFont = App.getMediumTypeface();

        positiveColor = context.getResources().getColor(R.color.positiveValueTextColor);
        negativeColor = context.getResources().getColor(R.color.negativeValueTextColor);
        regularTextColor = context.getResources().getColor(R.color.regularTextColor);

        // Groups thousands and drops the fraction, so 1234.6 prints as "1,235" in an English
        // locale.
        numberFormat = new DecimalFormat("###,##0");

        defaultMarginPx = getResources().getDimensionPixelOffset(R.dimen.default_margin);
        halfMarginPx = getResources().getDimensionPixelOffset(R.dimen.half_margin);

        intiView(context);

        // In the layout editor three demo values (1000, 2000, 3000) go through updDiagram so the
        // preview shows a filled ring; custom typefaces are skipped there.
        if (isInEditMode()) {
            CircleCostDiagramData demoData = new CircleCostDiagramData();
            demoData.addValue("", 1000f, Color.parseColor("#ff0000"));
            demoData.addValue("", 2000f, Color.parseColor("#00ff00"));
            demoData.addValue("", 3000f, Color.parseColor("#0000ff"));

            updDiagram(demoData);
        }
    }

    /**
     * Takes effect on the next update, because createSectors reads these fields each time it
     * builds sectors.
     */
    public void setOtherItem(String name, int color, int resId) {
        otherItemName = name;
        otherItemColor = color;
        otherItemResId = resId;
    }

    public CircleCostOnlyDiagram(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleCostOnlyDiagram(Context context) {
        this(context, null);
    }

    /**
     * Converts the dp sizes to pixels and creates the four paints; only labelPaint gets its color,
     * size and font here, while basePaint and textPaint are set up on each draw.
     */
    private void intiView(Context context) {
        defaultTextSizePx = Utils.dpToPx(defaultTextSize);
        headerTextSizePx = Utils.dpToPx(headerTextSize);
        labelTextSizePx= Utils.dpToPx(labelTextSize);
        costAmountTextSizePx = Utils.dpToPx(costAmountTextSize);
        circleStrokeWidthPx = Utils.dpToPx(circleStrokeWidth);
        iconSizePx = Utils.dpToPx(iconSize);

        basePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        sectorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

        labelPaint.setColor(regularTextColor);
        labelPaint.setTextSize(labelTextSizePx);
        if (!isInEditMode()) {
            labelPaint.setTypeface(regularFont);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();

        // The grey base ring and every sector share this stroke paint; the sector loop only
        // changes its color.
        basePaint.setStyle(Paint.Style.STROKE);
        basePaint.setStrokeWidth(circleStrokeWidthPx);
        basePaint.setColor(Color.parseColor("#cccccc"));


        // ========= Расчет геометрии

        // высота заголовка: отступ + текст заголовка + отступ
        int headerHeight = halfMarginPx + defaultMarginPx + headerTextSizePx;

        // половина высоты, оставшейся под круг
        int circleTextHeight = (h - (halfMarginPx * 2 + defaultTextSizePx) - headerHeight) / 2;

        // радиус и центр окружности
        float circleX = w / 2;
        // With half margin 8 px, default margin 16 px, header text 18 px, default text 16 px and
        // height 400 px: headerHeight is 42, circleTextHeight is (400 - 32 - 42) / 2 = 163, and
        // the center lands at 42 + 163 - 8 = 197.
        float circleY = headerHeight + circleTextHeight - halfMarginPx;

        // ширина под текст с суммами: отступы + ширина иконки + ширина текста суммы
        float stdWidth = halfMarginPx * 3 + iconSizePx + labelPaint.measureText("999 999");

        // The smaller of two limits: the vertical room minus half the stroke keeps the stroke
        // inside, and half the width minus stdWidth leaves room on each side for an icon and a
        // label as wide as "999 999".
        float r = Math.min(circleTextHeight - circleStrokeWidthPx / 2, circleX - stdWidth);

        canvas.drawCircle(circleX, circleY, r, basePaint);

        // oval bounds the ring's centerline, so each drawArc strokes over the grey base circle.
        oval.set(circleX - r, circleY - r, circleX + r, circleY + r);

        // рисуем сектора и надписи с суммой
        for (Sector sector : curDiagramState.sectors) {
            basePaint.setStyle(Paint.Style.STROKE);
            basePaint.setColor(sector.color);

            canvas.drawArc(oval, sector.startAngle, sector.sweepAngle, false, basePaint);

            // r plus half the stroke is the ring's outer edge, from which drawLabelAmount offsets
            // the icons.
            if (curDiagramState.isDrawLabels) {
                drawLabelAmount(canvas, curDiagramState.labelAlpha,
                        circleX, circleY,
                        r + circleStrokeWidthPx/2, sector.startAngle, sector.sweepAngle,
                        sector.color,
                        Utils.ifNull(sector.title, ""), sector.amount,
                        sector.drawable);

            }
        }

        // рисуем текст с суммой расходов
        total_sum: {
            String totalSum = curDiagramState!=null ? numberFormat.format(curDiagramState.totalCosts) : "0";
            textPaint.setColor(regularTextColor);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(costAmountTextSizePx);
            if (!isInEditMode()) {
                textPaint.setTypeface(mediumFont);
            }

            // Baseline half the text size below the center, less the correction from
            // Utils.viewTextCenterCorrect, so the digits sit near the vertical middle of the ring.
            float y = circleY + costAmountTextSizePx/2 - Utils.viewTextCenterCorrect(costAmountTextSize);
            canvas.drawText(totalSum, circleX, y, textPaint);
        }

        // рисуем заголовок диаграммы

        title: {
            textPaint.setColor(regularTextColor);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(headerTextSizePx);
            if (!isInEditMode()) {
                textPaint.setTypeface(mediumFont);
            }

            // Baseline half a margin plus the header text size from the top keeps the title inside
            // headerHeight.
            float y = halfMarginPx + headerTextSizePx;
            canvas.drawText(getResourceString(R.string.circle_diagram_costs), circleX, y, textPaint);
        }
    }

    /**
     * Places the icon on the ray through the middle of the sector, then writes the formatted
     * amount beside it on the side facing away from the ring.
     */
    private void drawLabelAmount(Canvas canvas, float alpha, float cx, float cy, float r,
                                 float startAngle, float sweepAngle,
                                 int color, String caption, float amount, Drawable drawable) {
        labelPaint.setAlpha((int)(255*alpha));

        int iconRMargin = iconSizePx / 2 + halfMarginPx;

        // расстояние от центра круга до центра иконки
        int iconR = (int) r + iconRMargin;
        // iconR puts the icon center half an icon plus half a margin beyond the outer edge,
        // leaving a half-margin gap; a sector from 135° sweeping 180° gives angle 225, up and to
        // the left.
        int angle = (int)(startAngle + sweepAngle / 2);
        int iconX = (int)(cx + Math.cos(Math.toRadians(angle)) * iconR);
        int iconY = (int)(cy + iconR * Math.sin(Math.toRadians(angle)));

        sectorPaint.setColor(color);
        sectorPaint.setAlpha((int)(255*alpha));
        sectorPaint.setStyle(Paint.Style.FILL);
        // A null drawable, as produced for NO_DRAWABLE values, is replaced by a filled dot in the
        // sector color at the label alpha.
        if (drawable!=null) {
            drawable.setBounds(
                    iconX-iconSizePx/2,
                    iconY-iconSizePx/2,
                    iconX+iconSizePx/2,
                    iconY+iconSizePx/2
            );
            drawable.draw(canvas);
        } else {
            canvas.drawCircle(iconX, iconY, iconSizePx/2, sectorPaint);
        }

        // Between 90 and 270 exclusive the cosine is negative, so the icon lies left of the
        // center; there text is right-aligned and anchored left of the icon, otherwise
        // left-aligned to its right.
        boolean isLeftSide = angle>90 & angle<270;

        if (isLeftSide) {
            labelPaint.setTextAlign(Paint.Align.RIGHT);
            iconX -= (iconSizePx/2 + halfMarginPx / 2);
        } else {
            labelPaint.setTextAlign(Paint.Align.LEFT);
            iconX += (iconSizePx/2 + halfMarginPx / 2);
        }

        // Baseline half the label size below the icon center, raised by 1.5 dp, centers the number
        // vertically on the icon.
        float textY = iconY + labelTextSizePx/2 - Utils.dpToPx(1.5f);

        String numberText = new DecimalFormat("###,##0").format(amount);

        canvas.drawText(numberText, iconX, textY, labelPaint);
    }

    @Override
    protected void update(float progress) {
        // Without previous data an empty instance is used, so the first animation grows the total
        // from 0.
        if (diagramDataPrev==null) {
            diagramDataPrev = new CircleCostDiagramData();
        }

        // Linear interpolation: previous 2000, current 6000 and progress 0.5 give 4000.
        float totalCosts = diagramDataPrev.getCostsTotal()
                + (diagramData.getCostsTotal() - diagramDataPrev.getCostsTotal()) * progress;

        DiagramState diagramState = curDiagramState;
        diagramState.totalCosts = totalCosts;
        // The same state object is cleared and refilled on each call; onDraw reads it directly.
        diagramState.sectors.clear();

        // Sectors are rebuilt from the current data only, so start angles stay put and only sweeps
        // scale; at progress 0.5 a 180° arc is drawn as 90° from the same start.
        for (Sector sector : createSectors(diagramData)) {
            float sweep = sector.sweepAngle * progress;
            Sector newSector = new Sector(sector.startAngle, sweep);

            newSector.title = sector.title;
            newSector.color = sector.color;
            newSector.amount = sector.amount;
            newSector.drawable = sector.drawable;

            diagramState.sectors.add(newSector);
        }

        // Делаем видимыми надписи после завершения анимации
        diagramState.isDrawLabels = progress==1;
    }

    private List<Sector> createSectors(CircleCostDiagramData diagramData) {
        List<Sector> sectors = new ArrayList<Sector>();

        // Формирование секторов по данным
        List<CircleCostDiagramData.Value> values = new ArrayList<CircleCostDiagramData.Value>();

        float costsTotal = diagramData.getCostsTotal();
        // Values under 5% of the total are summed into one entry; with 95, 3 and 2 out of 100, the
        // 3 and 2 become one "other" value of 5.
        if (groupToOther) {
            float otherAmountTot = 0f;
            for (CircleCostDiagramData.Value v : diagramData.getValues()) {
                float fact  = v.getAmount() / costsTotal;
                if (fact< 0.05) { // отдельные значения меньше 5% группируем в "Другое"
                    otherAmountTot += v.getAmount();
                } else {
                    values.add(v);
                }
            }

            // The "other" entry uses the resource-icon constructor, so composeDrawable will look
            // up otherItemResId for it.
            if (otherAmountTot > 0f) {
                // Добавляем в конец сумму всех элементов <5%

                values.add(new CircleCostDiagramData.Value(Utils.ifNull(otherItemName, ""),
                    otherAmountTot, otherItemResId, otherItemColor));
            }
        } else {
            values.addAll(diagramData.getValues());
        }

        // Descending by amount, so the largest value becomes the first sector.
        Collections.sort(values, new Comparator<CircleCostDiagramData.Value>() {
            @Override
            public int compare(CircleCostDiagramData.Value arg1, CircleCostDiagramData.Value arg2) {
                return Float.compare(arg2.getAmount(), arg1.getAmount());
            }
        });

        // ==== Формируем набор секторов в том порядке следования, какой они имеют в диаграмме,
        // начиная с самого крупного

        if (values.size() > 0) {

            if (values.size() == 1) {
                // 1 сектор - полный круг
                CircleCostDiagramData.Value value = values.get(0);

                // A lone value becomes a full 360° ring starting at 45°.
                Sector sector = new Sector(45f, 360);
                sector.color = value.getColor();
                sector.title = value.getText();
                sector.amount = value.getAmount();
                sector.drawable = composeDrawable(value);

                sectors.add(sector);

            } else {

                // строим сектора начиная от наибольшего по часовой стрелке
                CircleCostDiagramData.Value value = values.get(0);

                // угловой размер сектора
                float sweepAngle = value.getAmount() / costsTotal * 360f;

                // начальная точка (по часовой стрелке)
                float startAngle = 45 + (360 - sweepAngle)/2;

                // The largest sector is centered on 225°, opposite 45°; with the demo data 3000 of
                // 6000 sweeps 180° and starts at 45 + 90 = 135.
                Sector sector = new Sector(startAngle, sweepAngle);
                sector.color = value.getColor();
                sector.title = value.getText();
                sector.amount = value.getAmount();
                sector.drawable = composeDrawable(value);


                sectors.add(sector);

                // After this loop the last sector's sweep grows by (count + 2) × 0.25°, 1.25° for
                // three sectors, so the demo's last arc becomes 61.25°.
                for (int x=1; x<values.size(); x++) {
                    value = values.get(x);
                    float GAP = 0.25f;
                    // Each later sector starts 0.25° before the previous one ends, so neighbours
                    // overlap by that much; the demo's second starts at 135 + 180 - 0.25 = 314.75
                    // with sweep 120.
                    startAngle += sweepAngle - GAP;
                    sweepAngle = value.getAmount() / costsTotal * 360f;

                    // нормализуем угломерную позицию
                    int angle360div = (int)startAngle / 360;

                    // Only the stored start is reduced modulo 360 while startAngle keeps
                    // accumulating; the demo's third start of 434.5 is stored as 74.5.
                    sector = new Sector(startAngle - angle360div * 360, sweepAngle);
                    sector.color = value.getColor();
                    sector.title = value.getText();
                    sector.amount = value.getAmount();
                    sector.drawable = composeDrawable(value);

                    sectors.add(sector);
                }

                // добавляем накопленные GAP в последний сектор
                sectors.get(sectors.size()-1).sweepAngle += (sectors.size() +2)*0.25f;
            }

        }

        return sectors;
    }

    /**
     * Runs for each sector every time createSectors does, so icons are built anew on each update;
     * NO_DRAWABLE and unknown types yield null.
     */
    private Drawable composeDrawable(CircleCostDiagramData.Value value) {
        switch (value.getDrawableType()) {
            case CircleCostDiagramData.Value.NO_DRAWABLE:
                return null;
            case CircleCostDiagramData.Value.RESOURCE_DRAWABLE:
                return getContext().getResources().getDrawable(value.getIconResId());

            case CircleCostDiagramData.Value.BITMAP_DRAWABLE:
                return new BitmapDrawable(getContext().getResources(), value.getIconBitmap());
            default:
                return null;
        }
    }

}
