/*
 * Lays out the credit grid above the account drop panel and passes events from both to a
 * GeneralCreditViewCallback. When isEnableSaveTransactByMoveIcon() is true, the grid gets the
 * height of all cell rows but the last and the panel takes the rest. Otherwise the panel is
 * measured and laid out at zero size. setModel fills the grid and sets the outer callback, and
 * events arriving before it are dropped.
 */
package com.meldeza.pf.ui.workplace.credits;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.meldeza.common.Utils;
import com.meldeza.common.ui.widgets.GridHelper;
import com.meldeza.pf.AppPreferences;
import com.meldeza.pf.R;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.finance.Credit;
import com.meldeza.pf.data.models.main.CreditGridModel;
import com.meldeza.pf.dialogs.popup.PopupViewAction;
import com.meldeza.pf.utils.Size;

import java.util.UUID;

public class GeneralCreditView extends ViewGroup implements CreditGrid.CreditGridCallback, CreditAccountPanel.AccountPanelCallback {
    private CreditGrid creditGrid;
    private CreditAccountPanel accountPanel;

    private GeneralCreditViewCallback callback;
    private int mMinIconHeight;
    private int mMinIconWidth;
    private AppPreferences appPref;

    public GeneralCreditView(Context context) {
        this(context, null);
    }

    public GeneralCreditView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GeneralCreditView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        appPref = new AppPreferences(context);

        // The defaults are 90 dp wide and 100 dp tall, and they are kept unless the XML sets the
        // matching styleable attributes.
        mMinIconWidth = Utils.dpToPx(30 * 3);
        mMinIconHeight = Utils.dpToPx(100);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.GeneralIncomeView, defStyleAttr, 0);

        if (ta!=null) {
            int indexCount = ta.getIndexCount();

            // getIndexCount and getIndex walk only the attributes actually present, so any absent
            // one keeps its default.
            for (int index = 0; index < indexCount; index++) {
                int attr = ta.getIndex(index);

                if (attr == R.styleable.GeneralIncomeView_minIconWidth) {
                    mMinIconWidth = ta.getDimensionPixelSize(attr, mMinIconWidth);
                }

                if (attr == R.styleable.GeneralIncomeView_minIconHeight) {
                    mMinIconHeight = ta.getDimensionPixelSize(attr, mMinIconHeight);
                }
            }

            ta.recycle();
        }

        // Both children use this view as their callback, so all their events pass through the
        // handlers below.
        creditGrid = new CreditGrid(context, mMinIconWidth, mMinIconHeight, this);

        accountPanel = new CreditAccountPanel(context, this);

        addView(creditGrid);
        addView(accountPanel);
    }


    public void setModel(CreditGridModel model, GeneralCreditViewCallback callback) {
        // The grid is filled before animations are enabled, so the first cells are added without a
        // layout transition.
        creditGrid.cfgGridByModel(model.getPersons(), model.getCredits());

        this.callback = callback;

        creditGrid.enableAnimateGridLayoutChanges(true);
    }

    public void addPerson(Person person) { creditGrid.addPerson(person); }
    public void updPerson(Person person) { creditGrid.updPerson(person); }
    public void delPerson(Person person) { creditGrid.delPerson(person); }

    public void addCredit(Credit credit) { creditGrid.addCredit(credit); }
    public void updCredit(Credit credit) { creditGrid.updCredit(credit); }
    public void delCredit(Credit credit) { creditGrid.delCredit(credit); }

    public void setHiddenItemsVisibility(boolean on) { creditGrid.setHiddenItemsVisibility(on); }


    @Override
    public void onCreditIconPressed(UUID id) {
        if (callback != null) callback.onCreditIconPressed(id);
    }

    @Override
    public void onCreditIconDoublePressed(UUID id) {
        if (callback != null) callback.onCreditIconDoublePressed(id);
    }

    @Override
    public void onPopupMenuItemPressed(PopupViewAction action) {
        if (callback != null) {
            // The credit id is read from the action's string at index 1. Actions not listed here
            // are ignored, and "visible" and "restore" both map to the restore callback.
            switch (action.getAction()) {
                case "edit":
                    callback.onEditItemMenuPressed(UUID.fromString(action.getString(1)));
                    break;
                case "delete":
                    callback.onDeleteItemMenuPressed(UUID.fromString(action.getString(1)));
                    break;
                case "hide":
                    callback.onHideItemMenuPressed(UUID.fromString(action.getString(1)));
                    break;
                case "visible":
                case "restore":
                    callback.onRestoreItemMenuPressed(UUID.fromString(action.getString(1)));
                    break;
                case "detail":
                    callback.onDetailItemMenuPressed(UUID.fromString(action.getString(1)));
                    break;
            }
        }
    }

    @Override
    public void onIconDragToAccountPanel(UUID creditId) {
        if (callback != null) callback.onIconDragToAccountPanel(creditId);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        if(appPref.isEnableSaveTransactByMoveIcon()) {
            // For example, if GridHelper reports 5 rows of 120 px for a 600 px height, the grid is
            // measured 480 px tall and the panel gets the last 120 px. With a single row, the
            // grid's height is 0.
            GridHelper.GridParams params = GridHelper.getGridParams(widthSize, heightSize, mMinIconWidth, mMinIconHeight);
            int cellHeight = params.cellHeight;
            int freeHeight = cellHeight * (params.rows - 1);

            creditGrid.measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(freeHeight, MeasureSpec.EXACTLY));
            accountPanel.measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heightSize - freeHeight, MeasureSpec.EXACTLY));
        } else {
            creditGrid.measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
            // A zero-size panel takes up no space and covers no drop area while the preference is
            // off.
            accountPanel.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean b, int left, int top, int right, int bottom) {

        // The panel sits directly under the grid's measured height and stretches to the bottom of
        // this view.
        if(appPref.isEnableSaveTransactByMoveIcon()) {
            creditGrid.layout(0, 0, right - left, creditGrid.getMeasuredHeight());
            accountPanel.layout(0, creditGrid.getMeasuredHeight(), right - left, bottom - top);
        } else {
            creditGrid.layout(0, 0, right - left, bottom - top);
            accountPanel.layout(0, 0, 0, 0);
        }
    }

    public Size getIconSize() {return creditGrid.getIconSize();}
}
