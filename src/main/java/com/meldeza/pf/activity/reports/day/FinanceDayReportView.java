/*
 * One pager page: it loads the transactions of a single day through ReportsPlugin and shows them
 * in a RecyclerView, or a placeholder when the day has none. config must be called first, because
 * it sets the day and the plugin that the reload path and the observer methods read. The first
 * load goes through setModel, and later changes to that day reload through updModel. Only one load
 * is pending at a time, since each new load, and reset, cancels the previous subscription.
 */
package com.meldeza.pf.activity.reports.day;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.meldeza.common.Utils;
import com.meldeza.common.base.Date;
import com.meldeza.common.content.ContentObserver;
import com.meldeza.pf.App;
import com.meldeza.pf.OnErrorAction;
import com.meldeza.pf.R;
import com.meldeza.pf.app.Transaction;
import com.meldeza.pf.data.controller.plugins.ReportsPlugin;
import com.meldeza.pf.data.models.reports.FinanceDayReportModel;
import com.meldeza.pf.rx.SuccessSubscriber;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class FinanceDayReportView extends FrameLayout implements ContentObserver<Transaction> {
	private View emptyFrame;
	private RecyclerView list;
	private TransactionListAdapter adapter;
	private Date day;
	private Subscription dataSubs;
	private ReportsPlugin reportsPlugin;

	public FinanceDayReportView(Context context) {
		this(context, null);
	}

	public FinanceDayReportView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FinanceDayReportView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		inflate(context, R.layout.view_finance_day_report_tran_list, this);
		list = (RecyclerView) findViewById(R.id.list);
		emptyFrame = findViewById(R.id.empty);
		list.setLayoutManager(new LinearLayoutManager(context));
		adapter = new TransactionListAdapter();
		list.setAdapter(adapter);
		Utils.setTypeface(this, R.id.text, App.getRegularTypeface());
	}

	public void setCallback(TransactionListAdapter.ListRowCallback callback) {
		adapter.setCallback(callback);
	}

	public Date getDay() {
		return day;
	}

	/**
	 * Exactly one of the placeholder and the list is visible after each load.
	 */
	private void cfgView(FinanceDayReportModel model) {
		if (model.isEmpty()) {
			emptyFrame.setVisibility(VISIBLE);
			list.setVisibility(GONE);
		} else {
			emptyFrame.setVisibility(GONE);
			list.setVisibility(VISIBLE);
		}
	}

	private void update() {
		// Same query as config, but the result goes to updModel on the existing adapter instead of
		// setModel.
		if ( (dataSubs != null) && !dataSubs.isUnsubscribed()) dataSubs.unsubscribe();
		dataSubs = reportsPlugin.getFinanceDayReportModel(day)
				.subscribeOn(Schedulers.newThread())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new SuccessSubscriber<FinanceDayReportModel>(OnErrorAction.Abort) {
					@Override
					public void onSuccess(FinanceDayReportModel model) {
						// Failures while applying the model are caught and passed to
						// App.sendCrashReport rather than propagating out of the subscriber.
						try {
							adapter.updModel(model);
							cfgView(model);
						} catch (Exception e) {
							App.sendCrashReport(e, OnErrorAction.OnlyReport);
						}
					}
				});
	}

	public void config(ReportsPlugin reportsPlugin, Date day) {
		this.day = day;
		this.reportsPlugin = reportsPlugin;
		if ( (dataSubs != null) && !dataSubs.isUnsubscribed()) dataSubs.unsubscribe();
		dataSubs = reportsPlugin.getFinanceDayReportModel(day)
				.subscribeOn(Schedulers.newThread())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new SuccessSubscriber<FinanceDayReportModel>(OnErrorAction.Abort) {
					@Override
					public void onSuccess(FinanceDayReportModel model) {
						try {
							adapter.setModel(model);
							cfgView(model);
						} catch (Exception e) {
							App.sendCrashReport(e, OnErrorAction.OnlyReport);
						}
					}
				});
	}

	/**
	 * Called by the pager adapter when the page is destroyed, so no result arrives for a view that
	 * has been removed.
	 */
	public void reset() {
		if ( (dataSubs != null) && !dataSubs.isUnsubscribed()) dataSubs.unsubscribe();
	}

	@Override
	public void onInsert(Transaction transaction) {
		if (day.equals(transaction.getDate())) update();
	}

	@Override
	public void onUpdate(Transaction transaction, Transaction previous) {
		// Reloads when a transaction moves into or out of this day, since either of its dates may
		// equal it.
		if ((day.equals(transaction.getDate())) | (day.equals(previous.getDate())))
			update();
	}

	@Override
	public void onRemove(Transaction transaction) {
		if (day.equals(transaction.getDate())) update();
	}
}
