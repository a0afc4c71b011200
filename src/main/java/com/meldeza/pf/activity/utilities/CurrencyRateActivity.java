/*
 * Shows currency rates against the controller's default currency for one date, today at first. The
 * toolbar has a back button and a date picker; picking a date stores it in reportDate and reloads
 * the list. updCurrencyList fetches rates through CurrencyPlugin on a new thread, sorts them by
 * the source currency's order value and collects them into one list. On the main thread it then
 * sets the date label and gives the list to the adapter. Row clicks and view clicks do nothing.
 */
package com.meldeza.pf.activity.utilities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.meldeza.common.Utils;
import com.meldeza.common.base.Date;
import com.meldeza.common.ui.widgetsex.toolbar.Toolbar;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarConfig;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarConfigFactory;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarImageButton;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarStyle;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarText;
import com.meldeza.pf.App;
import com.meldeza.pf.OnErrorAction;
import com.meldeza.pf.R;
import com.meldeza.pf.activity.abs.ActivityEx;
import com.meldeza.pf.app.Currency;
import com.meldeza.pf.app.CurrencyRate;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.plugins.CurrencyPlugin;
import com.meldeza.pf.dialogs.DatePickerDialog;
import com.meldeza.pf.helpers.FormatHelper;
import com.meldeza.pf.rx.SimpleSubscriber;
import com.meldeza.pf.ui.adapters.CurrencyRateAdapter;

import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CurrencyRateActivity extends ActivityEx implements CurrencyRateAdapter.OnRowClickListener, View.OnClickListener {

	private CurrencyRateActivity me;
	private MainContentController controller;
	private CurrencyPlugin currencyPlugin;
	private TextView dateText;
	private CurrencyRateAdapter adapter;
	/**
	 * A final field set from a literal is a constant, which lets it serve as a case label in the
	 * toolbar switch.
	 */
	private final String TOOLBAR_ACTION_SET_DATE = "ToolbarAction.SetDate";
	/**
	 * Not written to saved state, so recreating the screen shows today's rates again.
	 */
	private Date reportDate = Date.today();

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		me = this;
		controller = App.getInstance().getController();
		currencyPlugin = new CurrencyPlugin(controller);
		setContentView(R.layout.activity_currency_rate);

		onViewCreate(savedInstanceState);

		ToolbarConfig config = ToolbarConfigFactory.get(this, ToolbarStyle.DEFAULT);
		config.setNavButton(new ToolbarImageButton(this, "Public.ToolbarAction.Back",
				R.drawable.ic_btn_back_regular));
		config.addRightElement(new ToolbarImageButton(this, TOOLBAR_ACTION_SET_DATE,
				R.drawable.ic_btn_date_picker_regular));
		config.addLeftElement(new ToolbarText(me, me.getString(R.string.fragment_currency_rate)));
		config.setToolbarListener((action) -> {
			switch (action.getAction()) {
			case "Public.ToolbarAction.Back":
				onBackPressed();
				return;
			case TOOLBAR_ACTION_SET_DATE:
				new DatePickerDialog(me, me.getString(R.string.calendar_date_selecting), reportDate, (date) -> {
					// Stored before reloading so the picker opens on this date the next time.
					reportDate = date;
					updCurrencyList(reportDate);
				}).show();
				return;
			default:
				return;
			}
		});
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setWindow(getWindow());
		toolbar.setTypeface(App.getMediumTypeface());
		toolbar.config(config);

		onViewCreated(savedInstanceState);
	}

	@Override
	public void finish() {
		super.finish();
		this.overridePendingTransition(
				R.anim.on_top_activity_close_enter,
				R.anim.on_top_activity_close_exit);
	}

	/**
	 * Every id falls through to default, so clicks do nothing.
	 */
	@Override
	public void onClick(View clickedView) {
		switch (clickedView.getId()) {
		default:
			return;
		}
	}

	private void onViewCreate(Bundle savedInstanceState) {
		dateText = (TextView) findViewById(R.id.date);
		Typeface mediumTypeface = App.getMediumTypeface();
		dateText.setTypeface(mediumTypeface);
		Utils.setTypeface(this, R.id.date_label, mediumTypeface);

		adapter = new CurrencyRateAdapter(me);
		RecyclerView list = (RecyclerView) findViewById(R.id.list);
		list.setLayoutManager(new LinearLayoutManager(me));
		list.setAdapter(adapter);
	}

	private void onViewCreated(Bundle savedInstanceState) {
		updCurrencyList(reportDate);
	}

	private void updCurrencyList(Date date) {
		rxSubscribe(
				currencyPlugin.getCurrencyRates(controller.getDefaultCurrency(), date)
						.sorted((o1, o2) -> Currency.getOrder1FromRes(me, o1.getCurFromId()) - Currency.getOrder1FromRes(me, o2.getCurFromId()))
						.subscribeOn(Schedulers.newThread())
						.toList()
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(new SimpleSubscriber<List<CurrencyRate>>(OnErrorAction.Abort) {

							@Override
							public void onNext(List<CurrencyRate> currencyRates) {
								// The label is updated only when rates arrive, using the date that
								// was requested, so it matches the rates shown.
								dateText.setText(FormatHelper.get("CalendarDateFormat").format(date.toJavaDate()));
								adapter.setCurrencyRates(currencyRates);
							}
						}));
	}

	/**
	 * Row clicks are accepted but do nothing.
	 */
	@Override
	public void onClick(CurrencyRate currencyRate) {

	}

}
