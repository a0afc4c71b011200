/*
 * Draws one day number in a month grid cell, with a filled circle behind the selected day and a
 * typeface and color chosen by the day's state.
 */
package com.meldeza.common.ui.datepicker;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

public class SimpleMonthView extends MonthView {

    public SimpleMonthView(Context context, AttributeSet attr, DatePickerController controller) {
        super(context, attr, controller);
    }

    @Override
    public void drawMonthDay(Canvas canvas, int year, int month, int day,
                             int x, int y, int startX, int stopX, int startY, int stopY) {

        // mSelectedDay is 0 when this month has no selection, which never equals a day number.
        if (mSelectedDay == day) {
            // The circle's center sits a third of the text size above baseline y, so it surrounds
            // the digits.
            canvas.drawCircle(x, y - (MINI_DAY_NUMBER_TEXT_SIZE / 3), DAY_SELECTED_CIRCLE_SIZE, mSelectedCirclePaint);
        }

        if (isHighlighted(year, month, day)) {
            mMonthNumPaint.setTypeface(boldTypeface);
        } else {
            mMonthNumPaint.setTypeface(regularTypeface);
        }

        // Precedence: out of range first, then selected (which is also bold), then today, then
        // highlighted, then the normal color.
        if (mController.isOutOfRange(year, month, day)) {
            mMonthNumPaint.setColor(mDisabledDayTextColor);
        } else if (mSelectedDay == day) {
            mMonthNumPaint.setTypeface(boldTypeface);
            mMonthNumPaint.setColor(mSelectedDayTextColor);
        } else if (mHasToday && mToday == day) {
            mMonthNumPaint.setColor(mTodayNumberColor);
        } else {
            mMonthNumPaint.setColor(isHighlighted(year, month, day) ? mHighlightedDayTextColor : mDayTextColor);
        }

        canvas.drawText(String.format("%d", day), x, y, mMonthNumPaint);
    }
}
