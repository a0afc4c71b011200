/*
 * Lays out one person's accounts as a grid of square cells inside a vertical scroll view and
 * reports a tapped account through its Callback. The constructor builds one AccountIcon per
 * account, adds each to an inner frame and sorts the icon list with AccountIcon.order. onMeasure
 * derives the cell size from the width and the column count, and onLayout places icons from that
 * same list, so list order is the on-screen order. A tap goes through onClick to Callback.onSelect
 * with the icon's person and account.
 */
package com.meldeza.pf.ui.widget.selectiors.account;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.meldeza.common.ui.UI;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.finance.Account;
import com.meldeza.pf.helpers.AccountHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class AccountGrid extends ViewGroup implements View.OnClickListener {

    /**
     * Divisor in both onMeasure and onLayout, so it must be non-zero; the constructor replaces
     * this default.
     */
    private int mColumns = 4;
    /**
     * Side of each square cell in pixels; onMeasure sets it and onLayout reads it, so layout
     * relies on a prior measure.
     */
    private int mIconSize = 0;
    /**
     * Index i is placed at row i / mColumns and column i % mColumns.
     */
    private List<AccountIcon> icons = new ArrayList<>();
    private Callback callback;

    /**
     * The scroll view is this group's only direct child, and the frame is its single content
     * child, because a ScrollView takes one child.
     */
    ScrollView scrollView;
    FrameLayout frame;

    // ------------------------------------------------------------------------

    interface Callback {
        void onSelect(Person person, Account account);
    }

    // ------------------------------------------------------------------------

    public AccountGrid(Context context, Person person, List<Account> accounts, int columns, Callback callback) {
        super(context);

        scrollView = new ScrollView(context);
        frame = new FrameLayout(context);
        addView(scrollView);
        scrollView.addView(frame);

        for(Account account: accounts) {
            AccountIcon ai = new AccountIcon(context, person, account);
            ai.setOnClickListener(this);
            icons.add(ai);
            frame.addView(ai);
        }

        // Sorting after the frame is filled changes only the list used for positioning, not the
        // frame's child order.
        Collections.sort(icons, AccountIcon.order);
        this.callback = callback;
        this.mColumns = columns;
    }

    // ------------------------------------------------------------------------

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    // ------------------------------------------------------------------------

    public void setColumns(int columns) {
        // Nothing is re-laid out here; the new count takes effect on the next measure and layout.
        mColumns = columns;
    }

    // ------------------------------------------------------------------------

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int w = MeasureSpec.getSize(widthMeasureSpec);
        // For example, width 1080 with 4 columns gives 270-pixel cells; with 1000 and 3 columns,
        // cells are 333 and 1 pixel is left over.
        mIconSize = w / mColumns;

        // Ceiling division: 10 icons in 4 columns give 2 + 1 = 3 rows, 8 icons give 2 rows, and no
        // icons give 0 rows and a height of 0.
        int rows = icons.size() / mColumns + (icons.size() % mColumns == 0 ? 0 : 1);
        int height = mIconSize * rows;

        // Scroll view and frame both get the full content height, so every row has room.
        scrollView.measure(
                MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

        frame.measure(
                MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

        for(AccountIcon ai: icons) {
            ai.measure(
                    MeasureSpec.makeMeasureSpec(mIconSize, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(mIconSize, MeasureSpec.EXACTLY));
        }

        // Sets this group's own measured size from the parent's original specs, not from the
        // content height.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    // ------------------------------------------------------------------------

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // The scroll view fills this group's bounds; coordinates are relative to this group.
        scrollView.layout(0, 0, r - l, b - t);

        int count = icons.size();
        for(int i = 0; i < count; i++) {
            int row = i / mColumns;
            // Same as i % mColumns; with 4 columns and 270-pixel cells, i = 5 gives row 1, column
            // 1, so the icon spans 270..540 on both axes within the frame.
            int col = i - (row * mColumns);

            icons.get(i).layout(
                    col * mIconSize,
                    row * mIconSize,
                    (col + 1) * mIconSize,
                    (row + 1) * mIconSize);
        }
    }

    // ------------------------------------------------------------------------

    @Override
    public void onClick(final View v) {
        // Without a callback the tap is ignored.
        if(callback != null) {
            UI.btnClick(() -> {
                // The constructor registers this listener only on AccountIcon views.
                AccountIcon ai = (AccountIcon) v;
                callback.onSelect(ai.person, ai.account);
            });
        }
    }

    // ------------------------------------------------------------------------

    private static class AccountIcon extends FrameLayout {

        /**
         * Ascending by orderId.
         */
        private static final Comparator<AccountIcon> order = (lhs, rhs) -> lhs.orderId - rhs.orderId;

        private int orderId;
        private Person person;
        private Account account;

        public AccountIcon(Context context, Person person, Account account) {
            super(context);
            this.person = person;
            this.account = account;
            // Attaches the inflated layout to this icon, so the findViewById calls below search
            // inside it.
            inflate(context, R.layout.view_account_list_account_icon, this);
            ImageView icon = (ImageView) findViewById(R.id.icon);
            // The drawable comes from AccountHelper by the account's icon id.
            icon.setImageResource(AccountHelper.getInstance().getIconById(account.getIconId()).getResId());
            TextView name = (TextView) findViewById(R.id.name);
            name.setText(account.getDisplayName());
            name.setTypeface(App.getRegularTypeface());
        }
    }

}
