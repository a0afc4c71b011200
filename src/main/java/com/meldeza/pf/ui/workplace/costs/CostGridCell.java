/*
 * Shows one grid cell for either a cost or a cost group: icon, name, a fact amount line, a plan
 * amount line, a colour marker and a hidden-status badge, all redrawn by update(). setCost or
 * setCostGroup fixes the cell type, id and sort key; setPersonId and the person-cost methods
 * change the data that update() sums, optionally for one owner only. Touches on the icon pass
 * through a GestureDetector that reports double tap, single tap, long press and the start of a
 * drag to the registered callback. The sort key and emptiness feed getOrderId, and moveLeft,
 * moveRight and setDragState serve drag-to-reorder.
 */
package com.meldeza.pf.ui.workplace.costs;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldeza.common.ui.UI;
import com.meldeza.common.ui.marker.AbsMarker;
import com.meldeza.common.ui.widgets.grids.ParallaxGrid;
import com.meldeza.common.util.ListFilter;
import com.meldeza.pf.App;
import com.meldeza.pf.Const;
import com.meldeza.pf.R;
import com.meldeza.pf.app.Currency;
import com.meldeza.pf.app.ItemAttr;
import com.meldeza.pf.app.costs.Cost;
import com.meldeza.pf.app.costs.CostGroup;
import com.meldeza.pf.app.finance.FinanceItemIcon;
import com.meldeza.pf.app.finance.PersonCost;
import com.meldeza.pf.data.controller.plugins.FinancePlugin;
import com.meldeza.pf.helpers.CostHelper;
import com.meldeza.pf.helpers.FormatHelper;
import com.meldeza.pf.ui.widget.icons.AbsIconView;
import com.meldeza.pf.utils.ListHelper;

import java.math.BigDecimal;
import java.text.Format;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

class CostGridCell extends ParallaxGrid.Cell implements View.OnTouchListener {

  /**
   * SCROLL_RUN means the drag start has already been reported in the current touch sequence, so
   * later scroll events in it do not report again.
   */
  private final static int SCROLL_IDLE = 0;
  private final static int SCROLL_RUN = 1;

  private final int positiveColor;
  private final int negativeColor;
  private final int defaultColor;

  private View frame;
  private AbsIconView icon;
  private ImageView curIcon;
  private TextView name;
  private TextView amountLine1;
  private TextView amountLine2;
  private AbsMarker marker;
  private View iconView;
  private View amountView;
  private ImageView hiddenMarker;
  private View shadowView;

  private GestureDetector gestureDetector;
  private CostGridCellCallback callback;
  private UUID personId;
  private UUID itemId;
  /**
   * Holds -1 until an item is bound, 3 for a cost and 4 for a cost group; update() and getOrderId
   * branch on it.
   */
  private int cellType;
  /**
   * Set to twice the item's sort1, so odd values stay free between bound cells and a single
   * moveLeft or moveRight step never lands on another bound cell's value.
   */
  private int cellSort1;
  /**
   * Written only by update(); true only when a person filter is set and that person's plan and
   * fact totals are both zero.
   */
  private boolean empty;
  private boolean hidden;
  @ItemAttr.HiddenStatus
  private String itemHiddenStatus;

  private int scrollType = SCROLL_IDLE;

  /*----- person costs -----*/
  private ListHelper<PersonCost> costListHelper;
  /**
   * May hold costs of several owners; update() filters by personId at display time rather than
   * when costs are stored.
   */
  private final List<PersonCost> personCosts;
  private final Format amountFormat;

  public CostGridCell(Context context) {
    super(context);

    Resources resources = context.getResources();
    positiveColor = resources.getColor(R.color.positiveValueTextColor);
    negativeColor = resources.getColor(R.color.negativeValueTextColor);
    defaultColor = Color.parseColor("#cccccc");
    // With -1 neither switch case in getOrderId matches, so an unbound cell orders as
    // Integer.MAX_VALUE.
    cellType = -1;
    amountFormat = FormatHelper.get("BaseCurrencyFormat");

    inflate(context, R.layout.grid_cell_finance_item, this);

    frame = findViewById(R.id.frame);
    icon = findViewById(R.id.icon);
    curIcon = findViewById(R.id.currency);
    name = findViewById(R.id.name);
    amountLine1 = findViewById(R.id.amountLine1);
    amountLine2 = findViewById(R.id.amountLine2);
    marker = findViewById(R.id.marker);
    hiddenMarker = findViewById(R.id.is_hidden);
    iconView = findViewById(R.id.icon_frame);
    shadowView = findViewById(R.id.shadow_image);
    amountView = findViewById(R.id.amount_layout);

    // Применение кастомного шрифта
    Typeface regular = App.getRegularTypeface();
    name.setTypeface(regular);
    amountLine1.setTypeface(regular);
    amountLine2.setTypeface(regular);

    personCosts = new ArrayList<>();
    // region Обработчик жестов по иконке
    gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onDown(MotionEvent e) {
        scrollType = SCROLL_IDLE;
        return true;
      }

      @Override
      public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        boolean result = false;
        if (scrollType == SCROLL_IDLE) {
          scrollType = SCROLL_RUN;
          if (callback != null) {
            callback.onCellStartDrag(CostGridCell.this);
          }
          result = true;
        }
        return result;
      }

      @Override
      public boolean onDoubleTap(MotionEvent e) {
        if (callback != null) callback.onCellDoubleTap(CostGridCell.this);
        return true;
      }

      @Override
      public void onLongPress(MotionEvent e) {
        icon.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

        if (callback != null) callback.onCellLongPress(CostGridCell.this);
      }

      @Override
      public boolean onSingleTapConfirmed(MotionEvent e) {

        UI.safeClick(() -> {
          if (callback != null) callback.onCellSingleTap(CostGridCell.this);
        });
        return true;
      }
    });
    // Only the icon gets this listener; touches elsewhere in the cell do not reach the detector.
    icon.setOnTouchListener(this);
    // endregion

    costListHelper = new ListHelper<PersonCost>() {
      @Override
      public boolean match(PersonCost obj1, PersonCost obj2) {
        return obj1.getId().equals(obj2.getId());
      }

      @Override
      public void update(PersonCost obj, PersonCost newObj) {
        obj.setFactAmount(newObj.getFactAmount());
        obj.setPlanAmounts(newObj.getMonthPlanAmount(), newObj.getCurPlanAmount());
      }
    };

    icon.setHapticFeedbackEnabled(true);
    // The drag shadow starts fully transparent and only appears through setDragState(true).
    shadowView.setAlpha(0);
  }

  void setCallback(CostGridCellCallback callback) {
    this.callback = callback;
  }

  public void setPersonId(UUID personId) {
    this.personId = personId;
    update();
  }

  String getDisplayName() {
    return name.getText().toString();
  }

  public boolean isEmpty() {
    return empty;
  }

  @Override
  public int getOrderId() {
    int id = Integer.MAX_VALUE;

    // 3 - статья расходов, 4 - группа расходов
    switch (cellType) {
      case 3:
        id = cellSort1 + (isEmpty() ? (Const.ITEM_SORT1_MAX + 1) : 0);
        break;
      case 4:
        id = cellSort1 + (isEmpty() ? (Const.ITEM_SORT1_MAX + 1) : 0);
        break;
    }

    return id;
  }

  public int getCellType() {
    return cellType;
  }

  public UUID getItemId() {
    return itemId;
  }

  public void setCostGroup(CostGroup costGroup) {
    cellType = 4;
    itemId = costGroup.getId();
    cellSort1 = 2 * costGroup.getSort1();
    hidden = costGroup.isHidden();
    itemHiddenStatus = costGroup.getHiddenStatus();
    name.setText(costGroup.getName());
    FinanceItemIcon costGroupIcon = CostHelper.getInstance().getGroupIconById(costGroup.getIconId());
    icon.setImageResource(costGroupIcon != null ? costGroupIcon.getResId() : R.drawable.icon_cost_group_indefinite_unpressed);
    update();
  }

  public void setCost(Cost cost) {
    cellType = 3;
    itemId = cost.getId();
    cellSort1 = 2 * cost.getSort1();
    hidden = cost.isHidden();
    itemHiddenStatus = cost.getHiddenStatus();
    name.setText(cost.getName());
    FinanceItemIcon costIcon = CostHelper.getInstance().getCostIconById(cost.getIconId());
    icon.setImageResource(costIcon != null ? costIcon.getResId() : R.drawable.icon_cost_group_indefinite_unpressed);
    // Установка иконки соответственно валюты
    int currencyId = cost.getCurId();
    // The currency badge shows only when the cost's currency differs from the app default.
    curIcon.setVisibility(currencyId == App.getDefaultCurrencyId() ? View.GONE : View.VISIBLE);
    curIcon.setImageResource(Currency.get(currencyId).getRoundIconResource());
    update();
  }

  public boolean isHidden() {
    return hidden;
  }

  @ItemAttr.HiddenStatus
  public String getItemHiddenStatus() {
    return itemHiddenStatus;
  }

  public void setPersonCosts(List<PersonCost> costs) {
    personCosts.clear();
    personCosts.addAll(costs);
    update();
  }

  /**
   * Returns the internal list itself, so changes made through it skip update() until another
   * setter runs.
   */
  public List<PersonCost> getPersonCosts() {
    return personCosts;
  }

  void addPersonCost(PersonCost cost) {
    // No check for an existing entry with the same id is made before adding.
    personCosts.add(cost);
    update();
  }

  void updPersonCost(PersonCost cost) {
    costListHelper.updObjInList(personCosts, cost);
    update();
  }

  void delPersonCost(PersonCost cost) {
    costListHelper.delObjFromList(personCosts, cost);
    update();
  }

  @Override
  public boolean onTouch(View view, MotionEvent motionEvent) {
    if (view.getId() != R.id.icon)
      return false;

    return gestureDetector.onTouchEvent(motionEvent);
  }

  public void update() {
    // A status matching none of the three cases leaves the badge as it was.
    switch (itemHiddenStatus) {
      case "D":

        hiddenMarker.setVisibility(View.VISIBLE);
        hiddenMarker.setImageResource(R.drawable.img_item_deleted);
        break;

      case "X":
        hiddenMarker.setVisibility(View.VISIBLE);
        hiddenMarker.setImageResource(R.drawable.img_item_visibility_off);
        break;

      case "":
        hiddenMarker.setVisibility(View.GONE);
        break;
    }

    BigDecimal factAmount = BigDecimal.ZERO;
    BigDecimal planAmount = BigDecimal.ZERO;
    BigDecimal currentPlanAmount = BigDecimal.ZERO;

    List<PersonCost> costsList = personCosts;

    // Without a person filter, costs of every owner are summed together.
    if (personId != null) {
      costsList = ListFilter.findAll(costsList, personCost -> personCost.getOwnerId().equals(personId));
    }

    // Group cells sum getValue(1) of each amount while cost cells sum getValue(0); the two blocks
    // are exclusive, and an unbound cell keeps all three totals at zero.
    if (cellType == 4) {
      for (PersonCost personGroupCost : costsList) {
        factAmount = factAmount.add(personGroupCost.getFactAmount().getValue(1));
        planAmount = planAmount.add(personGroupCost.getMonthPlanAmount().getValue(1));
        currentPlanAmount = currentPlanAmount.add(personGroupCost.getCurPlanAmount().getValue(1));
      }
    }

    if (cellType == 3) {
      for (PersonCost personCost : costsList) {
        factAmount = factAmount.add(personCost.getFactAmount().getValue(0));
        planAmount = planAmount.add(personCost.getMonthPlanAmount().getValue(0));
        currentPlanAmount = currentPlanAmount.add(personCost.getCurPlanAmount().getValue(0));
      }
    }

    amountLine1.setText(amountFormat.format(factAmount));
    // A zero monthly plan leaves the second line blank instead of showing a formatted zero.
    amountLine2.setText(planAmount.compareTo(BigDecimal.ZERO) == 0 ? "" : amountFormat.format(planAmount));

    // Marker colour comes from this delta: 5 or more selects negativeColor, -5 or less
    // positiveColor, anything between keeps defaultColor; for example 7 gives negativeColor and 3
    // gives defaultColor.
    float delta = FinancePlugin.deltaPlanFact(currentPlanAmount, factAmount);

    int color = defaultColor;
    if (delta >= 5) {
      color = negativeColor;
    } else if (delta <= -5) {
      color = positiveColor;
    }
    marker.setColor(color);

    float alpha = 1.0f;
    // Hidden items are drawn at 0.6 opacity whether or not they are empty.
    if (isHidden()) {
      alpha = 0.6f;
    }

    float scaleK = 1.0f;

    boolean empty2 = (planAmount.compareTo(BigDecimal.ZERO) == 0) & (factAmount.compareTo(BigDecimal.ZERO) == 0);

    // Emptiness is only applied under a person filter; an unfiltered cell with zero totals still
    // shows its amounts and marker.
    if ((personId != null) && empty2) {
      amountLine1.setVisibility(INVISIBLE);
      amountLine2.setVisibility(INVISIBLE);
      marker.setVisibility(INVISIBLE);
      alpha = 0.6f;
      scaleK = 0.8f;
      empty = true;
    } else {
      amountLine1.setVisibility(VISIBLE);
      amountLine2.setVisibility(VISIBLE);
      marker.setVisibility(VISIBLE);
      empty = false;
    }

    // The frame animates to the computed scale and alpha on every update, including back to full
    // size when a cell stops being empty.
    frame.animate().scaleX(scaleK).scaleY(scaleK).alpha(alpha).start();
  }

  /**
   * True fades name and amounts to 0.3, hides the icon and shows the shadow; false restores all
   * four to their resting values.
   */
  public void setDragState(boolean b) {
    float alpha = 1.0f;
    if (b) {
      shadowView.animate().alpha(1.0f).start();
      name.animate().alpha(0.3f).start();
      iconView.animate().alpha(0.0f).start();
      alpha = 0.3f;
      amountView.animate().alpha(alpha).start();
    } else {
      shadowView.animate().alpha(0.0f).start();
      name.animate().alpha(1.0f).start();
      iconView.animate().alpha(1.0f).start();
      amountView.animate().alpha(alpha).start();
    }
  }

  public interface CostGridCellCallback {
    void onCellDoubleTap(CostGridCell cell);

    void onCellSingleTap(CostGridCell cell);

    void onCellLongPress(CostGridCell cell);

    void onCellStartDrag(CostGridCell cell);
  }

  public int getCellSort1() {
    return cellSort1;
  }

  /**
   * Takes the value as given, without the doubling that setCost and setCostGroup apply.
   */
  public void setCellSort1(int sort1) {
    this.cellSort1 = sort1;
  }

  /**
   * Moves one step, onto the odd slot next to the current even value; the new value is written to
   * the system log.
   */
  public void moveRight() {
    cellSort1++;
    App.SystemLog("debug", "itemSort1:" + cellSort1);
  }

  public void moveLeft() {
    cellSort1--;
    App.SystemLog("debug", "itemSort1:" + cellSort1);
  }

  @Override
  public boolean onDragEvent(DragEvent event) {
    if (event.getAction() == DragEvent.ACTION_DRAG_STARTED) return true;
    return false;
  }
}
