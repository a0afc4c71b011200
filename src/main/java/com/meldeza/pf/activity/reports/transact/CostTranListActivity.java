/*
 * Shows a report screen for one cost. A header holds the cost's icon, name, group name and
 * currency, plus two formatted amounts for the active app month, and below it is a list of the
 * cost's transactions that can be narrowed to one owner. onCreate reads the cost and person ids
 * from the intent or from saved state. onViewCreated then loads the owner filter, the header and
 * the amounts on background threads and applies them on the main thread. onUserHasFocus loads the
 * list and registers the activity with the controller's transaction observer pool, which feeds
 * onUpdate and onRemove until onDestroy. onFilter, onUpdate and onRemove each end by recomputing
 * both amounts through getCostUpdateToken with the current costId and personId.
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
import com.meldeza.pf.app.costs.Cost;
import com.meldeza.pf.app.costs.CostGroup;
import com.meldeza.pf.app.finance.FinanceItem;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.modules.BaseModule;
import com.meldeza.pf.data.controller.modules.CostModule;
import com.meldeza.pf.data.controller.plugins.FinancePlugin;
import com.meldeza.pf.data.controller.plugins.ReportsPlugin;
import com.meldeza.pf.data.models.reports.TransactionListReportRow;
import com.meldeza.pf.dialogs.help.EditTranHelpDialog;
import com.meldeza.pf.dialogs.manage.DeleteDialog;
import com.meldeza.pf.dialogs.transaction.TransactionDialog;
import com.meldeza.pf.helpers.AnimationHelper;
import com.meldeza.pf.helpers.CostHelper;
import com.meldeza.pf.helpers.FormatHelper;
import com.meldeza.pf.rx.SimpleSubscriber;
import com.meldeza.pf.rx.SuccessSubscriber;
import com.meldeza.pf.ui.widget.panels.PersonFilterPanel;

import java.util.List;
import java.util.UUID;

import rx.Observable;
import rx.Single;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CostTranListActivity extends ActivityEx
    implements ItemTransactionListReportAdapter.ListRowCallback, ContentObserver<Transaction>, PersonFilterPanel.Callback
{
    /**
     * Both extras hold UUIDs as strings; an absent key or an empty string is read back as a null
     * id in onCreate.
     */
    public static final String COST_ID_KEY = "costId";
    public static final String PERSON_ID_KEY = "personId";

    /**
     * Keeps a reference to the activity for the anonymous subscribers and lambdas below, where it
     * is passed as context, callback and pool observer.
     */
    private CostTranListActivity me;
    private MainContentController controller;
    private BaseModule baseModule;
    private CostModule costModule;
    private FinancePlugin financePlugin;
    private ReportsPlugin reportsPlugin;
    private Toolbar toolbar;
    private ImageView icon;
    private TextView itemName1;
    private TextView itemName2;
    private TextView amount1;
    private TextView amount2;
    private TextView currency1;
    private TextView currency2;
    private RecyclerView transactionList;
    private PersonFilterPanel personFilterPanel;

    private UUID costId;
    /**
     * Owner filter shared by the list query, the amount query and onUpdate; null means rows of
     * every owner are shown and the amounts are not limited to a person.
     */
    private UUID personId;
    private ItemTransactionListReportAdapter listAdapter;
    private View personFilterLayout;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        me = this;
        controller = App.getInstance().getController();
        baseModule = new BaseModule(controller);
        costModule = new CostModule(controller);
        financePlugin = new FinancePlugin(controller);
        reportsPlugin = new ReportsPlugin(controller);
        setContentView(R.layout.activity_report_cost_transaction_list);
        // Binds the header views and must follow setContentView, because it looks them up with
        // findViewById.
        onViewCreate(savedInstanceState);

        ToolbarConfig config = new ToolbarConfig();
        config.setStatusBarColor(getResources().getColor(R.color.report_tran_list_activity_statusbar_color));
        config.setBackgroundColor(getResources().getColor(R.color.report_tran_list_activity_toolbar_color));
        config.setDividerColor(getResources().getColor(R.color.report_tran_list_activity_divider_color));
        config.setTextColor(getResources().getColor(R.color.report_tran_list_activity_toolbar_text_color));
        // The action string here must match the case label in the toolbar listener, or the back
        // button does nothing.
        config.setNavButton(new ToolbarImageButton(this, "Public.ToolbarAction.Back", R.drawable.ic_btn_back_regular));
        String reportItemName = getString(R.string.report_item_name) + ": " + getString(R.string.cost);
        config.addLeftElement(new ToolbarText(this, reportItemName));
        config.setToolbarListener((ToolbarButton button) -> {
            String btnAction = button.getAction();
            switch (btnAction) {
                case "Public.ToolbarAction.Back":
                    onBackPressed();
                    return;
                default:
                    return;
            }
        });
        findViewById(R.id.info_panel).setBackgroundResource(R.color.report_tran_list_activity_info_panel_color);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setWindow(getWindow());
        toolbar.setTypeface(App.getMediumTypeface());
        toolbar.config(config);
        transactionList = (RecyclerView) findViewById(R.id.list);
        // After recreation the saved state is read instead of the intent, so a person later chosen
        // in the filter panel is kept. A missing key gives "", which becomes a null id, while a
        // non-empty malformed string makes UUID.fromString throw.
        Bundle bundle = savedInstanceState == null ? getIntent().getExtras() : savedInstanceState;
        String costIdString = (bundle == null ? "" : bundle.getString(COST_ID_KEY, ""));
        costId = costIdString.equals("") ? null : UUID.fromString(costIdString);
        String personIdString = (bundle == null ? "" : bundle.getString(PERSON_ID_KEY, ""));
        personId = personIdString.equals("") ? null : UUID.fromString(personIdString);
        // Runs last because both queries it starts read costId and personId, which are only set
        // just above.
        onViewCreated(savedInstanceState);
    }

    private void onViewCreate(Bundle savedInstanceState)
    {
        icon = (ImageView) findViewById(R.id.icon);
        itemName1 = (TextView) findViewById(R.id.item_name);
        itemName2 = (TextView) findViewById(R.id.item_name2);
        amount1 = (TextView) findViewById(R.id.amount1);
        amount2 = (TextView) findViewById(R.id.amount2);
        currency1 = (TextView) findViewById(R.id.currency1);
        currency2 = (TextView) findViewById(R.id.currency2);
        personFilterLayout = findViewById(R.id.person_filter_layout);
        personFilterPanel = (PersonFilterPanel) findViewById(R.id.person_filter);
        // The filter row starts hidden and is shown in the owners subscriber only when the cost
        // has more than one owner.
        personFilterLayout.setVisibility(View.GONE);

        transactionList = (RecyclerView) findViewById(R.id.list);

        Typeface regularTypeface = App.getRegularTypeface();
        itemName1.setTypeface(regularTypeface);
        itemName2.setTypeface(regularTypeface);
        amount1.setTypeface(regularTypeface);
        amount2.setTypeface(regularTypeface);

        Utils.setTypeface(this, R.id.label1, regularTypeface);
        Utils.setTypeface(this, R.id.label2, regularTypeface);

        Typeface currencyTypeface = App.getCurrencyTypeface();
        currency1.setTypeface(currencyTypeface);
        currency2.setTypeface(currencyTypeface);
    }

    private void onViewCreated(Bundle bundle)
    {
        // COST_CONTENT_ROW selects the adapter's cost row layout. The list stays empty until
        // onUserHasFocus supplies rows.
        listAdapter = new ItemTransactionListReportAdapter(this);
        listAdapter.setContentRowType(ItemTransactionListReportAdapter.COST_CONTENT_ROW);
        transactionList.setLayoutManager(new LinearLayoutManager(this));
        transactionList.setAdapter(listAdapter);
        // Owners are streamed one by one into the panel on a background thread. With
        // OnErrorAction.Abort, a failure goes to the subscriber's abort handling.
        reportsPlugin.getCostOwners(costId)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SimpleSubscriber<Person>(OnErrorAction.Abort)
                {
                    @Override
                    public void onNext(Person person)
                    {
                        personFilterPanel.addPerson(person);
                    }

                    @Override
                    public void onCompleted()
                    {
                        // The saved or passed owner is preselected before the callback is
                        // attached, so the panel cannot call onFilter for this restore.
                        if (personId != null)
                            personFilterPanel.filter(personId);
                        personFilterPanel.setCallback(me);
                        // For example, a cost with a single owner yields a count of 1 and keeps
                        // the filter row hidden.
                        if (personFilterPanel.getCount() > 1)
                            personFilterLayout.setVisibility(View.VISIBLE);
                    }
                });

        // The group lookup needs the cost's group id, so flatMap waits for the cost and then zips
        // it with its group into one pair for the header update.
        controller.getCost(costId)
                .subscribeOn(Schedulers.newThread())
                .flatMap(cost -> Single.just(cost)
                        .zipWith(costModule.getCostGroup(cost.getCostGroupId()), (cost1, group) -> new Pair<>(cost1, group)))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(costPair -> {
                    Cost cost = costPair.first;
                    CostGroup costGroup = costPair.second;
                    // A null group leaves the second name line empty instead of failing.
                    String itemName2Text = (Utils.isNull(costGroup) ? "" : costGroup.getName());
                    icon.setImageResource(CostHelper.getInstance().getCostIconById(cost.getIconId()).getResId());
                    itemName1.setText(cost.getName());
                    itemName2.setText(itemName2Text);
                    // Both amount labels share the cost's currency symbol, since both amounts
                    // belong to the same cost.
                    currency1.setText(Currency.get(cost.getCurId()).getSymbol());
                    currency2.setText(Currency.get(cost.getCurId()).getSymbol());
                })
                .observeOn(Schedulers.newThread())
                .flatMap(cost -> getCostUpdateToken(costId, personId))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SuccessSubscriber<UpdateAmountToken>(OnErrorAction.Abort)
                {
                    @Override
                    public void onSuccess(UpdateAmountToken updateAmountToken)
                    {
                        amount1.setText(updateAmountToken.amount1);
                        amount2.setText(updateAmountToken.amount2);
                    }
                });
    }

    @Override
    protected void onUserHasFocus()
    {
        super.onUserHasFocus();
        // Each visit to the screen rebuilds the whole list, turning every transaction of the cost
        // into a report row one at a time.
        Observable<TransactionListReportRow> transactions =
                reportsPlugin.getCostTransactionsUnsafe(costId)
                        .flatMapSingle(transaction -> reportsPlugin.getTransactionListReportRow(transaction));
        // When an owner is selected, only rows whose item owner has that id are kept; with a null
        // personId every row passes.
        if(personId != null)
            transactions =  transactions.filter(transactionListReportRow -> transactionListReportRow.getItemOwner().getId().equals(personId));

        // The rows are collected into one list so the adapter receives a single replacement. A
        // cost with no transactions gives an empty list.
        transactions.toList()
                .toSingle()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SuccessSubscriber<List<TransactionListReportRow>>(OnErrorAction.Abort)
                {
                    @Override
                    public void onSuccess(List<TransactionListReportRow> list)
                    {
                        // The adapter content is replaced and the activity registered in the pool
                        // only inside the fade callback, so updates start once the adapter holds
                        // the rows they change.
                        AnimationHelper.fadeInContent(transactionList, () -> {
                            listAdapter.setContentList(list);
                            controller.getTransactObserverPool().add(me); // Подписываемся на обновление транзакций
                        });

                        HelpPreferences prefs = new HelpPreferences(me);
                        // The edit help dialog appears at most once across launches, and only when
                        // there is at least one row to edit. The flag is stored right after
                        // showing it.
                        if(!prefs.isEditTranHelpShown() && list.size() > 0)
                        {
                            new EditTranHelpDialog(me).show();
                            prefs.setEditTranHelpShown(true);
                        }
                    }
                });
    }

    @Override
    protected void onDestroy()
    {
        controller.getTransactObserverPool().remove(me); //Отписываемся от обновления транзакций
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // Assumes costId is non-null. A null personId is saved as "", which onCreate maps back to
        // null.
        savedInstanceState.putString(COST_ID_KEY, costId.toString());
        savedInstanceState.putString(PERSON_ID_KEY, (personId == null ? "" : personId.toString()));
    }

    @Override
    public void finish()
    {
        super.finish();
        // The closing animation applies to every finish, including the toolbar back action.
        overridePendingTransition(R.anim.on_top_activity_close_enter, R.anim.on_top_activity_close_exit);
    }

    /**
     * Computes the fact amount (amount1) and plan amount (amount2) of the cost for the year and
     * month of the active app date, limited to personId when it is non-null. The work runs inside
     * map, so it runs on the thread that emits; callers switch to a background thread first.
     */
    private Single<UpdateAmountToken> getCostUpdateToken(UUID costId, UUID personId)
    {
        return Single.just(new Pair<>(costId, personId))
                .map(pair -> {
                    Date now = baseModule.getActiveAppDate();
                    Amount factAmount = reportsPlugin.getCostFactAmount(pair.first,  now.getYear(),  now.getMonth(), pair.second);
                    Amount planAmount = reportsPlugin.getCostPlanAmount(pair.first,  now.getYear(),  now.getMonth(), pair.second);
                    // Only the first value of each Amount, getValue(0), is shown. It is formatted
                    // with the format registered as "BaseCurrencyFormat".
                    String factText = FormatHelper.get("BaseCurrencyFormat").format(factAmount.getValue(0));
                    String planText = FormatHelper.get("BaseCurrencyFormat").format(planAmount.getValue(0));
                    return new UpdateAmountToken(factText, planText);
                });
    }


    @Override
    public void onFilter(Person person)
    {
        // A null person clears the filter, so the list and amounts below cover every owner again.
        personId = Utils.isNull(person) ? null : person.getId();

        // Uses the same row pipeline as onUserHasFocus. Here the list is swapped with
        // fadeReplaceContent and the amounts are refreshed, because they depend on the new
        // personId.
        Observable<TransactionListReportRow> transactions =
                reportsPlugin.getCostTransactionsUnsafe(costId)
                        .flatMapSingle(transaction -> reportsPlugin.getTransactionListReportRow(transaction));
        if(personId != null)
            transactions =  transactions.filter(transactionListReportRow -> transactionListReportRow.getItemOwner().getId().equals(personId));

        transactions.toList()
                .toSingle()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess((List<TransactionListReportRow> list) ->
                        AnimationHelper.fadeReplaceContent(transactionList, () -> listAdapter.setContentList(list)))
                .observeOn(Schedulers.newThread())
                .flatMap(cost -> getCostUpdateToken(costId, personId))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SuccessSubscriber<UpdateAmountToken>(OnErrorAction.Abort)
                {
                    @Override
                    public void onSuccess(UpdateAmountToken updateAmountToken)
                    {
                        amount1.setText(updateAmountToken.amount1);
                        amount2.setText(updateAmountToken.amount2);
                    }
                });
    }

    @Override
    public void onListRowPressed(Transaction tran)
    {
        // The dialog gets tran.clone(), not the instance held by the list row.
        new TransactionDialog(me, controller, tran.clone()).show();
        App.getInstance().sendUserActionLog("ItemTranListReport", "onListRowPressed", "", "редактирование");
    }

    @Override
    public void onListRowLongPressed(Transaction tran)
    {
        String title = getString(R.string.dialog_delete_transaction);
        // The transaction is deleted only if the dialog's confirm callback runs. This handler does
        // not change the list.
        new DeleteDialog<Transaction>(me, title, tran, tran1 -> {
            controller.delTransaction(tran1);
        }).show();
        App.getInstance().sendUserActionLog("ItemTranListReport", "onListRowLongPressed", "", "удаление");
    }

    /**
     * Holds the report rows built for the updated transaction (row1) and its previous version
     * (row2) in onUpdate.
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
     * Carries the two formatted strings from getCostUpdateToken to the header: amount1 is the fact
     * text and amount2 the plan text.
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

    /**
     * Called through the observer pool. Rows for the new and previous versions are built in
     * parallel and zipped, and the decision below uses only the new version's row.
     */
    @Override
    public void onUpdate(Transaction tran, Transaction previous)
    {

        Single.zip(
                reportsPlugin.getTransactionListReportRow(tran),
                reportsPlugin.getTransactionListReportRow(previous),
                (row1, row2) -> new UpdateToken(row1, row2))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(updateToken -> {
                    Transaction transaction = updateToken.row1.getTransaction();
                    Cost cost = updateToken.row1.getCost();
                    Person owner = updateToken.row1.getItemOwner();
                    // A row is kept only if the updated transaction still belongs to a cost whose
                    // id is costId. For example, moving a transaction to another cost takes the
                    // else branch and removes its row.
                    if(transaction.getParObjType() == FinanceItem.COST && cost.getId().equals(costId))
                    {
                        if (personId == null)
                        {
                            // With no owner filter, the old row is replaced by the new one; how
                            // the adapter matches row2 is up to updContentRow.
                            listAdapter.updContentRow(updateToken.row1, updateToken.row2);
                        } else if (personId.equals(owner.getId()))
                        {
                            listAdapter.updContentRow(updateToken.row1, updateToken.row2);
                        } else
                        {
                            // The transaction still belongs to this cost but now has a different
                            // owner than the filter, so it leaves the filtered list.
                            listAdapter.delContentRow(updateToken.row1);
                        }
                    } else
                        listAdapter.delContentRow(updateToken.row1);
                })
                .observeOn(Schedulers.newThread())
                .flatMap(token -> getCostUpdateToken(costId, personId))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SuccessSubscriber<UpdateAmountToken>(OnErrorAction.Abort)
                {
                    @Override
                    public void onSuccess(UpdateAmountToken updateAmountToken)
                    {
                        amount1.setText(updateAmountToken.amount1);
                        amount2.setText(updateAmountToken.amount2);
                    }
                });
    }

    /**
     * A row is built from the removed transaction so the adapter can find and drop it, and then
     * both amounts are recomputed.
     */
    @Override
    public void onRemove(Transaction tran)
    {
        reportsPlugin.getTransactionListReportRow(tran)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(row -> {
                    listAdapter.delContentRow(row);
                })
                .observeOn(Schedulers.newThread())
                .flatMap(token -> getCostUpdateToken(costId, personId))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SuccessSubscriber<UpdateAmountToken>(OnErrorAction.Abort)
                {
                    @Override
                    public void onSuccess(UpdateAmountToken updateAmountToken)
                    {
                        amount1.setText(updateAmountToken.amount1);
                        amount2.setText(updateAmountToken.amount2);
                    }
                });
    }

    @Override
    public void onInsert(Transaction tran) {}
}
