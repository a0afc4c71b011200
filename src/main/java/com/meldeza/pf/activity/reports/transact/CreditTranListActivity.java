/*
 * A report screen listing one credit's transactions under a header that shows the credit and its
 * totals. onCreate binds the header views, configures the toolbar and reads the credit id;
 * onViewCreated then attaches the list adapter and loads the header. onUserHasFocus fills the list
 * and only afterwards registers the activity as a transaction observer, which onDestroy undoes.
 * Each update or removal changes one row and then recomputes both totals through
 * getCreditUpdateToken. Row taps open edit or delete dialogs.
 */
package com.meldeza.pf.activity.reports.transact;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldeza.common.Utils;
import com.meldeza.common.base.Date;
import com.meldeza.common.content.ContentObserver;
import com.meldeza.common.ui.widgetsex.toolbar.Toolbar;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarButton;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarConfig;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarImageButton;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarText;
import com.meldeza.pf.App;
import com.meldeza.pf.HelpPreferences;
import com.meldeza.pf.OnErrorAction;
import com.meldeza.pf.R;
import com.meldeza.pf.activity.abs.ActivityEx;
import com.meldeza.pf.activity.reports.transact.adapters.ItemTransactionListReportAdapter;
import com.meldeza.pf.app.Currency;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.Transaction;
import com.meldeza.pf.app.amounts.Amount;
import com.meldeza.pf.app.finance.Credit;
import com.meldeza.pf.app.finance.FinanceItem;
import com.meldeza.pf.data.controller.ContentControllerParams;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.plugins.FinancePlugin;
import com.meldeza.pf.data.controller.plugins.ReportsPlugin;
import com.meldeza.pf.data.models.reports.TransactionListReportRow;
import com.meldeza.pf.dialogs.help.EditTranHelpDialog;
import com.meldeza.pf.dialogs.manage.DeleteDialog;
import com.meldeza.pf.dialogs.transaction.TransactionDialog;
import com.meldeza.pf.helpers.AnimationHelper;
import com.meldeza.pf.helpers.CreditHelper;
import com.meldeza.pf.helpers.FormatHelper;
import com.meldeza.pf.images.ImageCache;
import com.meldeza.pf.rx.SuccessSubscriber;

import java.math.BigDecimal;
import java.text.Format;
import java.util.List;
import java.util.UUID;

import rx.Single;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Transactions of one credit: payments and receipts, newest date first. The credit id comes as a
 * string under the "id" extra (CreditFragment). The header shows the credit with its owner, the
 * total paid (amount1) and the total received (amount2, "?" while nothing was received), as the
 * credit grid shows them.
 */
public class CreditTranListActivity extends ActivityEx implements ItemTransactionListReportAdapter.ListRowCallback, ContentObserver<Transaction>
{
	/**
	 * The same key is used for the launch extra and for saved state.
	 */
	public static final String FINANCE_ID_KEY = "id";

	/**
	 * Lets anonymous subscribers and lambdas refer to the activity itself, since inside them this
	 * would be the subscriber.
	 */
	private CreditTranListActivity me;

	private MainContentController controller;
	private FinancePlugin financePlugin;
	private ReportsPlugin reportsPlugin;

	private Toolbar toolbar;

	private ImageView icon;
	private ImageView photo;

	private TextView itemName1;
	private TextView itemName2;
	private TextView amount1;
	private TextView amount2;
	private TextView currency1;
	private TextView currency2;

	private RecyclerView transactionList;

	/**
	 * Stays null when neither the bundle nor the extra holds an id.
	 */
	private UUID itemId;
	private ItemTransactionListReportAdapter listAdapter;

	@Override protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		me = this;

		controller = App.getInstance().getController();
		financePlugin = new FinancePlugin(controller);
		reportsPlugin = new ReportsPlugin(controller);

		setContentView(R.layout.activity_report_credit_transaction_list);
		// Must run before onViewCreated, which fills the views bound here.
		onViewCreate(savedInstanceState);

		ToolbarConfig config = new ToolbarConfig();
		config.setStatusBarColor(getResources().getColor(R.color.report_tran_list_activity_statusbar_color));
		config.setBackgroundColor(getResources().getColor(R.color.report_tran_list_activity_toolbar_color));
		config.setDividerColor(getResources().getColor(R.color.report_tran_list_activity_divider_color));
		config.setTextColor(getResources().getColor(R.color.report_tran_list_activity_toolbar_text_color));
		// The action string has to match the case in the toolbar listener below.
		config.setNavButton(new ToolbarImageButton(this, "Public.ToolbarAction.Back", R.drawable.ic_btn_back_regular));
		// Toolbar title built as "<report item name>: <credit>".
		String str = "";
		str += getString(R.string.report_item_name);
		str += ": ";
		str += getString(R.string.credit);
		config.addLeftElement(new ToolbarText(this, str));
		// Only the back action is handled; any other action falls through the switch.
		config.setToolbarListener((ToolbarButton btn) ->
		{
			switch (btn.getAction())
			{
				case "Public.ToolbarAction.Back":
				{
					onBackPressed();
					break;
				}
			}
		});

		View info = findViewById(R.id.info_panel);
		info.setBackgroundResource(R.color.report_tran_list_activity_info_panel_color);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setWindow(getWindow());
		toolbar.setTypeface(App.getMediumTypeface());
		toolbar.config(config);

		transactionList = (RecyclerView) findViewById(R.id.list);

		Bundle bundle = null;
		// Saved state wins over the launch intent because onSaveInstanceState writes the id under
		// the same key, so a recreated activity reloads the same credit.
		if (savedInstanceState == null)
		{
			bundle = getIntent().getExtras();
		}
		else
		{
			bundle = savedInstanceState;
		}

		// A missing bundle or key yields an empty string, which maps to a null id; a malformed
		// string makes UUID.fromString throw.
		String tidStr = bundle == null ? "" : bundle.getString(FINANCE_ID_KEY, "");
		itemId = tidStr.equals("") ? null : UUID.fromString(tidStr);

		// Runs last because its query needs itemId.
		onViewCreated(savedInstanceState);
	}

	/**
	 * Binds the header views and assigns fonts: the regular face for names, amounts and labels,
	 * and the currency face for symbols.
	 */
	private void onViewCreate(Bundle savedInstanceState)
	{
		icon = (ImageView) findViewById(R.id.icon);
		photo = (ImageView) findViewById(R.id.photo);
		itemName1 = (TextView) findViewById(R.id.item_name);
		itemName2 = (TextView) findViewById(R.id.item_name2);
		amount1 = (TextView) findViewById(R.id.amount1);
		amount2 = (TextView) findViewById(R.id.amount2);
		currency1 = (TextView) findViewById(R.id.currency1);
		currency2 = (TextView) findViewById(R.id.currency2);
		transactionList = (RecyclerView) findViewById(R.id.list);

		Typeface typeface = App.getRegularTypeface();
		itemName1.setTypeface(typeface);
		itemName2.setTypeface(typeface);
		amount1.setTypeface(typeface);
		amount2.setTypeface(typeface);
		Utils.setTypeface(this, R.id.label1, typeface);
		Utils.setTypeface(this, R.id.label2, typeface);
		typeface = App.getCurrencyTypeface();
		currency1.setTypeface(typeface);
		currency2.setTypeface(typeface);
	}

	private void onViewCreated(Bundle savedInstanceState)
	{
		// The activity is passed as the ListRowCallback, so taps and long presses on rows come
		// back to onListRowPressed and onListRowLongPressed.
		listAdapter = new ItemTransactionListReportAdapter(this);
		listAdapter.setContentRowType(ItemTransactionListReportAdapter.DEFAULT_CONTENT_ROW);

		transactionList.setLayoutManager(new LinearLayoutManager(this));
		transactionList.setAdapter(listAdapter);

		// Loads the credit and its owner off the main thread, fills the header views on the main
		// thread, then computes the amounts on a new thread. The map step touches views, so it
		// must stay after observeOn(mainThread).
		controller.getCredit(itemId)
			.subscribeOn(Schedulers.newThread())
			.flatMap(credit -> Single.just(credit).zipWith(controller.getPerson(credit.getOwnerId()), (_1, _2) -> new Pair<>(_1, _2)))
			.observeOn(AndroidSchedulers.mainThread())
			.map((Pair<Credit, Person> pair) ->
			{
				Credit                     item    = pair.first;
				Person                     person  = pair.second;
				ImageCache                 images  = ImageCache.getInstance();
				CreditHelper               icons   = CreditHelper.getInstance();

				// The owner's photo is shown as a round bitmap from the image cache.
				photo.setImageBitmap(images.getRoundBitmap(person.getPhotoUri()));
				// The credit's icon id is mapped to a drawable resource.
				icon.setImageResource(icons.getIconById(item.getIconId()).getResId());
				itemName1.setText(item.getDisplayName());
				itemName2.setText(person.getName());
				currency1.setText(Currency.get(item.getCurId()).getSymbol());
				// Both amounts are the credit's own, so both labels use its currency.
				currency2.setText(Currency.get(item.getCurId()).getSymbol());

				// Passes the credit on so the totals can be computed off the main thread.
				return item;
			})
			.observeOn(Schedulers.newThread())
			.flatMap(item -> getCreditUpdateToken(item))
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(new SuccessSubscriber<UpdateAmountToken>(OnErrorAction.Abort)
			{
				@Override public void onSuccess(UpdateAmountToken token)
				{
					// Runs on the main thread because of the observeOn before subscribe.
					amount1.setText(token.amount1);
					amount2.setText(token.amount2);
				}
			});
	}

	/**
	 * Reloads the whole list on each call: every transaction of the credit becomes a report row,
	 * and toList gathers them into one list, an empty one when there are none.
	 */
	@Override protected void onUserHasFocus()
	{
		super.onUserHasFocus();

		reportsPlugin.getFinanceItemTransactionsUnsafe(FinanceItem.CREDIT, itemId)
			.subscribeOn(Schedulers.newThread())
			.flatMapSingle(t -> reportsPlugin.getTransactionListReportRow(t))
			.toList()
			.toSingle()
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(new SuccessSubscriber<List<TransactionListReportRow>>(OnErrorAction.Abort)
			{
				@Override public void onSuccess(List<TransactionListReportRow> rows)
				{
					// Rows are set and the observer is registered inside the fade callback, so
					// update and remove events arrive only once the adapter holds content.
					AnimationHelper.fadeInContent(transactionList, () ->
					{
						listAdapter.setContentList(rows);
						controller.getTransactObserverPool().add(me);
					});

					HelpPreferences help = new HelpPreferences(me);
					// The editing hint is shown once, and only when at least one row exists to
					// tap.
					if (!help.isEditTranHelpShown() && rows.size() > 0)
					{
						new EditTranHelpDialog(me).show();
						help.setEditTranHelpShown(true);
					}
				}
			});
	}

	@Override protected void onDestroy()
	{
		// Undoes the registration made after the list loads.
		controller.getTransactObserverPool().remove(me);
		super.onDestroy();
	}

	@Override public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Read back in onCreate on recreation.
		outState.putString(FINANCE_ID_KEY, itemId.toString());
	}

	@Override public void finish()
	{
		super.finish();
		// Sets the close transition that plays after finish.
		int entranceAnim = R.anim.on_top_activity_close_enter;
		int exitAnim = R.anim.on_top_activity_close_exit;
		overridePendingTransition(entranceAnim, exitAnim);
	}

	/**
	 * Builds the header texts: amount1 is the total paid, amount2 the total received ("?" while it is
	 * zero). Single.just(...).map runs on the subscribing thread, so callers switch to a background
	 * scheduler before flatMapping into it.
	 */
	private Single<UpdateAmountToken> getCreditUpdateToken(Credit credit)
	{
		return Single.just(credit).map(item ->
		{
			// The date range spans the whole history; the final argument selects paid (1) or
			// received (2).
			Amount       paid  = financePlugin.getFinanceItemFactAmount(item, ContentControllerParams.MIN_DATE, Date.MAX_DATE, 1);
			Amount       got   = financePlugin.getFinanceItemFactAmount(item, ContentControllerParams.MIN_DATE, Date.MAX_DATE, 2);
			Format       fmt   = FormatHelper.get("BaseCurrencyFormat");
			String       pstr  = fmt.format(paid.getValue(0));
			BigDecimal   gval  = got.getValue(0);
			// compareTo rather than equals, so zero at any scale, such as 0.00, shows "?".
			String       gstr  = gval.compareTo(BigDecimal.ZERO) == 0 ? "?" : fmt.format(gval);
			return new UpdateAmountToken(pstr, gstr);
		});

	}

	@Override public void onListRowPressed(Transaction transaction)
	{
		// The dialog gets a clone, not the row's own instance.
		new TransactionDialog(me, controller, transaction.clone()).show();
		// Logs the tap as an edit action from this report.
		App.getInstance().sendUserActionLog("ItemTranListReport", "onListRowPressed", "", "редактирование");
	}

	@Override public void onListRowLongPressed(Transaction transaction)
	{
		String text = getString(R.string.dialog_delete_transaction);
		// Confirming the dialog deletes the transaction through the controller.
		new DeleteDialog<Transaction>(me, text, transaction, t -> controller.delTransaction(t)).show();
		App.getInstance().sendUserActionLog("ItemTranListReport", "onListRowLongPressed", "", "удаление");
	}

	/**
	 * Insertions are not added to this list.
	 */
	@Override public void onInsert(Transaction transaction)
	{
	}

	/**
	 * Rows are built for the updated transaction and its previous version, so the adapter can
	 * locate the previous row and swap in the updated one. The credit is then reloaded because
	 * the edit may change its totals.
	 */
	@Override public void onUpdate(Transaction transaction, Transaction previous)
	{
		Single.zip(
			reportsPlugin.getTransactionListReportRow(transaction),
			reportsPlugin.getTransactionListReportRow(previous),
			(u, p) -> new UpdateToken(u, p)
		)
		.subscribeOn(Schedulers.newThread())
		.observeOn(AndroidSchedulers.mainThread())
		.doOnSuccess(t ->
		{
			// Replaces the previous row with the updated one on the main thread before the totals
			// are recomputed.
			listAdapter.updContentRow(t.updatedRow, t.previousRow);
		})
		.observeOn(Schedulers.newThread())
		.flatMap(t -> controller.getCredit(itemId))
		.flatMap(item -> getCreditUpdateToken(item))
		.observeOn(AndroidSchedulers.mainThread())
		.subscribe(new SuccessSubscriber<UpdateAmountToken>(OnErrorAction.Abort)
		{
			@Override public void onSuccess(UpdateAmountToken token)
			{
				amount1.setText(token.amount1);
				amount2.setText(token.amount2);
			}
		});
	}

	/**
	 * After the row is removed, the amounts are recomputed, since the deleted transaction no
	 * longer counts toward the totals.
	 */
	@Override public void onRemove(Transaction transaction)
	{
		// The row is built from the removed transaction so the adapter can locate its match.
		reportsPlugin.getTransactionListReportRow(transaction)
			.subscribeOn(Schedulers.newThread())
			.observeOn(AndroidSchedulers.mainThread())
			.doOnSuccess(row -> listAdapter.delContentRow(row))
			.observeOn(Schedulers.newThread())
			.flatMap(row -> controller.getCredit(itemId))
			.flatMap(item -> getCreditUpdateToken(item))
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(new SuccessSubscriber<UpdateAmountToken>(OnErrorAction.Abort)
			{
				@Override public void onSuccess(UpdateAmountToken token)
				{
					amount1.setText(token.amount1);
					amount2.setText(token.amount2);
				}
			});
	}

	/**
	 * Carries the rows for the updated transaction and its previous version from the zip step
	 * to the adapter update.
	 */
	private static final class UpdateToken
	{
		/**
		 * Row for the transaction after the edit.
		 */
		TransactionListReportRow updatedRow;
		/**
		 * Row for the transaction before the edit, used to locate the existing entry.
		 */
		TransactionListReportRow previousRow;

		UpdateToken(TransactionListReportRow updatedRow, TransactionListReportRow previousRow)
		{
			this.updatedRow = updatedRow;
			this.previousRow = previousRow;
		}
	}

	/**
	 * Formatted total paid (amount1) and total received (amount2) for the header.
	 */
	private static final class UpdateAmountToken
	{
		String amount1;
		String amount2;

		UpdateAmountToken(String amount1, String amount2)
		{
			this.amount1 = amount1;
			this.amount2 = amount2;
		}
	}
}
