/*
 * Shows the list of bills with a toolbar and a RecyclerView backed by BillListAdapter. Whenever
 * onUserHasFocus runs, finance documents of type 0 are fetched through FinDocumentPlugin on a new
 * thread. Each document is turned into a FinanceDocumentRow, and the collected list goes to the
 * adapter on the main thread. Tapping a row opens MultiCostDocumentDialog with that document's id,
 * and the floating button opens the same dialog with a null id.
 */
package com.meldeza.pf.activity.finance;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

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
import com.meldeza.pf.activity.abs.ActivityEx;
import com.meldeza.pf.activity.finance.adapters.BillListAdapter;
import com.meldeza.pf.app.finance.FinanceDocument;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.plugins.FinDocumentPlugin;
import com.meldeza.pf.data.models.finance.FinanceDocumentRow;
import com.meldeza.pf.dialogs.transaction.MultiCostDocumentDialog;
import com.meldeza.pf.rx.SuccessSubscriber;

import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Страница "Список чеков".
 *
 */
public class BillListActivity extends ActivityEx implements View.OnClickListener {
    private RecyclerView list;
    private MainContentController controller;
    private BillListAdapter billListAdapter;
    /**
     * Holds this activity so the anonymous adapter callback can pass it to the dialog, since a
     * bare this there would refer to the callback.
     */
    private BillListActivity me;
    private FinDocumentPlugin finDocumentPlugin;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        me = this;
        controller = App.getInstance().getController();
        finDocumentPlugin = new FinDocumentPlugin(controller);

        setContentView(R.layout.activity_finance_documents_list);
        // The view lookups must come before onViewCreated, because that method uses the list field
        // set here.
        onViewCreate(savedInstanceState);

        ToolbarConfig config = ToolbarConfigFactory.get(this, ToolbarStyle.DEFAULT);
        // The action string given to the back button is the key the toolbar listener below matches
        // on.
        config.setNavButton(new ToolbarImageButton(this, "Public.ToolbarAction.Back", R.drawable.ic_btn_back_regular));

        config.addLeftElement(new ToolbarText(this, "Список чеков"));
        // Only the back action is handled; any other action string falls through the switch with
        // no effect.
        config.setToolbarListener(b -> {
            switch (b.getAction()) {
                case "Public.ToolbarAction.Back":
                    onBackPressed();
                    break;
            }
        });
        Toolbar bar = findViewById(R.id.toolbar);
        bar.setWindow(getWindow());
        bar.setTypeface(App.getMediumTypeface());
        bar.config(config);

        onViewCreated(savedInstanceState);

    }

    private void onViewCreate(Bundle savedInstanceState) {
        list = findViewById(R.id.list);
        findViewById(R.id.fab_new_item).setOnClickListener(this);
    }

    private void onViewCreated(Bundle savedInstanceState) {
        list.setLayoutManager(new LinearLayoutManager(this));
        billListAdapter = new BillListAdapter();
        billListAdapter.setCallback(new BillListAdapter.ListRowCallback() {
            @Override
            public void onListRowPressed(FinanceDocument doc) {
                // Passes the tapped row's document id to the dialog, wrapped in UI.btnClick.
                UI.btnClick(() -> new MultiCostDocumentDialog(me, controller, doc.getId()).show());
            }

            // A long press is deliberately ignored.
            @Override
            public void onListRowLongPressed(FinanceDocument doc) {
            }
        });
        list.setAdapter(billListAdapter);
    }

    @Override
    protected void onUserHasFocus() {
        super.onUserHasFocus();

        // Runs on every focus gain, so the list is rebuilt each time rather than once in onCreate.
        // toList().toSingle() gathers every converted row into one list; if there are no
        // documents, the adapter receives an empty list.
        finDocumentPlugin.getFinanceDocumentsByType(0)
                .subscribeOn(Schedulers.newThread()) // всю работу выполнить в новом потоке
                .flatMapSingle(financeDocument -> finDocumentPlugin.getFinanceDocumentRow(financeDocument)) // все документы переделывает в строки
                .toList().toSingle()
                .observeOn(AndroidSchedulers.mainThread()) // шлем результат в основной поток
                .subscribe(new SuccessSubscriber<List<FinanceDocumentRow>>(OnErrorAction.Abort) {
                    @Override
                    public void onSuccess(List<FinanceDocumentRow> list) {
                        // Hands the full list of rows to the adapter on the main thread.
                        billListAdapter.setFinDocumentList(list);
                    }
                });
    }

    @Override
    public void finish() {
        super.finish();
        // Same close animation as the other on-top screens, applied after super.finish().
        overridePendingTransition(R.anim.on_top_activity_close_enter, R.anim.on_top_activity_close_exit);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fab_new_item:
                // Unlike a row tap, this passes null as the document id, so no existing document
                // is given to the dialog.
                UI.btnClick(() -> new MultiCostDocumentDialog(me, controller, null).show());
                break;
        }

    }
}
