/*
 * Shows a report screen for one account: an info panel with the account icon, the owner's photo
 * and name, and the balance on the app's active date, above a RecyclerView of transaction report
 * rows. onCreate builds the toolbar and resolves the account id from saved state or intent extras.
 * It then loads the header on background threads and applies it on the main thread. Rows reload
 * each time onUserHasFocus fires, and only after the fade-in does the activity register itself and
 * accountContentObserver with the controller's observer pools; onDestroy removes both. Transaction
 * updates and removals patch the adapter row by row, while account updates refresh only the
 * balance text.
 */
package com.meldeza.pf.activity.reports.transact;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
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
import com.meldeza.pf.app.finance.Account;
import com.meldeza.pf.app.finance.FinanceItem;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.modules.BaseModule;
import com.meldeza.pf.data.controller.plugins.FinancePlugin;
import com.meldeza.pf.data.controller.plugins.ReportsPlugin;
import com.meldeza.pf.data.models.reports.TransactionListReportRow;
import com.meldeza.pf.dialogs.help.EditTranHelpDialog;
import com.meldeza.pf.dialogs.manage.DeleteDialog;
import com.meldeza.pf.dialogs.transaction.TransactionDialog;
import com.meldeza.pf.helpers.AccountHelper;
import com.meldeza.pf.helpers.AnimationHelper;
import com.meldeza.pf.helpers.FormatHelper;
import com.meldeza.pf.images.ImageCache;
import com.meldeza.pf.rx.SuccessSubscriber;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

import rx.Single;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class AccountTranListActivity
		extends ActivityEx
		implements
			ItemTransactionListReportAdapter.ListRowCallback,
			ContentObserver<Transaction>
{


	/**
	 * Key for the account id as a UUID string, read from the launching intent's extras and written
	 * to the saved instance state.
	 */
	public static final String FINANCE_ID_KEY = "id";
	
	/**
	 * Holds this activity so anonymous subscribers and lambdas can pass it as a context or
	 * observer, where `this` would mean the inner object.
	 */
	private AccountTranListActivity me;
	private MainContentController controller;
	private BaseModule baseModule;
	private FinancePlugin financePlugin;
	private ReportsPlugin reportsPlugin;
	private ItemTransactionListReportAdapter listAdapter;

	private RecyclerView transactionList;
	private ImageView icon;
	private ImageView photo;
	private TextView itemName1;
	private TextView itemName2;
	private TextView amount1;
	private TextView currency1;

	/**
	 * Stays null when neither the saved state nor the intent extras carry a non-empty id string.
	 */
	private @Nullable UUID itemId;

	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		me = this;
		controller = App.getInstance().getController();
		baseModule = new BaseModule(controller);
		financePlugin = new FinancePlugin(controller);
		reportsPlugin = new ReportsPlugin(controller);
		setContentView(R.layout.activity_report_account_transaction_list);

		// Must follow setContentView, because it looks up the header views and sets their fonts;
		// their content is filled later by onViewCreated.
		onViewCreate(savedInstanceState);

		//
		// Конфигурация панели действий.
		//
		ToolbarConfig tbc = new ToolbarConfig();
		tbc.setStatusBarColor(getResources().getColor(R.color.report_tran_list_activity_statusbar_color));
		tbc.setBackgroundColor(getResources().getColor(R.color.report_tran_list_activity_toolbar_color));
		tbc.setDividerColor(getResources().getColor(R.color.report_tran_list_activity_divider_color));
		tbc.setTextColor(getResources().getColor(R.color.report_tran_list_activity_toolbar_text_color));
		tbc.setNavButton(new ToolbarImageButton(this, "Public.ToolbarAction.Back", R.drawable.ic_btn_back_regular));
		String title = getString(R.string.report_item_name) + ": " + getString(R.string.account);
		tbc.addLeftElement(new ToolbarText(this, title));
		// Only the back action is handled; any other toolbar action falls through the switch and
		// does nothing.
		tbc.setToolbarListener((ToolbarButton tb) -> {
			String action = tb.getAction();
			switch (action) {
			case "Public.ToolbarAction.Back":
				onBackPressed();
				break;
			}
		});

		findViewById(R.id.info_panel).setBackgroundResource(R.color.report_tran_list_activity_info_panel_color);

		// Установка конфигурации панели действий.
		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		toolbar.setWindow(getWindow());
		toolbar.setTypeface(App.getMediumTypeface());
		toolbar.config(tbc);

		// Same view that onViewCreate already bound, so both assignments give the same reference.
		transactionList = (RecyclerView)findViewById(R.id.list);
		
		//
		// Определение финансового объекта.
		//
		if (savedInstanceState == null) {
			// On a fresh launch there is no saved state, so the id comes from the intent extras;
			// after recreation it comes from the bundle written by onSaveInstanceState.
			savedInstanceState = getIntent().getExtras();
		}
		String idString = savedInstanceState == null
				? ""
				: savedInstanceState.getString(FINANCE_ID_KEY, "");
		// An empty string maps to null, while a non-empty string that is not a valid UUID makes
		// UUID.fromString throw IllegalArgumentException.
		itemId = idString.equals("") ? null : UUID.fromString(idString);

		// Runs after itemId is resolved, because it passes itemId to the adapter and to
		// controller.getAccount.
		onViewCreated(savedInstanceState);
	}


	private void onViewCreate(Bundle savedInstanceState)
	{
		icon = (ImageView)findViewById(R.id.icon);
		photo = (ImageView)findViewById(R.id.photo);
		itemName1 = (TextView)findViewById(R.id.item_name);
		itemName2 = (TextView)findViewById(R.id.item_name2);
		amount1 = (TextView)findViewById(R.id.amount1);
		currency1 = (TextView)findViewById(R.id.currency1);
		transactionList = (RecyclerView)findViewById(R.id.list);

		// Установка шрифтов информационной панели.
		Typeface typeface = App.getRegularTypeface();
		itemName1.setTypeface(typeface);
		itemName2.setTypeface(typeface);
		amount1.setTypeface(typeface);
		Utils.setTypeface(this, R.id.label1, typeface);
		typeface = App.getCurrencyTypeface();
		currency1.setTypeface(typeface);
	}


	private void onViewCreated(Bundle savedInstanceState)
	{
		listAdapter = new ItemTransactionListReportAdapter(this);
		// The adapter is told to build account-type content rows and which account they belong to.
		listAdapter.setContentRowType(ItemTransactionListReportAdapter.ACCOUNT_CONTENT_ROW);
		listAdapter.setAccountId(itemId);

		transactionList.setLayoutManager(new LinearLayoutManager(this));
		transactionList.setAdapter(listAdapter);


		// Loads the account on a new thread and zips it with its owner Person into a Pair. The
		// header is filled on the main thread, then the balance is computed on another new thread,
		// and the amount and currency symbol are set back on the main thread.
		rxSubscribe(
				controller.getAccount(itemId)

					.subscribeOn(Schedulers.newThread())

					.flatMap((Account account) ->
						Single.just(account)
							.zipWith(controller.getPerson(account.getOwnerId()), (Account a, Person p) ->
								new Pair<>(a, p)))

					.observeOn(AndroidSchedulers.mainThread())
					.map((Pair<Account, Person> pair) -> {
						Person person = pair.second;
						Account acct = pair.first;
						// The owner's photo comes from ImageCache as a round bitmap built from the
						// person's photo URI.
						photo.setImageBitmap(ImageCache.getInstance().getRoundBitmap(person.getPhotoUri()));
						icon.setImageResource(AccountHelper.getInstance().getIconById(acct.getIconId()).getResId());
						itemName1.setText(acct.getDisplayName());
						itemName2.setText(person.getName());
						return acct;
					})

					.observeOn(Schedulers.newThread())
					.flatMap((Account a) ->
						{
							// Runs on the new thread chosen by the observeOn above, so the balance
							// query stays off the main thread.
							return getAccountUpdateToken(a);
						})
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new SuccessSubscriber<Pair<Account,UpdateAmountToken>>(OnErrorAction.Abort) {
						@Override
						public void onSuccess(Pair<Account,UpdateAmountToken> pair) {
							Account a = pair.first;
							UpdateAmountToken at = pair.second;
							amount1.setText(at.amount1);
							// The symbol comes from the account's currency id, not from the
							// formatted amount.
							currency1.setText(Currency.get(a.getCurId()).getSymbol());
						}
					}));

	}


	@Override
	protected void onUserHasFocus()
	{
		super.onUserHasFocus();
		// Fetches with the same FinanceItem.ACCOUNT that onUpdate compares against getParObjType().
		rxSubscribe(
				reportsPlugin.getFinanceItemTransactionsUnsafe(FinanceItem.ACCOUNT, itemId)

					.subscribeOn(Schedulers.newThread())

					.flatMapSingle((Transaction t) ->
							reportsPlugin.getTransactionListReportRow(t))
					.toList()
					.toSingle()

					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new SuccessSubscriber<List<TransactionListReportRow>>(OnErrorAction.Abort) {

						@Override
						public void onSuccess(List<TransactionListReportRow> rows) {
							final List<TransactionListReportRow> finalRows = rows;
							// Observer registration happens inside the fade-in callback, so change
							// notifications start only once the row list has been set in the
							// adapter.
							AnimationHelper.fadeInContent(
									transactionList,
									() -> {
										listAdapter.setContentList(finalRows);
										controller.getTransactObserverPool().add(me);
										controller.getAccountObserverPool().add(accountContentObserver);
									});
							HelpPreferences hp = new HelpPreferences(me);
							// The edit help dialog appears at most once: only when at least one
							// row was loaded and the flag is still unset, and the flag is saved
							// right after showing it.
							if (!hp.isEditTranHelpShown() && finalRows.size() > 0) {
								new EditTranHelpDialog(me).show();
								hp.setEditTranHelpShown(true);
							}
						}

					}));
	}


	@Override
	protected void onDestroy()
	{
		// Takes both observers out of the controller pools that onUserHasFocus added them to, so
		// the pools no longer refer to this activity.
		controller.getTransactObserverPool().remove(me);
		controller.getAccountObserverPool().remove(accountContentObserver);
		super.onDestroy();
	}


	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Stores the id under FINANCE_ID_KEY so onCreate can rebuild the screen from
		// savedInstanceState.
		outState.putString(FINANCE_ID_KEY, itemId.toString());
	}


	@Override
	public void finish()
	{
		super.finish();
		// Applied after super.finish so the closing transition uses these animations.
		overridePendingTransition(R.anim.on_top_activity_close_enter, R.anim.on_top_activity_close_exit);
	}


	/**
	 * Wraps the account in a Single whose map asks baseModule for the active app date and asks
	 * financePlugin for the balance on that date. The balance is formatted with the
	 * "BaseCurrencyFormat" formatter into amount1, and amount2 is always an empty string. The work
	 * runs on whatever thread subscribes.
	 */
	private Single<Pair<Account, UpdateAmountToken>> getAccountUpdateToken(Account a)
	{
		return Single.just(a)
				.map((Account account) -> {
					Date uiDate = baseModule.getActiveAppDate();
					BigDecimal balanceOnDate = financePlugin.getBalanceOnDate(account.getId(), uiDate);
					return new Pair<Account, UpdateAmountToken>(
							account,
							new UpdateAmountToken(
									FormatHelper.get("BaseCurrencyFormat")
											.format(balanceOnDate),
									""
									)
							);
				});
	}


	/**
	 * Only onUpdate does work. It ignores both arguments and reloads the account by itemId, so an
	 * update to any account refreshes this screen's balance, while the currency symbol is left as
	 * it is.
	 */
	private ContentObserver<Account> accountContentObserver =
			new ContentObserver<Account>() {

		@Override
		public void onInsert(Account incoming) {}

		@Override
		public void onUpdate(Account account, Account previous) {
			rxSubscribe(
					controller.getAccount(itemId)
					.subscribeOn(Schedulers.newThread())
					.flatMap((Account a) -> getAccountUpdateToken(a))
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new SuccessSubscriber<Pair<Account, UpdateAmountToken>>(OnErrorAction.Abort) {
						@Override
						public void onSuccess(Pair<Account, UpdateAmountToken> pair) {
							UpdateAmountToken at = pair.second;
							amount1.setText(at.amount1);
						}
					}));
		}

		@Override
		public void onRemove(Account account) {}

	};


	/**
	 * Обработчик нажатия на строку списка.
	 */
	@Override
	public void onListRowPressed(Transaction tran)
	{
		// The dialog gets the result of tran.clone() rather than the row's own instance, and the
		// edit is then logged under the report name ItemTranListReport.
		new TransactionDialog(me, controller, tran.clone()).show();
		App.getInstance().sendUserActionLog("ItemTranListReport", "onListRowPressed", "", "редактирование");
	}


	/**
	 * Обработчик долгого нажатия на строку списка.
	 * @param tran Транзакция строки, на которой выполнено нажатие.
	 */
	@Override
	public void onListRowLongPressed(Transaction tran)
	{
		String msg = getString(R.string.dialog_delete_transaction);
		// The lambda given to DeleteDialog deletes through controller.delTransaction, and the long
		// press is logged under the same report name as edits.
		new DeleteDialog<Transaction>(
				me,
				msg,
				tran,
				(Transaction t) -> controller.delTransaction(t)
		).show();
		App.getInstance().sendUserActionLog("ItemTranListReport", "onListRowLongPressed", "", "удаление");
	}


	/**
	 * Holds a pair of rows: row1 for the updated transaction and row2 for its previous version.
	 */
	private static final class UpdateToken
	{
		TransactionListReportRow row1;
		TransactionListReportRow row2;

		UpdateToken(TransactionListReportRow row1, TransactionListReportRow row2)
		{
			this.row1 = row1;
			this.row2 = row2;
		}
	}


	/**
	 * Обработчик изменений в хранилище.
	 * @param tran Обновлённая транзакция.
	 * @param previous Транзакция до обновления.
	 */
	@Override
	public void onUpdate(Transaction tran, Transaction previous)
	{
		// Builds report rows for the new and previous transaction and zips them into an
		// UpdateToken on a new thread. The main thread then decides whether the row stays in this
		// account's list.
		rxSubscribe(
				Single
					.zip(
						reportsPlugin.getTransactionListReportRow(tran),
						reportsPlugin.getTransactionListReportRow(previous),
						(TransactionListReportRow t1, TransactionListReportRow t2) ->
							new UpdateToken(t1, t2))
					.subscribeOn(Schedulers.newThread())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new SuccessSubscriber<UpdateToken>(OnErrorAction.Abort) {
						@Override
						public void onSuccess(UpdateToken tup) {
							// Membership is judged from row1's transaction. Both operands of & and
							// | are always evaluated, so getParObjId() is called even when the
							// parent type is not FinanceItem.ACCOUNT.
							final Transaction t = tup.row1.getTransaction();
							// Example: a transaction moved from this account to another whose
							// parent object is this account with type ACCOUNT gives isAcctContains
							// false and isAcctParObj true, so its row is updated. If it has no
							// link to itemId, both are false and the row is deleted.
							boolean isAcctContains = t.getAccountId().equals(itemId);
							boolean isAcctParent = t.getParObjType() == FinanceItem.ACCOUNT;
							boolean isAcctParObj = t.getParObjId().equals(itemId) & isAcctParent;
							// The row is kept and replaced when the account is the transaction's
							// account, or its parent object of type FinanceItem.ACCOUNT. Otherwise the row is
							// removed.
							if (isAcctParObj | isAcctContains) {
								// The adapter receives both the new row and the row built from the
								// previous version of the transaction.
								listAdapter.updContentRow(tup.row1, tup.row2);
							}
							else {
								// The row removed is the one built from the updated transaction,
								// row1.
								listAdapter.delContentRow(tup.row1);
							}
						}
					}));
	}


	/**
	 * Обработчик вставки объекта в БД
	 */
	@Override
	public void onInsert(Transaction incoming)
	{
	}


	/**
	 * Обработчик удаления объекта в БД
	 * @param tran Удаляемая транзакция.
	 */
	@Override
	public void onRemove(Transaction tran)
	{
		// Builds a report row from the removed transaction on a new thread and deletes it from the
		// adapter on the main thread, with no check that it belonged to this account.
		rxSubscribe(
				reportsPlugin.getTransactionListReportRow(tran)

					.subscribeOn(Schedulers.newThread())
					.observeOn(AndroidSchedulers.mainThread())

					.subscribe(new SuccessSubscriber<TransactionListReportRow>(OnErrorAction.Abort) {
						@Override
						public void onSuccess(TransactionListReportRow row) {
							listAdapter.delContentRow(row);
						}
					}));
	}


	/**
	 * Carries the formatted balance to the main thread; amount1 is the text shown in the amount1
	 * view.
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
