/*
 * Pager adapter over a fixed window of 61 days ending today; it creates a FinanceDayReportView for
 * each page and titles it with a localized date. Each page's key object is its Date. A map from
 * date to view lets destroyItem find and reset the view, and lets transaction events reach every
 * page currently alive.
 */
package com.meldeza.pf.activity.reports.day;

import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;

import com.meldeza.common.base.Date;
import com.meldeza.common.content.ContentObserver;
import com.meldeza.pf.App;
import com.meldeza.pf.app.Transaction;
import com.meldeza.pf.data.controller.plugins.ReportsPlugin;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FinanceDayReportViewAdapter extends PagerAdapter
		implements ContentObserver<Transaction> {

	final private String TAG = "FinanceDayReportViewAdapter";
	final private int MAX_PERIOD = 61; //2 month + today

	private TransactionListAdapter.ListRowCallback callback;
	private Map<Date, FinanceDayReportView> dayReportViewMap = new HashMap<>(4);
	private final SimpleDateFormat dateFormater;
	private ReportsPlugin reportsPlugin;

	public void setCallback(TransactionListAdapter.ListRowCallback callback) {
		this.callback = callback;
	}

	FinanceDayReportViewAdapter(ReportsPlugin reportsPlugin) {
		this.reportsPlugin = reportsPlugin;
		final Locale locale = Locale.getDefault();
		final String pattern;
		// On API level 19 and above the locale's best pattern for day, short month and year is
		// used; older versions use the fixed pattern.
		if (Build.VERSION.SDK_INT > 18) pattern = DateFormat.getBestDateTimePattern(locale, "d MMM yyyy");
		else pattern = "d MMM yyyy";
		dateFormater = new SimpleDateFormat(pattern, locale);
		dateFormater.applyLocalizedPattern(pattern);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		Date pageDate = getDateByPosition(position);
		return dateFormater.format(pageDate.toJavaDate());
	}

	/**
	 * Positions count forward to today: position 60 gives today.prev(0), which is today, and
	 * position 0 gives 60 days before it. The date is worked out from Date.today() on each call.
	 */
	Date getDateByPosition(int position) {
		return Date.today().prev(MAX_PERIOD - 1 - position);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		final Date day = getDateByPosition(position);
		App.SystemLog(TAG, "instantiateItem: " + day.toString());
		final FinanceDayReportView view = new FinanceDayReportView(container.getContext());
		view.config(reportsPlugin, day);
		// The callback is copied when the page is created, so setCallback does not reach pages
		// that already exist.
		view.setCallback(callback);
		dayReportViewMap.put(day, view);
		container.addView(view);
		// The Date is returned as the page key, which isViewFromObject matches against the view's
		// own day.
		return day;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		Date day = (Date) object;
		App.SystemLog(TAG, "destroyItem: " + day.toString());
		FinanceDayReportView view = dayReportViewMap.get(day);
		// Cancels the page's pending load before the view is removed.
		view.reset();
		dayReportViewMap.remove(day);
		container.removeView(view);
	}

	@Override
	public int getCount() {
		return MAX_PERIOD;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((FinanceDayReportView) view).getDay().equals(object);
	}

	@Override
	public void onInsert(Transaction transaction) {
		for (FinanceDayReportView view : dayReportViewMap.values()) {
			view.onInsert(transaction);
		}
	}

	@Override
	public void onUpdate(Transaction transaction, Transaction previous) {
		for (FinanceDayReportView view : dayReportViewMap.values()) {
			view.onUpdate(transaction, previous);
		}
	}

	@Override
	public void onRemove(Transaction transaction) {
		for (FinanceDayReportView view : dayReportViewMap.values()) {
			view.onRemove(transaction);
		}
	}
}
