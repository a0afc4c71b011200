/*
 * Draws a ring chart that compares an incomes total with a costs total, with their difference
 * written in the centre. setChartData stores the two amounts and invalidates the view. onDraw then
 * draws a grey ring with "0" when the amounts add up to zero. When incomes are positive it draws a
 * ring split green and red, or a fully green ring if costs are zero; otherwise it draws a fully
 * red ring. In the layout editor it draws a grey placeholder ring labelled "100".
 */
package com.meldeza.pf.ui.dashboards;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.meldeza.common.Utils;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.helpers.FormatHelper;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.DecimalFormat;
import java.text.Format;

public class FinanceChart extends View {
    private Format format = new DecimalFormat("###,###,###,##0.0%");
    private Format costFormat = FormatHelper.get("DefaultDecimalFormat");
    private final int regColor;
    private final int emptyColor = Color.parseColor("#cccccc");
    private int mainTextSize;
    private BigDecimal incomes = BigDecimal.ZERO;
    private BigDecimal costs = BigDecimal.ZERO;
    private int labelSizePx;
    private int mainTextSizePx;
    private int defaultMarginPx;
    private Paint mainPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final int positiveColor = Color.parseColor("#5BCA80");
    private final int negativeColor = Color.parseColor("#ED7474");
    private int circleStrokePx;

    public FinanceChart(Context context) {
        this(context, null);
    }

    public FinanceChart(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FinanceChart(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        regColor = context.getResources().getColor(R.color.regularTextColor);
        mainTextSize = 14;
        labelSizePx = Utils.dpToPx(14);
        mainTextSizePx = Utils.dpToPx(mainTextSize);
        defaultMarginPx = Utils.dpToPx(8);
        circleStrokePx = Utils.dpToPx(12);
        mainPaint.setStyle(Paint.Style.STROKE);
        mainPaint.setStrokeWidth(circleStrokePx);
    }

    /**
     * The arguments must be non-null, because onDraw calls add and compareTo on them.
     */
    public void setChartData(BigDecimal incomes, BigDecimal costs) {
        this.incomes = incomes;
        this.costs = costs;
        invalidate();
    }

    /**
     * Takes the text size in dp and returns a px offset that raises the baseline. onDraw passes
     * mainTextSize (14), which falls in the "<= 18" band and yields 2dp. Sizes above 22 get no
     * correction.
     */
    private int textCenterCorrect(int textSize) {
        if (textSize <= 10) return Utils.dpToPx(1);
        else if (textSize <= 18) return Utils.dpToPx(2);
        else if (textSize <= 22) return Utils.dpToPx(3);
        else return 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int x = getWidth()/2;
        int y = getHeight()/2;
        // Only the height sets the radius, and half the stroke is subtracted so the ring's outer
        // edge fits vertically. Example: height 200px with a 36px stroke gives r = 100 - 18 = 82.
        int r = (getHeight()/2) - circleStrokePx / 2;
        int ti = mainTextSizePx / 2;
        ti = y + ti - textCenterCorrect(mainTextSize);
        if (isInEditMode()) {
            mainPaint.setColor(emptyColor);
            canvas.drawCircle(x,y,r,mainPaint);
            textPaint.setTextSize(mainTextSizePx);
            textPaint.setColor(emptyColor);
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("100",x,ti,textPaint);
            return;
        }
        BigDecimal sum = incomes.add(costs);
        if (sum.compareTo(BigDecimal.ZERO) != 0) {
            BigDecimal result = incomes.subtract(costs);
            mainPaint.setColor(emptyColor);
            canvas.drawCircle(x, y, r, mainPaint);
            RectF oval = new RectF(x - r,y - r,x + r,y + r);

            if (incomes.compareTo(BigDecimal.ZERO) > 0) {
                if (costs.compareTo(BigDecimal.ZERO) != 0) {
                    // DECIMAL32 keeps seven significant digits, so non-terminating quotients such
                    // as 1/3 do not throw the ArithmeticException that an unbounded divide would.
                    BigDecimal incomesPart = incomes.divide(sum, MathContext.DECIMAL32);
                    BigDecimal costsPart = costs.divide(sum, MathContext.DECIMAL32);
                    float incomesAngel = 360 * incomesPart.floatValue();

                    mainPaint.setColor(positiveColor);
                    // Canvas angles run clockwise from three o'clock, so the green arc is centred
                    // on -45 degrees. The cast binds before the division, so the halving is
                    // integer. Example: incomes 300 and costs 100 give an angle of 270, so the arc
                    // starts at -180 and sweeps 270.
                    canvas.drawArc(oval, -45 - (int) incomesAngel / 2, (int) incomesAngel, false, mainPaint);

                    mainPaint.setColor(negativeColor);
                    // The red arc starts one degree before the green arc ends and sweeps three
                    // extra degrees, so it overlaps both joints. With an angle of 270 it starts at
                    // 89 and sweeps 93, ending at 182, two degrees past the green arc's start.
                    canvas.drawArc(oval, -45 + (int) incomesAngel / 2 - 1, 360 - (int) incomesAngel + 3, false, mainPaint);
                } else {
                    mainPaint.setColor(positiveColor);
                    canvas.drawCircle(x, y, r, mainPaint);
                }
            } else {
                mainPaint.setColor(negativeColor);
                canvas.drawCircle(x, y, r, mainPaint);
            }

            textPaint.setTypeface(App.getMediumTypeface());
            textPaint.setTextSize(mainTextSizePx);
            // A zero difference fails the "> 0" test and is drawn in the negative colour.
            textPaint.setColor(result.compareTo(BigDecimal.ZERO) > 0 ? positiveColor : negativeColor);
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(costFormat.format(result), x, ti, textPaint);
        } else {
            mainPaint.setColor(emptyColor);
            canvas.drawCircle(x, y, r, mainPaint);
            textPaint.setTextSize(mainTextSizePx);
            textPaint.setColor(emptyColor);
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("0",x,ti,textPaint);
        }
    }
}
