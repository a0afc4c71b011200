/*
 * Shows and edits one transaction between an account and a counterpart item such as an income,
 * another account, a cost, a credit or a debtor. The constructor picks a green or red layout from
 * the direction and object type, builds the toolbar and wires the widgets. It then loads a
 * TransactionModel on a new thread; on the main thread, initView fills the amounts, currencies and
 * date, and completeCfgView fills the icons and names. Picking an account, a person cost or a date
 * changes the shared transaction and the curId1/curId2 pair. Changing the first amount recomputes
 * the second through the default currency. The complete button validates the input, writes in, out
 * and default-currency amounts into the transaction, closes with an animation and then hands the
 * transaction to callback.onSave.
 */
package com.meldeza.pf.ui.workplace.transaction;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.meldeza.common.Typefaces;
import com.meldeza.common.Utils;
import com.meldeza.common.base.Date;
import com.meldeza.common.i.OnAnimationEndListener;
import com.meldeza.common.i.OnAnimationStartListener;
import com.meldeza.common.ui.UI;
import com.meldeza.common.ui.widgets.switches.ImageSwitcher;
import com.meldeza.common.ui.widgetsex.toolbar.Toolbar;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarButton;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarConfig;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarConfigFactory;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarImageButton;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarListener;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarStyle;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarText;
import com.meldeza.pf.App;
import com.meldeza.pf.AppPreferences;
import com.meldeza.pf.HelpPreferences;
import com.meldeza.pf.OnErrorAction;
import com.meldeza.pf.R;
import com.meldeza.pf.app.Currency;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.Transaction;
import com.meldeza.pf.app.costs.Cost;
import com.meldeza.pf.app.costs.CostGroup;
import com.meldeza.pf.app.finance.Account;
import com.meldeza.pf.app.finance.FinanceItem;
import com.meldeza.pf.app.finance.PersonCost;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.modules.AccountModule;
import com.meldeza.pf.data.controller.modules.CostModule;
import com.meldeza.pf.data.controller.modules.PersonModule;
import com.meldeza.pf.data.controller.modules.TransactionModule;
import com.meldeza.pf.data.models.main.TransactionModel;
import com.meldeza.pf.delegate.HelpBus;
import com.meldeza.pf.delegate.HelpBusEvent;
import com.meldeza.pf.dialogs.KeyboardDialog;
import com.meldeza.pf.dialogs.finance.account.PersonaAccountListDialog;
import com.meldeza.pf.dialogs.help.TransCostHelpTutorialDialog;
import com.meldeza.pf.dialogs.popup.PopupWindowDialog;
import com.meldeza.pf.dialogs.transaction.CommentDialog;
import com.meldeza.pf.dialogs.workflow.cost.GetPersonCostDialog;
import com.meldeza.pf.helpers.AccountHelper;
import com.meldeza.pf.helpers.CostHelper;
import com.meldeza.pf.helpers.CreditHelper;
import com.meldeza.pf.helpers.IncomeHelper;
import com.meldeza.pf.images.ImageCache;
import com.meldeza.pf.rx.SuccessSubscriber;
import com.meldeza.pf.ui.inputs.Keyboard;
import com.meldeza.pf.ui.inputs.OnPressKeyListener;
import com.meldeza.pf.ui.widget.FragmentView;
import com.meldeza.pf.ui.widget.edit.AbsEditText;
import com.meldeza.pf.ui.widget.edit.CalcNumText;
import com.meldeza.pf.ui.workplace.menu.ChoosePersonPopupMenu;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import rx.Single;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Listens for its own clicks, amount-field selection and value changes, account choice, date
 * choice and custom keyboard keys, so all user input goes through the handlers below.
 */
public class TransactionView extends FragmentView
        implements View.OnClickListener, AbsEditText.OnSelectListener, PersonaAccountListDialog.Callback, TransactDateView.Callback,
        CalcNumText.OnValueChangedListener, OnPressKeyListener {

    /**
     * Layout and toolbar style keys returned by getLayoutColor; both are handled by the
     * constructor's switch, so toolbarConfig is always set.
     */
    private static final int COLOR_GREEN = 1;
    private static final int COLOR_RED = 2;
    /**
     * Owner of the account on the account side, taken from the loaded model; its photo URI is
     * shown in round form, and an empty URI is used when it is null.
     */
    private Person accountOwner;
    /**
     * Owner of the counterpart object objPar; handled the same way as accountOwner, but on the
     * counterpart side.
     */
    private Person objParOwner;
    private MainContentController controller;
    private FrameLayout frame;
    private ToolbarConfig toolbarConfig;
    private TransactionViewCallback callback;
    private ImageSwitcher imgItemOut,
            imgItemIn,
            imgItemOwnerOut,
            imgItemOwnerIn;
    private TextView itemOutName,
            itemInName,
            comment;
    private ViewGroup amount1Layout,
            amount2Layout,
            commentLayout;
    private TextView textAmount1,
            textAmount2;
    private CalcNumText etAmount1,
            etAmount2;
    private TextView iconCur1,
            iconCur2,
            curInText,
            curOutText;
    private TextView dateTextView;
    private TransactDateView dateView;
    private Keyboard keyboard;
    /**
     * Edited in place by every handler (account, object id, comment, date, currencies, amounts),
     * and this same instance is passed to callback.onSave.
     */
    private Transaction transaction;
    /**
     * Currency of etAmount1. Which stored side (in or out) this is depends on the type and
     * direction, as set in initView. When it equals curId2, the second amount row is hidden.
     */
    private int curId1;
    /**
     * Currency of etAmount2, the other side of the pair started in initView. onPersonAccountSelect
     * may replace either one with the chosen account's currency.
     */
    private int curId2;
    private float openY = 0;
    /**
     * Height of this view, recorded in onLayout; beforeClose animates the frame's Y to it, so the
     * frame slides down out of sight.
     */
    private float closeY;
    private boolean setAccountIsDefault = false;
    /**
     * Counterpart finance item from the model; its getItemType picks the icon helper, the name and
     * the amount labels in completeCfgView.
     */
    private FinanceItem objPar;
    private TransactionModule tranModule;
    private PersonModule personModule;
    private AccountModule accountModule;
    private CostModule costModule;
    private Account account;
    private AppPreferences appPref;
    /**
     * Set only when afterOpen shows the tutorial, so that afterClose sends the follow-up help
     * event only after a tutorial was shown.
     */
    private boolean isNeedSendHelpEvenOpenPopupDialog;

    /**
     * The context must be an Activity, because the keyboard is given ((Activity)
     * getContext()).getWindow() below; any other context fails the cast. The view data loads
     * asynchronously, so the widgets show layout defaults until onSuccess runs.
     */
    public TransactionView(Context context, Transaction transaction, MainContentController controller, TransactionViewCallback callback) {
        super(context);

        appPref = new AppPreferences(context);
        this.controller = controller;
        this.transaction = transaction;
        this.callback = callback;

        tranModule = new TransactionModule(controller);
        personModule = new PersonModule(controller);
        accountModule = new AccountModule(controller);
        costModule = new CostModule(controller);

        frame = new FrameLayout(context);
        frame.setClickable(true);

        switch (getLayoutColor()) {
            case COLOR_GREEN:
                inflate(context, R.layout.widget_transaction_green, frame);
                toolbarConfig = ToolbarConfigFactory.get(context, ToolbarStyle.GREEN);
                break;
            case COLOR_RED:
                inflate(context, R.layout.widget_transaction_red, frame);
                toolbarConfig = ToolbarConfigFactory.get(context, ToolbarStyle.RED);
                break;
        }

        // The action string given here must match the case in the toolbar listener below, or the
        // back button does nothing.
        toolbarConfig.setNavButton(new ToolbarImageButton(context, "Public.ToolbarAction.Back", R.drawable.ic_btn_back_white));
        String text = "";

        // Picks the toolbar title from the object type; types 4 and 5 also pick between two
        // strings by direction. Any other type leaves the title empty.
        switch (transaction.getParObjType()) {
            case 1:
                text = context.getString(R.string.transaction_income);
                break;
            case 2:
                text = context.getString(R.string.transaction_account);
                break;
            case 3:
                text = context.getString(R.string.transaction_cost);
                break;
            case 4:
                text = (transaction.getDirection() == 1)
                        ? context.getString(R.string.transaction_credit_pay)
                        : context.getString(R.string.transaction_credit_get);
                break;
            case 5:
                text = (transaction.getDirection() == 1)
                        ? context.getString(R.string.transaction_debtor_give)
                        : context.getString(R.string.transaction_debtor_back);
                break;
        }

        toolbarConfig.addLeftElement(new ToolbarText(context, text));
        ToolbarListener toolbarListener = new ToolbarListener() {

            @Override
            public void onBtnPressed(ToolbarButton btn) {
                switch (btn.getAction()) {
                    case "Public.ToolbarAction.Back":
                        // Logs a cancel and closes without saving; callback.onSave is reached only
                        // from the complete button.
                        App.getInstance().sendUserActionLog("Transaction", "Save", "", "Cancel");
                        close();
                        break;
                }
            }
        };

        toolbarConfig.setToolbarListener(toolbarListener);

        imgItemOwnerOut = (ImageSwitcher) frame.findViewById(R.id.img_item_owner_out);
        imgItemIn = (ImageSwitcher) frame.findViewById(R.id.img_item_in);
        imgItemOwnerIn = (ImageSwitcher) frame.findViewById(R.id.img_item_owner_in);
        imgItemOut = (ImageSwitcher) frame.findViewById(R.id.img_item_out);

        itemOutName = (TextView) frame.findViewById(R.id.item_out_name);
        itemInName = (TextView) frame.findViewById(R.id.item_in_name);

        comment = (TextView) frame.findViewById(R.id.transact_comment);

        amount1Layout = (ViewGroup) frame.findViewById(R.id.amount1);
        amount2Layout = (ViewGroup) frame.findViewById(R.id.amount2);
        commentLayout = (ViewGroup) frame.findViewById(R.id.comment_layout);

        textAmount1 = (TextView) frame.findViewById(R.id.amount1_label);
        textAmount2 = (TextView) frame.findViewById(R.id.amount2_label);
        etAmount1 = (CalcNumText) frame.findViewById(R.id.e_amount1);
        etAmount2 = (CalcNumText) frame.findViewById(R.id.e_amount2);

        iconCur1 = (TextView) frame.findViewById(R.id.icon_cur1);
        iconCur2 = (TextView) frame.findViewById(R.id.icon_cur2);

        curInText = (TextView) frame.findViewById(R.id.cur_in_text);
        curOutText = (TextView) frame.findViewById(R.id.cur_out_text);

        dateTextView = (TextView) frame.findViewById(R.id.date_value);
        dateView = (TransactDateView) frame.findViewById(R.id.date_view);

        keyboard = (Keyboard) frame.findViewById(R.id.keyboard);

        Typeface regularTypeface = App.getRegularTypeface();

        itemInName.setTypeface(regularTypeface);
        itemOutName.setTypeface(regularTypeface);
        dateTextView.setTypeface(regularTypeface);
        textAmount1.setTypeface(regularTypeface);
        textAmount2.setTypeface(regularTypeface);
        comment.setTypeface(regularTypeface);
        curInText.setTypeface(regularTypeface);
        curOutText.setTypeface(regularTypeface);
        // Labels with no field of their own still get the regular typeface, so every text on the
        // form uses the same font.
        TextView text1 = (TextView) frame.findViewById(R.id.amount1_label);
        text1.setTypeface(regularTypeface);
        TextView text2 = (TextView) frame.findViewById(R.id.amount2_label);
        text2.setTypeface(regularTypeface);
        TextView text3 = (TextView) frame.findViewById(R.id.date_label);
        text3.setTypeface(regularTypeface);
        TextView text4 = (TextView) frame.findViewById(R.id.transact_comment_label);
        text4.setTypeface(regularTypeface);
        TextView btnCompleteLabel = (TextView) frame.findViewById(R.id.btn_complete_label);
        btnCompleteLabel.setTypeface(regularTypeface);
        // The currency symbol views use a separate currency font, because they show Currency
        // symbols instead of plain text.
        Typeface currencyFont = Typefaces.getCurrencyFont();
        iconCur1.setTypeface(currencyFont);
        iconCur2.setTypeface(currencyFont);

        // The custom keyboard needs the window; setWindow can replace it later, for example when
        // the view is hosted in a dialog.
        keyboard.setWindow(((Activity) getContext()).getWindow());
        keyboard.addOnPressKeyListener(this);
        etAmount1.setOnSelectListener(this);
        etAmount2.setOnSelectListener(this);

        // The inflated frame is added only after every lookup above, because all findViewById
        // calls before this point go through frame directly.
        addView(frame);

        dateView.setCallback(this);

        // Only the complete button and the comment row get listeners here; the item_out/item_in
        // listeners are attached in completeCfgView once the data has loaded.
        findViewById(R.id.btn_complete).setOnClickListener(this);
        commentLayout.setOnClickListener(this);

        // The model is built off the main thread; initView must run before completeCfgView,
        // because initView sets curId1/curId2 and the amount fields that later handlers read.
        tranModule.getTransactionViewData(transaction)
                  .subscribeOn(Schedulers.newThread())
                  .observeOn(AndroidSchedulers.mainThread())
                  .subscribe(new SuccessSubscriber<TransactionModel>(OnErrorAction.Abort) {
                      @Override
                      public void onSuccess(TransactionModel data) {
                          initView(data.getTransaction());
                          completeCfgView(data);
                      }
                  });
    }

    /**
     * Direction 2 is always green; otherwise only type 2 is green. For example, direction 1 with
     * type 3 gives red, and direction 1 with type 2 gives green.
     */
    private int getLayoutColor() {
        if (transaction.getDirection() == 2) {
            return COLOR_GREEN;
        }
        return transaction.getParObjType() == 2 ? COLOR_GREEN : COLOR_RED;
    }

    /**
     * Lets the host give the keyboard a different window from the one set in the constructor.
     */
    public void setWindow(Window window) {
        keyboard.setWindow(window);
    }

    @Override
    public void updToolbarByView(Toolbar toolbar, long duration) {
        toolbar.config(toolbarConfig, duration);
    }

    /**
     * Modes 1 and 3 close the view and consume back; mode 4 consumes back but stays open; any
     * other mode returns false, so the back press is not handled here.
     */
    @Override
    public boolean goBack() {
        switch (mMode) {
            case 1:
            case 3:
                close();
                return true;
            case 4:
                return true;
            default:
                return false;
        }
    }

    /**
     * Fades the frame from 0 to 1 over 300 ms. The start listener sets alpha to 0 first and
     * configures the toolbar with the same 300 ms duration, so both change together.
     */
    @Override
    protected void beforeOpen() {
        ObjectAnimator anim = ObjectAnimator.ofFloat(frame, ALPHA, 0, 1);
        anim.setDuration(300);
        anim.addListener(new OnAnimationStartListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                frame.setAlpha(0);
                if (toolbar != null) {
                    toolbar.config(toolbarConfig, 300);
                }
            }
        });

        setOpenAnimation(anim);

        // Logs creation for types 1 to 4 only; type 5 and any other type log nothing here.
        switch (transaction.getParObjType()) {
            case 1:
                App.getInstance().sendUserActionLog("Transaction", "Create", "Income", "");
                break;
            case 2:
                App.getInstance().sendUserActionLog("Transaction", "Create", "Account", "");
                break;
            case 3:
                App.getInstance().sendUserActionLog("Transaction", "Create", "Cost", "");
                break;
            case 4:
                App.getInstance().sendUserActionLog("Transaction", "Create", "Credit", "");
                break;
        }
    }

    /**
     * Runs once the open animation is done. The tutorial is shown only if there are no
     * transactions yet and it has not been shown before; once it is dismissed, the account picker
     * opens after 400 ms.
     */
    @Override
    protected void afterOpen() {
        Context context = getContext();
        HelpPreferences helpPref = new HelpPreferences(context);

        if ((!helpPref.hasTransactions()) & !helpPref.isTranCostSetAccountHelpShown()) {
            Dialog transactionDialog = new TransCostHelpTutorialDialog(context);
            transactionDialog.setOnDismissListener(
                    dialog -> Utils.postDelayed(this::openPersonAccountListDialog, 400));
            transactionDialog.show();
            // The shown flag is stored at once, so the tutorial does not appear again in later
            // views even if this one is cancelled.
            helpPref.setTranCostHelpShown(true);
            isNeedSendHelpEvenOpenPopupDialog = true;
        }
    }

    /**
     * Slides the frame down to closeY over 300 ms, slowing down at the end; closeY comes from the
     * latest onLayout.
     */
    @Override
    protected void beforeClose() {
        ObjectAnimator anim = ObjectAnimator.ofFloat(frame, Y, closeY);
        anim.setDuration(300);
        anim.setInterpolator(new DecelerateInterpolator());
        setCloseAnimation(anim);
    }

    @Override
    protected void afterClose() {
        // Sends the popup-menu help event only after this view showed the tutorial, so the help
        // flow goes on from where it stopped.
        if (isNeedSendHelpEvenOpenPopupDialog) {
            HelpBus.send(HelpBusEvent.obtain("Help.CostFragmentPopupMenu"));
        }
    }

    /**
     * closeY is the laid-out height, bottom minus top. For example, a view laid out from 0 to 1200
     * gives 1200, which places the frame's top at the bottom edge when closing.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        closeY = bottom - top;
    }

    /**
     * Maps the stored in/out amounts onto the two fields. For type 2, and for any direction other
     * than 1, field 1 is the out side; otherwise field 1 is the in side. The complete handler uses
     * the same mapping in reverse.
     */
    private void initView(Transaction data) {
        BigDecimal amount1;
        BigDecimal amount2;
        if (data.getParObjType() == 2) {
            amount1 = data.getAmountOut();
            amount2 = data.getAmountIn();
            curId1 = data.getCurOutId();
            curId2 = data.getCurInId();

        } else if (data.getDirection() == 1) {
            amount1 = data.getAmountIn();
            amount2 = data.getAmountOut();
            curId1 = data.getCurInId();
            curId2 = data.getCurOutId();
        } else {
            amount1 = data.getAmountOut();
            amount2 = data.getAmountIn();
            curId1 = data.getCurOutId();
            curId2 = data.getCurInId();
        }

        etAmount1.setValue(amount1);
        etAmount2.setValue(amount2);

        // A null comment is shown as an empty string rather than passed to setText.
        comment.setText(Utils.ifNull(data.getComment(), ""));

        updDialogDate(data);

        // The symbols follow the field order (curId1/curId2), but the ISO labels always show the
        // stored in and out currencies, whichever field they belong to.
        iconCur1.setText(Currency.get(curId1).getSymbol());
        iconCur2.setText(Currency.get(curId2).getSymbol());
        curInText.setText(Currency.get(data.getCurInId()).getIso_code());
        curOutText.setText(Currency.get(data.getCurOutId()).getIso_code());

        // With one currency, the second amount is not needed: its row and both ISO labels are
        // hidden, and the save step copies the first amount to the other side.
        if (curId1 == curId2) {
            amount2Layout.setVisibility(View.GONE);
            curInText.setVisibility(View.GONE);
            curOutText.setVisibility(View.GONE);
        } else {
            amount2Layout.setVisibility(View.VISIBLE);
            curInText.setVisibility(View.VISIBLE);
            curOutText.setVisibility(View.VISIBLE);
        }

        // The keyboard mode must be set before the focus check below, which reads it.
        updKeyboardVisibility();

        if (keyboard.getMode() == 1) {
            etAmount1.requestFocus();
        }

        // Registered only after both initial values are set. From here on, edits to the first
        // amount recompute the second in onChange.
        etAmount1.setOnValueChangedListener(this);
    }

    /**
     * Stores the account, owners and counterpart, then draws both sides. With direction 1, the
     * counterpart goes on the in side and the account on the out side; otherwise the sides swap.
     * An unknown item type keeps the default icon, an empty name and the labels from the layout.
     */
    private void completeCfgView(TransactionModel data) {
        account = data.getAccount();
        accountOwner = data.getAccountOwner();
        objPar = data.getObjPar();
        objParOwner = data.getObjParOwner();

        int iconId;
        String objParName = "";
        Context context = getContext();
        switch (objPar.getItemType()) {
            case 1:
                iconId = IncomeHelper.getInstance().getIconById(objPar.getIconId()).getResId();
                objParName = objPar.getName();
                textAmount1.setText(context.getString(R.string.trans_income_to_account1));
                textAmount2.setText(context.getString(R.string.trans_income_to_account2));
                break;
            case 2:
                iconId = AccountHelper.getInstance().getIconById(objPar.getIconId()).getResId();
                objParName = objPar.getDisplayName();
                textAmount1.setText(context.getString(R.string.trans_account_to_account1));
                textAmount2.setText(context.getString(R.string.trans_account_to_account2));
                break;
            case 3:
                // For costs, the icon and name come from the model's Cost, not from objPar's own
                // icon and name.
                Cost cost = data.getCost();
                iconId = CostHelper.getInstance().getCostIconById(cost.getIconId()).getResId();
                objParName = cost.getName();
                textAmount1.setText(context.getString(R.string.trans_account_to_cost1));
                textAmount2.setText(context.getString(R.string.trans_account_to_cost2));
                break;
            case 4:
                iconId = CreditHelper.getInstance().getIconById(objPar.getIconId()).getResId();
                objParName = objPar.getName();
                textAmount1.setText(context.getString(R.string.trans_account_to_credit1));
                textAmount2.setText(context.getString(R.string.trans_account_to_credit2));
                break;
            default:
                iconId = R.drawable.icon_photo_empty;
                break;
        }

        // With direction 1, the counterpart fills the in side.
        if (transaction.getDirection() == 1) {
            imgItemIn.setImageResource(iconId);
            String uri = "";
            // A missing owner gives an empty URI to the image cache instead of null.
            if (objParOwner != null) {
                uri = objParOwner.getPhotoUri();
            }
            imgItemOwnerIn.setImageBitmap(ImageCache.getInstance().getRoundBitmap(uri));
            itemInName.setText(objParName);

            // The account can be null when none has been chosen yet; the out side then keeps its
            // layout defaults until onPersonAccountSelect fills it.
            if (account != null) {
                imgItemOut.setImageResource(AccountHelper.getInstance()
                                                         .getIconById(account.getIconId())
                                                         .getResId());
                String uriAccountOwner = "";
                if (accountOwner != null) {
                    uriAccountOwner = accountOwner.getPhotoUri();
                }
                imgItemOwnerOut.setImageBitmap(ImageCache.getInstance().getRoundBitmap(uriAccountOwner));
                itemOutName.setText(account.getDisplayName());
            }

            // item_out opens the account picker. item_in is made clickable only for costs, where
            // onClick opens the person-cost picker.
            findViewById(R.id.item_out).setOnClickListener(this);
            if (transaction.getParObjType() == 3) {
                findViewById(R.id.item_in).setOnClickListener(this);
            }
        } else {
            imgItemOut.setImageResource(iconId);
            String uri = "";
            if (objParOwner != null) {
                uri = objParOwner.getPhotoUri();
            }
            imgItemOwnerOut.setImageBitmap(ImageCache.getInstance().getRoundBitmap(uri));
            itemOutName.setText(objParName);

            if (account != null) {
                imgItemIn.setImageResource(AccountHelper.getInstance().getIconById(account.getIconId()).getResId());
                String uriAccountOwner = "";

                if (accountOwner != null) {
                    uriAccountOwner = accountOwner.getPhotoUri();
                }
                imgItemOwnerIn.setImageBitmap(ImageCache.getInstance().getRoundBitmap(uriAccountOwner));
                itemInName.setText(account.getDisplayName());
            }

            // With any other direction, item_in holds the account. onClick then sends it to the
            // account picker, because its switch value becomes 0.
            findViewById(R.id.item_in).setOnClickListener(this);
        }
    }

    /**
     * Mode 1 shows the inline keyboard and hides the comment row; mode 4 shows the comment row,
     * and amounts are then edited through KeyboardDialog in tryOpenKeyboard. The choice reads one
     * resource flag for single-currency forms and another for two-currency forms.
     */
    private void updKeyboardVisibility() {
        Context context = getContext();
        boolean showDefaultKeyboard =
                context.getResources().getBoolean(R.bool.transaction_keyboard_default_visible);
        boolean show2NdCurrencyKeyboard =
                context.getResources().getBoolean(R.bool.transaction_keyboard_2nd_currency_visible);
        if (curId1 == curId2) {
            if (!showDefaultKeyboard) {
                keyboard.setMode(4);
                commentLayout.setVisibility(View.VISIBLE);
            } else {
                keyboard.setMode(1);
                commentLayout.setVisibility(View.GONE);
            }
        } else {
            if (!show2NdCurrencyKeyboard) {
                keyboard.setMode(4);
                commentLayout.setVisibility(View.VISIBLE);
            } else {
                keyboard.setMode(1);
                commentLayout.setVisibility(View.GONE);
            }
        }

        // A new layout pass is needed so the keyboard's new mode and the comment row's visibility
        // take effect.
        keyboard.requestLayout();
    }

    /**
     * Shows "today" or "yesterday" when the date matches; otherwise it uses the default locale's
     * medium date format. It also keeps dateView in step with the date, today's date being passed
     * as the reference.
     */
    private void updDialogDate(Transaction data) {
        Context mContext = getContext();
        Date date = data.getDate();

        if (date.equals(Date.today())) {
            dateTextView.setText(mContext.getString(R.string.today));
        } else if (date.equals(Date.yesterday())) {
            dateTextView.setText(mContext.getString(R.string.yesterday));
        } else {
            DateFormat format = DateFormat.getDateInstance(
                    DateFormat.MEDIUM,
                    Locale.getDefault());
            dateTextView.setText(format.format(date.getTimeInMillis()));
        }

        dateView.setDate(date, Date.today());
    }

    /**
     * Starts the dialog with the transaction's current comment. On confirm, it stores the new text
     * and shows it, with null shown as empty.
     */
    private void updComment() {
        new CommentDialog(getContext(), transaction.getComment(), (comment) -> {
            transaction.setComment(comment);
            this.comment.setText(Utils.ifNull(comment, ""));
        }).show();
    }

    /**
     * The result needs an account id, an object id, both fields completed and a non-zero first
     * amount. Field 2 must be completed even when its row is hidden. The toast is picked apart
     * from the result: a missing account shows the account alert, and otherwise any amount problem
     * shows the amount alert.
     */
    private boolean validated() {
        Context context = getContext();
        boolean validated = false;
        Date curDate = Date.today();
        Date date = transaction.getDate();

        if (transaction.getAccountId() != null && transaction.getParObjId() != null &&
                etAmount1.isCompleted() && etAmount2.isCompleted() && etAmount1.getValue()
                .compareTo(BigDecimal.ZERO) != 0) {
            validated = true;
        }

        if (transaction.getAccountId() == null) {
            Toast.makeText(context, context.getString(R.string.alert_must_select_account), Toast.LENGTH_SHORT)
                 .show();
        } else if ((!etAmount1.isCompleted()) | (!etAmount2.isCompleted()) | (etAmount1.getValue()
                .compareTo(BigDecimal.ZERO) == 0)) {
            Toast.makeText(context, context.getString(R.string.alert_verify_transaction_amount), Toast.LENGTH_SHORT)
                 .show();
        }

        return validated;
    }

    /**
     * Swaps the person on a cost. It looks up the person cost behind itemId, gets its cost, and
     * gets or creates the same cost for personId. That entry's id becomes the transaction's object
     * id, and the new owner's photo is shown.
     */
    @SuppressWarnings("ConstantConditions")
    private void setPersonCost(UUID itemId, UUID personId) {
        costModule.getPersonCost(itemId)
                  .flatMap(personCost -> costModule.getCost(personCost.getCostId()))
                  .map(cost -> costModule.getOrCreatePersonCost(cost.getId(), personId))
                  .subscribeOn(Schedulers.newThread())
                  .observeOn(AndroidSchedulers.mainThread())
                  .flatMap(personCost -> {
                      // The object id changes on the main thread, before the owner lookup, so a
                      // failure while loading the person still leaves the new id set.
                      transaction.setParObjId(personCost.getId());
                      return personModule.getPerson(personCost.getOwnerId());
                  })
                  .subscribeOn(Schedulers.newThread())
                  .observeOn(AndroidSchedulers.mainThread())
                  .subscribe(new SuccessSubscriber<Person>(OnErrorAction.Abort) {
                      @Override
                      public void onSuccess(Person data) {
                          imgItemOwnerIn.setImageBitmap(
                                  ImageCache.getInstance()
                                          .getRoundBitmap(data.getPhotoUri()));
                      }
                  });
    }

    /**
     * Sends each clickable view to its own handler: save, account picker, person-cost or account
     * picker, person popup, or comment dialog.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Saving needs a callback; without one, the complete button does nothing.
            case R.id.btn_complete:
                if (callback != null) {
                    UI.btnClick(
                            () -> {
                                if (validated()) {
                                    App.SystemLog("validated()");
                                    BigDecimal amount1 = BigDecimal.ZERO;
                                    BigDecimal amount2 = BigDecimal.ZERO;
                                    BigDecimal amountDef;
                                    // Both currencies start at the default. Every case of the
                                    // switch below overwrites them; any other type keeps zero
                                    // amounts and the default currency.
                                    int curId1 = controller.getDefaultCurrency();
                                    int curId2 = controller.getDefaultCurrency();

                                    // Reverses the initView mapping: locals amount1/curId1 are the
                                    // in side and amount2/curId2 the out side. For example, with
                                    // direction 2 and an income, field 1 = 100 in currency A and
                                    // field 2 = 90 in B give out = 100 A and in = 90 B.
                                    switch (transaction.getParObjType()) {
                                        case 1:
                                        case 3:
                                        case 4:
                                        case 5:
                                            if (transaction.getDirection() == 1) {
                                                amount1 = this.etAmount1.getValue();
                                                curId1 = this.curId1;
                                                curId2 = this.curId2;
                                                // With one currency, the hidden second field is
                                                // ignored and both sides get the same amount.
                                                if (this.curId1 != this.curId2) {
                                                    amount2 = etAmount2.getValue();
                                                } else {
                                                    amount2 = amount1;
                                                }
                                            } else {
                                                amount2 = this.etAmount1.getValue();
                                                curId2 = this.curId1;
                                                curId1 = this.curId2;

                                                if (this.curId1 != this.curId2) {
                                                    amount1 = etAmount2.getValue();
                                                } else {
                                                    amount1 = amount2;
                                                }
                                            }
                                            break;
                                        // Account-to-account always treats field 1 as the out
                                        // side, whatever the direction, just as initView does for
                                        // type 2.
                                        case 2:
                                            amount2 = this.etAmount1.getValue();
                                            curId2 = this.curId1;
                                            curId1 = this.curId2;
                                            if (this.curId1 != this.curId2) {
                                                amount1 = etAmount2.getValue();
                                            } else {
                                                amount1 = amount2;
                                            }
                                            break;
                                    }

                                    transaction.setCurInId(curId1);
                                    transaction.setCurOutId(curId2);

                                    // The default-currency amount uses whichever side is already
                                    // in the default currency, the in side first. Otherwise it
                                    // exchanges the out amount into the default currency on the
                                    // transaction's date. For example, in = 50 in the default
                                    // currency gives amountDef = 50.
                                    int defaultCurId = controller.getDefaultCurrency();
                                    if (curId1 == defaultCurId) {
                                        amountDef = amount1;
                                    } else if (curId2 == defaultCurId) {
                                        amountDef = amount2;
                                    } else {
                                        amountDef = controller.exchange(transaction.getDate(),
                                                curId2, defaultCurId, amount2);
                                    }

                                    App.SystemLog(
                                            "Транзакция: amountIn: " + amount1 + ", amountOut: " + amount2 +
                                                    ", amountDefault: " + amountDef);

                                    // Amounts are stored in the order in, out, default-currency.
                                    transaction.setAmounts(amount1, amount2, amountDef);

                                    // The callback runs only after the close animation ends, and
                                    // callback is checked again because it is read inside the
                                    // listener.
                                    close(new OnAnimationEndListener() {

                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            if (callback != null) {
                                                callback.onSave(transaction);
                                            }

                                            App.getInstance().sendUserActionLog("Transaction", "Save", "", "Complete");
                                        }
                                    });
                                }
                            });
                }
                break;
            case R.id.item_out:
                openPersonAccountListDialog();
                break;
            case R.id.item_in:
                // The type matters only with direction 1; any other direction maps to 0 and so
                // opens the account picker, because item_in then holds the account.
                switch (transaction.getDirection() == 1 ? transaction.getParObjType() : 0) {
                    case 3:
                        GetPersonCostDialog dialog =
                                new GetPersonCostDialog(getContext(), controller,
                                        new GetPersonCostDialog.Callback() {

                                            @Override
                                            public void onPersonCostSelect(
                                                    CostGroup group,
                                                    Cost cost,
                                                    Person person
                                            ) {
                                                // The icon, name and owner photo update at once, but
                                                // the transaction's object id changes only when the
                                                // background get-or-create finishes.
                                                itemInName.setText(cost.getName());
                                                imgItemIn.setImageResource(
                                                        CostHelper.getInstance().getCostIconById(cost.getIconId()).getResId()
                                                );
                                                imgItemOwnerIn.setImageBitmap(
                                                        ImageCache.getInstance()
                                                                .getRoundBitmap(person.getPhotoUri())
                                                );

                                                Single.just(new Pair<>(cost, person))
                                                      .map(
                                                              pair -> costModule.getOrCreatePersonCost(
                                                                      pair.first.getId(),
                                                                      pair.second.getId()
                                                              )
                                                      )
                                                      .subscribeOn(Schedulers.newThread())
                                                      .observeOn(AndroidSchedulers.mainThread())
                                                      .subscribe(new SuccessSubscriber<PersonCost>(OnErrorAction.Abort) {
                                                          @Override
                                                          public void onSuccess(PersonCost data) {
                                                              transaction.setParObjId(data.getId());
                                                          }
                                                      });
                                            }

                                            @Override
                                            public void onCancel() {
                                                // Nothing to do
                                            }
                                        });

                        dialog.show();
                        break;
                    default:
                        openPersonAccountListDialog();
                        break;
                }
                break;
            // For costs, loads the active persons sorted by getSort1 and shows a chooser only when
            // there are at least two. The chosen action's first string is parsed as the person's
            // UUID and passed to setPersonCost with the current object id.
            case R.id.img_item_owner_in:
                switch (transaction.getParObjType()) {
                    case 3:
                        controller.getActivePersons()
                                  .subscribeOn(Schedulers.newThread())
                                  .sorted((p1, p2) -> Integer.compare(p1.getSort1(), p2.getSort1()))
                                  .toList()
                                  .toSingle()
                                  .observeOn(AndroidSchedulers.mainThread())
                                  .subscribe(new SuccessSubscriber<List<Person>>(OnErrorAction.Abort) {
                                      @Override
                                      public void onSuccess(List<Person> data) {
                                          if (data.size() > 1) {
                                              Context context = getContext();
                                              ChoosePersonPopupMenu popupMenu =
                                                      new ChoosePersonPopupMenu(context, data);

                                              PopupWindowDialog dialog =
                                                      new PopupWindowDialog(context, popupMenu, imgItemOwnerIn,
                                                              action -> setPersonCost(transaction.getParObjId(),
                                                                      UUID.fromString(action.getString(0))));
                                              dialog.show();
                                          }
                                      }
                                  });
                        break;
                    default:
                        break;
                }
                break;
            case R.id.comment_layout:
                updComment();
                break;

        }
    }

    /**
     * The current object id goes to the picker only for account-to-account transactions, and null
     * otherwise. The flag is true while no account has been chosen yet.
     */
    private void openPersonAccountListDialog() {
        UUID parObjId = (transaction.getParObjType() == 2)
                ? transaction.getParObjId()
                : null;
        PersonaAccountListDialog dialog =
                new PersonaAccountListDialog(getContext(), controller, parObjId, transaction.getAccountId() == null, this);
        dialog.show();
    }

    /**
     * Puts the account on the out side for direction 1 and on the in side otherwise. Its currency
     * replaces whichever of curId1/curId2 initView mapped to that side: curId1 only for type 2
     * with direction 1, curId2 in every other case.
     */
    @Override
    public void onPersonAccountSelect(Person person, Account account, boolean setDefault) {
        transaction.setAccountId(account.getId());
        TextView curView;
        int curId;
        if (transaction.getDirection() == 1) {
            imgItemOut.setImageResource(
                    AccountHelper.getInstance().getIconById(account.getIconId()).getResId());
            imgItemOwnerOut.setImageBitmap(
                    ImageCache.getInstance().getRoundBitmap(person.getPhotoUri()));
            itemOutName.setText(account.getDisplayName());
            if (transaction.getParObjType() == 2) {
                this.curId1 = account.getCurId();
            } else {
                this.curId2 = account.getCurId();
            }
            curView = curOutText;
            curId = account.getCurId();
        } else {
            imgItemIn.setImageResource(
                    AccountHelper.getInstance().getIconById(account.getIconId()).getResId());
            imgItemOwnerIn.setImageBitmap(
                    ImageCache.getInstance().getRoundBitmap(person.getPhotoUri()));

            itemInName.setText(account.getDisplayName());
            this.curId2 = account.getCurId();

            curView = curInText;
            curId = this.curId2;
        }
        // Only the ISO label for the account's side is refreshed; the other side's label keeps the
        // loaded currency.
        curView.setText(Currency.get(curId).getIso_code());

        // The default account is saved on a plain background thread, and nothing here waits for it
        // or reads its result.
        if (setDefault) {
            new Thread() {

                @Override
                public void run() {
                    tranModule.setTransactionAccountDefault(
                            transaction.getParObjType(),
                            transaction.getParObjId(),
                            account.getId(),
                            transaction.getDirection()
                    );
                }
            }.start();

        }

        // Selection on both fields is off while the second row's visibility changes, and is turned
        // back on right after.
        etAmount1.enableSelected(false);
        etAmount2.enableSelected(false);
        if (curId1 == curId2) {
            amount2Layout.setVisibility(View.GONE);
            curInText.setVisibility(View.GONE);
            curOutText.setVisibility(View.GONE);
        } else {
            amount2Layout.setVisibility(View.VISIBLE);
            curInText.setVisibility(View.VISIBLE);
            curOutText.setVisibility(View.VISIBLE);
        }
        etAmount1.enableSelected(true);
        etAmount2.enableSelected(true);

        // Both symbols are set again, because either curId1 or curId2 may have just changed.
        iconCur1.setText(Currency.get(curId1).getSymbol());
        iconCur2.setText(Currency.get(curId2).getSymbol());

        // Two-currency and one-currency forms can use different keyboard modes, so the mode is
        // worked out again after the currency change.
        updKeyboardVisibility();

        if (keyboard.getMode() == 1) {
            etAmount1.requestFocus();
        }

        // Fills field 2 from field 1 by converting through the default currency on the
        // transaction's date: first from curId1 into the default, then from the default into
        // curId2. This is the same chain onChange uses.
        BigDecimal amount1 = etAmount1.getValue();
        Date date = transaction.getDate();
        amount1 = controller.exchange(date, curId1, controller.getDefaultCurrency(), amount1);
        amount1 = controller.exchange(date, controller.getDefaultCurrency(), curId2, amount1);
        etAmount2.setValue(amount1);
    }

    /**
     * Key code -20 opens the comment dialog, which keeps the comment reachable in mode 1, where
     * the comment row is hidden; all other codes are ignored here.
     */
    @Override
    public void onPressKey(int keyCode) {
        switch (keyCode) {
            case -20:
                updComment();
                break;
        }
    }

    @Override
    public void onDateSelect(Date date) {
        // The transaction's date and its label change here. The amounts are not exchanged again.
        transaction.setDate(date);
        updDialogDate(transaction);
    }

    /**
     * Selecting an amount field either focuses it or opens a keyboard dialog, as decided in
     * tryOpenKeyboard.
     */
    @Override
    public void onSelect(AbsEditText v) {
        tryOpenKeyboard(v);
    }

    /**
     * Only edits to the first field drive the second. A value typed into field 2 stays until field
     * 1 changes again, and then it is overwritten by the same two-step exchange used after an
     * account change.
     */
    @Override
    public void onChange(AbsEditText v, BigDecimal value) {
        if (v.getId() == etAmount1.getId()) {
            BigDecimal amount2 = etAmount1.getValue();
            Date date = transaction.getDate();
            amount2 = controller.exchange(date, curId1, controller.getDefaultCurrency(), amount2);
            amount2 = controller.exchange(date, controller.getDefaultCurrency(), curId2, amount2);
            etAmount2.setValue(amount2);
        }
    }

    /**
     * In mode 1, the inline keyboard serves the focused field. In any other mode, a KeyboardDialog
     * opens with the field's current value and writes the confirmed value back into the same
     * field.
     */
    private void tryOpenKeyboard(View v) {
        if (v == etAmount1) {
            if (keyboard.getMode() == 1) {
                v.requestFocus();
            } else {
                new KeyboardDialog(
                        getContext(),
                        etAmount1.getValue(),
                        value -> etAmount1.setValue(value)
                ).show();
            }
        }
        if (v == etAmount2) {
            if (keyboard.getMode() == 1) {
                v.requestFocus();
            } else {
                new KeyboardDialog(
                        getContext(),
                        etAmount2.getValue(),
                        value -> etAmount2.setValue(value)
                ).show();
            }
        }
    }
}
