/*
 * A two-level view of costs. The first-level grid shows cost groups and the costs that have no
 * group. Opening a group fades in a group header panel and slides in a second-level grid with that
 * group's costs. Taps, popup actions, plus-button presses and position changes from both grids go
 * to a single CostPanelCallback. onMeasure sizes the cells and the heights of the two levels.
 * onLayout places the children using the level2Visible, level2Opening and level2OClosing flags,
 * which the open and close animations set in their start and end listeners.
 */
package com.meldeza.pf.ui.workplace.costs;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import com.meldeza.common.i.OnAnimationEndListener;
import com.meldeza.pf.R;
import com.meldeza.pf.app.costs.Cost;
import com.meldeza.pf.app.costs.CostGroup;
import com.meldeza.pf.app.finance.PersonCost;
import com.meldeza.pf.data.models.main.CostGridLevel2Model;
import com.meldeza.pf.data.tokens.UpdCostPositionToken;
import com.meldeza.pf.dialogs.popup.PopupViewAction;
import com.meldeza.pf.helpers.CostHelper;
import com.meldeza.pf.utils.Size;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import rx.annotations.Beta;

class CostPanel extends ViewGroup implements CostGrid.CostGridController, CostPanelController {

    /**
     * Receives user actions from the panel. It must be set through setCallback before plus-button
     * presses or position changes arrive, because those two handlers call it without a null check.
     */
    interface CostPanelCallback {

        /**
         * Called with null for the first-level grid and with the displayed group for the
         * second-level grid, as decided in onBtnPlusPressed.
         */
        void onReqCreateItem(CostGroup costGroup);

        void onCostGroupCellPressed(UUID costGroupId);

        void onCostGroupCellDoublePressed(UUID costGroupId);

        void onCostGroupCellPopupMenuItemPressed(PopupViewAction action);

        void onCostCellPressed(UUID costId);

        void onCostCellDoublePressed(UUID costId);

        void onCostCellPopupMenuItemPressed(PopupViewAction action);

        void onCellChangePosition(UpdCostPositionToken token);
    }

    /**
     * Duration in milliseconds for every animator in both the open and the close sets.
     */
    private static final int OPEN_DURATION = 300;
    private CostGrid costGridLevel1;
    private CostGrid costGridLevel2;
    private CostGroupPanel costGroupView;

    /**
     * Becomes true only when the open animation ends and false only when the close animation ends,
     * so it stays false while the second level is sliding in.
     */
    boolean level2Visible = false;
    // set while the second level is sliding in
    boolean level2Opening = false;
    // set while the second level is sliding out
    boolean level2OClosing = false;

    /**
     * Reference to the panel used by the animation listeners to request a new layout.
     */
    private CostPanel me = this;
    /**
     * Non-null only from the start of an open or close until its end listener clears it;
     * isAnimationRunning reads it to refuse overlapping animations.
     */
    private AnimatorSet groupOpenCloseAnim;

    /**
     * Minimum cell size given at construction; onMeasure divides the available space by these to
     * get the row and column counts.
     */
    private int MIN_ICON_WIDTH;
    private int MIN_ICON_HEIGHT;

    /**
     * Recomputed on every onMeasure; onLayout and the animations use these as their target
     * positions.
     */
    int costGroupPanelHeight;
    int iconWidth;
    int iconHeight;
    private CostPanelCallback callback;
    int level2LayoutHeight;

    CostPanel(Context context, int iconWidth, int iconHeight) {
        super(context);
        MIN_ICON_WIDTH = iconWidth;
        MIN_ICON_HEIGHT = iconHeight;
        costGridLevel1 = new CostGrid(context, MIN_ICON_WIDTH, MIN_ICON_HEIGHT);
        costGridLevel2 = new CostGrid(context, MIN_ICON_WIDTH, MIN_ICON_HEIGHT);
        costGroupView = new CostGroupPanel(context);

        // Children are added in this order, so by default the group panel draws above the first
        // level and the second level draws above both.
        addView(costGridLevel1);
        addView(costGroupView);
        addView(costGridLevel2);

        costGridLevel1.setBackgroundColor(getResources().getColor(R.color.costViewLevel1));
        costGridLevel2.setBackgroundColor(getResources().getColor(R.color.costViewLevel2));
        costGroupView.setBackgroundColor(getResources().getColor(R.color.costViewGroupPanel));

        // Both grids report to this panel; onBtnPlusPressed tells them apart by identity.
        costGridLevel1.setCostGridCallback(this);
        costGridLevel2.setCostGridCallback(this);
    }

    // /////////////////////////////////////////////////////////////////////////
    //
    //                              CostGridController
    //
    // /////////////////////////////////////////////////////////////////////////

    @Override
    public void onCellSingleTap(CostGridCell cellController) {
        if (callback != null) {
            // Cell type 3 is routed to the cost handler and type 4 to the group handler. Other
            // types are dropped.
            switch (cellController.getCellType()) {
                case 3:
                    callback.onCostCellPressed(cellController.getItemId());
                    break;
                case 4:
                    callback.onCostGroupCellPressed(cellController.getItemId());
                    break;
            }
        }
    }

    @Override
    public void onCellDoubleTap(CostGridCell cellController) {
        if (callback != null) {
            if (cellController.getCellType() == 3) {
                callback.onCostCellDoublePressed(cellController.getItemId());
            }
            if (cellController.getCellType() == 4) {
                callback.onCostGroupCellDoublePressed(cellController.getItemId());
            }
        }
    }

    @Override
    public void onPopupMenuItemPressed(PopupViewAction action) {
        // The first int of the action carries the same cell-type values as the taps. Other values,
        // or a missing callback, drop the action silently.
        switch (action.getInt(0)) {
            case 3:
                if (callback != null) {
                    callback.onCostCellPopupMenuItemPressed(action);
                }
                break;
            case 4:
                if (callback != null) {
                    callback.onCostGroupCellPopupMenuItemPressed(action);
                }
                break;
        }
    }

    @Override
    public void onBtnPlusPressed(CostGrid grid) {
        if (grid == costGridLevel1) {
            callback.onReqCreateItem(null);
        } else {
            callback.onReqCreateItem(costGroupView.getCostGroup());
        }
    }

    @Override
    public void onCellChangePosition(UpdCostPositionToken token) {
        callback.onCellChangePosition(token);
    }

    // /////////////////////////////////////////////////////////////////////////
    //
    //                                  API
    //
    // /////////////////////////////////////////////////////////////////////////

    void setCallback(CostPanelCallback cb) {
        callback = cb;
    }

    /**
     * Only costs whose group id equals NOGROUP_ID are shown on the first level, next to all
     * groups. Grouped costs appear only when their group is opened.
     */
    void cfgPanelByModel(List<CostGroup> costGroups, List<Cost> costs, List<PersonCost> personCosts) {

        List<Cost> nogroupCosts = new ArrayList<>();
        for (Cost cost : costs) {
            if (cost.getCostGroupId().equals(CostHelper.NOGROUP_ID)) {
                nogroupCosts.add(cost);
            }
        }
        costGridLevel1.setData(costGroups, nogroupCosts, personCosts);

        // Layout-change animation is switched on only after the initial data has been set.
        costGridLevel1.enableAnimateGridLayoutChanges(true);
    }

    @Override
    public boolean isOpenLevel2() {
        // Returns false for the whole time the open animation runs.
        return level2Visible;
    }

    @Override
    public void reqCloseLevel2() {
    }

    @Override
    public void reqOpenLevel2(CostGridLevel2Model cm) {
        reqOpenLevel2(cm.getCostGroup(), cm.getCosts(), cm.getPersonCosts());
    }

    @Override
    public CostGroup getOpenedCostGroup() {
        // Returns null while the panel is closed or still opening, even though the group panel
        // already holds the group.
        return level2Visible ? costGroupView.getCostGroup() : null;
    }

    @Override
    public void setHiddenCostsVisibility(boolean visible) {
        costGridLevel1.setHiddenCostsVisibility(visible);
        costGridLevel2.setHiddenCostsVisibility(visible);
    }

    // /////////////////////////////////////////////////////////////////////////
    //
    //                               Overriden
    //
    // /////////////////////////////////////////////////////////////////////////

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sets this view's own measured size from the specs; the lines below only size the
        // children.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        // Example: h=1003 and a minimum height of 180 give rows=5 and ch=200. The second level
        // then gets 800 and the group panel 203, absorbing the remainder. Math.max keeps rows at
        // least 1 when h is below the minimum, which leaves the second level 0 high.
        int rows = Math.max(1, h / MIN_ICON_HEIGHT);

        int ch = h / rows;
        // Example: w=720 and a minimum width of 200 give 3 columns, each 240 wide.
        int columns = Math.max(1, w / MIN_ICON_WIDTH);
        int cw = w / columns;

        iconWidth = cw;
        iconHeight = ch;

        // the second level takes all rows but one, the group panel takes the rest
        level2LayoutHeight = ch * (rows - 1);
        costGroupPanelHeight = h - level2LayoutHeight;

        // The first level always fills the whole panel.
        costGridLevel1.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        costGridLevel2.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(level2LayoutHeight, MeasureSpec.EXACTLY));
        costGroupView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(costGroupPanelHeight, MeasureSpec.EXACTLY));
    }

    public int getCostGroupPanelHeight() {
        return costGroupPanelHeight;
    }

    // /////////////////////////////////////////////////////////////////////////
    //
    //                             Layout
    //
    // /////////////////////////////////////////////////////////////////////////

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // Converts the bounds to local coordinates for the children.
        int right = r - l;
        int bottom = b - t;

        // These are the resting bounds. The second level's top equals costGroupPanelHeight, so the
        // open animation's Y target leaves no translation. setY below only shifts children by
        // translation.
        costGridLevel1.layout(0, 0, right, bottom);

        costGroupView.layout(0, 0, right, costGroupPanelHeight);

        costGridLevel2.layout(0, bottom - level2LayoutHeight, right, bottom);

        // Runs on every layout pass, including the one requested at the end of each animation. It
        // restores off-screen positions without undoing a running animation.
        if (!level2Visible) {
            // group panel stays above the view unless the second level is opening
            if (level2Opening) {
                // While opening, the panel stays at 0 so its alpha fade is visible.
                costGroupView.setY(0);
            } else {
                costGroupView.setY(-costGroupPanelHeight);
            }
            // second level grid is kept below the view
            costGridLevel2.setY(bottom);
        } else {
            // While closing, the first level is kept at 0 so it shows behind the layers sliding
            // out.
            if (level2OClosing) {
                costGridLevel1.setY(0);
            } else {
                // first level grid is kept below the view while the second level is shown
                costGridLevel1.setY(bottom);
            }
        }
    }

    private boolean isAnimationRunning() {
        return groupOpenCloseAnim != null && groupOpenCloseAnim.isRunning();
    }

    // /////////////////////////////////////////////////////////////////////////
    //
    //                           OPEN CLOSE ANIM
    //
    // /////////////////////////////////////////////////////////////////////////

    private void reqOpenLevel2(CostGroup costGroup, List<Cost> costs, List<PersonCost> personCosts) {
        // 1 set grouPanel Data
        costGroupView.setCostGroup(costGroup, personCosts);
        // 2 show - anim
        costGridLevel2.enableAnimateGridLayoutChanges(false);
        // The grid is refilled with layout animation off, so the swap of contents does not
        // animate. A null group list means the second level holds only costs.
        costGridLevel2.clear();
        costGridLevel2.setData(null, costs, personCosts);
        // When an animation is already running, the data above is still replaced, but no slide
        // starts.
        if (!isAnimationRunning()) {

            groupOpenCloseAnim = new AnimatorSet();

            ObjectAnimator costGroupCAnim = ObjectAnimator.ofFloat(costGroupView, View.ALPHA,
                    0.0f, 1.0f);
            costGroupCAnim.setDuration(OPEN_DURATION);
            // A single target value animates from the current Y, which onLayout set to the bottom,
            // so the grid slides up to sit right under the group panel.
            ObjectAnimator levelToCGCAnim = ObjectAnimator.ofFloat(costGridLevel2, View.Y,
                    costGroupPanelHeight);
            levelToCGCAnim.setDuration(OPEN_DURATION);
            levelToCGCAnim.setInterpolator(new DecelerateInterpolator(2));

            groupOpenCloseAnim.playTogether(costGroupCAnim, levelToCGCAnim);
            groupOpenCloseAnim.addListener(new OnAnimationEndListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // Moves the panel from above the view to 0 before the fade. The opening flag
                    // stops a layout pass from pushing it back up.
                    costGroupView.setY(0);
                    level2Opening = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The layout requested here takes the visible branch and moves the first level
                    // below the view. Layout animation is re-enabled only now, after the slide.
                    level2Visible = true;
                    level2Opening = false;
                    groupOpenCloseAnim = null;
                    me.requestLayout();
                    costGridLevel2.enableAnimateGridLayoutChanges(true);
                }

            });
            groupOpenCloseAnim.start();
        }
    }

    /**
     * Does nothing while another open or close is running. Otherwise it slides the group panel
     * above the view and the second level to the measured height.
     */
    void closeCostGroup() {
        if (!isAnimationRunning()) {

            groupOpenCloseAnim = new AnimatorSet();

            ObjectAnimator costGroupCAnim = ObjectAnimator.ofFloat(costGroupView, View.Y,
                    -costGroupPanelHeight);
            costGroupCAnim.setDuration(OPEN_DURATION);
            ObjectAnimator levelToCGCAnim = ObjectAnimator.ofFloat(costGridLevel2, View.Y,
                    getMeasuredHeight());
            levelToCGCAnim.setDuration(OPEN_DURATION);

            groupOpenCloseAnim.playTogether(costGroupCAnim, levelToCGCAnim);
            groupOpenCloseAnim.addListener(new OnAnimationEndListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // Brings the first level back at the start. The closing flag keeps layout from
                    // moving it down again before the end.
                    costGridLevel1.setY(0);
                    level2OClosing = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    level2Visible = false;
                    level2OClosing = false;
                    groupOpenCloseAnim = null;
                    me.requestLayout();
                    costGridLevel2.resetYPosition();
                }
            });
            groupOpenCloseAnim.start();
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    //
    //                                 FILTERING
    //
    // /////////////////////////////////////////////////////////////////////////

    public void setPersonFilter(UUID filterPersonId) {
        // The same filter goes to the group panel and both grids, whether or not the second level
        // is open.
        costGroupView.setPersonFilter(filterPersonId);
        costGridLevel1.setPersonFilter(filterPersonId);
        costGridLevel2.setPersonFilter(filterPersonId);
    }

    // /////////////////////////////////////////////////////////////////////////
    //
    //                   ADD UPDATE DELETE
    //
    // /////////////////////////////////////////////////////////////////////////

    public void addCostGroup(CostGroup costGroup) {
        // Group changes touch only the first level, where groups are listed.
        costGridLevel1.addCostGroup(costGroup);
    }

    public void updCostGroup(CostGroup costGroup) {
        costGridLevel1.updCostGroup(costGroup);
    }

    public void delCostGroup(CostGroup costGroup) {
        costGridLevel1.delCostGroup(costGroup);
    }

    void addCost(Cost cost) {
        // Ungrouped costs go to the first level. Grouped costs go to the second level only when
        // their group id matches the group held by the group panel.
        if (cost.getCostGroupId().equals(CostHelper.NOGROUP_ID)) {
            costGridLevel1.addCost(cost);
        } else {
            CostGroup costGrop = costGroupView.getCostGroup();
            if (costGrop != null && costGrop.getId().equals(cost.getCostGroupId())) {
                costGridLevel2.addCost(cost);
            }
        }
    }

    void updCost(Cost cost) {
        // The first level always gets the update. The second level gets it only while it is fully
        // open, not during the open animation.
        costGridLevel1.updCost(cost);
        if (level2Visible) {
            costGridLevel2.updCost(cost);
        }
    }

    void delCost(Cost cost) {
        costGridLevel1.delCost(cost);
        if (level2Visible) {
            costGridLevel2.delCost(cost);
        }
    }

    void addPersonCost(PersonCost pc) {
        // The first level always gets it. The group panel and second level get it only while the
        // second level is fully open.
        costGridLevel1.addPersonCost(pc);
        if (level2Visible) {
            costGroupView.addPersonCost(pc);
            costGridLevel2.addPersonCost(pc);
        }
    }

    void updPersonCost(PersonCost pc) {
        costGridLevel1.updPersonCost(pc);
        if (level2Visible) {
            costGroupView.updPersonCost(pc);
            costGridLevel2.updPersonCost(pc);
        }
    }

    void delPersonCost(PersonCost pc) {
        costGridLevel1.delPersonCost(pc);
        if (level2Visible) {
            costGroupView.delPersonCost(pc);
            costGridLevel2.delPersonCost(pc);
        }
    }

    Size getIconSize() {
        // Reports the cell size from the last measure pass; both values are 0 before the first
        // one.
        return new Size(iconWidth, iconHeight);
    }

    @Beta
    UUID getFirstCostGroupId() {
        // Returns the id of the first first-level cell whatever its type, the same value as
        // getFirstLevel1CostId; getFirstIconType reports which type it is.
        return costGridLevel1.getFirstCell().getItemId();
    }

    @Beta
    UUID getFirstLevel2CostId() {
        return costGridLevel2.getFirstCell().getItemId();
    }

    @Beta
    UUID getFirstLevel1CostId() {
        return costGridLevel1.getFirstCell().getItemId();
    }

    @Beta
    int getFirstIconType() {
        return costGridLevel1.getFirstCell().getCellType();
    }
}
