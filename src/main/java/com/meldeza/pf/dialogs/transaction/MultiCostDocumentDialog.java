/*
 * A dialog for viewing and editing one finance document that is split into several cost items,
 * each tied to a cost and a person. The constructor builds the helper objects and the toolbar.
 * onCreate inflates the layout and binds the views, then starts an asynchronous load that fills
 * the header and the item list. Adapter callbacks and the picker dialogs keep the shared document,
 * curId and remItemsSet fields in step with the screen. The complete button either adds a new
 * document or updates an existing one, passing the items removed since loading.
 */
package com.meldeza.pf.dialogs.transaction;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.meldeza.common.Utils;
import com.meldeza.common.base.Date;
import com.meldeza.common.ui.UI;
import com.meldeza.common.ui.widgetsex.toolbar.Toolbar;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarConfig;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarConfigFactory;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarImageButton;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarStyle;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarText;
import com.meldeza.pf.App;
import com.meldeza.pf.OnErrorAction;
import com.meldeza.pf.R;
import com.meldeza.pf.app.Currency;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.costs.Cost;
import com.meldeza.pf.app.costs.CostGroup;
import com.meldeza.pf.app.finance.Account;
import com.meldeza.pf.app.finance.FinanceDocument;
import com.meldeza.pf.app.finance.FinanceDocumentItem;
import com.meldeza.pf.app.finance.PersonCost;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.modules.CostModule;
import com.meldeza.pf.data.controller.plugins.FinDocumentPlugin;
import com.meldeza.pf.data.models.finance.FinanceDocumentItemRow;
import com.meldeza.pf.data.models.finance.FinanceDocumentModel;
import com.meldeza.pf.dialogs.DatePickerDialog;
import com.meldeza.pf.dialogs.KeyboardDialog;
import com.meldeza.pf.dialogs.abs.DialogEx;
import com.meldeza.pf.dialogs.finance.account.PersonaAccountListDialog;
import com.meldeza.pf.dialogs.manage.DeleteDialog;
import com.meldeza.pf.dialogs.workflow.cost.GetPersonCostDialog;
import com.meldeza.pf.helpers.AccountHelper;
import com.meldeza.pf.helpers.FormatHelper;
import com.meldeza.pf.images.ImageCache;
import com.meldeza.pf.rx.SuccessSubscriber;
import com.meldeza.pf.ui.widget.text.CurTextView;

import java.math.BigDecimal;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import rx.Observable;
import rx.Single;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The dialog is the click listener for its own buttons and the callback for its list adapter, so
 * every user action arrives through the methods below.
 */
public class MultiCostDocumentDialog extends DialogEx implements View.OnClickListener, MultiCostDocumentListAdapter.Callback {

    private RecyclerView docItemList;

    private UUID documentId;
    private FinanceDocument document;
    private MultiCostDocumentListAdapter itemListAdapter;
    private CurTextView accountBalance;
    private ImageView accountIcon;
    private TextView accountName;
    private ImageView accountOwnerPhoto;
    private CurTextView totalAmount;
    private CurTextView restAmount;
    private TextView date;
    /**
     * Currency id of the loaded document, copied in cfgDocumentTitleByModel and passed to the
     * account and cost pickers; it holds zero until the load has finished.
     */
    private int curId;

    private FinDocumentPlugin finDocumentPlugin;
    private ToolbarConfig toolbarConfig;
    private CostModule costModule;
    private final Format dateFormat;
    private MainContentController controller;

    /**
     * Collects items taken out of the list, either by the load-time filter or by a long-click
     * delete. save drops entries with a null id before an update, so only stored items are passed
     * for removal.
     */
    private Set<FinanceDocumentItem> remItemsSet = new HashSet<>();

    public MultiCostDocumentDialog(@NonNull final Context context, MainContentController controller, UUID documentId) {
        super(context, R.style.BaseDialogTheme);

        this.documentId = documentId;
        this.controller = controller;
        costModule = new CostModule(controller);
        finDocumentPlugin = new FinDocumentPlugin(controller);
        // Used only on the main thread (header setup, date picker), which matters because
        // SimpleDateFormat is not thread-safe.
        dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());

        toolbarConfig = ToolbarConfigFactory.get(context, ToolbarStyle.DEFAULT);
        toolbarConfig.setNavButton(new ToolbarImageButton(context, "Public.ToolbarAction.Back", R.drawable.ic_btn_back_regular));
        toolbarConfig.addLeftElement(new ToolbarText(context, context.getString(R.string.multy_transaction_dialog_title)));
        // Only the back action is handled; any other toolbar action falls through and does
        // nothing.
        toolbarConfig.setToolbarListener((btn) -> {
            switch (btn.getAction()) {
                case "Public.ToolbarAction.Back":
                    dismiss();
                    break;
            }
        });
    }

    /**
     * True when docType is 1 or 4. The non-short-circuit | evaluates both sides but gives the same
     * result as ||. The document must be non-null, which holds only once the load has set the
     * document field.
     */
    private boolean isSmsDocument(FinanceDocument financeDocument) {
        return (financeDocument.getDocType() == 1)
                | (financeDocument.getDocType() == 4);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_transaction_multi_items);

        // Views must be bound before onViewCreated, because the load pipeline writes into them
        // from cfgDocumentTitleByModel.
        onCreateView(savedInstanceState);

        // Тулбар
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setWindow(getWindow());
        toolbar.setTypeface(App.getMediumTypeface());
        toolbar.config(toolbarConfig);

        onViewCreated(savedInstanceState);
    }

    private void onCreateView(final Bundle savedInstanceState) {
        // Получаем форму списка и настраиваем
        docItemList = (RecyclerView) findViewById(R.id.tran_list);
        docItemList.setLayoutManager(new LinearLayoutManager(getContext()));
        itemListAdapter = new MultiCostDocumentListAdapter();
        itemListAdapter.setAdapterCallback(this);
        docItemList.setAdapter(itemListAdapter);

        //Получаем заголовок
        accountName = (TextView) findViewById(R.id.account_name);
        accountBalance = (CurTextView) findViewById(R.id.account_balance);
        accountIcon = (ImageView) findViewById(R.id.account_icon);
        accountOwnerPhoto = (ImageView) findViewById(R.id.account_owner_photo);
        totalAmount = (CurTextView) findViewById(R.id.total_amount);
        restAmount = (CurTextView) findViewById(R.id.rest_amount);
        date = (TextView) findViewById(R.id.date);

        // Получаем кнопки
        View.OnClickListener listener = this;
        // The fab, the date label, the account header and the complete button all route to
        // onClick, which dispatches on the view id.
        findViewById(R.id.fab_new_item).setOnClickListener(listener);

        Typeface typeface = App.getRegularTypeface();
        accountName.setTypeface(typeface);
        accountBalance.setTypeface(typeface);
        totalAmount.setTypeface(typeface);
        restAmount.setTypeface(typeface);
        date.setTypeface(typeface);

        // All three amount views share the same currency-with-cents format; their currency symbol
        // is set later together with each value.
        totalAmount.setAmountFormat(FormatHelper.get("CurrencyWithCentFormat"));
        restAmount.setAmountFormat(FormatHelper.get("CurrencyWithCentFormat"));
        accountBalance.setAmountFormat(FormatHelper.get("CurrencyWithCentFormat"));

        Utils.setTypeface(this, R.id.total_amount_label, typeface);
        Utils.setTypeface(this, R.id.rest_amount_label, typeface);
        Utils.setTypeface(this, R.id.date_label, typeface);
        Utils.setTypeface(this, R.id.btn_complete_label, typeface);

        date.setOnClickListener(listener);
        findViewById(R.id.account_layout).setOnClickListener(listener);
        findViewById(R.id.btn_complete).setOnClickListener(listener);
    }

    private void onViewCreated(Bundle savedInstanceState) {

        // Loads the model on a new thread, then switches to the main thread so the filter and
        // header setup can touch the views. It switches back to a new thread to build one row per
        // item and collects the rows on the main thread. flatMapSingle merges results as they
        // complete, so the collected list follows completion order. An empty item list still
        // completes and produces an empty list for the adapter.
        finDocumentPlugin.getFinanceDocumentModel(documentId)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMapObservable(docModel -> {
                    // With no stored document, a blank one is built: docType 0, direction 1, the
                    // default currency, today's date, and zero total and rest. save later branches
                    // on this document's getId().
                    if (docModel.getDocument() == null) {
                        FinanceDocument doc = new FinanceDocument();
                        doc.setDocType(0);
                        doc.setDirection(1);
                        doc.setCurId(controller.getDefaultCurrency());
                        doc.setDate(Date.today());
                        doc.setTotal(BigDecimal.ZERO);
                        doc.setRestAmount(BigDecimal.ZERO);
                        docModel.setDocument(doc);
                    }
                    List<FinanceDocumentItem> docItemList = docModel.getDocumentItems();
                    // For docType 1 or 4, only items of type 3 with a non-null itemId stay. Every
                    // other item is removed through the iterator and remembered in remItemsSet, so
                    // a later update removes it from storage. The second check only runs for type
                    // 3 items, so remove is never called twice for the same element.
                    if (isSmsDocument(docModel.getDocument())) {
                        Iterator<FinanceDocumentItem> iter = docItemList.iterator();
                        while (iter.hasNext()) {
                            FinanceDocumentItem docItem = iter.next();
                            if (docItem.getItemType() != 3) {
                                remItemsSet.add(docItem);
                                iter.remove();
                            }
                            if (docItem.getItemType() == 3) {
                                if (docItem.getItemId() == null) {
                                    remItemsSet.add(docItem);
                                    iter.remove();
                                }
                            }
                        }
                    }
                    // Writes the filtered list back, because cfgDocumentTitleByModel sums the
                    // model's items to compute the rest amount.
                    docModel.setDocumentItems(docItemList);
                    cfgDocumentTitleByModel(docModel);
                    return Observable.from(docItemList);
                })
                .observeOn(Schedulers.newThread())
                .flatMapSingle(docItem -> finDocumentPlugin.getFinanceDocumentItemRow(docItem))
                .toList()
                .toSingle()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SuccessSubscriber<List<FinanceDocumentItemRow>>(OnErrorAction.Abort) {

                    @Override
                    public void onSuccess(List<FinanceDocumentItemRow> value) {
                        itemListAdapter.setDocumentItemsList(value);
                    }
                });
    }

    @Override
    protected void onUserHasFocus() {
        super.onUserHasFocus();
    }

    /**
     * Sets the document and curId fields that every later handler relies on. It fills the account
     * and owner header only when these are present, then shows the date, total and rest.
     */
    private void cfgDocumentTitleByModel(FinanceDocumentModel docModel) {

        document = docModel.getDocument();
        curId = document.getCurId();

        Account account = docModel.getAccount();
        if (account != null) {
            accountIcon.setImageResource(AccountHelper.getInstance().getIconById(account.getIconId()).getResId());
            accountName.setText(account.getDisplayName());
            accountBalance.setText(account.getCurBalance().getValue(0), Currency.get(account.getCurId()).getSymbol());
        }

        Person accountOwner = docModel.getAccountOwner();
        if (accountOwner != null) {
            accountOwnerPhoto.setImageBitmap(ImageCache.getInstance().getRoundBitmap(accountOwner.getPhotoUri()));
        }

        date.setText(dateFormat.format(document.getDate().toJavaDate()));

        // For docType 1 or 4, the account and date are locked and the rest is recomputed as total
        // minus the item totals. For example, a total of 100 with items of 30 and 45 gives a rest
        // of 25.
        if (isSmsDocument(document)) {
            // This works because it runs after onCreateView; setOnClickListener there had made
            // these views clickable, and this call turns that off.
            findViewById(R.id.account_layout).setClickable(false);
            date.setClickable(false);

            List<FinanceDocumentItem> documentItemList = docModel.getDocumentItems();
            BigDecimal restAmount = document.getTotal();
            for (FinanceDocumentItem item : documentItemList) {
                restAmount = restAmount.subtract(item.getTotal());
            }
            document.setRestAmount(restAmount);
        }

        // document data
        totalAmount.setText(document.getTotal(), Currency.get(curId).getSymbol());
        restAmount.setText(document.getRestAmount(), Currency.get(curId).getSymbol());
    }

    /**
     * Bundles the chosen cost and person into the single value that starts the
     * addDocumentItemInner chain.
     */
    private class CreateItemRowHolder {
        Cost cost;
        Person person;

        CreateItemRowHolder(Cost cost, Person person) {
            this.cost = cost;
            this.person = person;
        }
    }

    /**
     * On a background thread, finds or creates the PersonCost for the cost and person ids, turns
     * it into a document item and builds its row. The row is then added on the main thread.
     */
    private void addDocumentItemInner(Cost cost, Person person) {
        Single.just(new CreateItemRowHolder(cost, person))
                .subscribeOn(Schedulers.newThread())
                .map((holder) -> {
                    PersonCost costPerson = costModule.getOrCreatePersonCost(holder.cost.getId(), holder.person.getId());
                    return finDocumentPlugin.obtainFrom(costPerson);
                })
                .flatMap((item) -> finDocumentPlugin.getFinanceDocumentItemRow(item))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SuccessSubscriber<FinanceDocumentItemRow>(OnErrorAction.Abort) {
                    @Override
                    public void onSuccess(FinanceDocumentItemRow value) {
                        // For docType 1 or 4, the new row takes the whole remaining amount and the
                        // rest drops to zero. For example, a rest of 25 makes the new row 25 and
                        // the rest label shows 0.
                        if (isSmsDocument(document)) {
                            value.updTotal(document.getRestAmount());
                            document.setRestAmount(BigDecimal.ZERO);
                            restAmount.setAmountTextOnly(BigDecimal.ZERO);
                        }
                        // The adapter returns the position of the inserted row, and the list
                        // scrolls there so the new item is visible.
                        int position = itemListAdapter.addDocumentItemRowToList(value);
                        docItemList.scrollToPosition(position);
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btn_complete:
                // A failed check leaves the dialog open; validated has already shown the reason.
                if (validated()) {
                    save();
                    dismiss();
                }
                break;

            case R.id.fab_new_item:
                UI.btnClick(() -> addDocumentItem());
                break;

            case R.id.account_layout:
                UI.safeClick(() -> {
                    // The chosen account updates the header and the document's account id in
                    // memory only; nothing is stored until save.
                    PersonaAccountListDialog dlgAccount = new PersonaAccountListDialog(getContext(), controller,
                            null, false, new PersonaAccountListDialog.Callback() {
                        @Override
                        public void onPersonAccountSelect(@NonNull Person person, @NonNull Account account, final boolean created) {

                            accountOwnerPhoto.setImageBitmap(ImageCache.getInstance().getRoundBitmap(person.getPhotoUri()));
                            accountIcon.setImageResource(AccountHelper.getInstance().getIconById(account.getIconId()).getResId());
                            accountBalance.setText(account.getCurBalance().getValue(0), Currency.get(account.getCurId()).getSymbol());
                            accountName.setText(account.getDisplayName());
                            document.setAccountId(account.getId());
                        }
                    });
                    dlgAccount.setCurId(curId);
                    dlgAccount.show();
                });
                break;

            case R.id.date:
                UI.safeClick(() -> {
                    // The picker always opens on today's date, not on the document's current date.
                    // For docType 1 or 4 it cannot be reached, because the date view is not
                    // clickable.
                    new DatePickerDialog(
                            getContext(),
                            getContext().getString(R.string.date),
                            Date.today(),
                            new DatePickerDialog.DialogListener() {

                                public void onSelect(Date selected) {
                                    document.setDate(selected);
                                    date.setText(dateFormat.format(selected.toJavaDate()));
                                }
                            }).show();
                });
                break;
        }
    }

    /**
     * Plain row clicks are ignored; only long clicks and amount clicks act on an item.
     */
    @Override
    public void onListRowClick(FinanceDocumentItem docItem) {

    }

    /**
     * After confirmation, the item leaves the adapter and goes into remItemsSet; save later drops
     * it from that set if it was never stored.
     */
    @Override
    public void onListRowLongClick(FinanceDocumentItem docItem) {
        Context context = getContext();
        String message = context.getString(R.string.dialog_delete_bill_item);
        DeleteDialog<FinanceDocumentItem> delDialog = new DeleteDialog<>(context, message, docItem, item -> {
            itemListAdapter.delItemFromList(item);
            remItemsSet.add(item);
        });
        delDialog.show();
    }

    @Override
    public void onItemListChanged(BigDecimal amount) {
        if (isSmsDocument(document)) {
            document.setRestAmount(document.getTotal().subtract(amount));
        } else {
            document.setTotal(amount);
            document.setRestAmount(BigDecimal.ZERO);
        }
        totalAmount.setAmountTextOnly(document.getTotal());
        restAmount.setAmountTextOnly(document.getRestAmount());
    }

    @Override
    public void onListRowAmountClick(FinanceDocumentItem docItem) {
        // The keypad starts at the item's current total. On completion the item object is changed
        // in place, its row is rebuilt on a background thread, and the adapter replaces the row on
        // the main thread.
        new KeyboardDialog(getContext(), docItem.getTotal(), new KeyboardDialog.Callback() {
            @Override
            public void onComplete(BigDecimal newValue) {
                docItem.setTotal(newValue);
                finDocumentPlugin.getFinanceDocumentItemRow(docItem)
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SuccessSubscriber<FinanceDocumentItemRow>(OnErrorAction.Abort) {
                            @Override
                            public void onSuccess(FinanceDocumentItemRow itemRow) {
                                itemListAdapter.updItemInList(itemRow);
                            }
                        });
            }
        }).show();
    }

    @Override
    public void onCreateRowClick() {
        GetPersonCostDialog dialog = new GetPersonCostDialog(getContext(), controller, new GetPersonCostDialog.Callback() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onPersonCostSelect(CostGroup costGroup, Cost cost, Person person) {
                addDocumentItemInner(cost, person);
            }
        });
        dialog.setCurId(curId);
        dialog.show();
    }

    /**
     * Opened by the floating add button; a cancelled picker adds nothing.
     */
    private void addDocumentItem() {
        GetPersonCostDialog dlgCost = new GetPersonCostDialog(getContext(), controller, new GetPersonCostDialog.Callback() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onPersonCostSelect(CostGroup costGroup, Cost cost, Person person) {
                addDocumentItemInner(cost, person);
            }
        });
        dlgCost.setCurId(curId);
        dlgCost.show();
    }

    /**
     * The only check is that an account is set; a document with no account shows a short toast and
     * is not saved.
     */
    private boolean validated() {
        boolean ret = true;

        Context context = getContext();
        UUID accId = document.getAccountId();

        if (accId == null) {
            String message = "ПРОВЕРКА. НЕТ СЧЕТА";
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            ret = false;
        }

        return ret;
    }

    /**
     * A document with a null id is added together with the adapter's current items. Otherwise it
     * is updated with those items and the set of removed items. In both branches a docType 1 or 4
     * document is saved with direction 1.
     */
    private void save() {
        if (document.getId() == null) {

            if (isSmsDocument(document)) {
                document.setDirection(1);
            }

            Set<FinanceDocumentItem> docItems = itemListAdapter.getCurrentItems();
            finDocumentPlugin.addMultiItemsDocument(document, docItems);

        } else {
            if (isSmsDocument(document)) {
                document.setDirection(1);
            }

            // Удаляем только элементы, уже сохранённые в базе
            Iterator<FinanceDocumentItem> iter = remItemsSet.iterator();
            while (iter.hasNext()) {
                FinanceDocumentItem oldDocItem = iter.next();
                if (oldDocItem.getId() == null) {
                    iter.remove();
                }
            }

            // docType 1 is rewritten to 4 only on update. Both values satisfy isSmsDocument, so
            // the dialog's behaviour does not change after this step.
            if (document.getDocType() == 1) {
                document.setDocType(4);
            }

            finDocumentPlugin.updMultiItemsDocument(document, itemListAdapter.getCurrentItems(), remItemsSet);
        }
    }


}
