/*
 * Screen for entering one cost transaction. onCreate sends the user to InitializeActivity if base
 * setup is incomplete; otherwise init builds a draft Transaction with today's date, the default
 * currency and zero amounts, and opens a person-cost picker at once, whose cancel closes the
 * screen. Picking a cost resolves the person cost off the main thread, binds the draft to it and
 * fills in a default account if none is set. The account picker, date view and comment key each
 * write one field of that same draft. The complete button saves it only when BillingPlugin reports
 * an active subscription; otherwise it offers a subscription purchased through Checkout.
 */
package com.meldeza.pf.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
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
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarImage;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarStyle;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarText;
import com.meldeza.pf.App;
import com.meldeza.pf.OnErrorAction;
import com.meldeza.pf.R;
import com.meldeza.pf.activity.abs.ActivityEx;
import com.meldeza.pf.app.Currency;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.Transaction;
import com.meldeza.pf.app.costs.Cost;
import com.meldeza.pf.app.costs.CostGroup;
import com.meldeza.pf.app.finance.Account;
import com.meldeza.pf.billing.InAppPurchase;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.modules.AccountModule;
import com.meldeza.pf.data.controller.modules.BaseModule;
import com.meldeza.pf.data.controller.modules.CostModule;
import com.meldeza.pf.data.controller.modules.TransactionModule;
import com.meldeza.pf.data.controller.plugins.BillingPlugin;
import com.meldeza.pf.data.models.main.TransactionModel;
import com.meldeza.pf.dialogs.finance.account.PersonaAccountListDialog;
import com.meldeza.pf.dialogs.payment.PaymentBuySubsDialog;
import com.meldeza.pf.dialogs.transaction.CommentDialog;
import com.meldeza.pf.dialogs.workflow.cost.GetPersonCostDialog;
import com.meldeza.pf.helpers.AccountHelper;
import com.meldeza.pf.helpers.CostHelper;
import com.meldeza.pf.images.ImageCache;
import com.meldeza.pf.rx.SuccessSubscriber;
import com.meldeza.pf.ui.inputs.Keyboard;
import com.meldeza.pf.ui.inputs.OnPressKeyListener;
import com.meldeza.pf.ui.widget.edit.CalcNumText;
import com.meldeza.pf.ui.workplace.transaction.TransactDateView;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;

import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.RequestListener;

import rx.Single;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CostInputActivity extends ActivityEx
        implements View.OnClickListener
        , PersonaAccountListDialog.Callback
        , TransactDateView.Callback
        , OnPressKeyListener {
    /**
     * Refers to the activity from inside anonymous classes, where this would mean the inner
     * object.
     */
    private CostInputActivity me;

    private BaseModule baseModule;
    private AccountModule accountModule;
    private CostModule costModule;
    private TransactionModule tranModule;
    /**
     * Assigned in onUserHasFocus, not in onCreate; the complete branch of onClick reads it.
     */
    private BillingPlugin billingPlugin;

    private MainContentController controller;
    private Transaction transaction;

    private Set<Subscription> subscriptions;
    /**
     * Creates the set on first use and keeps each Subscription so onDestroy can unsubscribe it.
     */
    @Override protected void rxSubscribe(Subscription s) {
        if (Utils.isNull(subscriptions)) subscriptions = new HashSet<>(1);
        subscriptions.add(s);
    }

    private Toolbar toolbar;
    private ImageView accountIcon;
    private ImageView accountOwnerPhoto;
    private TextView accountName;
    private TextView accountOwnerName;
    private ImageView costGroupIcon;
    private ImageView costIcon;
    private ImageView costOwnerPhoto;
    private TextView costGroupName;
    private TextView costName;
    private TransactDateView dateView;
    private CalcNumText amount1;
    private TextView curText1;
    private Keyboard keyboard;

    /**
     * Currency id taken from the controller default in init; it is used for both transaction
     * currencies and is passed to the account picker.
     */
    private int curId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        me = this;
        setContentView(R.layout.activity_cost_input);

        controller = App.getInstance().getController();
        if (!controller.isBaseSetupComplete()) {
            // When finish() is called inside onCreate, Android goes straight to onDestroy, so
            // onStart and onStop, which use mCheckout, don't run on this path and mCheckout stays
            // null.
            this.finish();
            Intent intent = new Intent(this, InitializeActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.default_no_anim, R.anim.default_no_anim);
            return;
        }

        mCheckout = Checkout.forActivity(this, InAppPurchase.getInstance().getBilling());

        baseModule = new BaseModule(controller);
        accountModule = new AccountModule(controller);
        costModule = new CostModule(controller);
        tranModule = new TransactionModule(controller);

        toolbar = findViewById(R.id.toolbar);
        accountIcon = findViewById(R.id.account_icon);
        accountOwnerPhoto = findViewById(R.id.account_owner_photo);
        accountName = findViewById(R.id.account_name);
        accountOwnerName = findViewById(R.id.account_owner_name);

        costGroupIcon = findViewById(R.id.cost_group_icon);
        costIcon = findViewById(R.id.cost_icon);
        costOwnerPhoto = findViewById(R.id.cost_owner_photo);
        costGroupName = findViewById(R.id.cost_group_name);
        costName = findViewById(R.id.cost_name);

        dateView = findViewById(R.id.date_view);

        amount1 = findViewById(R.id.e_amount1);
        amount1.requestFocus();
        curText1 = findViewById(R.id.icon_cur1);
        keyboard = findViewById(R.id.keyboard);

        dateView.setCallback(this);
        // The keyboard gets the window, and this activity registers to receive its presses in
        // onPressKey.
        keyboard.setWindow(getWindow());
        keyboard.addOnPressKeyListener(this);

        findViewById(R.id.btn_complete).setOnClickListener(this);
        findViewById(R.id.account_layout).setOnClickListener(this);
        findViewById(R.id.cost_layout).setOnClickListener(this);

        Typeface tfMedium = App.getMediumTypeface();
        toolbar.setTypeface(tfMedium);
        Typeface tfRegular = App.getRegularTypeface();
        accountName.setTypeface(tfRegular);
        accountOwnerName.setTypeface(tfRegular);
        costGroupName.setTypeface(tfRegular);
        costName.setTypeface(tfRegular);
        Utils.setTypeface(this, R.id.amount1_label, tfRegular);
        Utils.setTypeface(this, R.id.date_label, tfRegular);
        Utils.setTypeface(this, R.id.btn_complete_label, tfRegular);
        Typeface tfCur = App.getCurrencyTypeface();
        curText1.setTypeface(tfCur);

        // Must run after the views above are found, since it configures the toolbar, currency
        // label and date view and opens the cost picker.
        init();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Paired with stop in onStop; the purchase flow in subscribe needs the Checkout started.
        mCheckout.start();
    }

    @Override
    protected void onStop() {
        mCheckout.stop();

        super.onStop();
    }

    /**
     * Each call replaces billingPlugin with a new instance, which the complete button then checks.
     */
    @Override
    protected void onUserHasFocus() {
        // Offer a subscription when none is active
        billingPlugin = new BillingPlugin(controller);
        if (!billingPlugin.hasActiveSubscription()) {
            tryToBuy();
        }
    }

    /**
     * The cancel callback does nothing, so the user stays on the screen; pressing complete without
     * a subscription shows this dialog again.
     */
    private void tryToBuy() {
        PaymentBuySubsDialog buySubsDialog = new PaymentBuySubsDialog(me, new PaymentBuySubsDialog.Callback() {
            @Override public void onBuy() {
                subscribe();
            }

            @Override public void onBuyCancel() {

            }
        });
        buySubsDialog.show();
    }

    private ActivityCheckout mCheckout;

    private void subscribe() {
        // On success, the flag on the current billingPlugin is set, so the next complete press
        // saves directly. On error, only a log is written, and the flag is left unchanged.
        mCheckout.startPurchaseFlow("subs", "sub_base_001_1usd", null, new RequestListener<Purchase>() {
            @Override public void onSuccess(@Nonnull Purchase purchase) {
                billingPlugin.setHasActiveSubscription(true);
                App.SystemLog("InAppPurchase", "Подписка выполнена успешно: " + purchase.toString());
                App.getInstance().sendUserActionLog("Подписка", "Завершение", "CostInputActivity", "Ок");
            }

            @Override public void onError(int responseCode, @Nonnull Exception e) {
                App.SystemErr("InAppPurchase", "Подписка не выполнена: " + Utils.ifNull(e.getMessage(), ""));
                App.getInstance().sendUserActionLog("Подписка", "Завершение", "CostInputActivity", "Ошибка: code=" + responseCode);
            }
        });
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards billing results to Checkout so the purchase flow started in subscribe can
        // finish; the null check covers the redirect path in onCreate.
        if (mCheckout != null) {
            mCheckout.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        // Null when rxSubscribe was never called.
        if (subscriptions != null) {
            for (Subscription s : subscriptions) {
                if (s != null) s.unsubscribe();
            }
        }

        super.onDestroy();
    }

    private void init() {
        curId = controller.getDefaultCurrency();

        ToolbarConfig toolbarConfig = ToolbarConfigFactory.get(me, ToolbarStyle.DEFAULT);
        ToolbarImage navButton = new ToolbarImage(me);
        navButton.setImageResource(R.drawable.ic_personal_finance);
        toolbarConfig.setNavButton(navButton);
        toolbarConfig.addLeftElement(new ToolbarText(me, getString(R.string.cost)));
        toolbar.config(toolbarConfig);

        curText1.setText(Currency.get(curId).getSymbol());

        // The draft is built before any picker opens; parent type 3 and direction 1 are the same
        // values used again when a person cost is bound and a default account is looked up.
        transaction = new Transaction();
        transaction.setDate(Date.today());
        transaction.setDirection(1);
        transaction.setParObjType(3);
        transaction.setCurInId(curId);
        transaction.setCurOutId(curId);
        transaction.setAmountIn(BigDecimal.ZERO);
        transaction.setAmountOut(BigDecimal.ZERO);
        // Amounts start at zero and are overwritten from the amount field only when complete is
        // pressed.
        transaction.setAmountDefault(BigDecimal.ZERO);

        // Passes the draft's date together with today.
        dateView.setDate(transaction.getDate(), Date.today());

        // Cancelling this first picker finishes the activity, since no cost is bound yet and there
        // is nothing to save.
        GetPersonCostDialog getDialog = new GetPersonCostDialog(me, R.style.BaseDialogTheme_NoEnterAnim, controller
                , new GetPersonCostDialog.Callback() {
            @Override public void onPersonCostSelect(CostGroup costGroup, Cost cost, Person person) {
                me.onPersonCostSelect(costGroup, cost, person);
            }

            @Override public void onCancel() {
                CostInputActivity.this.finish();
            }
        });
        // At this point this is the same value as curId.
        getDialog.setCurId(controller.getDefaultCurrency());
        getDialog.show();
    }

    @Override public void onDateSelect(Date date) {
        transaction.setDate(date);
    }

    /**
     * Updates the account field of the draft and the account panel; on later cost selections this
     * account is kept instead of the default.
     */
    @Override public void onPersonAccountSelect(Person person, Account account, boolean setDefault) {
        transaction.setAccountId(account.getId());
        accountIcon.setImageResource(AccountHelper.getInstance().getIconById(account.getIconId()).getResId());
        accountOwnerPhoto.setImageBitmap(ImageCache.getInstance().getRoundBitmap(person.getPhotoUri()));
        accountName.setText(account.getDisplayName());
        accountOwnerName.setText(person.getName());
        if (setDefault) {
            // Stores the account as the default for the draft's current parent object and
            // direction on a plain background thread, leaving the main thread free.
            new Thread() {
                @Override public void run() {
                    tranModule.setTransactionAccountDefault(transaction.getParObjType(), transaction.getParObjId()
                            , account.getId(), transaction.getDirection());
                }
            }.start();
        }
    }

    /**
     * Shows the selected cost, binds the transaction to the owner's person cost and,
     * if no account is chosen yet, fills in the default account for it.
     */
    private void onPersonCostSelect(CostGroup costGroup, Cost cost, Person costOwner) {
        costGroupName.setText(costGroup.getName());
        costName.setText(cost.getName());
        costGroupIcon.setImageResource(CostHelper.getInstance().getGroupIconById(costGroup.getIconId()).getResId());
        costIcon.setImageResource(CostHelper.getInstance().getCostIconById(cost.getIconId()).getResId());
        costOwnerPhoto.setImageBitmap(ImageCache.getInstance().getRoundBitmap(costOwner.getPhotoUri()));

        // Single.just(0) only starts the chain. The person cost is fetched or created on a new
        // thread, the draft is bound to it on the main thread, the default account and view data
        // are loaded on another new thread, and the account panel is updated back on the main
        // thread.
        rxSubscribe(Single.just(0)
                .map(i -> costModule.getOrCreatePersonCost(cost.getId(), costOwner.getId(), true))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(personCost -> { // do on main thread
                    // Done on the main thread, where the UI callbacks also write to the draft.
                    transaction.setParObjType(3);
                    transaction.setParObjId(personCost.getId());
                })
                .observeOn(Schedulers.newThread())
                .flatMap(personCost -> { // do on new thread
                    // A default account is looked up only when none is set, so an account the user
                    // already picked stays in place when the cost is changed.
                    if (transaction.getAccountId() == null) {
                        Account account = tranModule.getTransactionDefaultAccount(personCost.getItemType(), personCost.getId(), 1);
                        if (account != null)
                            transaction.setAccountId(account.getId());
                    }
                    // Returns a Single, hence flatMap rather than map.
                    return tranModule.getTransactionViewData(transaction);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SuccessSubscriber<TransactionModel>(OnErrorAction.Abort) {
                    @Override public void onSuccess(TransactionModel value) {
                        Account account = value.getAccount();
                        // When no account was chosen and no default was found, the account panel
                        // is left as it is.
                        if (account != null) {
                            transaction.setAccountId(account.getId());
                            accountIcon.setImageResource(AccountHelper.getInstance().getIconById(account.getIconId()).getResId());
                            accountOwnerPhoto.setImageBitmap(ImageCache.getInstance().getRoundBitmap(value.getAccountOwner().getPhotoUri()));
                            accountName.setText(account.getDisplayName());
                            accountOwnerName.setText(value.getAccountOwner().getName());
                        }
                    }
                }));
    }

    /**
     * Opens the dialog with the current comment; its callback stores the edited text on the draft.
     */
    private void updComment() {
        CommentDialog commentDialog =
                new CommentDialog(me, transaction.getComment(),
                        (comment) -> transaction.setComment(comment));
        commentDialog.show();
    }

    @Override
    public void onPressKey(int position) {
        // Only position -20 is handled here and opens the comment dialog; other key positions are
        // ignored by this listener.
        switch (position) {
            case -20:
                updComment();
            break;
        }
    }

    @Override
    public void onClick(final View view) {
        // The two picker branches run through UI.safeClick; the complete branch runs inline and
        // leaves action null.
        Runnable action = null;

        switch (view.getId()) {
            case R.id.account_layout:
                action = () -> {
                    PersonaAccountListDialog getDialog =
                            new PersonaAccountListDialog(me, controller, null,
                                    false, this);
                    // The account picker gets this screen's currency id.
                    getDialog.setCurId(curId);
                    getDialog.show();
                };
            break;

            case R.id.cost_layout:
                action = () -> {
                    // Unlike the first picker in init, cancelling here keeps the current cost and
                    // the screen open.
                    GetPersonCostDialog getDialog =
                            new GetPersonCostDialog(me, R.style.BaseDialogTheme, controller
                                    ,  new GetPersonCostDialog.Callback() {
                                @Override public void onPersonCostSelect(CostGroup costGroup, Cost cost, Person costOwner) {
                                    me.onPersonCostSelect(costGroup, cost, costOwner);
                                }

                                @Override public void onCancel() {
                                }
                            });
                    getDialog.setCurId(controller.getDefaultCurrency());
                    getDialog.show();
                };
            break;

            case R.id.btn_complete:
                if (billingPlugin.hasActiveSubscription()) {
                    // Single-currency entry: typing 250 sets amountIn, amountOut and amountDefault
                    // all to 250, in curId for both currencies.
                    transaction.setCurInId(curId);
                    transaction.setCurOutId(curId);
                    transaction.setAmountIn(amount1.getValue());
                    transaction.setAmountOut(amount1.getValue());
                    transaction.setAmountDefault(amount1.getValue());

                    // All four checks must pass: the amount entry is complete, an account is set,
                    // a person cost is bound, and the amount is non-zero. compareTo treats 0.00 as
                    // zero, which equals would not do because it also compares scale. The
                    // non-short-circuit & evaluates every operand.
                    if (amount1.isCompleted() & (transaction.getAccountId() != null)
                            & (transaction.getAmountIn().compareTo(BigDecimal.ZERO) != 0) & (transaction.getParObjId() != null)) {
                        // The draft is saved, and the screen closes only here; on a failed check,
                        // a toast is shown and all entered values are kept.
                        controller.addTransaction(transaction);
                        this.finish();
                    } else {
                        Toast.makeText(me, me.getString(R.string.alert_verify_transaction_fields)
                                , Toast.LENGTH_SHORT)
                                .show();
                    }
                } else {
                    tryToBuy();
                }
            break;
        }

        if (action != null) UI.safeClick(action);
    }
}
