/*
 * Shows bank SMS messages as finance rows and lets the user turn each message into a cost, income,
 * credit payment, transfer or multi-cost document by picking values in dialogs. onCreate builds
 * the toolbar, the adapter and a content observer. Each time the user gains focus, the active
 * entries are loaded off the main thread, handed to the adapter on the main thread, and only then
 * is the observer added to the controller's pool so later changes refresh or drop single rows. The
 * load button gets SMS read permission first if needed, then imports messages under a lock overlay
 * and reloads the list. Adapter callbacks pass the user's choices on to SmsFinancePlugin.
 */
package com.meldeza.pf.activity.finance;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.meldeza.common.Utils;
import com.meldeza.common.content.ContentObserver;
import com.meldeza.common.ui.widgetsex.toolbar.Toolbar;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarConfig;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarConfigFactory;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarImageButton;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarStyle;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarText;
import com.meldeza.pf.App;
import com.meldeza.pf.AppHelper;
import com.meldeza.pf.AppPreferences;
import com.meldeza.pf.OnErrorAction;
import com.meldeza.pf.R;
import com.meldeza.pf.activity.abs.ActivityEx;
import com.meldeza.pf.activity.finance.adapters.SmsListAdapter;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.bank.BankSmsEntry;
import com.meldeza.pf.app.costs.Cost;
import com.meldeza.pf.app.costs.CostGroup;
import com.meldeza.pf.app.finance.Account;
import com.meldeza.pf.app.finance.Credit;
import com.meldeza.pf.app.finance.Income;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.plugins.SmsFinancePlugin;
import com.meldeza.pf.data.models.banksms.BankSmsRow;
import com.meldeza.pf.dialogs.YesNoDialog;
import com.meldeza.pf.dialogs.bank.sms.OperationSelectionDialog;
import com.meldeza.pf.dialogs.bank.sms.PersonaAccountListDialog;
import com.meldeza.pf.dialogs.bottom.BottomDialog;
import com.meldeza.pf.dialogs.bottom.messages.InfoMessageView;
import com.meldeza.pf.dialogs.finance.credit.PersonCreditListDialog;
import com.meldeza.pf.dialogs.finance.income.PersonIncomeListDialog;
import com.meldeza.pf.dialogs.info.InfoSMSTestingPeriodDialog;
import com.meldeza.pf.dialogs.transaction.MultiCostDocumentDialog;
import com.meldeza.pf.dialogs.workflow.cost.GetPersonCostDialog;
import com.meldeza.pf.rx.SuccessSubscriber;
import com.meldeza.pf.ui.widget.LockView;

import java.util.List;
import java.util.UUID;

import rx.Single;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Acts both as the click listener for the load button and as the adapter's row callback, so every
 * row action in the list arrives at one of the overridden callback methods below.
 */
public class SmsListActivity extends ActivityEx implements View.OnClickListener, SmsListAdapter.SmsRowCallback {
    /**
     * Request code given to requestPermissions in tryUpLoadSms; onRequestPermissionsResult matches
     * on it and passes any other code to the superclass.
     */
    private static final int READ_SMS_GRANTED_REQ = 0xC8;

    /**
     * Action keys compared with btn.getAction() in the toolbar listener; each key must equal the
     * one given to its ToolbarImageButton or the click falls through the switch.
     */
    private final String TOOLBAR_ACTION_SETTINGS = "Action.Settings";
    private final String TOOLBAR_ACTION_ARCHIVE = "Action.ToArchive";
    private final String TOOLBAR_ACTION_DOWNLOAD = "Action.Download";
    private SmsFinancePlugin smsFinancePlugin;

    private SmsListAdapter smsListAdapter;
    private RecyclerView list;

    private LockView lockView;
    /**
     * Alias for this, so anonymous callbacks and lambdas can use the activity as a Context without
     * qualifying the outer instance.
     */
    private SmsListActivity me;
    private MainContentController controller;
    /**
     * Built in onCreate, added to the controller's bank SMS pool only after a list load succeeds,
     * and removed in onDestroy.
     */
    private ContentObserver<BankSmsEntry> smsObserver;
    private Handler uiHandler;

    /**
     * Cancels the notification posted under id 202; the null check covers the case where the
     * system service cannot be obtained.
     */
    private void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if(notificationManager != null) notificationManager.cancel(202);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Cancels here as well as in onCreate, so the notification is cleared whether the activity
        // starts fresh or an existing instance receives a new intent.
        cancelNotification();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cancelNotification();
        uiHandler = new Handler(Looper.getMainLooper());
        me = this;
        controller = App.getInstance().getController();
        smsFinancePlugin = new SmsFinancePlugin(controller);
        setContentView(R.layout.activity_finance_sms_list);
        // Needs to run after setContentView because it looks up views; it also assigns list, which
        // onViewCreated uses below.
        onViewCreate(savedInstanceState);

        lockView = (LockView) findViewById(R.id.lock_frame);
        lockView.setText(me.getString(R.string.sms_activity_update_lock_message));

        ToolbarConfig config = ToolbarConfigFactory.get(this, ToolbarStyle.DEFAULT);
        config.setNavButton(new ToolbarImageButton(this, "Public.ToolbarAction.Back", R.drawable.ic_btn_back_regular));
        config.addRightElement(new ToolbarImageButton(this, TOOLBAR_ACTION_ARCHIVE, R.drawable.ic_btn_to_archive_regular));
        config.addRightElement(new ToolbarImageButton(this, TOOLBAR_ACTION_DOWNLOAD, R.drawable.ic_btn_download_regular));
        config.addRightElement(new ToolbarImageButton(this, "Public.ToolbarAction.Info", R.drawable.ic_btn_info_regular));
        String title = me.getString(R.string.activity_sms_journal_title);
        config.addLeftElement(new ToolbarText(this, title));
        // Back and Info use literal keys instead of the constants; the Info case is last in the
        // switch, so it needs no break.
        config.setToolbarListener(btn -> {
            switch (btn.getAction()) {
                case "Public.ToolbarAction.Back":
                    onBackPressed();
                    break;
                case TOOLBAR_ACTION_SETTINGS:
                    break;
                case TOOLBAR_ACTION_ARCHIVE:
                    // Archiving every entry is a bulk action, so it runs only after the user
                    // confirms; onNo does nothing.
                    new YesNoDialog(me, me.getString(R.string.sms_to_archive_dialog_prompt),
                            me.getString(R.string.sms_to_archive_dialog_text), new YesNoDialog.Callback() {
                        @Override
                        public void onYes() {
                            smsFinancePlugin.toArchive();
                        }

                        @Override public void onNo() {}
                    }).show();
                    break;
                case TOOLBAR_ACTION_DOWNLOAD:
                    // Template download needs a confirm too; the result is shown later by
                    // doDownloadSmsTemplates.
                    new YesNoDialog(me, me.getString(R.string.sms_download_template_dialog_prompt),
                                    me.getString(R.string.sms_download_template_dialog_text), new YesNoDialog.Callback() {
                        @Override
                        public void onYes() {
                            doDownloadSmsTemplates();
                        }

                        @Override public void onNo() {}
                    }).show();
                    break;
                case "Public.ToolbarAction.Info":
                    new InfoSMSTestingPeriodDialog(me) {}.show();
            }
        });
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setWindow(getWindow());
        toolbar.setTypeface(App.getMediumTypeface());
        toolbar.config(config);
        // Creates the adapter, so it must come before smsObserver is built; the observer's
        // callbacks call smsListAdapter directly.
        onViewCreated(savedInstanceState);

        smsObserver = new ContentObserver<BankSmsEntry>() {
            @Override
            public void onUpdate(BankSmsEntry rec, BankSmsEntry previous) {
                // An entry whose archived value is above zero drops out of the list; any other
                // change rebuilds its row on a new thread and hands it to the adapter on the main
                // thread.
                if(rec.getArchived() > 0) smsListAdapter.remBankSms(rec);
                else {
                    Subscription getSmsSubscribe = smsFinancePlugin.getBankSmsRow(rec)
                            .subscribeOn(Schedulers.newThread())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new SuccessSubscriber<BankSmsRow>(OnErrorAction.Abort) {
                                @Override public void onSuccess(BankSmsRow bankSmsRow) {
                                    smsListAdapter.updBankSms(bankSmsRow);
                                }
                            });
                    rxSubscribe(getSmsSubscribe);
                }
            }
            // Inserts are ignored here; new entries appear only on the next full load from
            // onUserHasFocus or the load button.
            @Override public void onInsert(BankSmsEntry curRec) {}
            // A removed entry is taken out of the adapter right away on the thread the pool calls
            // from, with no thread switch.
            @Override public void onRemove(BankSmsEntry oldRec) {
                smsListAdapter.remBankSms(oldRec);
            }
        };
    }

    private void onViewCreate(Bundle savedInstance) {
        list = (RecyclerView) findViewById(R.id.list);
        Button loadBtn = (Button) findViewById(R.id.btn_load_sms);
        loadBtn.setOnClickListener(this);
        loadBtn.setTypeface(App.getMediumTypeface());
    }

    private void onViewCreated(Bundle savedInstance) {
        list.setLayoutManager(new LinearLayoutManager(this));
        smsListAdapter = new SmsListAdapter(me, this);
        list.setAdapter(smsListAdapter);
    }

    /**
     * Sorts entries by timestamp descending before mapping each one to a row; for timestamps 100
     * (l) and 200 (r), Long.compare(200, 100) is positive, so the newer entry comes first. An
     * empty source still yields an empty list, because toList emits on completion.
     */
    private Single<List<BankSmsRow>> getBankSmsActiveListDo() {
        return smsFinancePlugin.getBankSmsActiveList()
                .sorted((l, r) -> Long.compare(r.getTimestamp(), l.getTimestamp()))
                .flatMapSingle(bankSms -> smsFinancePlugin.getBankSmsRow(bankSms))
                .toList().toSingle();
    }

    @Override
    protected void onUserHasFocus() {
        super.onUserHasFocus();
        // Reloads the whole list each time the user gains focus, so rows reflect changes made
        // while the screen was hidden.
        rxSubscribe(getBankSmsActiveListDo()
                .subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SuccessSubscriber<List<BankSmsRow>>(OnErrorAction.Abort) {
                    @Override public void onSuccess(List<BankSmsRow> bankSmsList) {
                        smsListAdapter.setBankSmsList(bankSmsList);
                        list.scrollToPosition(0);
                        // Adding the observer after setBankSmsList means per-row updates are
                        // applied to a list that has already been loaded.
                        controller.getBankSmsObserverPool().add(smsObserver);
                    }
                }));
    }

    @Override
    protected void onDestroy() {
        // Removed before super.onDestroy so the pool stops calling into the activity and its
        // adapter once it is being torn down.
        controller.getBankSmsObserverPool().remove(smsObserver);
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        // Set right after finish so the close animation replaces the default transition.
        overridePendingTransition(R.anim.on_top_activity_close_enter, R.anim.on_top_activity_close_exit);
    }

    @Override
    public void onBntClosePressed(BankSmsEntry smsEntry) {
        // The close button archives the single entry; it does not delete it.
        smsFinancePlugin.archiveSms(smsEntry);
    }

    @Override
    public void onAccountPressed(BankSmsEntry smsEntry) {
        // A null card id means no card could be found in the message, so the user gets a toast
        // instead of the account dialog.
        String cardId = smsFinancePlugin.obtainCardId(smsEntry);
        if(cardId != null) {
            new PersonaAccountListDialog(me, controller, new PersonaAccountListDialog.Callback() {
                @Override public void onPersonAccountSelect(Account account) {
                    // Saves the sender and card id mapping to the chosen account, then moves this
                    // entry's document to that account.
                    smsFinancePlugin.saveSmsBankCardAccount(smsEntry.getSender(), cardId, account.getId());
                    smsFinancePlugin.updSmsFinDocumentAccount(smsEntry, account);
                }
            }).show();
        } else
            Toast.makeText(me, me.getString(R.string.sms_alert_cant_detect_card), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onItemPressed(Account account, final BankSmsEntry smsEntry) {
        // The operation code chosen in the dialog selects the flow; most flows get the pressed
        // account's curId, and codes 5 and 6 also get its id for setExAccountId. Any code without
        // a case, such as 3, does nothing.
        new OperationSelectionDialog(me, smsEntry, new OperationSelectionDialog.OnBtnClickListener() {
            @SuppressLint("SwitchIntDef")
            @Override public void onClick(BankSmsEntry smsEntry, int operation) {
                switch (operation) {
                    case 1: trySetPersonCost(account.getCurId(), smsEntry);
                        break;
                    case 2: trySetIncome(account.getCurId(), smsEntry);
                        break;
                    case 4: tryPayCredit(account.getCurId(), smsEntry);
                        break;
                    case 5: trySetAccountIn(account.getId(), account.getCurId(), smsEntry);
                        break;
                    case 6: trySetAccountOut(account.getId(), account.getCurId(), smsEntry);
                        break;
                    case 7: tryCreateMultiExpenseOperation(smsEntry);
                        break;
                    case 8: tryExpenseBack(account.getCurId(), smsEntry);
                        break;
                }
                // Logged after the switch, so the chosen code is reported even when it matches no
                // case.
                App.getInstance().sendUserActionLog("SmsListActivity", "SelectOperation", String.valueOf(operation), "");
            }
        }).show();
    }

    @Override
    public void onRowPressed(UUID docId) {
        // Opens the document whose id the adapter gives for the pressed row; the same dialog is
        // used for operation code 7.
        MultiCostDocumentDialog dialog = new MultiCostDocumentDialog(me, controller, docId);
        dialog.show();
    }

    @Override
    public void redEditFinDocument(BankSmsEntry smsEntry) {}

    @Override
    public void reqCreateTransaction(BankSmsEntry smsEntry) {
        // Passes the whole entry to the plugin and logs the action; whether it creates or updates
        // is decided there.
        smsFinancePlugin.createOrUpdateTransaction(smsEntry);
        App.getInstance().sendUserActionLog("SmsListActivity", "reqCreateTransaction", "", "");
    }

    @Override
    public void reqEditTransaction(UUID docId) {
    }

    @Override
    public void onCheckFinDocument(boolean isSuccess, String errMsg) {
        // Only failures are shown; a successful check gives no feedback.
        if(!isSuccess) Toast.makeText(me, errMsg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSendReqToSupport(BankSmsEntry smsEntry) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:support@pf-app.example"));
        // If no app can handle a mailto intent, nothing happens and the user sees no message.
        if (intent.resolveActivity(getPackageManager()) != null) {
            // Body is the comment text, a blank line, then the sender with senderId in brackets
            // (an empty string when null), a newline and the raw SMS text; a sender "Bank" with no
            // id gives "Bank ()".
            String body = me.getString(R.string.sms_send_to_developer_comment) + "\n\n" +
                    smsEntry.getSender() + " (" + Utils.ifNull(smsEntry.getSenderId(), "") + ")\n" + smsEntry.getText();
            intent.putExtra(Intent.EXTRA_TEXT, body);
            // The subject carries the app version so the report can be matched to the build that
            // parsed the SMS.
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.sms_send_to_developer) + " v. " + App.getInstance().getVersionName());
            startActivity(Intent.createChooser(intent, getString(R.string.email_send_chooser)));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_load_sms: tryUpLoadSms();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case READ_SMS_GRANTED_REQ: {
                // An empty result array, which comes back when the request is interrupted, returns
                // without loading; only the first grant result is checked.
                if (grantResults.length > 0) {
                    if (grantResults[0] != PackageManager.PERMISSION_GRANTED) return;
                    tryUpLoadSms();
                }
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Without SMS permission it asks for it, through an explanation dialog when the system says a
     * rationale should be shown; the load then restarts from onRequestPermissionsResult once it is
     * granted.
     */
    private void tryUpLoadSms() {
        if(AppHelper.noSmsPermission(me)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(me,
                    Manifest.permission.READ_SMS)) {
                YesNoDialog yesNoDialog = new YesNoDialog(me,
                        me.getString(R.string.sms_req_parse_dialog_prompt),
                        me.getString(R.string.sms_req_explanation_dialog_text),
                        () -> ActivityCompat.requestPermissions(me, AppHelper.smsPermissionList(), READ_SMS_GRANTED_REQ));
                yesNoDialog.show();
            } else ActivityCompat.requestPermissions(me, AppHelper.smsPermissionList(), READ_SMS_GRANTED_REQ);
        } else {
            // Lock overlay covers the screen until the load succeeds or fails.
            lockView.setVisibility(View.VISIBLE);
            // Runs tryUpdExistsSms, then update(7), collects that output to wait for completion
            // and drops it, then reloads the active list; all of this runs on a new thread, and
            // the results are delivered on the main thread.
            rxSubscribe(Single.fromCallable(() -> { smsFinancePlugin.tryUpdExistsSms(); return true; })
                    .flatMapObservable(b -> smsFinancePlugin.update(7))
                    .toList()
                    .toSingle()
                    .subscribeOn(Schedulers.newThread()).flatMap(b -> getBankSmsActiveListDo())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnError(e -> lockView.setVisibility(View.GONE))
                    .subscribe(new SuccessSubscriber<List<BankSmsRow>>(OnErrorAction.OnlyReport) {
                        @Override public void onSuccess(List<BankSmsRow> bankSmsList) {
                            lockView.setVisibility(View.GONE);
                            smsListAdapter.setBankSmsList(bankSmsList);
                            list.scrollToPosition(0);
                            AppPreferences appPref = new AppPreferences(me);
                            // 0 - not asked yet, 1 - enabled, -1 - declined
                            if(appPref.getSmsParserEnable() == 0) {
                                YesNoDialog yesNoDialog = new YesNoDialog(me,
                                        me.getString(R.string.sms_req_parse_dialog_prompt),
                                        me.getString(R.string.sms_req_parse_dialog_text), new YesNoDialog.Callback() {
                                    @Override
                                    public void onYes() {
                                        appPref.setSmsParserEnable(1);
                                    }
                                    @Override
                                    public void onNo() {
                                        appPref.setSmsParserEnable(-1);
                                    }
                                });
                                // Dismissing the dialog counts as declining; this also sets the
                                // value away from 0 so the prompt is not repeated.
                                yesNoDialog.setOnCancelListener(dialog -> appPref.setSmsParserEnable(-1));
                                yesNoDialog.show();
                            }
                        }}));
        }
    }

    /**
     * Passes curId to the cost dialog; the chosen cost and person go to setPersonCostOperation,
     * and cancelling changes nothing.
     */
    private void trySetPersonCost(int curId, BankSmsEntry smsEntry) {
        GetPersonCostDialog dialog = new GetPersonCostDialog(me, controller, new GetPersonCostDialog.Callback() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onPersonCostSelect(CostGroup costGroup, Cost cost, Person person) {
                smsFinancePlugin.setPersonCostOperation(smsEntry, cost, person);
            }
        });
        dialog.setCurId(curId);
        dialog.show();
    }

    /**
     * Uses the same cost dialog as trySetPersonCost, but the choice is stored through
     * setCostBackOperation.
     */
    private void tryExpenseBack(int curId, BankSmsEntry smsEntry) {
        GetPersonCostDialog dialog = new GetPersonCostDialog(me, controller, new GetPersonCostDialog.Callback() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onPersonCostSelect(CostGroup costGroup, Cost cost, Person person) {
                smsFinancePlugin.setCostBackOperation(smsEntry, cost, person);
            }
        });
        dialog.setCurId(curId);
        dialog.show();
    }

    /**
     * exAccountId is the account of the pressed item and goes to setExAccountId; the chosen
     * account becomes the incoming side through setAccountInOperation.
     */
    private void trySetAccountIn(UUID exAccountId, int curId, BankSmsEntry smsEntry) {
        PersonaAccountListDialog dialog = new PersonaAccountListDialog(me, controller, new PersonaAccountListDialog.Callback() {
            @Override
            public void onPersonAccountSelect(Account account) {
                smsFinancePlugin.setAccountInOperation(smsEntry, account);

            }
        });
        dialog.setCurId(curId);
        dialog.setExAccountId(exAccountId);
        dialog.show();
    }

    /**
     * Mirrors trySetAccountIn, but stores the chosen account with setAccountOutOperation.
     */
    private void trySetAccountOut(UUID exAccountId, int curId, BankSmsEntry smsEntry) {
        PersonaAccountListDialog dialog = new PersonaAccountListDialog(me, controller, new PersonaAccountListDialog.Callback() {
            @Override
            public void onPersonAccountSelect(Account account) {
                smsFinancePlugin.setAccountOutOperation(smsEntry, account);
            }
        });
        dialog.setCurId(curId);
        dialog.setExAccountId(exAccountId);
        dialog.show();
    }

    /**
     * Opens the document linked to the SMS entry itself rather than one picked by the user.
     */
    private void tryCreateMultiExpenseOperation(BankSmsEntry smsEntry) {
        MultiCostDocumentDialog dialog = new MultiCostDocumentDialog(me, controller, smsEntry.getDocumentId());
        dialog.show();
    }

    /**
     * Only the chosen income goes to the plugin; the person from the dialog is not used.
     */
    private void trySetIncome(int curId, BankSmsEntry smsEntry) {
        PersonIncomeListDialog dialog = new PersonIncomeListDialog(me, controller, new PersonIncomeListDialog.Callback() {
            @Override
            public void onPersonIncomeSelect(Person person, Income income) {
                smsFinancePlugin.setIncomeOperation(smsEntry, income);
            }
        });
        dialog.setCurId(curId);
        dialog.show();
    }

    /**
     * Only the chosen credit goes to the plugin; the person from the dialog is not used.
     */
    private void tryPayCredit(int curId, BankSmsEntry smsEntry) {
        PersonCreditListDialog dialog = new PersonCreditListDialog(me, controller, new PersonCreditListDialog.Callback() {
            @Override public void onPersonCreditSelect(Person person, Credit credit) {
                smsFinancePlugin.setPayCreditOperation(smsEntry, credit);
            }
        });
        dialog.setCurId(curId);
        dialog.show();
    }

    private void doDownloadSmsTemplates() {
        // No subscribeOn here, so the plugin's single decides which thread does the download; only
        // the result is moved to the main thread. An error is only reported and shows no dialog.
        rxSubscribe(smsFinancePlugin.downloadSmsTemplates().observeOn(AndroidSchedulers.mainThread()).subscribe(new SuccessSubscriber<Boolean>(OnErrorAction.OnlyReport) {
            @Override
            public void onSuccess(Boolean aBoolean) {
                // false shows the failure message and true shows the success message, each in a
                // bottom dialog.
                if (!aBoolean) {
                    BottomDialog dialog = new BottomDialog(me);
                    dialog.setMsgView(InfoMessageView.create(me, R.string.sms_download_failed));
                    dialog.show();
                } else {
                    BottomDialog dialog = new BottomDialog(me);
                    dialog.setMsgView(InfoMessageView.create(me, R.string.sms_download_success));
                    dialog.show();
                }
            }
        }));
    }
}
