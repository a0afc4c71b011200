/*
 * Hosts one AccountGrid that fills its bounds, sized from minIconWidth and minIconHeight XML
 * attributes, and relays the grid's events to a GeneralAccountViewCallback. Popup-menu choices are
 * dispatched by action name to separate callbacks, each given the item UUID read from menu slot 1.
 * setModel fills the grid, keeps the callback and then turns on layout animation, so events before
 * setModel are dropped.
 */
package com.meldeza.pf.ui.workplace.accounts;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.meldeza.common.Utils;
import com.meldeza.pf.R;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.finance.Account;
import com.meldeza.pf.data.models.main.AccountGridModel;
import com.meldeza.pf.dialogs.popup.PopupViewAction;
import com.meldeza.pf.ui.workplace.PersonParallaxGrid;
import com.meldeza.pf.utils.Size;

import java.util.UUID;

public class GeneralAccountView extends ViewGroup implements AccountGrid.AccountGridCallback {

    private AccountGrid accountGrid;
    private GeneralAccountViewCallback callback;
    /**
     * Defaults of 90dp by 100dp, overridden by the XML attributes when present.
     */
    private int mMinIconWidth = Utils.dpToPx(90);
    private int mMinIconHeight = Utils.dpToPx(100);

    private PersonParallaxGrid.ItemCell draggedCell;

    public GeneralAccountView(Context context) {
        this(context, null);
    }

    public GeneralAccountView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GeneralAccountView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.GeneralAccountView, defStyleAttr, 0);

        if (array != null) {
            // Walks only the attributes actually set, so any attribute that is left out keeps its
            // default.
            for (int i = 0, n = array.getIndexCount(); i < n; i++) {
                int attr = array.getIndex(i);
                if (attr == R.styleable.GeneralAccountView_minIconWidth) {
                    mMinIconWidth = array.getDimensionPixelSize(attr, mMinIconWidth);
                }
                if (attr == R.styleable.GeneralAccountView_minIconHeight) {
                    mMinIconHeight = array.getDimensionPixelSize(attr, mMinIconHeight);
                }
            }
            // A TypedArray must be recycled once read.
            array.recycle();
        }

        // Created after the attributes are read, because the grid takes the minimum sizes only at
        // construction.
        accountGrid = new AccountGrid(context, mMinIconWidth, mMinIconHeight, this);
        addView(accountGrid);
    }

    public void setModel(AccountGridModel model, GeneralAccountViewCallback callback) {
        // The layout transition is enabled only after this, so the first fill is not animated; the
        // content is added without clearing the grid.
        accountGrid.cfgGridByModel(model.getPersons(), model.getAccounts());

        this.callback = callback;

        accountGrid.enableAnimateGridLayoutChanges(true);
    }

    public void addPerson(Person addedPerson) {
        accountGrid.addPerson(addedPerson);
    }

    public void updPerson(Person editedPerson) {
        accountGrid.updPerson(editedPerson);
    }

    public void delPerson(Person deletedPerson) {
        accountGrid.delPerson(deletedPerson);
    }

    public void addAccount(Account addedAccount) {
        accountGrid.addAccount(addedAccount);
    }

    public void updAccount(Account editedAccount) {
        accountGrid.updAccount(editedAccount);
    }

    public void delAccount(Account deletedAccount) {
        accountGrid.delAccount(deletedAccount);
    }

    public void setHiddenItemsVisibility(boolean visible) {
        accountGrid.setHiddenItemsVisibility(visible);
    }

    @Override
    public void onDragIconToIcon(UUID id1, UUID id2) {
        if (callback != null) {
            callback.onDragIconToIcon(id1, id2);
        }
    }

    @Override
    public void onAccountIconPressed(UUID accountId) {
        if (callback != null) {
            callback.onAccountIconPressed(accountId);
        }
    }

    @Override
    public void onAccountIconDoublePressed(UUID accountId) {
        if (callback != null) {
            callback.onAccountIconDoublePressed(accountId);
        }
    }

    @Override
    public void onPopupMenuItemPressed(PopupViewAction menuItem) {
        if (callback != null) {
            // "restore" and "visible" both go to onRestoreItemMenuPressed, and any other action is
            // ignored; the id in slot 1 was put there by AccountGrid.onLongPress.
            switch (menuItem.getAction()) {
                case "edit":
                    callback.onEditItemMenuPressed(UUID.fromString(menuItem.getString(1)));
                    break;
                case "detail":
                    callback.onDetailItemMenuPressed(UUID.fromString(menuItem.getString(1)));
                    break;
                case "hide":
                    callback.onHideItemMenuPressed(UUID.fromString(menuItem.getString(1)));
                    break;
                case "restore":
                case "visible":
                    callback.onRestoreItemMenuPressed(UUID.fromString(menuItem.getString(1)));
                    break;
                case "delete":
                    callback.onDeleteItemMenuPressed(UUID.fromString(menuItem.getString(1)));
                    break;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // The grid is given exactly this view's spec size in both directions, whatever the spec
        // mode.
        accountGrid.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The grid fills this view, in this view's local coordinates.
        accountGrid.layout(0, 0, r - l, b - t);
    }

    public Size getIconSize() {
        return accountGrid.getIconSize();
    }
}
