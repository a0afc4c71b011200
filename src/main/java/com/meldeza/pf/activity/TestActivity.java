/*
 * Debug screen whose buttons all go to one onClick, which switches on the view id. Most buttons
 * load one record by a fixed UUID through the shared controller on a new thread, then open that
 * record's dialog on the main thread through a SuccessSubscriber. The others start
 * UtilityBackgroundService directly, open a transaction dialog for an in-memory transaction, or
 * request report data and send it with the web client.
 */
package com.meldeza.pf.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.meldeza.common.base.Date;
import com.meldeza.pf.App;
import com.meldeza.pf.OnErrorAction;
import com.meldeza.pf.R;
import com.meldeza.pf.app.Transaction;
import com.meldeza.pf.app.costs.Cost;
import com.meldeza.pf.app.finance.Account;
import com.meldeza.pf.app.finance.Credit;
import com.meldeza.pf.app.finance.Income;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.modules.TransactionModule;
import com.meldeza.pf.data.controller.plugins.FinancePlugin;
import com.meldeza.pf.data.controller.plugins.ReportsPlugin;
import com.meldeza.pf.dialogs.edit.account.AccountEditDialog;
import com.meldeza.pf.dialogs.edit.cost.CostEditDialog;
import com.meldeza.pf.dialogs.edit.credit.CreditEditDialog;
import com.meldeza.pf.dialogs.edit.income.IncomeEditDialog;
import com.meldeza.pf.dialogs.finance.AccountActionDialog;
import com.meldeza.pf.dialogs.transaction.TransactionDialog;
import com.meldeza.pf.dialogs.transaction.TransactionV2Dialog;
import com.meldeza.pf.rx.SuccessSubscriber;
import com.meldeza.pf.services.UtilityBackgroundService;
import com.meldeza.sws.WebClient;
import com.meldeza.sws.common.ServerResponse;

import java.math.BigDecimal;
import java.util.UUID;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class TestActivity extends Activity implements View.OnClickListener {
    /**
     * Reference to this activity, passed as the Context to dialogs built inside subscriber
     * callbacks.
     */
    private TestActivity me;
    private MainContentController controller;
    private final static String SUBSCRIPTION_TEST1 = "subscription_test1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        me = this;
        controller = App.getInstance().getController();
        setContentView(R.layout.activity_test_layout);

        // Every id here must exist in activity_test_layout. findViewById returns null for a
        // missing one, and setOnClickListener would then throw in onCreate.
        final int[] clickableIds = {
                R.id.btn_transaction_dialog,
                R.id.btn_account_action_dialog,

                R.id.button2,
                R.id.button3,
                R.id.button4,
                R.id.button6,
                R.id.button7,
                R.id.button8,
                R.id.button9,
        };

        for (int clickableId : clickableIds) {
            findViewById(clickableId).setOnClickListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {

        // Buttons not in clickableIds never reach this method. A registered id with no case does
        // nothing.
        switch (view.getId()) {

            case R.id.btn_transaction_dialog:
                // The module is built per click from the shared controller.
                TransactionModule data = new TransactionModule(controller);

                UUID transactionId = UUID.fromString("f423e495-b970-4518-be93-610f5597da05");

               // The record loads off the main thread; openTransactionDialog runs on the main
               // thread after a successful load.
               data
                .getTransaction(transactionId)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SuccessSubscriber<Transaction>(OnErrorAction.Abort) {
                    @Override
                    public void onSuccess(Transaction transaction) {
                        openTransactionDialog(transaction);
                    }
                });
                break;

            case R.id.btn_account_action_dialog:

                UUID accountId = UUID.fromString("df2b158a-27ee-405a-8792-187a48f0d73a");
                // doOnSuccess sits before observeOn, so the balance for today is worked out on the
                // background thread before the dialog opens.
                controller
                        .getAccount(accountId)
                        .subscribeOn(Schedulers.newThread())
                        .doOnSuccess(account -> {
                            FinancePlugin financePlugin = new FinancePlugin(controller);
                            Date onDate = Date.today();
                            financePlugin.cfgAccountBalanceOnDate(account, onDate);
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SuccessSubscriber<Account>(OnErrorAction.Abort) {
                            @Override
                            public void onSuccess(Account account) {
                                // The dialog gets the account with its balance already set for
                                // today; the last argument is null.
                                new AccountActionDialog(me, controller, account, null).show();
                            }
                        });
                break;

            case R.id.button2:
                // Starts the service at once, without the hourly alarm that InitializeActivity
                // schedules.
                startService(new Intent(me, UtilityBackgroundService.class));
                break;

            case R.id.button3:

                // Built in memory rather than loaded, with a null first argument, today's date, a
                // fixed UUID and three BigDecimal.ZERO values.
                Transaction transaction = new Transaction(null,
                        Date.today(),
                        null, 3,
                        UUID.fromString("75661e40-c356-45e1-86a0-c79e0d9b8330"),
                        1,
                        0,
                        0,
                        BigDecimal.ZERO,
                        BigDecimal.ZERO,
                        BigDecimal.ZERO);
                new TransactionDialog(this, App.getInstance().getController(), transaction).show();
                break;

            case R.id.button4:
                ReportsPlugin reportsPlugin = new ReportsPlugin(controller);
                WebClient webClient = App.getWebServerClient();
                // The report data request becomes the input of rxSendRequest through flatMap, so
                // both steps run after subscribeOn's new thread. Only the response content is
                // logged.
                reportsPlugin.getSimpleExcelReportData(2, "developer@mailer.example")
                        .subscribeOn(Schedulers.newThread())
                        .flatMap(request -> webClient.rxSendRequest(request, 60000))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SuccessSubscriber<ServerResponse>(OnErrorAction.OnlyReport) {
                            @Override
                            public void onSuccess(ServerResponse result) {
                                App.SystemLog(result.getContent());
                            }
                        });

                break;

            case R.id.button6:
                // Same load-then-dialog pattern as the other edit buttons, here for an account and
                // AccountEditDialog.
                App.getInstance()
                        .getController()
                        .getAccount(UUID.fromString("ac49dbb1-e366-42d0-858c-8baf15e660d7"))
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SuccessSubscriber<Account>(OnErrorAction.Abort) {
                            @Override
                            public void onSuccess(Account account) {
                                new AccountEditDialog(me, App.getInstance().getController(), account).show();
                            }
                        });

                break;

            case R.id.button7:
                // Loads an income record and opens IncomeEditDialog for it.
                App.getInstance()
                        .getController()
                        .getIncome(UUID.fromString("0251de3b-11d0-45e3-bc85-b6654f7fd410"))
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SuccessSubscriber<Income>(OnErrorAction.Abort) {
                            @Override
                            public void onSuccess(Income income) {
                                new IncomeEditDialog(me, App.getInstance().getController(), income).show();
                            }
                        });

                break;

            case R.id.button8:
                // Loads a credit record and opens CreditEditDialog for it.
                App.getInstance()
                        .getController()
                        .getCredit(UUID.fromString("f1e9d7fa-1a27-4007-bc68-a8a14776ae38"))
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SuccessSubscriber<Credit>(OnErrorAction.Abort) {
                            @Override
                            public void onSuccess(Credit credit) {
                                new CreditEditDialog(me, App.getInstance().getController(), credit).show();
                            }
                        });

                break;

            case R.id.button9:
                // Loads a cost record and opens CostEditDialog for it.
                App.getInstance()
                        .getController()
                        .getCost(UUID.fromString("96fe3e99-bb1f-4f8c-b25a-f23620748de3"))
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SuccessSubscriber<Cost>(OnErrorAction.Abort) {
                            @Override
                            public void onSuccess(Cost cost) {
                                new CostEditDialog(me, App.getInstance().getController(), cost).show();
                            }
                        });

                break;
        }

    }

    /**
     * Opens the V2 dialog, unlike button3, which uses TransactionDialog.
     */
    private void openTransactionDialog(Transaction transaction) {
        new TransactionV2Dialog(this, controller, transaction).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
