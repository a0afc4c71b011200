/*
 * Wraps a PersonParallaxGrid of incomes and draws a vertical divider after its first column. It
 * supplies the cell factories, PersonIcon for person cells and IncomeIcon for income cells, and
 * registers itself as each income cell's callback. Taps, long presses and drag starts on income
 * cells come back here and are turned into IncomeGridCallback calls or a popup menu, with the
 * cell's string id parsed into a UUID. Person and income changes are forwarded unchanged to the
 * inner grid. Both icon types colour a marker from FinancePlugin.deltaPlanFact using the same ±5
 * thresholds.
 */
package com.meldeza.pf.ui.workplace.incomes;

import android.animation.LayoutTransition;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.meldeza.common.Utils;
import com.meldeza.common.ui.widgets.GridHelper;
import com.meldeza.pf.App;
import com.meldeza.pf.AppPreferences;
import com.meldeza.pf.R;
import com.meldeza.pf.app.ItemAttr;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.finance.Income;
import com.meldeza.pf.data.controller.plugins.FinancePlugin;
import com.meldeza.pf.dialogs.popup.PopupViewAction;
import com.meldeza.pf.dialogs.popup.PopupWindowDialog;
import com.meldeza.pf.helpers.FormatHelper;
import com.meldeza.pf.helpers.IncomeHelper;
import com.meldeza.pf.ui.workplace.PersonParallaxGrid;
import com.meldeza.pf.ui.workplace.menu.ItemIconPopupMenu;
import com.meldeza.pf.utils.ListHelper;
import com.meldeza.pf.utils.Size;

import java.math.BigDecimal;
import java.text.Format;
import java.util.List;
import java.util.UUID;

class IncomeGrid extends FrameLayout implements PersonParallaxGrid.ItemCell.ItemCellCallback {
    /**
     * Lets the anonymous grid subclass below refer to this IncomeGrid, where this would mean the
     * grid.
     */
    private IncomeGrid me = this;
    private int minCellWidth;
    private int minCellHeight;
    private FrameLayout divider;
    private IncomeGridCallback callback;
    private PersonParallaxGrid<Income> grid;
    private AppPreferences appPref;

    IncomeGrid(Context context, int minCellWidth, int minCellHeight, IncomeGridCallback callback) {
        super(context);

        appPref = new AppPreferences(context);

        // Сохраняем параметры контруктора
        this.minCellWidth = minCellWidth;
        this.minCellHeight = minCellHeight;

        // Основной грид
        grid = new PersonParallaxGrid<Income>(context) {
            @Override
            protected PersonCell<Income> getNewPersonCell() {
                return new PersonIcon(getContext());
            }

            @Override
            protected ItemCell<Income> getNewItemCell() {
                IncomeIcon icon = new IncomeIcon(getContext());
                icon.setItemCellCallback(me);
                return icon;
            }
        };
        grid.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Uses the same minimum size that onLayout passes to GridHelper, so the divider lands on
        // the first column boundary.
        grid.setMinCellSize(minCellWidth, minCellHeight);

        // Вертикальная линия после первой колонки
        divider = new FrameLayout(context);
        divider.setLayoutParams(new LayoutParams(Utils.dpToPx(1),
                ViewGroup.LayoutParams.MATCH_PARENT));
        divider.setBackgroundColor(context.getResources().getColor(R.color.dividerColor));

        // The divider is added after the grid, so it is drawn above it.
        addView(grid);
        addView(divider);

        this.callback = callback;
    }

    /**
     * Passing false installs a null transition, which removes all animation. The CHANGING type is
     * enabled only from Jelly Bean on, where that API exists.
     */
    public void enableAnimateGridLayoutChanges(boolean enable) {
        // Настраиваем анимацию
        LayoutTransition layoutTransition = null;
        if (enable) {
            layoutTransition = new LayoutTransition();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                layoutTransition.enableTransitionType(LayoutTransition.CHANGING);
        }
        grid.setLayoutTransition(layoutTransition);
    }

    @Override
    public void onSingleTap(PersonParallaxGrid.ItemCell itemCell) {
        if (callback != null)
            callback.onIncomeIconPressed(UUID.fromString(itemCell.getItemId()));
    }

    @Override
    public void onDoubleTap(PersonParallaxGrid.ItemCell itemCell) {
        if (callback != null)
            callback.onIncomeIconDoublePressed(UUID.fromString(itemCell.getItemId()));
    }

    @Override
    public void onStartDrag(PersonParallaxGrid.ItemCell itemCell) {
        // With the preference off, a drag gesture does nothing. The label "DragIncomeIcon" and the
        // plain-text id are exactly what IncomeAccountPanel checks, so changing either one stops
        // drops from being recognised.
        if (appPref.isEnableSaveTransactByMoveIcon()) {
            View.DragShadowBuilder shadowBuilder = itemCell.getDragShadowBuilder();
            ClipData.Item item = new ClipData.Item(itemCell.getItemId());
            ClipData dragData = new ClipData("DragIncomeIcon", new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}, item);
            itemCell.startDrag(dragData, shadowBuilder, null, 0);
        }
    }

    @Override
    public void onLongPress(PersonParallaxGrid.ItemCell itemCell) {
        // Создаем меню
        ItemIconPopupMenu menu = new ItemIconPopupMenu(getContext(), itemCell.getItemHiddenStatus());
        menu.setItem(2, itemCell.getItemId());

        // Выводим меню
        PopupWindowDialog popup = new PopupWindowDialog(getContext(), menu, itemCell, action -> {
            if (callback != null)
                callback.onPopupMenuItemPressed(action);
        });
        popup.show();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // FrameLayout first places the divider at the left edge. It is then moved to x =
        // cellWidth: for example, with a cellWidth of 270 it spans from 270 to 270 plus its
        // measured width, over the full height.
        super.onLayout(changed, left, top, right, bottom);

        // Определяем положение вертикального разделителя
        int cellWidth = GridHelper.getGridParams(right - left, bottom - top, minCellWidth, minCellHeight).cellWidth;

        // Позиционируем вертикальный разделитель после первой колонки
        divider.layout(cellWidth, 0, cellWidth + divider.getMeasuredWidth(), bottom - top);
    }

    // Методы настройки грида
    void cfgGridByModel(List<Person> persons, List<Income> incomes) {
        // Добавляем всех участников
        for (Person person : persons)
            addPerson(person);

        // И все доходы
        for (Income income : incomes)
            addIncome(income);
    }

    /**
     * cfgGridByModel also uses this to add each person during the initial fill, before any income
     * is added.
     */
    void addPerson(Person person) {
        grid.addPerson(person);
    }

    void updPerson(Person person) {
        grid.updPerson(person);
    }

    void delPerson(Person person) {
        grid.delPerson(person);
    }

    // Методы изменения строк извне
    void addIncome(Income income) {
        // Income add, update and delete all go straight to the generic grid, which decides the
        // cell's placement.
        grid.addItem(income);
    }

    void updIncome(Income income) {
        grid.updItem(income);
    }

    void delIncome(Income income) {
        grid.delItem(income);
    }

    void setHiddenItemsVisibility(boolean visible) {
        grid.setHiddenItemsVisibility(visible);
    }

    public Size getIconSize() {
        return grid.getIconSize();
    }

    // Интерфейс обратного вызова
    interface IncomeGridCallback {
        void onIncomeIconPressed(UUID incomeId);

        void onIncomeIconDoublePressed(UUID incomeId);

        void onPopupMenuItemPressed(PopupViewAction action);
    }

    // Иконки
    private static class IncomeIcon extends PersonParallaxGrid.ItemCell<Income> {
        /**
         * Copied from the income in setItem as strings and returned by the overrides below.
         */
        private String id, ownerId;
        @ItemAttr.HiddenStatus
        private String itemHiddenStatus;
        private int sort1;
        private boolean hidden;
        /**
         * Each icon holds its own formatter for the amount texts.
         */
        private Format amountFormat = FormatHelper.get("BaseCurrencyFormat");
        private final int positiveColor, negativeColor, defaultColor;

        IncomeIcon(Context context) {
            super(context, 1);
            positiveColor = context.getResources().getColor(R.color.positiveValueTextColor);
            negativeColor = context.getResources().getColor(R.color.negativeValueTextColor);
            // Fixed grey used when the plan/fact difference falls inside the ±5 band.
            defaultColor = Color.parseColor("#cccccc");
        }

        @Override
        public void setItem(Income income) {
            setName(income.getName());
            setIconResource(IncomeHelper.getInstance().getIconById(income.getIconId()).getResId());
            setCurrency(income.getCurId());

            ownerId = income.getOwnerId().toString();
            id = income.getId().toString();
            hidden = income.isHidden();
            itemHiddenStatus = income.getHiddenStatus();
            sort1 = income.getSort1();

            // The currency icon is shown only when the income's currency differs from the app
            // default.
            if (income.getCurId() == App.getDefaultCurrencyId())
                setCurrencyIconVisible(GONE);
            else
                setCurrencyIconVisible(VISIBLE);

            // Отображаем суммы
            BigDecimal factAmount = income.getFactAmount().getValue(0);
            BigDecimal monthPlanAmount = income.getMonthPlanAmount().getValue(0);
            BigDecimal currentPlanAmount = income.getCurPlanAmount().getValue(0);
            setAmount1Text(amountFormat.format(factAmount));
            setAmount2Text(monthPlanAmount.compareTo(BigDecimal.ZERO) == 0 ? "" : amountFormat.format(monthPlanAmount));

            // Цвет маркера
            int markerColor;
            // For example, a percent of 7.5 gives the positive colour, -5 gives the negative
            // colour, and 4.9 gives grey.
            float percent = FinancePlugin.deltaPlanFact(currentPlanAmount, factAmount);
            if (percent >= 5)
                markerColor = positiveColor; // Перепланировали
            else if (percent <= -5)
                markerColor = negativeColor; // Недопланировали
            else
                markerColor = defaultColor; // Пока не определились

            App.SystemLog("Income: " + income.getName() +
                    " , plan: " + currentPlanAmount.toPlainString() +
                    ", fact: " + factAmount.toPlainString() +
                    ", percent: " + percent);

            setMarkerColor(markerColor);
            // Hidden incomes are drawn at 60% opacity so they stand out when hidden items are
            // shown.
            setIconAlpha(hidden ? 0.6f : 1f);
            updHiddenMarker(itemHiddenStatus);
        }

        @Override
        public boolean isHiddenItem() {
            return hidden;
        }

        @Override
        public String getItemHiddenStatus() {
            return itemHiddenStatus;
        }

        @Override
        public String getOwnerId() {
            return ownerId;
        }

        @Override
        public int getOrderId() {
            return sort1;
        }

        @Override
        public String getItemId() {
            return id;
        }
    }

    private static class PersonIcon extends PersonParallaxGrid.PersonCell<Income> {
        private Format amountFormat = FormatHelper.get("BaseCurrencyFormat");
        private final int positiveColor, negativeColor, defaultColor;

        public PersonIcon(Context context) {
            super(context, 1);
            positiveColor = context.getResources().getColor(R.color.positiveValueTextColor);
            negativeColor = context.getResources().getColor(R.color.negativeValueTextColor);
            defaultColor = Color.parseColor("#cccccc");
        }

        @Override
        protected ListHelper<Income> cgfListHelper() {
            // Matches incomes by id and, on update, copies only the fact and plan amounts onto the
            // existing object; other fields such as the name are not copied by this helper.
            return new ListHelper<Income>() {
                @Override
                public void update(Income source, Income newSource) {
                    source.setFactAmount(newSource.getFactAmount());
                    source.setPlanAmounts(newSource.getMonthPlanAmount(), newSource.getCurPlanAmount());
                    App.SystemLog("Обновляем доход id: " + source.getId().toString());
                }

                @Override
                public boolean match(Income source, Income newSource) {
                    return source.getId().equals(newSource.getId());
                }
            };
        }

        @Override
        protected void update() {
            // Значения сумм
            BigDecimal factAmount = BigDecimal.ZERO;
            BigDecimal monthPlanAmount = BigDecimal.ZERO;
            BigDecimal currentPlanAmount = BigDecimal.ZERO;

            // Собираем сумму всех доходов
            for (Income income : items) {
                // This sums getValue(1) of each amount, while IncomeIcon displays getValue(0).
                factAmount = factAmount.add(income.getFactAmount().getValue(1));
                monthPlanAmount = monthPlanAmount.add(income.getMonthPlanAmount().getValue(1));
                currentPlanAmount = currentPlanAmount.add(income.getCurPlanAmount().getValue(1));
            }
            setAmount1Text(amountFormat.format(factAmount));
            setAmount2Text(monthPlanAmount.compareTo(BigDecimal.ZERO) == 0 ? "" : amountFormat.format(monthPlanAmount));

            // Цвет маркера
            int markerColor;
            // Same thresholds as IncomeIcon: 5 or more gives the positive colour, -5 or less the
            // negative colour, anything between grey.
            float percent = FinancePlugin.deltaPlanFact(currentPlanAmount, factAmount);
            if (percent >= 5)
                markerColor = positiveColor; // Перепланировали
            else if (percent <= -5)
                markerColor = negativeColor; // Недопланировали
            else
                markerColor = defaultColor; // Пока не определились

            App.SystemLog("IncomePersonIcon: " +
                    " , plan: " + currentPlanAmount.toPlainString() +
                    ", fact: " + factAmount.toPlainString() +
                    ", percent: " + percent);

            setMarkerColor(markerColor);
        }
    }
}
