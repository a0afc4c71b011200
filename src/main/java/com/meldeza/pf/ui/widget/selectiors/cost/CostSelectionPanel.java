/*
 * Two-level cost picker in a panel that slides along Y: a list of cost groups, then the costs of
 * one group. Tapping a group only asks the callback through reqPersonCostsList; setCostsList, when
 * called, swaps to the cost list. Tapping a cost stores its id and closes, and afterClose reports
 * that id through onCostSelect. goBack goes from the costs back to the groups, or, if canClose is
 * set, closes with no selection.
 */
package com.meldeza.pf.ui.widget.selectiors.cost;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ListView;

import com.meldeza.common.ui.UI;
import com.meldeza.pf.R;
import com.meldeza.pf.app.costs.Cost;
import com.meldeza.pf.app.costs.CostGroup;
import com.meldeza.pf.ui.widget.FragmentView;

import java.util.List;
import java.util.UUID;

public class CostSelectionPanel extends FragmentView {

    public interface Callback {
        /**
         * Asks the owner for the costs of a group; the panel changes nothing until setCostsList is
         * called.
         */
        void reqPersonCostsList(UUID groupId);
        void onCostSelect(UUID id);
    }

    // ------------------------------------------------------------------------

    private Callback callback;
    private CostGroupsAdapter costGroupsAdapter;
    private CostsAdapter costsAdapter;
    /**
     * Set by a cost tap just before close() and read in afterClose; goBack clears it so a cancel
     * reports nothing.
     */
    private UUID costId;
    /**
     * When false, goBack at the group level does not close the panel.
     */
    private boolean canClose = false;

    ListView costGroupList;
    ListView costsList;

    // ------------------------------------------------------------------------

    public CostSelectionPanel(Context context) {
        this(context, null);
    }

    // ------------------------------------------------------------------------

    public CostSelectionPanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    // ------------------------------------------------------------------------

    public CostSelectionPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Set before inflating; the value is defined by FragmentView.
        mMode = 1;
        inflate(context, R.layout.widget_person_cost_selection, this);
        costGroupList = (ListView) findViewById(R.id.cost_groups_list);
        costsList = (ListView) findViewById(R.id.costs_list);

        costGroupsAdapter = new CostGroupsAdapter(context);
        costGroupList.setAdapter(costGroupsAdapter);
        costGroupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Read at tap time and captured for the lambda.
                final CostGroup cg = costGroupsAdapter.getItem(position);
                UI.btnClick(() -> {
                    if (callback != null) {
                        callback.reqPersonCostsList(cg.getId());
                    }
                });
            }
        });

        costsAdapter = new CostsAdapter(context);
        costsList.setAdapter(costsAdapter);
        costsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Cost cost = costsAdapter.getItem(position);
                UI.btnClick(() -> {
                    // Stored before close() so afterClose can see it.
                    costId = cost.getId();
                    close();
                });
            }
        });
    }

    // ------------------------------------------------------------------------

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    // ------------------------------------------------------------------------

    public void setCanClose(boolean canClose) {
        this.canClose = canClose;
    }

    // ------------------------------------------------------------------------

    @Override
    protected void beforeOpen() {
        // Each open starts at the group level.
        costGroupList.setVisibility(View.VISIBLE);
        costsList.setVisibility(View.GONE);
        // Slides in to the layout top; the close below targets getBottom, one panel height lower.
        ObjectAnimator anim = ObjectAnimator.ofFloat(this, View.Y, getTop());
        anim.setDuration(250);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        setOpenAnimation(anim);
    }

    // ------------------------------------------------------------------------

    @Override
    protected void beforeClose() {
        ObjectAnimator anim = ObjectAnimator.ofFloat(this, View.Y, getBottom());
        anim.setDuration(300);
        anim.setInterpolator(new DecelerateInterpolator());
        setCloseAnimation(anim);
    }

    // ------------------------------------------------------------------------

    @Override
    protected void afterClose() {
        // Reports only when a cost id is set.
        if(callback != null & costId != null) {
            callback.onCostSelect(costId);
        }
    }

    // ------------------------------------------------------------------------

    public void setCostGroupList(List<CostGroup> groups) {
        costGroupsAdapter.setCostGroups(groups);
    }

    // ------------------------------------------------------------------------

    public void setCostsList(List<Cost> costs) {
        // Hides groups and shows costs, the inverse of the goBack step.
        costGroupList.setVisibility(View.GONE);
        costsAdapter.setCosts(costs);
        costsList.setVisibility(View.VISIBLE);
    }

    // ------------------------------------------------------------------------

    @Override
    public boolean goBack() {
        // Returning true tells the caller the back press was handled here.
        if (costsList.getVisibility() == View.VISIBLE) {
            costGroupList.setVisibility(View.VISIBLE);
            costsList.setVisibility(View.GONE);
            return true;
        }
        if (canClose) {
            costId = null;
            close();
            return true;
        }
        // Not handled: the panel stays open.
        return false;
    }

    // ------------------------------------------------------------------------

}
