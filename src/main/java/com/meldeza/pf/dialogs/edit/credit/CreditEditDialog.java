/*
 * Edits a credit together with its payment calendar in a full-screen dialog. The constructor
 * stores the credit. onCreate builds the toolbar and a CreditEditView, then loads a
 * CreditEditModel off the main thread and fills the view when it arrives. The view reports taps
 * and edits back through the CreditEditViewCallback methods here. Each one opens a picker, writes
 * the chosen value into the held credit or calendar, and refreshes the matching part of the view.
 * Save checks the owner and the name, then hands the credit and calendar to the controller as one
 * token.
 */
package com.meldeza.pf.dialogs.edit.credit;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.ViewGroup;
import android.widget.Toast;

import com.meldeza.common.base.Date;
import com.meldeza.common.ui.widgetsex.toolbar.Toolbar;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarButton;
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
import com.meldeza.pf.app.calendar.Calendar;
import com.meldeza.pf.app.finance.Credit;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.modules.BaseModule;
import com.meldeza.pf.data.controller.modules.CreditModule;
import com.meldeza.pf.data.tokens.CreditEditToken;
import com.meldeza.pf.dialogs.CurrencySelectionDialog;
import com.meldeza.pf.dialogs.DatePickerDialog;
import com.meldeza.pf.dialogs.ElementIconsDialog;
import com.meldeza.pf.dialogs.KeyboardDialog;
import com.meldeza.pf.dialogs.SimpleListDialog;
import com.meldeza.pf.dialogs.abs.DialogEx;
import com.meldeza.pf.dialogs.calendar.CalendarEndDateDialog;
import com.meldeza.pf.dialogs.calendar.ComplexCalendarDialog;
import com.meldeza.pf.helpers.CreditHelper;
import com.meldeza.pf.rx.SuccessSubscriber;
import com.meldeza.pf.ui.widget.calendar.CalendarRepeatsDialog;

import java.math.BigDecimal;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CreditEditDialog extends DialogEx implements CreditEditViewCallback {

    private CreditEditView editView;
    private MainContentController controller;
    private BaseModule baseModule;
    /**
     * The credit that edits are written to and that save sends. It is the constructor argument,
     * not the credit carried by the loaded model.
     */
    private Credit credit;
    /**
     * Null until the loaded model arrives in onSuccess. Every calendar handler below reads it, so
     * they depend on loading having finished, and reqConfigCalendar may replace it with a new
     * object.
     */
    private Calendar calendar;
    /**
     * False until the model arrives and says otherwise, so before that a currency tap does
     * nothing.
     */
    private boolean canChangeCurrency;


    public CreditEditDialog(@NonNull Context context, MainContentController controller, Credit credit) {
        super(context, R.style.BaseDialogTheme);
        this.controller = controller;
        // Supplies the active app date, which is the earliest selectable start date and the
        // default starting point of the end date picker.
        baseModule = new BaseModule(controller);
        this.credit = credit;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_edit_item);
        Context context = getContext();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setWindow(getWindow());
        ToolbarConfig config = ToolbarConfigFactory.get(context, ToolbarStyle.DEFAULT);
        config.setNavButton(new ToolbarImageButton(context, "Public.ToolbarAction.Back", R.drawable.ic_btn_back_regular));

        config.addLeftElement(new ToolbarText(context, context.getString(R.string.credit)));
        config.addRightElement(new ToolbarImageButton(context, "Public.ToolbarAction.Save", R.drawable.ic_btn_complete_regular));
        // Buttons are told apart by their action string; an action matching neither case is
        // ignored.
        config.setToolbarListener((ToolbarButton button) -> {
            switch (button.getAction()) {
                case "Public.ToolbarAction.Back": {
                    dismiss();
                    break;
                }
                case "Public.ToolbarAction.Save": {
                    save();
                    break;
                }
            }
        });

        ViewGroup container = (ViewGroup) findViewById(R.id.container);

        toolbar.setTypeface(App.getMediumTypeface());
        toolbar.config(config);
        editView = new CreditEditView(context);
        editView.setCallback(this);

        container.addView(editView);

        CreditModule module = new CreditModule(controller);
        // Loading runs on a new thread and the result is delivered on the main thread, because
        // onSuccess touches views. The subscription is handed to rxSubscribe from the base dialog.
        Subscription subscription
                = module
                .getCreditEditModel(credit)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SuccessSubscriber<CreditModule.CreditEditModel>(OnErrorAction.Abort) {
                    @Override
                    public void onSuccess(CreditModule.CreditEditModel editModel) {
                        // This local shadows the credit field, so the view shows the model's
                        // credit while edits still go to the field.
                        Credit credit = editModel.getCredit();
                        Person person = editModel.getOwner();
                        calendar = editModel.getCalendar();
                        canChangeCurrency = editModel.isCanChangeCurrency();
                        editView.setPersons(editModel.getPersons());
                        editView.setEnablePersonPanel(true);
                        editView.cfgViewByCredit(credit, person, calendar);
                        // With no owner yet, the person panel opens after a 300 ms delay; save
                        // refuses a credit whose owner id is null.
                        if (person == null) {
                            editView.postDelayed(() -> editView.openPersonPanel(), 300);
                        }
                    }
                });
        rxSubscribe(subscription);
    }

    @Override
    public void onNameChanged(String name) {
        credit.setName(name);
    }

    @Override
    public void reqAdjustIcon() {
        new ElementIconsDialog(getContext(), CreditHelper.getInstance().getIcons(), new ElementIconsDialog.DialogListener() {
            @Override
            public void onSelect(int position) {
                credit.setIconId(position);
                editView.setItemIcon(CreditHelper.getInstance().getIconById(position).getResId());
            }
        }).show();
    }

    @Override
    public void onPersonSelect(Person person) {
        credit.setOwnerId(person.getId());
        editView.setOwnerPhoto(person);
    }

    @Override
    public void reqAdjustCurrency() {
        // When currency changes are not allowed, the tap is ignored without any feedback.
        if (canChangeCurrency) {
            new CurrencySelectionDialog(getContext(), new SimpleListDialog.DialogListener<Currency>() {
                @Override
                public void onItemSelected(Currency item) {
                    // The id is written to both the credit and the calendar so the two keep the
                    // same currency.
                    credit.setCurId(item.getId());
                    calendar.setCurId(item.getId());
                    editView.setCurrency(item);
                }

                @Override
                public void onCreateItem(String item) {
                }
            }).show();
        }
    }

    @Override
    public void reqAdjustCreditAmount() {
        // The keyboard opens with the current credit amount, and the confirmed value replaces it
        // in the credit and in its row.
        new KeyboardDialog(getContext(), credit.getCreditAmount(), (BigDecimal value) -> {
            credit.setCreditAmount(value);
            editView.setCreditAmount(value);
        }).show();
    }

    @Override
    public void reqAdjustPeriodAmount() {
        // Edits the amount per calendar period. The whole calendar section is redrawn, which also
        // recomputes the per-month figure from the calendar.
        new KeyboardDialog(getContext(), calendar.getAmount(), (BigDecimal value) -> {
            calendar.setAmount(value);
            editView.cfgCalendar(calendar);
        }).show();
    }

    @Override
    public void reqAdjustBegDate() {
        DatePickerDialog dialog = new DatePickerDialog(getContext(),
                getContext().getString(R.string.calendar_date_selecting),
                calendar.getStartDate(), (Date date) -> {
            calendar.setStartDate(date);
            editView.cfgCalendar(calendar);
        });
        // Start dates before the active app date cannot be picked.
        dialog.setMinDate(baseModule.getActiveAppDate());
        dialog.show();
    }

    @Override
    public void reqConfigCalendar() {
        // The dialog returns a calendar that replaces the field outright, so later handlers work
        // on the returned object.
        new ComplexCalendarDialog(getContext(), calendar,  true, (Calendar calendar) -> {
                    this.calendar = calendar;
                    editView.cfgCalendar(this.calendar);
                }, baseModule.getActiveAppDate())
                .show();
    }

    @Override
    public void reqAdjustEndDate() {
        // End conditions are exclusive: a fixed date, a repeat count, or neither. Each branch
        // clears the other condition, and repeats of -1 means no count is set.
        new CalendarEndDateDialog(getContext(), new CalendarEndDateDialog.Callback() {
            @Override
            public void onSetDate() {
                setEndDate();
            }

            @Override
            public void onSetRepeat() {
                setRepeats();

            }

            @Override
            public void onSetNoDate() {
                // Repeats of -1 together with a null end date is shown by the view as an end of
                // never.
                calendar.setRepeats(-1);
                calendar.setEndDate(null);
                editView.cfgCalendar(calendar);
            }
        }).show();
    }

    private void setEndDate() {
        Date endDate = calendar.getEndDate();
        // The picker opens on the current end date, or on the active app date if none is set.
        Date todayD = endDate == null ? baseModule.getActiveAppDate() : endDate;

        DatePickerDialog dialog = new DatePickerDialog(getContext(), getContext().getString(R.string.calendar_date_selecting), todayD, (Date date) -> {
            // Choosing a date drops any repeat count.
            calendar.setRepeats(-1);
            calendar.setEndDate(date);
            editView.cfgCalendar(calendar);
        });
        // The end date cannot precede the start date.
        dialog.setMinDate(calendar.getStartDate());
        dialog.show();
    }

    private void setRepeats() {

        // The -1 no-count marker is shown as 0 in the repeats dialog. For example, a calendar
        // ending on a date opens the dialog at 0, and one with 12 repeats opens it at 12.
        int repeats = calendar.getRepeats() != -1 ? calendar.getRepeats() : 0;

        new CalendarRepeatsDialog(getContext(), repeats, (int period) -> {
            calendar.setRepeats(period);
            // Setting a count drops any end date.
            calendar.setEndDate(null);
            editView.cfgCalendar(calendar);
        }).show();
    }


    private void save() {
        String errorDescription;
        // The owner is checked first, so when both owner and name are missing only the owner
        // message appears. Each failure shows a toast, logs a fixed description under Credit.Edit
        // and leaves the dialog open.
        if (credit.getOwnerId() == null) {
            Toast.makeText(getContext(), getContext().getString(R.string.edit_item_validate_set_credit_owner), Toast.LENGTH_SHORT).show();
            errorDescription = "Не выбран владелец дохода";
            App.getInstance().sendUserActionLog("Credit.Edit", "save", "validate", errorDescription);
            return;
        }
        // Only a non-empty name passes. A credit without an id is added and one with an id is
        // updated, and the dialog closes only on this path.
        if (!credit.getName().equals("")) {
            CreditEditToken token = new CreditEditToken(credit, calendar);
            if (credit.getId() == null) {
                controller.addCredit(token);
            } else {
                controller.updCredit(token);
            }
            dismiss();
        } else {
            Toast.makeText(getContext(), getContext().getString(R.string.edit_item_validate_set_item_name), Toast.LENGTH_SHORT).show();
            errorDescription = "Не указано название";
            App.getInstance().sendUserActionLog("Credit.Edit", "save", "validate", errorDescription);
        }


    }
}
