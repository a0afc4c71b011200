/*
 * Lays out cost and cost-group cells in a ParallaxGrid with a trailing plus button, and forwards
 * cell gestures to a CostGridController. Each cell lives in one of two maps keyed by its id
 * string, whether or not it is attached. Hidden items are attached only while showHiddenItemIcons
 * is set, and requestUpdateGrid reconciles attachment after changes. Each PersonCost is routed to
 * both the group cell and the cost cell it references. Holding a dragged cell over another for
 * 700ms reorders them, renumbers sort1 and reports the new positions to the controller.
 */
package com.meldeza.pf.ui.workplace.costs;

import android.animation.LayoutTransition;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.meldeza.common.Utils;
import com.meldeza.common.ui.UI;
import com.meldeza.common.ui.widgets.grids.ParallaxGrid;
import com.meldeza.pf.R;
import com.meldeza.pf.app.costs.Cost;
import com.meldeza.pf.app.costs.CostGroup;
import com.meldeza.pf.app.finance.PersonCost;
import com.meldeza.pf.data.tokens.UpdCostPositionToken;
import com.meldeza.pf.dialogs.popup.PopupView;
import com.meldeza.pf.dialogs.popup.PopupViewAction;
import com.meldeza.pf.dialogs.popup.PopupWindowDialog;
import com.meldeza.pf.ui.workplace.menu.CostGroupIconPopupMenu;
import com.meldeza.pf.ui.workplace.menu.ItemIconPopupMenu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

class CostGrid extends FrameLayout implements CostGridCell.CostGridCellCallback {

    private ParallaxGrid grid;
    /**
     * Empty 16dp strips pinned to the top and bottom edges.
     */
    private FrameLayout arrowUp, arrowDown;
    private PlusBtn btnPlus;

    private CostGridController gridController;

    /**
     * Cells by cost group id string; costCells does the same for costs. Both include detached
     * hidden cells.
     */
    private final Map<String, CostGridCell> costGroupCells;
    private final Map<String, CostGridCell> costCells;

    /**
     * Current person filter, null when none; every new cell receives it, and drag reordering runs
     * only while it is null.
     */
    private UUID personId;
    /**
     * Set in onCellStartDrag and cleared on ACTION_DRAG_ENDED; catchDrag uses it so the dragged
     * cell ignores its own drag.
     */
    private CostGridCell draggedCell;
    private boolean showHiddenItemIcons = false;

    CostGrid(Context context, int cellWidth, int cellMinHeight) {
        super(context);
        arrowUp = new FrameLayout(context);
        arrowDown = new FrameLayout(context);
        int arrowSize = Utils.dpToPx(16);
        arrowUp.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, arrowSize));
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, arrowSize);
        lp.gravity = Gravity.BOTTOM;
        arrowDown.setLayoutParams(lp);

        grid = new ParallaxGrid(context);
        grid.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        grid.setMinCellSize(cellWidth, cellMinHeight);

        // FrameLayout draws later children on top, so the arrows added after the grid appear over
        // it.
        addView(grid);
        addView(arrowUp);
        addView(arrowDown);

        costGroupCells = new HashMap<>();
        costCells = new HashMap<>();

        // Kept in neither map; setData adds it to the grid only while it is detached, and clear
        // detaches it.
        btnPlus = new PlusBtn(context);
        btnPlus.setOnClickListener((view) -> {
            UI.btnClick(() -> {
                if (gridController != null) {
                    gridController.onBtnPlusPressed(CostGrid.this);
                }
            });
        });
    }

    /**
     * Passing false removes the transition, so grid changes are no longer animated.
     */
    public void enableAnimateGridLayoutChanges(boolean enable) {
        LayoutTransition lt = null;
        if (enable) {
            lt = new LayoutTransition();
            // also animate position/size changes that are not caused by adding or removing cells
            if (Build.VERSION.SDK_INT >= 16) {
                lt.enableTransitionType(LayoutTransition.CHANGING);
            }
        }
        grid.setLayoutTransition(lt);
    }

    void setCostGridCallback(CostGridController controller) {
        this.gridController = controller;
    }

    /**
     * Stores the flag, then attaches or detaches cells to match it.
     */
    public void setHiddenCostsVisibility(boolean isHiddenVisible) {
        this.showHiddenItemIcons = isHiddenVisible;
        requestUpdateGrid();
    }

    /**
     * Groups and costs are added first so the person costs that follow can find their cells; a
     * person cost whose ids match no cell is skipped. Both ids must be non-null, since each is
     * converted with toString.
     */
    void setData(List<CostGroup> costGroups, List<Cost> costs, List<PersonCost> personCosts_) {
        List<PersonCost> personCosts = personCosts_;

        if (costGroups != null) {
            for (CostGroup cg : costGroups) {
                addCostGroup(cg);
            }
        }
        if (costs != null) {
            for (Cost c : costs) {
                addCost(c);
            }
        }

        if (personCosts == null) {
            personCosts = new ArrayList<>();
        }
        for (PersonCost pc : personCosts) {
            CostGridCell costGroupCell = costGroupCells.get(pc.getCostGroupId().toString());
            if (costGroupCell != null) {
                costGroupCell.addPersonCost(pc);
            }
            CostGridCell costCell = costCells.get(pc.getCostId().toString());
            if (costCell != null) {
                costCell.addPersonCost(pc);
            }
        }

        // Pushes the current filter to every cell, new ones included, and refreshes cell
        // positions.
        setPersonFilter(personId);

        // clear removes the button along with the cells, so it is added back only when detached,
        // which keeps a single copy in the grid.
        if (btnPlus.getParent() == null) {
            grid.addView(btnPlus);
        }
    }

    void resetYPosition() {
        grid.scrollTo(0, 0);
    }

    /**
     * Drops every cell and the plus button; the button comes back only through setData.
     */
    void clear() {
        costGroupCells.clear();
        costCells.clear();
        grid.removeAllViews();
    }

    /**
     * Updates attached and detached cells alike, so hidden cells are already current when they are
     * attached later.
     */
    void setPersonFilter(UUID personId) {
        this.personId = personId;
        for (CostGridCell cgc : costGroupCells.values()) {
            cgc.setPersonId(personId);
        }
        for (CostGridCell cgc : costCells.values()) {
            cgc.setPersonId(personId);
        }
        grid.updCellPosition();
    }

    /**
     * Stores the cell even when it is hidden; it joins the grid only if hidden icons are shown or
     * the group is not hidden.
     */
    void addCostGroup(CostGroup costGroup) {
        if (costGroupCells != null) {
            CostGridCell cgc = new CostGridCell(getContext());
            cgc.setCostGroup(costGroup);
            cgc.setCallback(this);
            cgc.setPersonId(personId);
            cgc.setOnDragListener(mCellDragListener);
            cgc.update();
            costGroupCells.put(costGroup.getId().toString(), cgc);
            if (showHiddenItemIcons | !costGroup.isHidden()) {   // add only on (showHidden or ! is hidden) state =)
                grid.addView(cgc);
            }
        }
    }

    /**
     * Rebinds the existing cell, then re-evaluates attachment because the hidden flag may have
     * changed; an unknown id adds no cell.
     */
    void updCostGroup(CostGroup costGroup) {
        if (costGroupCells != null) {
            CostGridCell cgc = costGroupCells.get(costGroup.getId().toString());
            if (cgc != null) {
                cgc.setCostGroup(costGroup);
            }
            requestUpdateGrid();
        }
    }

    /**
     * Removes the cell from both the map and the grid; an unknown id is ignored.
     */
    void delCostGroup(CostGroup costGroup) {
        if (costGroupCells != null) {
            CostGridCell cgc = costGroupCells.get(costGroup.getId().toString());
            if (cgc != null) {
                costGroupCells.remove(costGroup.getId().toString());
                grid.removeView(cgc);
            }
        }
    }

    void addCost(Cost cost) {
        if (costCells != null) {
            CostGridCell cgc = new CostGridCell(getContext());
            cgc.setCost(cost);
            cgc.setCallback(this);
            cgc.setPersonId(personId);
            cgc.update();
            cgc.setOnDragListener(mCellDragListener);
            costCells.put(cost.getId().toString(), cgc);
            if (showHiddenItemIcons | !cost.isHidden()) {   // add only on (showHidden or ! is hidden) state =)
                grid.addView(cgc);
            }
        }
    }

    void updCost(Cost cost) {
        if (costCells != null) {
            CostGridCell cgc = costCells.get(cost.getId().toString());
            if (cgc != null) {
                cgc.setCost(cost);
            }
            requestUpdateGrid();
        }
    }

    void delCost(Cost cost) {
        if (costCells != null) {
            CostGridCell cgc = costCells.get(cost.getId().toString());
            if (cgc != null) {
                costCells.remove(cost.getId().toString());
                grid.removeView(cgc);
            }
        }
    }

    /**
     * A single PersonCost reaches two cells, its group's cell and its cost's cell, looked up by
     * the respective ids; either may be absent.
     */
    void addPersonCost(PersonCost personCost) {
        if (costGroupCells != null) {
            CostGridCell costGroupCell = costGroupCells.get(personCost.getCostGroupId().toString());
            if (costGroupCell != null) {
                costGroupCell.addPersonCost(personCost);
            }
        }
        if (costCells != null) {
            CostGridCell costCell = costCells.get(personCost.getCostId().toString());
            if (costCell != null) {
                costCell.addPersonCost(personCost);
            }
        }
    }

    void updPersonCost(PersonCost personCost) {
        if (costGroupCells != null) {
            CostGridCell costGroupCell = costGroupCells.get(personCost.getCostGroupId().toString());
            if (costGroupCell != null) {
                costGroupCell.updPersonCost(personCost);
            }
        }
        if (costCells != null) {
            CostGridCell costCell = costCells.get(personCost.getCostId().toString());
            if (costCell != null) {
                costCell.updPersonCost(personCost);
            }
        }
    }

    void delPersonCost(PersonCost personCost) {
        if (costGroupCells != null) {
            CostGridCell costGroupCell = costGroupCells.get(personCost.getCostGroupId().toString());
            if (costGroupCell != null) {
                costGroupCell.delPersonCost(personCost);
            }
        }
        if (costCells != null) {
            CostGridCell costCell = costCells.get(personCost.getCostId().toString());
            if (costCell != null) {
                costCell.delPersonCost(personCost);
            }
        }
    }

    /**
     * While hidden icons are shown, every detached cell is attached; otherwise hidden cells are
     * detached and non-hidden detached cells are attached.
     */
    private void requestUpdateGrid() {
        for (CostGridCell cgc : costGroupCells.values()) {
            if (showHiddenItemIcons) {
                if (cgc.getParent() == null) {
                    grid.addView(cgc);
                }
            } else {
                if (cgc.isHidden() & cgc.getParent() != null) {
                    grid.removeView(cgc);
                }
                if (!cgc.isHidden() & cgc.getParent() == null) {
                    grid.addView(cgc);
                }
            }
        }
        for (CostGridCell cgc : costCells.values()) {
            if (showHiddenItemIcons) {
                if (cgc.getParent() == null) {
                    grid.addView(cgc);
                }
            } else {
                if (cgc.isHidden() & cgc.getParent() != null) {
                    grid.removeView(cgc);
                }
                if (!cgc.isHidden() & cgc.getParent() == null) {
                    grid.addView(cgc);
                }
            }
        }
    }

    // CostGridCellCallback implementation
    @Override
    public void onCellSingleTap(CostGridCell cell) {
        if (gridController != null) {
            gridController.onCellSingleTap(cell);
        }
    }

    @Override
    public void onCellDoubleTap(CostGridCell cell) {
        if (gridController != null) {
            gridController.onCellDoubleTap(cell);
        }
    }

    /**
     * Only cell types 3 and 4 start a drag, labelled DragCostIcon and DragCostGroupIcon. The clip
     * carries the item id, and the cell is passed as local state. startDragAndDrop is used from
     * Android N, startDrag before it.
     */
    @Override
    public void onCellStartDrag(CostGridCell cell) {
        if (cell.getCellType() == 3) {
            View.DragShadowBuilder builder = new View.DragShadowBuilder(cell);
            ClipData data = new ClipData("DragCostIcon", new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}, new ClipData.Item(cell.getItemId().toString()));
            // Set before the drag starts, so catchDrag can already compare each receiving view
            // against it.
            draggedCell = cell;
            draggedCell.setDragState(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                cell.startDragAndDrop(data, builder, cell, 0);
            } else {
                cell.startDrag(data, builder, cell, 0);
            }
        }
        if (cell.getCellType() == 4) {
            View.DragShadowBuilder builder = new View.DragShadowBuilder(cell);
            ClipData data = new ClipData("DragCostGroupIcon", new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}, new ClipData.Item(cell.getItemId().toString()));
            draggedCell = cell;
            draggedCell.setDragState(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                cell.startDragAndDrop(data, builder, cell, 0);
            } else {
                cell.startDrag(data, builder, cell, 0);
            }
        }
    }

    /**
     * Type 4 cells get the group menu and type 3 cells the item menu, each built from the cell's
     * hidden status and item id; the chosen action goes to the controller when one is set.
     */
    @Override
    public void onCellLongPress(CostGridCell cell) {
        PopupView menu = null;
        if (cell.getCellType() == 4) {
            menu = new CostGroupIconPopupMenu(getContext(), cell.getItemHiddenStatus());
            ((CostGroupIconPopupMenu) menu).setItem(4, cell.getItemId().toString());
        }
        if (cell.getCellType() == 3) {
            menu = new ItemIconPopupMenu(getContext(), cell.getItemHiddenStatus());
            ((ItemIconPopupMenu) menu).setItem(3, cell.getItemId().toString());
        }
        PopupWindowDialog dlg = new PopupWindowDialog(getContext(), menu, cell, (action) -> {
            if (gridController != null) {
                gridController.onPopupMenuItemPressed(action);
            }
        });
        dlg.show();
    }

    /**
     * One listener instance serves every cell. Entering a cell schedules a reorder 700ms later on
     * the main thread, and leaving it or ending the drag cancels the reorder, so passing over a
     * cell briefly changes nothing.
     */
    private View.OnDragListener mCellDragListener = new View.OnDragListener() {
        private Handler uiHandler = new Handler(Looper.getMainLooper());
        private Runnable runChangeIconPosition;

        // A view joins the drag only if the label is one of the two drag labels and the view is
        // not the dragged cell. Both label checks run, because | does not short-circuit.
        private boolean catchDrag(String label, View dragView) {
            boolean drag = false;
            drag = drag | label.equals("DragCostIcon");
            drag = drag | label.equals("DragCostGroupIcon");
            return dragView != draggedCell && drag;
        }

        @Override
        public boolean onDrag(View vs, DragEvent event) {
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED: {
                    // Under Android's drag contract, returning false means this view receives no
                    // further events for this drag.
                    return catchDrag(event.getClipDescription().getLabel().toString(), vs);
                }
                case DragEvent.ACTION_DRAG_ENTERED: {
                    runChangeIconPosition = () -> {
                        // Reordering is allowed only with no person filter; with a filter set, a
                        // toast is shown instead.
                        if (personId == null) {
                            CostGridCell vd = (CostGridCell) vs;
                            if (draggedCell != null) {
                                // The dragged cell takes the target's sort1. E.g. dragging 3 onto
                                // 7 sets the dragged cell to 7 and calls moveLeft on the target;
                                // dragging 7 onto 3 sets it to 3 and calls moveRight.
                                if (vd.getCellSort1() > draggedCell.getCellSort1()) {
                                    draggedCell.setCellSort1(vd.getCellSort1());
                                    vd.moveLeft();
                                } else {
                                    draggedCell.setCellSort1(vd.getCellSort1());
                                    vd.moveRight();
                                }
                                updGridCellSort1();
                            }
                        } else {
                            Toast.makeText(getContext(), getContext().getString(R.string.alert_can_move_cost_icons), Toast.LENGTH_SHORT).show();
                        }
                    };
                    uiHandler.postDelayed(runChangeIconPosition, 700);
                    return true;
                }
                case DragEvent.ACTION_DRAG_EXITED: {
                    if (runChangeIconPosition != null) {
                        uiHandler.removeCallbacks(runChangeIconPosition);
                        return true;
                    }
                    return true;
                }
                case DragEvent.ACTION_DRAG_LOCATION:
                    return true;
                case DragEvent.ACTION_DROP: {
                    return true;
                }
                // Every cell that accepted the drag gets this event, so the first one clears
                // draggedCell and the rest find null.
                case DragEvent.ACTION_DRAG_ENDED: {
                    if (draggedCell != null) {
                        draggedCell.setDragState(false);
                        draggedCell = null;
                    }
                    if (runChangeIconPosition != null) {
                        uiHandler.removeCallbacks(runChangeIconPosition);
                        runChangeIconPosition = null;
                        return true;
                    }
                    return true;
                }
            }
            return true;
        }

        // Refreshes cell positions, then numbers grid-type-0 cells in the iterator's order as 1,
        // 3, 5, … (four cells become 1, 3, 5, 7). Other types, such as the plus button's 9, are
        // skipped and use no number. Type 3 cells enter the token with kind 1 and type 4 cells
        // with kind 2, and the token goes to the controller in a single call.
        private void updGridCellSort1() {
            grid.updCellPosition(true);
            Iterator<ParallaxGrid.Cell> i = grid.getCellIterator();
            UpdCostPositionToken updToken = new UpdCostPositionToken();
            int sort1 = 1;
            while (i.hasNext()) {
                ParallaxGrid.Cell c = i.next();
                if (c.getGridCellType() == 0) {
                    CostGridCell cgc = ((CostGridCell) c);
                    cgc.setCellSort1(sort1);
                    if (cgc.getCellType() == 3) {
                        updToken.add(1, cgc.getItemId(), sort1);
                    }
                    if (cgc.getCellType() == 4) {
                        updToken.add(2, cgc.getItemId(), sort1);
                    }
                    sort1 = sort1 + 2;
                }
            }
            gridController.onCellChangePosition(updToken);
            grid.requestLayout();
        }
    };

    /**
     * Grid type 9 keeps it out of the renumbering in updGridCellSort1; its order id is the largest
     * int, so no other order id exceeds it.
     */
    private static final class PlusBtn extends ParallaxGrid.Cell {

        public PlusBtn(Context context) {
            super(context);
            inflate(context, R.layout.grid_cell_finance_item_btn_plus, this);
        }

        @Override
        public int getGridCellType() {
            return 9;
        }

        @Override
        public int getOrderId() {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Picks the first of all known cells, attached or hidden, using CostGridCell.order. At least
     * one cell must exist, or ar.get(0) throws IndexOutOfBoundsException.
     */
    CostGridCell getFirstCell() {
        List<CostGridCell> ar = new ArrayList<>();
        ar.addAll(costGroupCells.values());
        ar.addAll(costCells.values());
        Collections.sort(ar, CostGridCell.order);
        return ar.get(0);
    }

    /**
     * Receives taps, one UpdCostPositionToken for each reorder, popup menu actions and plus button
     * presses.
     */
    public interface CostGridController {
        void onCellSingleTap(CostGridCell cell);

        void onCellDoubleTap(CostGridCell cell);

        void onCellChangePosition(UpdCostPositionToken token);

        void onPopupMenuItemPressed(PopupViewAction action);

        void onBtnPlusPressed(CostGrid grid);
    }

}
