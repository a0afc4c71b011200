/*
 * Draws a ring chart of one day's incomes against costs, with the net amount in its centre.
 * setChartData stores the two totals and schedules a redraw, and onDraw picks a layout from them.
 * The layout editor gets a grey ring with a sample figure, and a zero sum gets a grey ring with 0.
 * The ring is one colour when costs are zero or incomes are not positive, and otherwise it is
 * split in two with percentage labels. Paints, sizes and colours are set once in the constructor
 * and reused on every draw.
 */
package com.meldeza.pf.activity.reports.day;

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

import static android.graphics.Paint.ANTI_ALIAS_FLAG;
import static java.math.BigDecimal.ZERO;

public class DayFinanceReportChart extends View {

	private Format labelFormat = new DecimalFormat("###,###,###,##0.0%");
	private Format amountFormat = FormatHelper.get("DefaultDecimalFormat");
	private final int emptyColor = Color.parseColor("#cccccc");
	private final int positiveColor;
	private final int negativeColor;
	private final int regularColor;
	private BigDecimal incomes = ZERO;
	private BigDecimal costs = ZERO;
	private int mainTextSize, labelSizePx, mainTextSizePx, defaultMarginPx, circleStrokePx;;
	private Paint mainPaint = new Paint(ANTI_ALIAS_FLAG);
	private TextPaint textPaint = new TextPaint(ANTI_ALIAS_FLAG);

	public DayFinanceReportChart(Context context) {
		this(context, null);
	}

	public DayFinanceReportChart(Context context, @Nullable AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DayFinanceReportChart(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		positiveColor = context.getResources().getColor(R.color.positiveValueTextColor);
		negativeColor = context.getResources().getColor(R.color.negativeValueTextColor);
		regularColor = context.getResources().getColor(R.color.regularTextColor);

		mainTextSize = 18;
		labelSizePx = Utils.dpToPx(14);
		mainTextSizePx = Utils.dpToPx(mainTextSize);

		defaultMarginPx = Utils.dpToPx(8);
		circleStrokePx  = Utils.dpToPx(14);
		mainPaint.setStyle(Paint.Style.STROKE);
		mainPaint.setStrokeWidth(circleStrokePx);
	}

	public void setChartData(BigDecimal incomes, BigDecimal costs) {
		this.incomes = incomes;
		this.costs = costs;
		invalidate();
	}

	/**
	 * Returns a small pixel offset that lifts the baseline so the digits look vertically centred;
	 * the size passed in is in dp, so the 18 used here gives 2 dp in pixels, and sizes above 22
	 * get no offset.
	 */
	private int textCenterCorrect(int textSize) {
		if (textSize <= 10)
			return Utils.dpToPx(1);
		else if (textSize <= 18)
			return Utils.dpToPx(2);
		else if (textSize <= 22)
			return Utils.dpToPx(3);
		else return 0;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final int cx = getWidth() / 2;
		final int cy = getHeight() / 2;

		// The radius comes from the height only: the stroke straddles the path, so subtracting
		// half the stroke and the margin keeps its outer edge one margin inside the top and
		// bottom.
		final int r = getHeight() / 2 - (circleStrokePx / 2) - defaultMarginPx;
		int mainTextY = (mainTextSizePx / 2) + cy - textCenterCorrect(mainTextSize);

		if (isInEditMode()) {
			mainPaint.setColor(emptyColor);
			canvas.drawCircle(cx, cy, r, mainPaint);
			textPaint.setTextSize(mainTextSizePx);
			textPaint.setColor(emptyColor);
			textPaint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText("100", cx, mainTextY, textPaint);

		} else {
			final BigDecimal totals = incomes.add(costs);
			if (totals.compareTo(ZERO) != 0) {
				final BigDecimal profit = incomes.subtract(costs);
				final RectF oval = new RectF(
						/*left*/cx - r,
						/*top*/cy - r,
						/*right*/cx + r,
						/*bottom*/cy + r);
				mainPaint.setColor(emptyColor);
				canvas.drawCircle(cx, cy, r, mainPaint);
				if (incomes.compareTo(ZERO) > 0) {
					if (costs.compareTo(ZERO) != 0) {

						// DECIMAL32 limits each quotient to seven significant digits, so shares
						// such as 1/3 are rounded instead of throwing ArithmeticException.
						final BigDecimal incomePart = incomes.divide(totals, MathContext.DECIMAL32);
						final BigDecimal costsPart = costs.divide(totals, MathContext.DECIMAL32);

						// Example: incomes 300 and costs 100 give incomePart 0.75 and incomeAngle
						// 270, so the positive arc runs from -180 to 90 degrees, centred on -45,
						// which is upper right since 0 points right and angles grow clockwise.
						int incomeAngle = (int) (360 * incomePart.floatValue());
						mainPaint.setColor(positiveColor);
						canvas.drawArc(oval, -45 - (incomeAngle / 2), incomeAngle, false, mainPaint);
						mainPaint.setColor(negativeColor);
						// The cost arc covers the rest plus a few degrees: for incomeAngle 270 it
						// starts at 89 and sweeps 93 to 182, overlapping the positive arc by one
						// degree at one end and two at the other so no grey shows at the joins.
						canvas.drawArc(oval, -45 + (incomeAngle / 2) - 1, 360 - incomeAngle + 3, false, mainPaint);

						final int labelTextY = (labelSizePx / 2) + (cy - r);
						textPaint.setTypeface(App.getRegularTypeface());
						textPaint.setTextSize(labelSizePx);
						textPaint.setColor(regularColor);
						textPaint.setTextAlign(Paint.Align.LEFT);
						canvas.drawText(labelFormat.format(incomePart), oval.right, labelTextY, textPaint);
						textPaint.setTextAlign(Paint.Align.RIGHT);
						canvas.drawText(labelFormat.format(costsPart), oval.left, oval.bottom, textPaint);

					} else {
						mainPaint.setColor(positiveColor);
						canvas.drawCircle(cx, cy, r, mainPaint);
					}
				} else {
					// Reached when incomes are zero or negative, so the whole ring takes the cost
					// colour.
					mainPaint.setColor(negativeColor);
					canvas.drawCircle(cx, cy, r, mainPaint);
				}
				textPaint.setTypeface(App.getMediumTypeface());
				textPaint.setTextSize(mainTextSizePx);
				// Only a profit above zero gets the positive colour; equal totals give a zero
				// profit, which is drawn in the negative colour.
				textPaint.setColor((profit.compareTo(ZERO) > 0) ? positiveColor : negativeColor);
				textPaint.setTextAlign(Paint.Align.CENTER);
				canvas.drawText(amountFormat.format(profit), cx, mainTextY, textPaint);
			} else {
				mainPaint.setColor(emptyColor);
				canvas.drawCircle(cx, cy, r, mainPaint);
				textPaint.setTextSize(mainTextSizePx);
				textPaint.setColor(emptyColor);
				textPaint.setTextAlign(Paint.Align.CENTER);
				canvas.drawText("0", cx, mainTextY, textPaint);
			}
		}
	}
}
