/*
 * Compound row view with an icon, two captions and two amounts, inflated from one layout. Colors
 * are read from resources once, at construction. A style constant picks the regular, red or green
 * palette, and the second caption and amount use its Alpha7 variant. Callers set captions with
 * setLabels and values with one of three amount setters; each setter decides whether the second
 * amount is shown.
 */
package com.meldeza.pf.activity.reports.text;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.helpers.FormatHelper;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.Format;

class ReportRow
	extends FrameLayout
{
	/**
	 * Style codes for the three-argument constructor; any other value leaves the layout's own text
	 * colors.
	 */
	static final int DEFAULT_COLOR = 1;
	static final int RED_COLOR = 2;
	static final int GREEN_COLOR = 3;

	private final Format amountFormat = FormatHelper.get("BaseCurrencyFormat");
	/**
	 * Whole-number percentages with grouping, for example 12.6 gives 13 and 1234 gives 1,234.
	 */
	private final Format percentFormat = new DecimalFormat("###,###,##0");
	private final int positiveColor, negativeColor, regularColor, positiveColorAlpha7, negativeColorAlpha7, regularColorAlpha7;

	private ImageView icon;
	private TextView label1;
	private TextView label2;
	private TextView amount1;
	private TextView amount2;
	private View amount2_layout;

	ReportRow (Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Views are looked up here because setTextColor, setIcon and the setters all dereference them.
	 */
	ReportRow (Context context, AttributeSet attrs, int defStyleAttr) {
		super (context, attrs, defStyleAttr);
		positiveColor = context.getResources().getColor(R.color.positiveValueTextColor);
		negativeColor = context.getResources().getColor(R.color.negativeValueTextColor);
		regularColor = context.getResources().getColor(R.color.regularTextColor);

		positiveColorAlpha7 = context.getResources().getColor(R.color.positiveColorAlpha7);
		negativeColorAlpha7 = context.getResources().getColor(R.color.negativeColorAlpha7);
		regularColorAlpha7 = context.getResources().getColor(R.color.regularTextColorAlpha7);

		inflate(context, R.layout.row_report_simple_finance, this);
		icon = findViewById(R.id.icon);
		label1 = findViewById(R.id.amount1_label);
		label2 = findViewById(R.id.amount2_label);
		amount1 = findViewById(R.id.amount1);
		amount2 = findViewById(R.id.amount2);
		amount2_layout = findViewById(R.id.amount2_layout);

		Typeface regularTypeface = App.getRegularTypeface();

		label1.setTypeface(regularTypeface);
		label2.setTypeface(regularTypeface);
		amount1.setTypeface(regularTypeface);
		amount2.setTypeface(regularTypeface);
	}

	ReportRow (Context context, int iconResID, int style) {
		// Passes a null AttributeSet, so the row is configured in code only; icon and colors are
		// applied after the views exist.
		this(context, null);
		setIcon(iconResID);
		setTextColor(style);
	}

	public void setIcon (int iconResID) {
		icon.setImageResource(iconResID);
	}

	public void setIconVisibility (int visibility) {
		icon.setVisibility(visibility);
	}

	private void setTextColor (int style) {
		switch (style) {
			case DEFAULT_COLOR:
				label1.setTextColor(regularColor);
				label2.setTextColor(regularColorAlpha7);
				amount1.setTextColor(regularColor);
				amount2.setTextColor(regularColorAlpha7);
				break;
			case RED_COLOR:
				label1.setTextColor(negativeColor);
				label2.setTextColor(negativeColorAlpha7);
				amount1.setTextColor(negativeColor);
				amount2.setTextColor(negativeColorAlpha7);
				break;
			case GREEN_COLOR:
				label1.setTextColor(positiveColor);
				label2.setTextColor(positiveColorAlpha7);
				amount1.setTextColor(positiveColor);
				amount2.setTextColor(positiveColorAlpha7);
				break;
			default:
				break;
		}
	}

	public void setLabels (String label1, String label2) {
		this.label1.setText(label1);
		// An empty string hides label2. label2 must not be null, since equals is called on it.
		if (label2.equals("")) {
			this.label2.setVisibility(View.GONE);
		} else {
			this.label2.setText(label2);
			this.label2.setVisibility(View.VISIBLE);
		}
	}

	public void setAmount1Only (BigDecimal amount1) {
		this.amount1.setText(amountFormat.format(amount1));
		// Hides the second amount; amount1 keeps whatever text color it already has.
		this.amount2.setVisibility(View.GONE);
	}

	public void setAmounts (BigDecimal amount1, BigDecimal amount2) {
		this.amount1.setText(amountFormat.format(amount1));
		this.amount2.setText(amountFormat.format(amount2));
		this.amount2.setVisibility(View.VISIBLE);
	}

	public void setAmount1WithPercent(BigDecimal amount, float percent) {
		final String amountText = amountFormat.format(amount) + " (" + percentFormat.format(percent) + "%)";
		this.amount1.setText(amountText);
		// Overrides the style color: a percent above zero gets the positive color, and zero or
		// below gets the negative one. For example, a percent of 12.6 shows the formatted amount
		// followed by " (13%)".
		this.amount1.setTextColor(percent > 0 ? positiveColor : negativeColor);
		this.amount2.setVisibility(View.GONE);
	}
}
