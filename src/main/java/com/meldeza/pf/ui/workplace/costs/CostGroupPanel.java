/*
 * Shows a cost group's name and the total fact amount of its person costs, summing getValue(1) and
 * optionally limiting the sum to one owner. setCostGroup binds the group and replaces the stored
 * costs; the add, update and delete methods then keep that list current, and each of them, like
 * the filter setter, re-sums through updateAmount.
 */
package com.meldeza.pf.ui.workplace.costs;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.meldeza.common.util.ListFilter;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.app.costs.CostGroup;
import com.meldeza.pf.app.finance.PersonCost;
import com.meldeza.pf.helpers.FormatHelper;
import com.meldeza.pf.utils.ListHelper;

import java.math.BigDecimal;
import java.text.Format;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

class CostGroupPanel extends FrameLayout {

  private TextView name;
  private TextView amount;
  private CostGroup costGroup;
  private UUID personId;

  /*----- person costs -----*/
  private ListHelper<PersonCost> costListHelper;
  private final List<PersonCost> personCosts;
  private final Format amountFormat;

  public CostGroupPanel(Context context) {
    this(context, null);
  }

  public CostGroupPanel(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public CostGroupPanel(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    inflate(context, R.layout.panel_cost_group_view, this);

    name = (TextView) findViewById(R.id.name);
    amount = (TextView) findViewById(R.id.amount);

    // Применение кастомного шрифта
    Typeface type = App.getMediumTypeface();
    name.setTypeface(type);
    amount.setTypeface(type);

    // Entries are matched by id, and update copies the fact amount and both plan amounts onto the
    // existing entry.
    costListHelper = new ListHelper<PersonCost>() {
      @Override
      public void update(PersonCost obj, PersonCost newObj) {
        obj.setFactAmount(newObj.getFactAmount());
        obj.setPlanAmounts(newObj.getMonthPlanAmount(), newObj.getCurPlanAmount());
      }

      @Override
      public boolean match(PersonCost obj1, PersonCost obj2) {
        return obj1.getId().equals(obj2.getId());
      }
    };
    personCosts = new ArrayList<>();
    // In the layout editor's preview DefaultDecimalFormat is used; at run time it is
    // BaseCurrencyFormat.
    amountFormat = FormatHelper.get(isInEditMode() ? "DefaultDecimalFormat" : "BaseCurrencyFormat");
  }

  void setCostGroup(CostGroup costGroup, List<PersonCost> costs) {
    // A null group leaves the panel's name, costs and total unchanged.
    if (costGroup == null) return;

    this.costGroup = costGroup;
    name.setText(costGroup.getName());
    personCosts.clear();
    personCosts.addAll(costs);
    updateAmount();
  }

  public CostGroup getCostGroup() {
    return costGroup;
  }

  /**
   * The amount is recalculated from the person costs currently loaded.
   */
  public void updCotGroup(CostGroup costGroup) {
    name.setText(costGroup.getName());
    updateAmount();
  }

  public void setPersonFilter(UUID personId) {
    this.personId = personId;
    updateAmount();
  }

  public void addPersonCost(PersonCost cost) {
    // Costs are added only after a group is bound and only when they belong to that group; the
    // total is re-summed either way.
    if ((costGroup != null)) {
      if (cost.getCostGroupId().equals(costGroup.getId()))
        personCosts.add(cost);
    }
    updateAmount();
  }

  public void updPersonCost(PersonCost cost) {
    costListHelper.updObjInList(personCosts, cost);
    updateAmount();
  }

  public void delPersonCost(PersonCost cost) {
    costListHelper.delObjFromList(personCosts, cost);
    updateAmount();
  }

  private void updateAmount() {
    // Only fact amounts are summed; plan amounts do not affect this panel.
    BigDecimal fullAmount = BigDecimal.ZERO;

    List<PersonCost> filteredPersonCosts = personCosts;
    if (personId != null) {
      filteredPersonCosts = ListFilter.findAll(filteredPersonCosts, personCost -> personCost.getOwnerId().equals(personId));
    }

    for (PersonCost pCost : filteredPersonCosts) {
        fullAmount = fullAmount.add(pCost.getFactAmount().getValue(1));
    }

    amount.setText(amountFormat.format(fullAmount));
  }
}
