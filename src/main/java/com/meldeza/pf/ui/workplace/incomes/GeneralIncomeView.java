/*
 * Hosts an income grid and a drop panel for income icons, passes model and person/income changes
 * down to the grid, and relays grid and panel events to a GeneralIncomeViewCallback. setModel
 * fills the grid and stores the callback, so events that arrive before it is called are dropped.
 * Measuring and layout both read the isEnableSaveTransactByMoveIcon preference. When it is on, the
 * grid gets the height of all but the last row of cells and the panel fills the strip below. When
 * it is off, the grid takes the whole area and the panel is collapsed to zero size.
 */
package com.meldeza.pf.ui.workplace.incomes;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.meldeza.common.Utils;
import com.meldeza.common.ui.widgets.GridHelper;
import com.meldeza.pf.AppPreferences;
import com.meldeza.pf.R;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.finance.Income;
import com.meldeza.pf.data.models.main.IncomeGridModel;
import com.meldeza.pf.dialogs.popup.PopupViewAction;
import com.meldeza.pf.utils.Size;

import java.util.UUID;

public class GeneralIncomeView extends ViewGroup
        implements IncomeGrid.IncomeGridCallback, IncomeAccountPanel.AccountPanelCallback {
    private IncomeGrid incomeGrid;
    private IncomeAccountPanel accountPanel;
    private GeneralIncomeViewCallback callback;
    /**
     * Default minimum cell size in pixels. Styled attributes can override it. The same pair goes
     * both to the grid and to GridHelper in onMeasure, so the row height computed here matches the
     * grid's own cells.
     */
    private int mMinIconWidth = Utils.dpToPx(90);
    private int mMinIconHeight = Utils.dpToPx(100);
    /**
     * Read again on every measure and layout pass, so a change to the drag preference takes effect
     * at the next layout.
     */
    private AppPreferences appPref;

    public GeneralIncomeView(Context context) {
        this(context, null);
    }

    public GeneralIncomeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GeneralIncomeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Читаем атрибуты иконки (индекс 1 - ширина, индекс 0 - высота)
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GeneralIncomeView, defStyleAttr, 0);
        // The loop visits only attributes actually set in XML or a style, so an unset size keeps
        // its dp default. Indexes are compared as raw positions in the styleable array.
        if (a != null) {
            int count = a.getIndexCount();
            for (int i = 0; i < count; ++i) {
                int attrIndex = a.getIndex(i);

                if (attrIndex == 1)
                    mMinIconWidth = a.getDimensionPixelSize(attrIndex, mMinIconWidth);

                if (attrIndex == 0)
                    mMinIconHeight = a.getDimensionPixelSize(attrIndex, mMinIconHeight);
            }
            // Returns the array to the system pool. Every read must happen before this call.
            a.recycle();
        }

        // The cells are created only after the attributes are read, so the grid receives the final
        // minimum sizes. This view is the callback for both children.
        incomeGrid = new IncomeGrid(context, mMinIconWidth, mMinIconHeight, this);
        accountPanel = new IncomeAccountPanel(context, this);

        addView(incomeGrid);
        addView(accountPanel);

        appPref = new AppPreferences(context);
    }

    /**
     * The grid is filled first and layout animation is enabled only afterwards, so the initial
     * fill with persons and incomes is not animated. Calling this twice adds the model's items
     * again, because cfgGridByModel only adds.
     */
    public void setModel(IncomeGridModel model, GeneralIncomeViewCallback callback) {
        incomeGrid.cfgGridByModel(model.getPersons(), model.getIncomes());
        this.callback = callback;
        incomeGrid.enableAnimateGridLayoutChanges(true);
    }

    public void addPerson(Person person) {
        incomeGrid.addPerson(person);
    }

    public void updPerson(Person person) {
        incomeGrid.updPerson(person);
    }

    public void delPerson(Person person) {
        incomeGrid.delPerson(person);
    }

    // Методы изменения строк извне
    public void addIncome(Income income) {
        incomeGrid.addIncome(income);
    }

    public void updIncome(Income income) {
        incomeGrid.updIncome(income);
    }

    public void delIncome(Income income) {
        incomeGrid.delIncome(income);
    }

    public void setHiddenItemsVisibility(boolean visible) {
        incomeGrid.setHiddenItemsVisibility(visible);
    }

    // Callback-методы от grid для внешних подписчиков
    @Override
    public void onIncomeIconPressed(UUID id) {
        // callback is null until setModel is called; events before that are silently ignored.
        if (callback != null)
            callback.onIncomeIconPressed(id);
    }

    @Override
    public void onIncomeIconDoublePressed(UUID id) {
        if (callback != null)
            callback.onIncomeIconDoublePressed(id);
    }

    @Override
    public void onPopupMenuItemPressed(PopupViewAction action) {
        if (callback != null) {
            // Dispatches on the action name and reads the income id from string slot 1 of the
            // action; "restore" and "visible" both lead to the restore callback, and unknown names
            // do nothing. UUID.fromString throws IllegalArgumentException if that slot is not a
            // UUID string.
            switch (action.getAction()) {
                case "edit":
                    callback.onEditItemMenuPressed(UUID.fromString(action.getString(1)));
                    break;
                case "delete":
                    callback.onDeleteItemMenuPressed(UUID.fromString(action.getString(1)));
                    break;
                case "hide":
                    callback.onHideItemMenuPressed(UUID.fromString(action.getString(1)));
                    break;
                case "restore":
                case "visible":
                    callback.onRestoreItemMenuPressed(UUID.fromString(action.getString(1)));
                    break;
                case "detail":
                    callback.onDetailItemMenuPressed(UUID.fromString(action.getString(1)));
                    break;
            }
        }
    }

    @Override
    public void onIconDragToPanel(UUID incomeId) {
        if (callback != null)
            callback.onIconDragToAccountPanel(incomeId);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Lets the base class record this view's own measured size; the code below only sizes the
        // two children.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        if (appPref.isEnableSaveTransactByMoveIcon()) {
            GridHelper.GridParams params = GridHelper.getGridParams(w, h, mMinIconWidth, mMinIconHeight);
            // The grid keeps every row but the last and the panel gets what is left. For example,
            // with rows = 5, cellHeight = 200 and h = 1000, the grid is 800 px high and the panel
            // 200 px. With rows = 1 the grid gets zero height.
            int targetAreaHeight = (params.rows - 1) * params.cellHeight;
            incomeGrid.measure(
                    MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(targetAreaHeight, MeasureSpec.EXACTLY));
            accountPanel.measure(
                    MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h - targetAreaHeight, MeasureSpec.EXACTLY));
        } else {
            incomeGrid.measure(
                    MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            // Exact zero specs collapse the panel while the drag preference is off.
            accountPanel.measure(
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (appPref.isEnableSaveTransactByMoveIcon()) {
            // Coordinates are relative to this view, so r - l and b - t are its width and height.
            // The panel starts where the grid's measured height ends and runs to the bottom.
            incomeGrid.layout(0, 0, r - l, incomeGrid.getMeasuredHeight());
            accountPanel.layout(0, incomeGrid.getMeasuredHeight(), r - l, b - t);
        } else {
            incomeGrid.layout(0, 0, r - l, b - t);
            // A zero rectangle leaves the panel attached but with no area on screen.
            accountPanel.layout(0, 0, 0, 0);
        }
    }

    public Size getIconSize() {
        return incomeGrid.getIconSize();
    }
}
