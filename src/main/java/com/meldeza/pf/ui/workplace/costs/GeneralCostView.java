/*
 * Hosts three child panels, a cost grid and two person strips (one for several people, one for a
 * single person), and sits between them and one GeneralCostViewCallback. Minimum icon size and
 * orientation come from XML attributes and are passed to the panels when they are built. Model
 * data and add, update and delete calls are pushed down to the panels. Panel events such as
 * presses, popup menu actions and drags are turned into callback calls, and they are dropped while
 * no callback is set. Measuring splits the space by a grid of minimum-size cells: the cost panel
 * gets all but one column or row, and the person strip gets the rest.
 */
package com.meldeza.pf.ui.workplace.costs;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.meldeza.common.Utils;
import com.meldeza.common.ui.widgets.GridHelper;
import com.meldeza.pf.R;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.costs.Cost;
import com.meldeza.pf.app.costs.CostGroup;
import com.meldeza.pf.app.finance.PersonCost;
import com.meldeza.pf.data.models.main.CostGridLevel2Model;
import com.meldeza.pf.data.models.main.CostGridModel;
import com.meldeza.pf.data.tokens.UpdCostPositionToken;
import com.meldeza.pf.dialogs.popup.PopupViewAction;
import com.meldeza.pf.utils.Size;

import java.util.UUID;

public class GeneralCostView extends ViewGroup implements CostPanelController,
        CostPanel.CostPanelCallback,
        MultiPersonPanel.PersonPanelCallback,
        SinglePersonPanel.PersonPanelCallback {

    /**
     * These values are compared with the integer read from the itemOrientation attribute, so the
     * XML enum must use 0 and 1 in this order.
     */
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    private GeneralCostViewCallback callback;

    /**
     * Only multiPersonPanel is given this orientation; singlePersonPanel is built without it.
     */
    private int orientation = VERTICAL;

    /**
     * These are defaults in pixels. The constructor may override them from attributes before any
     * panel is created, and onMeasure uses them as the minimum grid cell size.
     */
    private int MIN_ICON_WIDTH = Utils.dpToPx(90);
    private int MIN_ICON_HEIGHT = Utils.dpToPx(100);

    private MultiPersonPanel multiPersonPanel;
    private SinglePersonPanel singlePersonPanel;
    private CostPanel costPanel;


    public GeneralCostView(Context context) {
        this(context, null);
    }

    public GeneralCostView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GeneralCostView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GeneralCostView, defStyle, 0);
        if (a != null) {
            // getIndexCount covers only the attributes actually set, so any attribute left out
            // keeps the default above.
            int n = a.getIndexCount();
            for (int i = 0; i < n; i++) {
                int attr = a.getIndex(i);

                if (attr == R.styleable.GeneralCostView_minIconWidth) {
                    MIN_ICON_WIDTH = a.getDimensionPixelSize(attr, MIN_ICON_WIDTH);
                }

                if (attr == R.styleable.GeneralCostView_minIconHeight) {
                    MIN_ICON_HEIGHT = a.getDimensionPixelSize(attr, MIN_ICON_HEIGHT);
                }

                if (attr == R.styleable.GeneralCostView_itemOrientation) {
                    orientation = a.getInt(attr, orientation);
                }
            }

            a.recycle();
        }

        // The panels must be built after the attribute loop, because they receive the possibly
        // overridden icon sizes at construction.
        multiPersonPanel = new MultiPersonPanel(context, MIN_ICON_WIDTH, MIN_ICON_HEIGHT);
        singlePersonPanel = new SinglePersonPanel(context, MIN_ICON_WIDTH, MIN_ICON_HEIGHT);
        costPanel = new CostPanel(context, MIN_ICON_WIDTH, MIN_ICON_HEIGHT);

        costPanel.setCallback(this);
        multiPersonPanel.setBackgroundColor(getResources().getColor(R.color.costViewPersonPanel));
        multiPersonPanel.setOrientation(orientation);
        multiPersonPanel.setCallback(this);
        singlePersonPanel.setBackgroundColor(getResources().getColor(R.color.costViewPersonPanel));
        singlePersonPanel.setCallback(this);

        addView(multiPersonPanel);
        addView(singlePersonPanel);
        addView(costPanel);
    }

    public int getOrientation() {
        return orientation;
    }

    public void setCallback(GeneralCostViewCallback callback) {
        this.callback = callback;
    }

    /**
     * Passing null here replaces any callback set earlier with setCallback, so panel events are
     * dropped until a callback is set again.
     */
    public void setModel(final CostGridModel model) {
        setModel(model, null);
    }

    /**
     * The model must be non-null. The cost panel gets groups, costs and person costs, the
     * multi-person panel gets persons plus a person-cost map, and the single-person panel gets
     * only the person costs. The callback is assigned last and overwrites the current one, even
     * when it is null.
     */
    public void setModel(final CostGridModel model, GeneralCostViewCallback callback) {
        this.costPanel.cfgPanelByModel(model.getCostGroups(), model.getCosts(), model.getPersonCosts());
        this.multiPersonPanel.setPersonsAndPersonCosts(model.getPersons(), model.getPersonCostsMap());
        this.singlePersonPanel.setPersonCosts(model.getPersonCosts());
        this.callback = callback;
    }

    //person panel
    @Override
    public void onPersonIconPressed(UUID personId) {
        // Tapping a person only narrows the cost panel to that person and does not reach the
        // callback. addPerson and delPerson reset the multi-person panel's filter.
        costPanel.setPersonFilter(personId);
    }

    @Override
    public void onDragCostToPerson(UUID costId, UUID personId) {
        if (callback != null)
            callback.onDragCostToPerson(costId, personId);
    }

    @Override
    public void onDragCostToPanel(UUID costId) {
        if (callback != null) {
            // a cost dropped on the panel itself goes to the first person
            UUID person1Id = multiPersonPanel.getPerson1Id();
            // When the multi-person panel has no first person, the drop is ignored.
            if (person1Id != null)
                callback.onDragCostToPerson(costId, person1Id);
        }
    }

    //cost panel
    @Override
    public void onCostGroupCellPressed(UUID costGroupId) {
        if (callback != null)
            callback.onCostGroupIconPressed(costGroupId);
    }

    /**
     * Double presses on a cost group stop here and never reach the callback.
     */
    @Override
    public void onCostGroupCellDoublePressed(UUID costGroupId) {

    }

    @Override
    public void onCostCellPressed(UUID costId) {
        if (callback != null)
            callback.onCostIconPressed(costId);
    }

    @Override
    public void onCostCellDoublePressed(UUID costId) {
        if (callback != null)
            callback.onCostIconDoublePressed(costId);
    }

    @Override
    public void onCostCellPopupMenuItemPressed(PopupViewAction popupViewAction) {
        if (callback != null) {
            // The action string picks the callback, and item 1 of the action must be a UUID
            // string; UUID.fromString throws IllegalArgumentException if it is malformed. Both
            // "visible" and "restore" map to restore, and any other action is ignored.
            switch (popupViewAction.getAction()) {
                case "edit":
                    callback.onEditCostMenuPressed(UUID.fromString(popupViewAction.getString(1)));
                    break;
                case "delete":
                    callback.onDeleteCostMenuPressed(UUID.fromString(popupViewAction.getString(1)));
                    break;
                case "hide":
                    callback.onHideCostMenuPressed(UUID.fromString(popupViewAction.getString(1)));
                    break;
                case "visible":
                case "restore":
                    callback.onRestoreCostMenuPressed(UUID.fromString(popupViewAction.getString(1)));
                    break;
                case "detail":
                    callback.onDetailCostMenuPressed(UUID.fromString(popupViewAction.getString(1)));
                    break;
            }
        }
    }

    @Override
    public void onCostGroupCellPopupMenuItemPressed(PopupViewAction popupViewAction) {
        if (callback != null) {
            // This uses the same action mapping as the cost menu, but routes to the cost-group
            // callbacks.
            switch (popupViewAction.getAction()) {
                case "edit":
                    callback.onEditCostGroupMenuPressed(UUID.fromString(popupViewAction.getString(1)));
                    break;
                case "delete":
                    callback.onDeleteCostGroupMenuPressed(UUID.fromString(popupViewAction.getString(1)));
                    break;
                case "hide":
                    callback.onHideCostGroupMenuPressed(UUID.fromString(popupViewAction.getString(1)));
                    break;
                case "visible":
                case "restore":
                    callback.onRestoreCostGroupMenuPressed(UUID.fromString(popupViewAction.getString(1)));
                    break;
                case "detail":
                    callback.onDetailCostGroupMenuPressed(UUID.fromString(popupViewAction.getString(1)));
                    break;
            }
        }
    }

    @Override
    public void onReqCreateItem(CostGroup costGroup) {
        if (callback != null)
            callback.onReqCreateCostOrCostGroup(costGroup);
    }

    @Override
    public void onCellChangePosition(UpdCostPositionToken updCostPositionToken) {
        if (callback != null)
            callback.onReqUpdCostPosition(updCostPositionToken);
    }

    @Override
    public boolean isOpenLevel2() {
        // All level-2 state (an opened cost group) is kept by costPanel; this view only forwards
        // queries and requests to it.
        return costPanel.isOpenLevel2();
    }

    @Override
    public void reqOpenLevel2(final CostGridLevel2Model m) {
        costPanel.reqOpenLevel2(m);
    }

    @Override
    public void reqCloseLevel2() {
        // Closing level 2 is done by closing the opened cost group in costPanel.
        costPanel.closeCostGroup();
    }

    @Override
    public CostGroup getOpenedCostGroup() {
        return costPanel.getOpenedCostGroup();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // The spec sizes are used whatever the spec mode, and setMeasuredDimension at the end
        // overrides what super stored.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // The grid shows how many cells of at least MIN_ICON_WIDTH by MIN_ICON_HEIGHT fit. The
        // person strip takes one cell's row or column and the cost panel takes the rest.
        GridHelper.GridParams params = GridHelper.getGridParams(width,
                height,
                MIN_ICON_WIDTH,
                MIN_ICON_HEIGHT);

        int rows = params.rows;
        int cols = params.columns;

        int costHeight, costWidth, personWidth, personHeight;

        if (orientation == HORIZONTAL) {
            costHeight = height;
            // Example: width 1003 with 4 columns gives a cell width of 250 and costWidth 750, so
            // personWidth is 253 and the division remainder goes to the person strip. With 0
            // columns the person strip takes the whole width.
            costWidth = cols != 0 ? (width / cols) * (cols - 1) : 0;
            personWidth = width - costWidth;
            personHeight = height;
        } else {
            // Example: height 1000 with 3 rows gives a cell height of 333 and costHeight 666, so
            // personHeight is 334. With 0 rows the cost panel gets no height.
            costHeight = rows != 0 ? (height / rows) * (rows - 1) : 0;
            costWidth = width;
            personWidth = width;
            personHeight = height - costHeight;
        }

        costPanel.measure(MeasureSpec.makeMeasureSpec(costWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(costHeight, MeasureSpec.EXACTLY));

        // Both person panels are measured at the same size, because onLayout decides which one is
        // shown.
        multiPersonPanel.measure(MeasureSpec.makeMeasureSpec(personWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(personHeight, MeasureSpec.EXACTLY));

        singlePersonPanel.measure(MeasureSpec.makeMeasureSpec(personWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(personHeight, MeasureSpec.EXACTLY));

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(final boolean b, final int l, final int t, final int r, final int b1) {

        int costHeight;
        int personWidth, personHeight;

        if (orientation == HORIZONTAL) {
            // In horizontal mode the person strip sits at the left, using its measured width, and
            // the cost panel fills the rest to the right. The single-person panel is collapsed to
            // zero size.
            int width = multiPersonPanel.getMeasuredWidth();

            costPanel.layout(width, 0, r - l, b1 - t);
            multiPersonPanel.layout(0, 0, width, b1 - t);
            singlePersonPanel.layout(0, 0, 0, 0);
        } else {
            costHeight = costPanel.getMeasuredHeight();
            personWidth = r - l;
            // b1 - t is the bottom edge in local coordinates, not a height, so the person panel
            // spans from costHeight down to the bottom.
            personHeight = b1 - t;

            costPanel.layout(0, 0, personWidth, costHeight);
            // Two or more person icons show the multi-person panel. One or zero icons show the
            // single-person panel. The panel not shown is laid out at zero size rather than
            // removed.
            if (multiPersonPanel.getPersonIconCount() > 1) {
                multiPersonPanel.layout(0, costHeight, personWidth, personHeight);
                singlePersonPanel.layout(0, 0, 0, 0);
            } else {
                multiPersonPanel.layout(0, 0, 0, 0);
                singlePersonPanel.layout(0, costHeight, personWidth, personHeight);
            }
        }
    }

    public void addPerson(Person p) {
        // Adding or removing a person can change the icon count, which in vertical mode swaps the
        // visible person panel. So the filter is reset and a new layout is requested.
        multiPersonPanel.addPerson(p);
        multiPersonPanel.resetFilter();
        requestLayout();
    }

    public void updPerson(Person p) {
        // An update leaves the icon count the same, so no new layout is requested.
        multiPersonPanel.updPerson(p);
    }

    public void delPerson(Person p) {
        multiPersonPanel.delPerson(p);
        multiPersonPanel.resetFilter();
        requestLayout();
    }

    public void addPersonCost(PersonCost pc) {
        // A person cost is sent to all three panels so that the cost grid and both person strips
        // stay in step.
        costPanel.addPersonCost(pc);
        multiPersonPanel.addPersonCost(pc);
        singlePersonPanel.addPersonCost(pc);
    }

    public void updPersonCost(PersonCost pc) {
        costPanel.updPersonCost(pc);
        multiPersonPanel.updPersonCost(pc);
        singlePersonPanel.updPersonCost(pc);
    }

    public void delPersonCost(PersonCost pc) {
        costPanel.delPersonCost(pc);
        multiPersonPanel.delPersonCost(pc);
        singlePersonPanel.delPersonCost(pc);
    }

    public void addCostGroup(CostGroup costGroup) {
        // Cost-group and cost changes affect only the cost panel; the person panels are not told.
        costPanel.addCostGroup(costGroup);
    }

    public void updCostGroup(CostGroup costGroup) {
        costPanel.updCostGroup(costGroup);
    }

    public void delCostGroup(CostGroup costGroup) {
        costPanel.delCostGroup(costGroup);
    }

    @Override
    public void setHiddenCostsVisibility(boolean hiddenCostsVisibility) {
        costPanel.setHiddenCostsVisibility(hiddenCostsVisibility);
    }

    public void addCost(Cost cost) {
        costPanel.addCost(cost);
    }

    public void updCost(Cost cost) {
        costPanel.updCost(cost);
    }

    public void delCost(Cost cost) {
        costPanel.delCost(cost);
    }

    /**
     * These getters only read from costPanel.
     */
    public int getCostGroupPanelHeight() {
        return costPanel.getCostGroupPanelHeight();
    }

    public Size getIconSize() {
        return costPanel.getIconSize();
    }

    public UUID getFirstCostGroupId() {
        return costPanel.getFirstCostGroupId();
    }

    public UUID getFirstLevel2CostId() {
        return costPanel.getFirstLevel2CostId();
    }

    public UUID getFirstLevel1CostId() {
        return costPanel.getFirstLevel1CostId();
    }

    public int getFirstIconType() {
        return costPanel.getFirstIconType();
    }
}
