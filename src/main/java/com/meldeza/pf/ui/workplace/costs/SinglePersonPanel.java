/*
 * Sums a list of costs into fact and month plan totals and shows them in an inflated layout. The
 * whole panel also serves as a drop target for dragged cost icons. Cost add, update and delete
 * calls change the list and then recompute both totals. A drag is accepted only when its clip
 * label is "DragCostIcon". The id of the dropped cost is kept until the drag ends, then passed to
 * PersonPanelCallback.onDragCostToPanel only when the drop succeeded.
 */
package com.meldeza.pf.ui.workplace.costs;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldeza.common.Utils;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.finance.PersonCost;
import com.meldeza.pf.helpers.FormatHelper;
import com.meldeza.pf.utils.ListHelper;

import java.math.BigDecimal;
import java.text.Format;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

class SinglePersonPanel extends FrameLayout
        implements View.OnDragListener {
    /**
     * Created once and never replaced. Every cost call changes this list.
     */
    private final List<PersonCost> personCosts;

    private TextView planAmount;
    private TextView factAmount;
    private final Format amountFormat;
    private ListHelper<PersonCost> costListHelper;

    private ImageView costIcon;
    private PersonPanelCallback callback;

    private int minIconWidth;
    private int minIconHeight;

    private UUID transCostId;

    private final int scaleDuration = 50;
    private final float scaleValue = 1.2f;
    private String iconDragAction = "Drag.Nothing";

    public SinglePersonPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        personCosts = new ArrayList<>();
        
        inflate(context, R.layout.widget_cost_view_single_person_panel, this);

        amountFormat = FormatHelper.get("BaseCurrencyFormat");

        costIcon = (ImageView) findViewById(R.id.cost_icon);
        planAmount = (TextView) findViewById(R.id.costs_plan_amount);
        factAmount = (TextView) findViewById(R.id.costs_fact_amount);

        // Matches costs by id and copies the fact and plan amounts onto the object already in the
        // list, so updates change that object in place.
        costListHelper = new ListHelper<PersonCost>() {
            @Override
            public void update(PersonCost obj, PersonCost sample) {
                obj.setFactAmount(sample.getFactAmount());
                obj.setPlanAmounts(sample.getMonthPlanAmount(), sample.getCurPlanAmount());
            }

            @Override
            public boolean match(PersonCost obj, PersonCost sample) {
                return obj.getId().equals(sample.getId());
            }
        };

        Typeface regularTypeface = App.getRegularTypeface();
        planAmount.setTypeface(regularTypeface);
        factAmount.setTypeface(regularTypeface);
        Utils.setTypeface(this, R.id.label1, regularTypeface);
        Utils.setTypeface(this, R.id.label2, regularTypeface);

        setOnDragListener(this);
    }

    SinglePersonPanel(Context context, int minIconWidth, int minIconHeight) {
        this(context, null);

        this.minIconWidth = minIconWidth;
        this.minIconHeight = minIconHeight;
    }

    public SinglePersonPanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    void setCallback(PersonPanelCallback callback) {
        this.callback = callback;
    }

    /**
     * Rebuilds both totals from the whole list. An empty list shows formatted zeros in both lines.
     */
    private void update() {
        BigDecimal totalFact = BigDecimal.ZERO;
        BigDecimal totalPlan = BigDecimal.ZERO;

        for (PersonCost cost : personCosts) {

            totalFact = totalFact.add(cost.getFactAmount().getValue(1));
            // always showing Month Plan
            totalPlan = totalPlan.add(cost.getMonthPlanAmount().getValue(1));
        }

        factAmount.setText(amountFormat.format(totalFact));
        planAmount.setText(amountFormat.format(totalPlan));
    }


    /**
     * Appends to the current list rather than replacing it, so calling this twice with the same
     * costs counts them twice.
     */
    public void setPersonCosts(List<PersonCost> costs){
        personCosts.addAll(costs);
        update();
    }

    public void addPersonCost(PersonCost cost) {
        personCosts.add(cost);
        update();
    }

    public void updPersonCost(PersonCost cost) {
        costListHelper.updObjInList(personCosts, cost);
        update();
    }

    public void delPersonCost(PersonCost cost) {
        costListHelper.delObjFromList(personCosts, cost);
        update();
    }

    @Override
    public boolean onDrag(View v, DragEvent event) {
        boolean result = false;
        final int action = event.getAction();
        // Accepts only "DragCostIcon" drags at start. The value returned for ENDED and LOCATION is
        // false.
        switch (action) {
            case DragEvent.ACTION_DRAG_STARTED:
                iconDragAction = event.getClipDescription().getLabel().toString();

                result = iconDragAction.equals("DragCostIcon");
                break;
            case DragEvent.ACTION_DRAG_ENTERED:
                result = true;
                break;
            case DragEvent.ACTION_DRAG_LOCATION:
                break;
            case DragEvent.ACTION_DRAG_EXITED:
                result = true;
                break;
            case DragEvent.ACTION_DROP:
                // The cost id is parsed from the first clip item's text and kept until
                // ACTION_DRAG_ENDED.
                transCostId = UUID.fromString(event.getClipData().getItemAt(0).getText().toString());
                result = true;
                break;
            case DragEvent.ACTION_DRAG_ENDED:
                // The callback runs only if the drop succeeded and this panel recorded a cost id.
                // The state is reset after every drag, whatever the outcome.
                if (event.getResult() & transCostId!=null & iconDragAction.equals("DragCostIcon") & callback != null) {
                    callback.onDragCostToPanel(transCostId);
                }
                transCostId = null;
                iconDragAction = "Drag.Nothing";
                break;
        }
        return result;
    }

    public void addPerson(Person person) {

    }

    public void updPerson(Person person) {

    }

    public interface PersonPanelCallback {
        void onDragCostToPanel(UUID costId);
    }
}
