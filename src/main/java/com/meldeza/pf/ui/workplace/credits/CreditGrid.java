/*
 * Wraps a PersonParallaxGrid of credits, supplies its person and credit cells, and draws a one-dp
 * divider right after the first column. Taps, double taps and popup-menu choices on credit cells
 * are passed to the CreditGridCallback as credit UUIDs. A drag gesture starts a system drag
 * carrying the credit id, but only when the preference allows it. Data changes go unchanged to the
 * inner grid, and each person cell totals the amounts of the credits it holds.
 */
package com.meldeza.pf.ui.workplace.credits;

import android.animation.LayoutTransition;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.FrameLayout;

import com.meldeza.common.Utils;
import com.meldeza.common.ui.widgets.GridHelper;
import com.meldeza.pf.App;
import com.meldeza.pf.AppPreferences;
import com.meldeza.pf.R;
import com.meldeza.pf.app.ItemAttr;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.finance.Credit;
import com.meldeza.pf.dialogs.popup.PopupViewAction;
import com.meldeza.pf.dialogs.popup.PopupWindowDialog;
import com.meldeza.pf.helpers.CreditHelper;
import com.meldeza.pf.helpers.FormatHelper;
import com.meldeza.pf.ui.workplace.PersonParallaxGrid;
import com.meldeza.pf.ui.workplace.menu.ItemIconPopupMenu;
import com.meldeza.pf.utils.ListHelper;
import com.meldeza.pf.utils.Size;

import java.math.BigDecimal;
import java.text.Format;
import java.util.List;
import java.util.UUID;

class CreditGrid extends FrameLayout implements PersonParallaxGrid.ItemCell.ItemCellCallback {
    interface CreditGridCallback {
        void onCreditIconPressed(UUID id);
        void onCreditIconDoublePressed(UUID id);
        void onPopupMenuItemPressed(PopupViewAction action);
    }

    private AppPreferences appPref;

    private int minCellWidth;
    private int minCellHeight;

    private CreditGridCallback callback;
    private CreditGrid me = this;

    private FrameLayout divider;

    private PersonParallaxGrid<Credit> grid;

    /**
     * Every handler below checks callback for null, so the grid still works without one.
     */
    CreditGrid(Context context, int minCellWidth, int minCellHeight, CreditGridCallback callback) {
        super(context);
        appPref = new AppPreferences(context);
        this.minCellWidth = minCellWidth;
        this.minCellHeight = minCellHeight;

        // Anonymous subclass used as the cell factory: person cells are PersonIcon and credit
        // cells are CreditIcon, and each credit cell reports its gestures back to this CreditGrid.
        grid = new PersonParallaxGrid<Credit>(context) {
            @SuppressWarnings("unchecked")
            protected PersonParallaxGrid.PersonCell<Credit> getNewPersonCell() {
                return new PersonIcon(getContext());
            }

            @SuppressWarnings("unchecked")
            protected PersonParallaxGrid.ItemCell<Credit> getNewItemCell() {
                CreditIcon icon = new CreditIcon(getContext());
                icon.setItemCellCallback(CreditGrid.this.me);

                return icon;
            }

        };

        grid.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        grid.setMinCellSize(minCellWidth, minCellHeight);

        divider = new FrameLayout(context);
        // The divider is 1 dp wide and full height; onLayout uses its measured width to place it.
        divider.setLayoutParams(new LayoutParams(Utils.dpToPx(1), LayoutParams.MATCH_PARENT));
        divider.setBackgroundColor(context.getResources().getColor(R.color.dividerColor));

        // Added after the grid, so FrameLayout draws the divider on top of it.
        addView(grid);
        addView(divider);

        this.callback = callback;
    }

    /**
     * Passing false installs a null transition, which removes any animation set earlier. Passing
     * true animates adding and removing children. From API 16, where enableTransitionType exists,
     * it also animates other size and position changes.
     */
    public void enableAnimateGridLayoutChanges(boolean enabled) {
        PersonParallaxGrid<Credit> view = grid;
        LayoutTransition transition = null;

        if (enabled) {
            transition = new LayoutTransition();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                transition.enableTransitionType(LayoutTransition.CHANGING);
            }
        }

        view.setLayoutTransition(transition);
    }


    // CALLBACKS

    @Override
    public void onSingleTap(PersonParallaxGrid.ItemCell cell) {
        if (callback != null) {
            // The cell's id string is parsed as a UUID; an id that is not a UUID throws
            // IllegalArgumentException here.
            callback.onCreditIconPressed(UUID.fromString(cell.getItemId()));
        }
    }

    @Override
    public void onDoubleTap(PersonParallaxGrid.ItemCell cell) {
        if (callback != null) {
            callback.onCreditIconDoublePressed(UUID.fromString(cell.getItemId()));
        }
    }

    @Override
    public void onStartDrag(PersonParallaxGrid.ItemCell cell) {
        // Dragging does nothing unless isEnableSaveTransactByMoveIcon() is true; GeneralCreditView
        // uses the same preference to show or collapse the account panel.
        if(appPref.isEnableSaveTransactByMoveIcon()) {
            View.DragShadowBuilder shadow = cell.getDragShadowBuilder();

            // The label "DragCreditIcon" is what CreditAccountPanel checks before accepting a
            // drag, and the single item's text is the credit id it parses on drop, so both sides
            // must stay in step.
            ClipData data = new ClipData("DragCreditIcon", new String[]{""+ClipDescription.MIMETYPE_TEXT_PLAIN}, new ClipData.Item(cell.getItemId()));
            // No local state is passed and flags are 0, so the drag stays within this app's
            // window.
            cell.startDrag(data, shadow, null, 0);
        }
    }

    @Override
    public void onLongPress(PersonParallaxGrid.ItemCell cell) {
        // The menu is built from the cell's hidden status, and the chosen action is passed on
        // untouched; GeneralCreditView reads the credit id out of it.
        ItemIconPopupMenu menu = new ItemIconPopupMenu(getContext(), cell.getItemHiddenStatus());
        menu.setItem(5, cell.getItemId());

        PopupWindowDialog dialog = new PopupWindowDialog(getContext(), menu, cell, action -> {
            if (callback != null) {
                callback.onPopupMenuItemPressed(action);
            }
        });

        dialog.show();
    }


    // LAYOUT

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // FrameLayout places the grid and divider first, and then only the divider is moved.
        super.onLayout(changed, left, top, right, bottom);

        int width = right - left;
        int height = bottom - top;

        // The divider's left edge is one cell width from the left. For example, a cell width of
        // 240 px and a divider 3 px wide give left 240 and right 243, spanning the full height.
        GridHelper.GridParams gridParams = GridHelper.getGridParams(width, height, minCellWidth, minCellHeight);
        int cellWidth = gridParams.cellWidth;

        int decorWidth = divider.getMeasuredWidth();
        int decorHeight = height;
        left = cellWidth;
        right = left + decorWidth;

        divider.layout(left, 0, right, decorHeight);
    }


    // DATA MANIPULATION

    void cfgGridByModel(List<Person> persons, List<Credit> credits) {
        // Persons are added before credits, each list in its own order.
        for (Person person : persons) {
            addPerson(person);
        }

        for (Credit credit : credits) {
            addCredit(credit);
        }
    }

    void addPerson(Person person) {
        grid.addPerson(person);
    }

    void updPerson(Person person) {
        grid.updPerson(person);
    }

    void delPerson(Person person) {
        grid.delPerson(person);
    }

    void addCredit(Credit credit) {
        grid.addItem(credit);
    }

    void updCredit(Credit credit) {
        grid.updItem(credit);
    }

    void delCredit(Credit credit) {
        grid.delItem(credit);
    }

    void setHiddenItemsVisibility(boolean on) {
        grid.setHiddenItemsVisibility(on);
    }

    public Size getIconSize() {return grid.getIconSize();}


    // ITEM CLASSES

    private static class PersonIcon extends PersonParallaxGrid.PersonCell<Credit> {
        /**
         * Person cell whose amount texts are sums over the credits it currently holds.
         */
        private Format amountFormat = FormatHelper.get("BaseCurrencyFormat");

        public PersonIcon(Context context) {
            super(context, 1);
        }

        @Override
        protected ListHelper<Credit> cgfListHelper() {
            // Tells the base cell how to merge an updated credit. Items are matched by id, and
            // only the three amount fields are copied into the existing object, so other fields
            // such as the name keep their old values.
            return new ListHelper<Credit>() {
                @Override
                public void update(Credit origin, Credit credit) {
                    origin.setCreditAmount(credit.getCreditAmount());
                    origin.setFullGetAmount(credit.getFullGetAmount());
                    origin.setFullPayAmount(credit.getFullPayAmount());
                }

                @Override
                public boolean match(Credit left, Credit right) {
                    return left.getId().equals(right.getId());
                }
            };
        }

        @Override
        protected void update() {
            // Both totals start at zero, so a person with no credits shows a formatted zero for
            // the first amount and "?" for the second.
            BigDecimal payAmount = BigDecimal.ZERO;
            BigDecimal getAmount = BigDecimal.ZERO;

            for (Credit credit : items) {
                getAmount = getAmount.add(credit.getFullGetAmount().getValue(1));
                payAmount = payAmount.add(credit.getFullPayAmount().getValue(1));
            }

            setAmount1Text(amountFormat.format(payAmount));
            // A total of zero is shown as "?" rather than a formatted zero.
            setAmount2Text(getAmount.compareTo(BigDecimal.ZERO) == 0 ? "?" : amountFormat.format(getAmount));
        }
    }


    /**
     * Credit cell that copies what it needs from a Credit in setItem, so the getters below return
     * values from the last setItem call.
     */
    private static class CreditIcon extends PersonParallaxGrid.ItemCell<Credit> {
        private Format amountFormat = FormatHelper.get("BaseCurrencyFormat");
        private boolean hidden;
        private String id;
        private String ownerId;
        @ItemAttr.HiddenStatus private String itemHiddenStatus;
        private int sort1;

        CreditIcon(Context context) {
            super(context, 4);
        }

        @Override
        public void setItem(Credit credit) {
            setName(credit.getName());
            setIconResource(CreditHelper.getInstance().getIconById(credit.getIconId()).getResId());
            setCurrency(credit.getCurId());
            ownerId = credit.getOwnerId().toString();
            id = credit.getId().toString();
            hidden = credit.isHidden();
            itemHiddenStatus = credit.getHiddenStatus();

            // The currency badge is hidden only for credits in the app's default currency.
            if (credit.getCurId() == App.getDefaultCurrencyId()) {
                setCurrencyIconVisible(GONE);
            } else {
                setCurrencyIconVisible(VISIBLE);
            }

            // Each credit cell shows amounts from getValue(0), while the person totals sum
            // getValue(1).
            setAmount1Text(amountFormat.format(credit.getFullPayAmount().getValue(0)));

            BigDecimal getAmount = credit.getFullGetAmount().getValue(0);
            setAmount2Text(getAmount.compareTo(BigDecimal.ZERO) == 0 ? "?" : amountFormat.format(getAmount));

            // Hidden credits are drawn at 60% opacity and marked according to their hidden status.
            setIconAlpha(hidden ? 0.6F : 1);
            updHiddenMarker(itemHiddenStatus);
        }

        @Override
        public String getOwnerId() {
            return ownerId;
        }

        @Override
        public String getItemId() {
            return  id;
        }

        @Override
        public boolean isHiddenItem() {
            return hidden;
        }

        @Override
        public String getItemHiddenStatus() {
            return itemHiddenStatus;
        }

        /**
         * Every credit cell reports order id 0.
         */
        @Override
        public int getOrderId() {
            return 0;
        }
    }

}
