/*
 * Drives the workplace costs page of a running app under Robolectric and checks each outcome by
 * reading the controller's models back. The app comes from the SetUpInstall.Running rule, and
 * start() opens the costs page before every test. Group tests act on the first group of the cost
 * grid model. Cost tests pick a group holding at least three costs, open its second level and work
 * on its costs in sort order. UI actions take effect later, so results are polled with wp.until
 * rather than asserted at once.
 */
package com.meldeza.pf.fragments.workplace;

import android.support.v4.view.ViewPager;
import android.widget.AbsListView;
import android.widget.EditText;

import com.meldeza.common.base.Date;
import com.meldeza.pf.App;
import com.meldeza.pf.Host;
import com.meldeza.pf.R;
import com.meldeza.pf.SetUpInstall;
import com.meldeza.pf.app.costs.Cost;
import com.meldeza.pf.app.costs.CostGroup;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.modules.CostModule;
import com.meldeza.pf.data.models.main.CostGridModel;
import com.meldeza.pf.dialogs.edit.CostGroupEditDialog;
import com.meldeza.pf.dialogs.edit.cost.CostEditDialog;
import com.meldeza.pf.dialogs.workflow.create.CreateCostDialog;
import com.meldeza.pf.dialogs.workflow.create.CreateCostGroupOrCostDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** The costs page of the workplace: cost groups and costs created, edited, hidden, restored, deleted, reordered. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CostsTest {
    @Rule
    public final SetUpInstall.Running app = new SetUpInstall.Running();
    private Host host;
    private WorkplaceDriver wp;
    private MainContentController controller;

    /**
     * The host must come from the rule before the driver is built on it, and the page can only be
     * opened once the driver exists.
     */
    @Before
    public void start() throws Exception {
        host = app.host();
        wp = new WorkplaceDriver(host);
        controller = App.getInstance().getController();
        wp.open(R.id.btn_costs);
    }

    /**
     * A new CostModule is built on each call, so a lambda that calls this inside wp.until reads
     * the model again on every poll.
     */
    private CostGridModel model() {
        return WorkplaceDriver.get(new CostModule(controller).getCostViewModel());
    }

    /**
     * Returns null when no group has the name, which lets until conditions poll for a group to
     * appear.
     */
    private CostGroup group(String name) {
        return model().getCostGroups().stream().filter(g -> g.getName().equals(name)).findFirst().orElse(null);
    }

    /**
     * Looked up by id through the controller; deleteCostGroupHard waits for this to give null.
     */
    private CostGroup group(UUID id) {
        return WorkplaceDriver.get(controller.getCostGroup(id));
    }

    private CostGroup firstGroup() {
        CostGroup group = model().getCostGroups().get(0);
        // Callers long-press or tap this group's cell right away, so the cell must exist before
        // the group is returned.
        wp.until(() -> wp.costCell(group.getId()) != null, 10000);
        return group;
    }

    @Test
    public void createCostGroupFromThePlusCell() throws Exception {
        wp.plusCell().performClick();
        wp.until(() -> wp.dialog() instanceof CreateCostGroupOrCostDialog && wp.dialog().isShowing(), 10000);
        wp.click(R.id.btn_create_cost_group);
        ViewPager pager = wp.dialog().findViewById(R.id.pager);
        // Page 1 of the dialog's pager holds the list the group name is picked from.
        wp.pickItem((AbsListView) pager.getChildAt(1), "Gifts");
        wp.until(() -> group("Gifts") != null, 10000);
        // group("Gifts") cannot be null here, because the previous wait only ends once it is
        // found.
        wp.until(() -> wp.costCell(group("Gifts").getId()) != null, 10000);
    }

    @Test
    public void editCostGroup() throws Exception {
        CostGroup group = firstGroup();
        wp.longPress(wp.costCell(group.getId()).findViewById(R.id.icon));
        wp.click(R.id.btn_edit);
        wp.until(() -> wp.dialog() instanceof CostGroupEditDialog, 10000);
        ((EditText) wp.dialog().findViewById(R.id.name)).setText("Groceries");
        wp.click(R.id.btn_save);
        wp.until(() -> group(group.getId()).getName().equals("Groceries"), 10000);
    }

    @Test
    public void hideAndRestoreCostGroup() throws Exception {
        CostGroup group = firstGroup();
        wp.longPress(wp.costCell(group.getId()).findViewById(R.id.icon));
        // The first click picks hide from the long-press menu, and the second presses the button
        // with the same id in what that opens, as itemMenu plus click do on the other pages.
        wp.click(R.id.btn_hide);
        wp.click(R.id.btn_hide);
        wp.until(() -> "X".equals(group(group.getId()).getHiddenStatus()), 10000);

        // Hidden cells are not drawn until the hidden switch is on, so the cell lookup below would
        // fail without this.
        wp.showHidden(R.id.sw_visible_cost);
        wp.until(() -> wp.costCell(group.getId()) != null, 10000);
        wp.longPress(wp.costCell(group.getId()).findViewById(R.id.icon));
        wp.click(R.id.btn_visible);
        wp.click(R.id.btn_restore);
        // A restored group's hidden status is the empty string, not null.
        wp.until(() -> "".equals(group(group.getId()).getHiddenStatus()), 10000);
    }

    @Test
    public void deleteCostGroupHard() throws Exception {
        CostGroup group = firstGroup();
        wp.longPress(wp.costCell(group.getId()).findViewById(R.id.icon));
        wp.click(R.id.btn_delete);
        // btn_delete_icon is the hard delete, which removes the group; btn_hide_icon instead
        // leaves it with status "D". Deletion gets the longer 20000 wait.
        wp.click(R.id.btn_delete_icon);
        wp.until(() -> group(group.getId()) == null, 20000);
        wp.until(() -> wp.costCell(group.getId()) == null, 10000);
    }
    /** Opens the group's second level with a tap on its icon; returns its costs in grid order. */
    private List<Cost> openGroup(CostGroup group) {
        wp.tap(wp.costCell(group.getId()).findViewById(R.id.icon));
        List<Cost> costs = costs(group);
        wp.until(() -> wp.costCell(costs.get(0).getId()) != null, 10000);
        return costs;
    }

    private List<Cost> costs(CostGroup group) {
        List<Cost> costs = WorkplaceDriver.list(new CostModule(controller).getActiveCostByCostGroup(group.getId(), Date.today()));
        // Sorting by getSort1 in ascending order lines the list up with the grid. For example,
        // sort values 3, 1, 2 come back as the costs with 1, 2, 3, so index 0 is the first cell.
        costs.sort(Comparator.comparingInt(Cost::getSort1));
        return costs;
    }

    private Cost cost(UUID id) {
        return WorkplaceDriver.get(controller.getCost(id));
    }

    /** A group the setup filled with at least three costs. */
    private CostGroup groupWithCosts() {
        // Groups are scanned in model order and the first one with three or more active costs
        // wins; its cell is awaited before it is returned.
        for (CostGroup group : model().getCostGroups()) {
            if (costs(group).size() >= 3) {
                wp.until(() -> wp.costCell(group.getId()) != null, 10000);
                return group;
            }
        }
        throw new AssertionError("no group with three costs");
    }

    @Test
    public void createCostInAGroupFromThePlusCell() throws Exception {
        CostGroup group = groupWithCosts();
        int before = costs(group).size();
        openGroup(group);
        wp.plusCell().performClick();
        wp.until(() -> wp.dialog() instanceof CreateCostDialog && wp.dialog().isShowing(), 10000);
        // A fixed pause before the pager's pages are read from the dialog.
        wp.pass(500);
        ViewPager pager = wp.dialog().findViewById(R.id.pager);
        AbsListView types = (AbsListView) pager.getChildAt(0);
        // Clicks the first entry on the type page; the test passes only if exactly one active cost
        // is added.
        types.performItemClick(types.getChildAt(0), 0, 0);
        wp.until(() -> costs(group).size() == before + 1, 10000);
    }

    @Test
    public void editCost() throws Exception {
        CostGroup group = groupWithCosts();
        Cost cost = openGroup(group).get(0);
        wp.longPress(wp.costCell(cost.getId()).findViewById(R.id.icon));
        wp.click(R.id.btn_edit);
        wp.until(() -> wp.dialog() instanceof CostEditDialog, 10000);
        CostEditDialog editor = (CostEditDialog) wp.dialog();
        ((EditText) editor.findViewById(R.id.name)).setText("Market");
        // Cost edits are saved through the toolbar action named by this string, while the group
        // editor uses btn_save.
        wp.toolbar(editor, "Public.ToolbarAction.Save");
        wp.until(() -> cost(cost.getId()).getName().equals("Market"), 10000);
    }

    @Test
    public void hideRestoreAndDeleteCosts() throws Exception {
        CostGroup group = groupWithCosts();
        List<Cost> costs = openGroup(group);
        Cost first = costs.get(0);
        wp.longPress(wp.costCell(first.getId()).findViewById(R.id.icon));
        wp.click(R.id.btn_hide);
        wp.click(R.id.btn_hide);
        wp.until(() -> "X".equals(cost(first.getId()).getHiddenStatus()), 10000);

        Cost second = costs.get(1);
        wp.longPress(wp.costCell(second.getId()).findViewById(R.id.icon));
        wp.click(R.id.btn_delete);
        wp.click(R.id.btn_delete_icon);
        // The hard-deleted cost is gone from the controller, while the soft-deleted one below is
        // still found with status "D".
        wp.until(() -> cost(second.getId()) == null, 20000);

        Cost third = costs.get(2);
        wp.longPress(wp.costCell(third.getId()).findViewById(R.id.icon));
        wp.click(R.id.btn_delete);
        wp.click(R.id.btn_hide_icon);
        wp.until(() -> "D".equals(cost(third.getId()).getHiddenStatus()), 20000);

        // The hidden cost is only found again after the hidden switch is on.
        wp.showHidden(R.id.sw_visible_cost);
        wp.until(() -> wp.costCell(first.getId()) != null, 10000);
        wp.longPress(wp.costCell(first.getId()).findViewById(R.id.icon));
        wp.click(R.id.btn_visible);
        wp.click(R.id.btn_restore);
        wp.until(() -> "".equals(cost(first.getId()).getHiddenStatus()), 10000);
    }

    @Test
    public void dragReordersCosts() throws Exception {
        CostGroup group = groupWithCosts();
        List<Cost> costs = openGroup(group);
        Cost first = costs.get(0);
        Cost third = costs.get(2);
        // Drops the first cost's icon onto the third cost's cell, passing "DragCostIcon" to the
        // drag.
        wp.drag(wp.costCell(first.getId()).findViewById(R.id.icon), wp.costCell(third.getId()), "DragCostIcon");
        wp.until(() -> costs(group).get(2).getId().equals(first.getId()), 10000);
        List<UUID> order = new ArrayList<>();
        costs(group).forEach(c -> order.add(c.getId()));
        // The ids A, B, C, ... become B, C, A after A is dropped on C. Only the first three are
        // compared, so any further costs in the group do not matter.
        assertEquals(Arrays.asList(costs.get(1).getId(), third.getId(), first.getId()), order.subList(0, 3));
    }
}
