/*
 * Runs a dialog that edits an Income together with its Calendar. The constructor only stores the
 * income. onCreate builds a toolbar with Back and Save, adds an IncomeEditView and loads an edit
 * model off the main thread. When the model arrives, the calendar, the currency permission and the
 * person list are stored and pushed into the view. The view then reports each user action through
 * the IncomeEditViewCallback methods. Each one either opens a picker dialog or changes the shared
 * income and calendar fields, then redraws the view. Save checks the owner and the name and hands
 * both objects to the controller as one token.
 */
package com.meldeza.pf.dialogs.edit.income;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.ViewGroup;
import android.widget.Toast;

import com.meldeza.common.base.Date;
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
import com.meldeza.pf.app.calendar.Calendar;
import com.meldeza.pf.app.calendar.CalendarMonthRepeat;
import com.meldeza.pf.app.finance.Income;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.modules.BaseModule;
import com.meldeza.pf.data.controller.modules.IncomeModule;
import com.meldeza.pf.data.tokens.IncomeEditToken;
import com.meldeza.pf.dialogs.CurrencySelectionDialog;
import com.meldeza.pf.dialogs.DatePickerDialog;
import com.meldeza.pf.dialogs.ElementIconsDialog;
import com.meldeza.pf.dialogs.KeyboardDialog;
import com.meldeza.pf.dialogs.SimpleListDialog;
import com.meldeza.pf.dialogs.abs.DialogEx;
import com.meldeza.pf.dialogs.calendar.CalendarEndDateDialog;
import com.meldeza.pf.dialogs.calendar.ComplexCalendarDialog;
import com.meldeza.pf.helpers.IncomeHelper;
import com.meldeza.pf.rx.SuccessSubscriber;
import com.meldeza.pf.ui.widget.calendar.CalendarRepeatsDialog;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class IncomeEditDialog extends DialogEx implements IncomeEditViewCallback
{
    /**
     * Receives the add or update call on save, and is also used to build the modules that load the
     * model and supply the active app date.
     */
    private final MainContentController controller;
    private final BaseModule baseModule;
    private IncomeEditView editView;
    /**
     * The name, icon, owner and currency handlers edit this object in place, and save reads it
     * back, so every change must land here.
     */
    private Income income;
    /**
     * Null until the edit model loads in onCreate. Every calendar handler dereferences it, so they
     * rely on that load having finished first. reqConfigCalendar may swap in another instance.
     */
    private Calendar calendar;
    /**
     * Defaults to false, so tapping the currency row does nothing until the loaded model allows
     * it.
     */
    private boolean canChangeCurrency;

    /**
     * Only stores its arguments; no view exists until onCreate runs.
     */
    public IncomeEditDialog(@NonNull Context context, MainContentController controller, Income income)
    {
        super(context, R.style.BaseDialogTheme);
        this.controller = controller;
        baseModule = new BaseModule(controller);
        this.income = income;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_edit_item);

        final Context context = getContext();

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setWindow(getWindow());

        final ToolbarConfig config = ToolbarConfigFactory.get(context, ToolbarStyle.DEFAULT);
        config.setNavButton(new ToolbarImageButton(context, "Public.ToolbarAction.Back", R.drawable.ic_btn_back_regular));
        config.addLeftElement(new ToolbarText(context, context.getString(R.string.income)));
        config.addRightElement(new ToolbarImageButton(context, "Public.ToolbarAction.Save", R.drawable
                .ic_btn_complete_regular));
        // The action strings here must match the ones given to the buttons above; an action with
        // no matching case is ignored.
        config.setToolbarListener(btn -> {
            switch (btn.getAction())
            {
                case "Public.ToolbarAction.Back":
                    dismiss();
                    break;
                case "Public.ToolbarAction.Save":
                    save();
                    break;
            }
        });

        ViewGroup container = (ViewGroup) findViewById(R.id.container);
        toolbar.setTypeface(App.getMediumTypeface());
        toolbar.config(config);

        editView = new IncomeEditView(context);
        editView.setCallback(this);
        container.addView(editView);

        // Loads the model on a new thread and delivers it on the main thread, because the view may
        // only be touched from there.
        rxSubscribe(new IncomeModule(controller).getIncomeEditModel(income)
                          .subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
                          .subscribe(new SuccessSubscriber<IncomeModule.IncomeEditModel>(OnErrorAction.Abort)
                          {
                              @Override
                              public void onSuccess(IncomeModule.IncomeEditModel incomeEditModel)
                              {
                                  // This local shadows the field: the view is filled from the
                                  // model's income, while the handlers below keep editing the
                                  // income passed to the constructor.
                                  Income income = incomeEditModel.getIncome();
                                  Person owner = incomeEditModel.getOwner();
                                  IncomeEditDialog.this.calendar = incomeEditModel.getIncomeCalendar();
                                  canChangeCurrency = incomeEditModel.isCanChangeCurrency();
                                  editView.setPersons(incomeEditModel.getPersons());
                                  editView.setEnablePersonPanel(true);
                                  editView.cfgViewByIncome(income, owner,calendar);
                              }
                          }));
    }

    @Override
    public void onNameChanged(String newName)
    {
        income.setName(newName);
    }

    @Override
    public void reqAdjustIcon()
    {
        new ElementIconsDialog(getContext(),
                               IncomeHelper.getInstance().getIcons(),
                               new ElementIconsDialog.DialogListener()
                               {
                                   @Override
                                   public void onSelect(int icon_id)
                                   {
                                       income.setIconId(icon_id);
                                       editView.setItemIcon(IncomeHelper.getInstance().getIconById(icon_id).getResId());
                                   }
                               }).show();
    }

    @Override
    public void onPersonSelect(Person person)
    {
        income.setOwnerId(person.getId());
        editView.setOwnerPhoto(person);
    }

    @Override
    public void reqAdjustCurrency()
    {
        // When currency changes are not allowed, the tap is silently ignored.
        if (canChangeCurrency)
        {
            new CurrencySelectionDialog(getContext(),
                                        new SimpleListDialog.DialogListener<Currency>()
                                        {
                                            @Override
                                            public void onItemSelected(Currency value)
                                            {
                                                // Income and calendar carry the same currency id, so
                                                // both are updated together.
                                                income.setCurId(value.getId());
                                                calendar.setCurId(value.getId());
                                                editView.setCurrency(value);
                                            }

                                            @Override
                                            public void onCreateItem(String name)
                                            {

                                            }
                                        }).show();
        }
    }

    @Override
    public void reqAdjustMonthAmount()
    {
        // The keyboard starts from the current calendar amount. cfgCalendar then redraws every
        // calendar row, including the derived monthly figure.
        new KeyboardDialog(getContext(), calendar.getAmount(), value -> {
            calendar.setAmount(value);
            editView.cfgCalendar(calendar);
        }).show();
    }

    @Override
    public void reqAdjustPeriodAmount()
    {
        // Same effect as reqAdjustMonthAmount: both rows write the one calendar amount.
        new KeyboardDialog(getContext(), calendar.getAmount(), value -> {
            calendar.setAmount(value);
            editView.cfgCalendar(calendar);
        }).show();
    }

    @Override
    public void reqAdjustBegDate()
    {
        DatePickerDialog dialog = new DatePickerDialog(getContext(), getContext()
                .getString(R.string.calendar_date_selecting), calendar.getStartDate(), date -> {
            calendar.setStartDate(date);
            editView.cfgCalendar(calendar);
        });
        // A start date earlier than the app's active date cannot be picked.
        dialog.setMinDate(baseModule.getActiveAppDate());
        dialog.show();
    }

    @Override
    public void reqConfigCalendar()
    {
        // The lambda parameter shadows the field, hence this.calendar. The object the dialog
        // returns becomes the calendar that later handlers and save use.
        new ComplexCalendarDialog(getContext(), calendar, true, calendar -> {
            this.calendar = calendar;
            editView.cfgCalendar(this.calendar);
        }, baseModule.getActiveAppDate()).show();
    }

    @Override
    public void reqAdjustEndDate()
    {
        // The three choices are exclusive end conditions: a date (repeats -1), a repeat count (end
        // date null), or neither (repeats -1 and end date null).
        new CalendarEndDateDialog(getContext(), new CalendarEndDateDialog.Callback()
        {
            @Override
            public void onSetDate()
            {
                setEndDate();
            }

            @Override
            public void onSetRepeat()
            {
                setRepeats();
            }

            @Override
            public void onSetNoDate()
            {
                // Repeats -1 with a null end date means the calendar has no end, and the view then
                // shows the never text.
                calendar.setRepeats(-1);
                calendar.setEndDate(null);
                editView.cfgCalendar(calendar);
            }
        }).show();
    }

    /**
     * Opens a date picker that starts at the current end date, or at the app's active date when
     * none is set. The earliest pickable day is the start date, so the end cannot come before the
     * start. Picking a date sets repeats to -1 so that the date decides the end.
     */
    private void setEndDate()
    {
        Date end = calendar.getEndDate();
        DatePickerDialog dialog = new DatePickerDialog(getContext(), getContext()
                .getString(R.string.calendar_date_selecting), end == null ? baseModule.getActiveAppDate() : end, date -> {
            calendar.setRepeats(-1);
            calendar.setEndDate(date);
            editView.cfgCalendar(calendar);
        });
        dialog.setMinDate(calendar.getStartDate());
        dialog.show();
    }

    /**
     * Asks for a repeat count and shows 0 when the calendar has none (-1). The chosen count clears
     * the end date. For example, choosing 5 leaves repeats 5 and end date null, and the end row
     * then shows the times text with 5.
     */
    private void setRepeats()
    {
        int initialValue =
                calendar.getRepeats() != -1 ?
                calendar.getRepeats() :
                0;

        new CalendarRepeatsDialog(getContext(), initialValue, value -> {
            calendar.setRepeats(value);
            calendar.setEndDate(null);
            editView.cfgCalendar(calendar);
        }).show();
    }

    /**
     * With the switch off, the calendar is reset to the simple monthly form. With it on, the
     * calendar is left as it is and only redrawn.
     */
    @Override
    public void setCalendarEnable(boolean isEnabled)
    {
        /**
         * Строим календарь в любом случае
         */
        if (isEnabled == false)
        {
            // Must run first: the monthly budget amount is read from the calendar's current setup
            // before the lines below overwrite its type, repeats and dates.
            calendar.setAmount(calendar.getMonthBudgetAmount().getAmount());
            calendar.setCalendarType(2);
            calendar.setMonthRepeats(CalendarMonthRepeat.empty());
            calendar.setRepeats(-1);
            // The simple calendar starts on the first day of the current month, with no
            // month-specific repeats and no end.
            calendar.setStartDate(Date.today().firstDayOfMonth());
            calendar.setEndDate(null);
        }
        editView.cfgCalendar(calendar);
    }

    private void save()
    {
        // The checks run in order, owner first. Only the first failure is shown and logged, and
        // the dialog stays open.
        if (income.getOwnerId() == null)
        {
            Toast.makeText(getContext(),
                           getContext().getString(R.string.edit_item_validate_set_income_owner),
                           Toast.LENGTH_SHORT).show();
            App.getInstance().sendUserActionLog("Income.Edit", "save", "validate", "Не выбран владелец дохода");
        }
        else if (income.getName().equals(""))
        {
            // Only an exactly empty name is rejected; a name made only of spaces passes.
            Toast.makeText(getContext(),
                           getContext().getString(R.string.edit_item_validate_set_item_name),
                           Toast.LENGTH_SHORT).show();
            App.getInstance().sendUserActionLog("Income.Edit", "save", "validate", "Не указано название");
        }
        else
        {
            // Income and calendar are sent together in one token.
            IncomeEditToken token = new IncomeEditToken(income, calendar);
            // A null id means the income has not been stored yet, so it is added; otherwise the
            // stored one is updated.
            if(income.getId() == null)
            {
                controller.addIncome(token);
            }
            else
            {
                controller.updIncome(token);
            }
            // Reached only when both checks pass.
            dismiss();
        }
    }
}
