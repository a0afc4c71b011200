/*
 * Shows accounts and their owners in a PersonParallaxGrid inside a FrameLayout, with a 1dp
 * vertical divider drawn over the grid at the right edge of the first column. Account cells report
 * taps, long presses and drag starts back to this class. It turns them into account-UUID calls on
 * AccountGridCallback, or into a popup menu. Drag and drop works through the draggedCell field:
 * onStartDrag sets it and marks the cell, and the one drag listener shared by the cells clears it
 * when the drag ends, reporting a drop of one account icon on another as a pair of ids.
 * AccountIcon caches one account's data for display, and PersonIcon totals the balances of its
 * accounts.
 */
package com.meldeza.pf.ui.workplace.accounts;

import android.animation.LayoutTransition;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.os.Build;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.meldeza.common.Utils;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.app.ItemAttr;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.finance.Account;
import com.meldeza.pf.dialogs.popup.PopupViewAction;
import com.meldeza.pf.dialogs.popup.PopupWindowDialog;
import com.meldeza.pf.helpers.AccountHelper;
import com.meldeza.pf.helpers.FormatHelper;
import com.meldeza.pf.ui.workplace.PersonParallaxGrid;
import com.meldeza.pf.ui.workplace.menu.ItemIconPopupMenu;
import com.meldeza.pf.utils.ListHelper;
import com.meldeza.pf.utils.Size;

import java.math.BigDecimal;
import java.text.Format;
import java.util.List;
import java.util.UUID;

class AccountGrid extends FrameLayout implements PersonParallaxGrid.ItemCell.ItemCellCallback {

    /**
     * Holds this instance so the anonymous grid subclass below can pass it as the cell callback,
     * because inside that subclass "this" is the grid.
     */
    private AccountGrid me;

    private PersonParallaxGrid<Account> grid;
    private FrameLayout divider;
    /**
     * Used by onLayout to count columns, so it must be positive.
     */
    private int minCellWidth;

    private AccountGridCallback callback;

    AccountGrid(Context context, int minIconWidth, int minIconHeight, AccountGridCallback callback) {
        super(context);

        me = this;

        this.minCellWidth = minIconWidth;
        this.callback = callback;

        // The cell factories hook each new account cell to this class for taps and drags, and to
        // the shared drag listener so the cell can also be a drop target.
        grid = new PersonParallaxGrid<Account>(context) {
            @Override
            protected PersonParallaxGrid.PersonCell<Account> getNewPersonCell() {
                return new PersonIcon(getContext());
            }

            @Override
            protected PersonParallaxGrid.ItemCell<Account> getNewItemCell() {
                AccountIcon cell = new AccountIcon(getContext());
                cell.setItemCellCallback(me);
                cell.setOnDragListener(mAccountCellDragListener);
                return cell;
            }
        };

        grid.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        grid.setMinCellSize(minIconWidth, minIconHeight);

        divider = new FrameLayout(context);
        divider.setLayoutParams(new FrameLayout.LayoutParams(Utils.dpToPx(1), ViewGroup.LayoutParams.MATCH_PARENT));
        divider.setBackgroundColor(context.getResources().getColor(R.color.dividerColor));

        // The divider is added after the grid, so it is drawn on top of the cells.
        addView(grid);
        addView(divider);
    }

    public void enableAnimateGridLayoutChanges(boolean enable) {
        // Passing false sets a null transition, which turns off animated layout changes.
        LayoutTransition lt = enable ? new LayoutTransition() : null;
        // enableTransitionType and the CHANGING type only exist from API 16, so older devices get
        // just the default transition types.
        if (Build.VERSION.SDK_INT >= 16 && lt != null) {
            lt.enableTransitionType(LayoutTransition.CHANGING);
        }
        grid.setLayoutTransition(lt);
    }

    public Size getIconSize() {
        return grid.getIconSize();
    }

    /**
     * Appends every person and then every account to what the grid already holds; nothing is
     * cleared first.
     */
    void cfgGridByModel(List<Person> persons, List<Account> accounts) {
        for (Person person : persons) {
            addPerson(person);
        }

        for (Account account : accounts) {
            addAccount(account);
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

    void addAccount(Account account) {
        // addItem returns the new cell, which gets the shared drag listener so it can accept
        // drops.
        grid.addItem(account).setOnDragListener(mAccountCellDragListener);
    }

    void updAccount(Account account) {
        grid.updItem(account);
    }

    void delAccount(Account account) {
        grid.delItem(account);
    }

    void setHiddenItemsVisibility(boolean visible) {
        grid.setHiddenItemsVisibility(visible);
    }

    /**
     * Ids are parsed from the cells' item-id strings; in onDragIconToIcon, id1 is the dragged
     * account and id2 is the account it was dropped on.
     */
    interface AccountGridCallback {
        void onDragIconToIcon(UUID id1, UUID id2);
        void onAccountIconPressed(UUID accountId);
        void onAccountIconDoublePressed(UUID accountId);
        void onPopupMenuItemPressed(PopupViewAction item);
    }

    @Override
    public void onSingleTap(PersonParallaxGrid.ItemCell icon) {
        if (callback != null) {
            callback.onAccountIconPressed(UUID.fromString(icon.getItemId()));
        }
    }

    @Override
    public void onDoubleTap(PersonParallaxGrid.ItemCell icon) {
        if (callback != null) {
            callback.onAccountIconDoublePressed(UUID.fromString(icon.getItemId()));
        }
    }

    /**
     * The drag carries the dragged account's id as plain text under a fixed label, and the drag
     * listener reads it back on drop.
     */
    @Override
    public void onStartDrag(PersonParallaxGrid.ItemCell icon) {
        // Configuring a drag shadow
        View.DragShadowBuilder shadowBuilder = icon.getDragShadowBuilder();

        // Must match the label that ACTION_DRAG_STARTED in mAccountCellDragListener accepts, or
        // every cell refuses the drag.
        String ACCOUNT_DRAG_LABEL = "DragAccountIcon";
        ClipData.Item item = new ClipData.Item(icon.getItemId());

        // Create a data model for the data transfer operation
        ClipData dataModel = new ClipData(ACCOUNT_DRAG_LABEL, new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}, item);

        // hide icons
        draggedCell = icon;
        // The cell stays in drag state until ACTION_DRAG_ENDED resets it, whether or not the drop
        // succeeds.
        draggedCell.setDragState(true);

        // Starting the drag
        icon.startDrag(
                dataModel,  // the data to be dragged
                shadowBuilder,  // a shadow builder instance
                null,// no local state
                0                // no flags required

        );
    }

    /**
     * Non-null only between onStartDrag and the end of that drag; it also lets the listener refuse
     * the source cell as its own drop target.
     */
    private PersonParallaxGrid.ItemCell draggedCell;

    @Override
    public void onLongPress(PersonParallaxGrid.ItemCell icon) {
        // The cell's id is stored in slot 1 of the menu; GeneralAccountView.onPopupMenuItemPressed
        // reads it back with getString(1).
        ItemIconPopupMenu menu = new ItemIconPopupMenu(getContext(), icon.getItemHiddenStatus());
        menu.setItem(1, icon.getItemId());
        PopupWindowDialog popupWindow = new PopupWindowDialog(getContext(), menu, icon, item -> {
            if (callback != null) {
                callback.onPopupMenuItemPressed(item);
            }
        });
        popupWindow.show();
    }

    /**
     * One instance serves every account cell, so these fields are shared across cells. A drop
     * records the target view, and on ACTION_DRAG_ENDED only the cell equal to that recorded view
     * fires onDragIconToIcon. For example, when A is dropped on B, B records itself on drop and
     * reports (A, B) at the end.
     */
    private View.OnDragListener mAccountCellDragListener = new View.OnDragListener() {
        private String iconDragAction = "Drag.Nothing";
        private UUID transAccountFromId;
        private UUID transAccountToId;
        private View dest;

        @Override
        public boolean onDrag(View dest, DragEvent event) {
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    // Clears what a previous drag left behind before this drag can record
                    // anything.
                    this.dest = null;
                    transAccountFromId = null;
                    transAccountToId = null;
                    iconDragAction = event.getClipDescription().getLabel().toString();
                    // Returning false keeps a cell out of the rest of this drag, so the icon being
                    // dragged and drags with other labels never drop here.
                    if (dest == draggedCell || !iconDragAction.equals("DragAccountIcon")) {
                        return false;
                    } else {
                        return true;
                    }
                case DragEvent.ACTION_DRAG_ENTERED:
                    return true;
                case DragEvent.ACTION_DRAG_EXITED:
                    return true;
                case DragEvent.ACTION_DROP:
                    // Reads the id that onStartDrag put into the first clip item.
                    transAccountFromId = UUID.fromString(event.getClipData().getItemAt(0).getText().toString());
                    this.dest = dest;
                    return true;
                case DragEvent.ACTION_DRAG_ENDED:
                    // getResult is true only when some view's ACTION_DRAG_ENDED is preceded by a
                    // drop that returned true; cancelled drags skip the callback.
                    if (event.getResult()) {
                        if (dest == this.dest && callback != null) {
                            //noinspection ConstantConditions
                            transAccountToId = UUID.fromString(((AccountIcon) dest).getItemId());
                            callback.onDragIconToIcon(transAccountFromId, transAccountToId);
                        }
                    }

                    // restore icons
                    if (draggedCell != null) {
                        // Runs for cancelled drags too, so the source icon is always restored; the
                        // null check makes later ACTION_DRAG_ENDED events on other cells a no-op.
                        draggedCell.setDragState(false);
                        draggedCell = null;
                    }
                    return true;
                default:
                    return false;
            }
        }
    };

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // at least one column, so a grid narrower than one cell does not divide by zero
        int countColumns = Math.max(1, (right - left) / minCellWidth);
        // Example: width 1000 with minCellWidth 270 gives 3 columns of 333, so the divider spans x
        // 333 to 333 plus its measured width.
        int colWidth = (right - left) / countColumns;
        divider.layout(colWidth, 0, colWidth + divider.getMeasuredWidth(), bottom - top);
    }

    /* ==========================================================================================
     *                                        AccountIcon
     * =========================================================================================== */

    private static class AccountIcon extends PersonParallaxGrid.ItemCell<Account> {

        /**
         * Filled by setItem and returned by getOwnerId; the next fields likewise back the
         * overridden getters, so the cell can answer without keeping the Account.
         */
        private String ownerId;
        private int sort1;

        @ItemAttr.HiddenStatus
        private String itemHiddenStatus;
        private boolean hidden;
        private String id;
        private Format amountFormat;
        private boolean isIncludeToBalance;

        AccountIcon(Context context) {
            super(context, 2);
            // Looked up by key once per cell and reused for both amount lines.
            amountFormat = FormatHelper.get("BaseCurrencyFormat");
        }

        /**
         * Sets the name, icon, currency and amounts, then caches the id, owner, order, hidden
         * flags and balance inclusion used by the getters and the long-press menu.
         */
        @Override
        public void setItem(Account account) {

            setName(account.getDisplayName());

            setIconResource(AccountHelper.getInstance().getIconById(account.getIconId()).getResId());
            setCurrency(account.getCurId());

            // cache item data used by the grid, the menu and drag-and-drop
            ownerId = account.getOwnerId().toString();
            hidden = account.isHidden();
            itemHiddenStatus = account.getHiddenStatus();
            isIncludeToBalance = account.isIncludeToBalance();
            id = account.getId().toString();
            sort1 = account.getSort1();

            if (account.getCurId() == App.getDefaultCurrencyId()) {
                // The currency badge is hidden for accounts in the app's default currency and
                // shown for all others.
                setCurrencyIconVisible(GONE);
            } else {
                setCurrencyIconVisible(VISIBLE);
            }

            // The sign of the value only picks the colour: a balance of 0 or more uses
            // regularTextColor, and one such as -5 uses negativeValueTextColor.
            setAmount1Text(
                    account.getCurBalance().getValue(0).compareTo(BigDecimal.ZERO) >= 0
                            ? amountFormat.format(account.getCurBalance().getValue(0))
                            : amountFormat.format(account.getCurBalance().getValue(0)),
                    (account.getCurBalance().getValue(0).compareTo(BigDecimal.ZERO) >= 0 ? getResources().getColor(R.color.regularTextColor) : getResources().getColor(R.color.negativeValueTextColor))
            );
            // The second amount line is empty unless the account is set to show its balance with
            // the credit limit.
            setAmount2Text(
                    account.isShowWithCreditLimit() ? amountFormat.format(account.getCurBalanceWithCredit().getValue(0)) : ""
            );

            // Full opacity only when the account counts toward the balance and is not hidden;
            // otherwise 0.6.
            setIconAlpha(isIncludeToBalance & !hidden ? 1f : 0.6f);
            // Marks the cell according to the same hidden status that onLongPress passes to the
            // popup menu.
            updHiddenMarker(itemHiddenStatus);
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

        @Override
        public boolean isHiddenItem() {
            return hidden;
        }

        @Override
        public String getItemHiddenStatus() {
            return itemHiddenStatus;
        }
    }

    /* ==========================================================================================
     *                                        PersonIcon
     * =========================================================================================== */

    private static class PersonIcon extends PersonParallaxGrid.PersonCell<Account> {

        private Format amountFormat;

        public PersonIcon(Context context) {
            super(context, 2);
            amountFormat = FormatHelper.get("BaseCurrencyFormat");
        }

        @Override
        protected ListHelper<Account> cgfListHelper() {
            // Accounts match by id; on update, only the balances and the credit-limit and
            // include-to-balance flags are copied, and the other fields of dst stay as they were.
            return new ListHelper<Account>() {
                @Override
                public boolean match(Account obj1, Account obj2) {
                    return obj1.getId().equals(obj2.getId());
                }

                @Override
                public void update(Account dst, Account src) {
                    dst.setBegBalance(src.getBegBalance());
                    dst.setCurBalance(src.getCurBalance());
                    dst.setCurBalanceWithCredit(src.getCurBalanceWithCredit());
                    dst.setShowWithCreditLimit(src.isShowWithCreditLimit());
                    dst.setIncludeToBalance(src.isIncludeToBalance());
                }
            };
        }

        @Override
        protected void update() {

            boolean isShowWithCreditLimit = false;
            BigDecimal balanceInBaseCur = BigDecimal.ZERO;
            BigDecimal balanceWithCreditLimitInBaseCur = BigDecimal.ZERO;

            for (Account item : items) {
                if (item.isIncludeToBalance()) {

                    balanceInBaseCur = balanceInBaseCur.add(item.getCurBalance().getValue(1));

                    if (item.isShowWithCreditLimit()) {
                        isShowWithCreditLimit = true;
                        balanceWithCreditLimitInBaseCur = balanceWithCreditLimitInBaseCur.add(item.getCurBalanceWithCredit().getValue(1));
                    } else {
                        balanceWithCreditLimitInBaseCur = balanceWithCreditLimitInBaseCur.add(item.getCurBalance().getValue(1));
                    }
                }
            }

            setAmount1Text(
                    balanceInBaseCur.compareTo(BigDecimal.ZERO) >= 0
                            ? amountFormat.format(balanceInBaseCur)
                            : amountFormat.format(balanceInBaseCur),
                    (balanceInBaseCur.compareTo(BigDecimal.ZERO) >= 0 ? getResources().getColor(R.color.regularTextColor) : getResources().getColor(R.color.negativeValueTextColor))
            );
            // The second line appears only when at least one included account shows its credit
            // limit.
            setAmount2Text(
                    isShowWithCreditLimit ? amountFormat.format(balanceWithCreditLimitInBaseCur) : ""
            );
        }
    }
}
