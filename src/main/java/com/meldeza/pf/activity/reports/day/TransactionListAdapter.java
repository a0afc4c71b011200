/*
 * Shows one day's finance report as a scrolling list that mixes account rows (row type 1) and
 * transaction rows (row type 0), each with its own layout and view holder. setModel swaps in a new
 * row list and redraws everything. updModel instead copies the current rows into oldRows, installs
 * the new list and lets DiffUtil compare the two through rowsDiffCallback, so only changed rows
 * animate. Each bind hands the adapter's callback to the holder, and only transaction holders
 * forward presses and long presses to it.
 */
package com.meldeza.pf.activity.reports.day;

import android.graphics.Typeface;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldeza.common.Utils;
import com.meldeza.common.ui.UI;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.Transaction;
import com.meldeza.pf.app.costs.Cost;
import com.meldeza.pf.app.costs.CostGroup;
import com.meldeza.pf.app.finance.Account;
import com.meldeza.pf.app.finance.FinanceItem;
import com.meldeza.pf.data.models.reports.FinanceDayReportModel;
import com.meldeza.pf.data.models.reports.TransactionListReportRow;
import com.meldeza.pf.helpers.AccountHelper;
import com.meldeza.pf.helpers.CostHelper;
import com.meldeza.pf.helpers.CreditHelper;
import com.meldeza.pf.helpers.FormatHelper;
import com.meldeza.pf.helpers.IncomeHelper;
import com.meldeza.pf.images.ImageCache;

import java.text.Format;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

class TransactionListAdapter extends RecyclerView.Adapter<TransactionListAdapter.RowViewHolder> {

    /**
     * May be null. It reaches holders only in onBindViewHolder, so rows already on screen keep the
     * previous callback until they are bound again.
     */
    private ListRowCallback callback;

    public interface ListRowCallback {
        void onListRowPressed(Transaction tran);
        void onListRowLongPressed(Transaction tran);
    }

    public void setCallback(ListRowCallback callback) {
        this.callback = callback;
    }

    /**
     * Keeps whatever list the model's getReportTranList returns, without making its own copy.
     * getRowType of each element decides both the view type and the diff identity.
     */
    private List<TransactionListReportRow> rows = new ArrayList<>();

    void setModel(FinanceDayReportModel dayReportModel) {
        rows = dayReportModel.getReportTranList();
        this.notifyDataSetChanged();
    }

    /**
     * A copy of the previous rows, read only by rowsDiffCallback while updModel computes the diff.
     * The list object itself is reused between calls.
     */
    private final List<TransactionListReportRow> oldRows = new ArrayList<>();

    /**
     * The copy into oldRows must come before rows is reassigned, or both sides of the diff would
     * be the new list and no change would be dispatched.
     */
    void updModel(FinanceDayReportModel dayReportModel) {
        oldRows.clear();
        oldRows.addAll(rows);
        rows = dayReportModel.getReportTranList();

        // Example: old [account A, tran X] and new [account A with a different total, tran X, tran
        // Y] dispatch a change for A, a change for X (transaction contents always count as
        // changed) and an insert for Y.
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(rowsDiffCallback);
        diffResult.dispatchUpdatesTo(this);
    }

    private final DiffUtil.Callback rowsDiffCallback = new DiffUtil.Callback() {
        @Override
        public int getOldListSize() {
            return oldRows.size();
        }

        @Override
        public int getNewListSize() {
            return rows.size();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            final TransactionListReportRow oldRow = oldRows.get(oldItemPosition);
            final TransactionListReportRow newRow = rows.get(newItemPosition);

            if (oldRow.getRowType() != newRow.getRowType()) {
                return false;
            }

            final UUID oldId;
            final UUID newId;

            switch (newRow.getRowType()) {
                case 0: // transaction row
                    oldId = oldRow.getId();
                    newId = newRow.getId();
                    break;
                case 1: // account row
                    oldId = oldRow.getAccount().getId();
                    newId = newRow.getAccount().getId();
                    break;
                default:
                    return false;
            }

            return oldId.equals(newId);
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            final TransactionListReportRow oldRow = oldRows.get(oldItemPosition);
            final TransactionListReportRow newRow = rows.get(newItemPosition);

            // only account rows are compared by content (total amount)
            if (newRow.getRowType() != 1) {
                return false;
            }
            return newRow.getTotalAmount().equals(oldRow.getTotalAmount());
        }
    };

    @Override
    public int getItemViewType(int position) {
        // The row type doubles as the view type, so the values must stay in step with the cases in
        // onCreateViewHolder.
        return rows.get(position).getRowType();
    }

    @Override
    public RowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (viewType) {
            case 0: // transaction row
                return new TransactRowHolder(
                        inflater.inflate(R.layout.row_report_day_finance_tran_line, parent, false));
            case 1: // account row
                return new AccountRowHolder(
                        inflater.inflate(R.layout.row_report_day_finance_account_line, parent, false));
        }

        return null;
    }

    @Override
    public void onBindViewHolder(RowViewHolder holder, int position) {
        // Holders are recycled, so both the row data and the callback are set again on every bind.
        holder.setRowData(rows.get(position));
        holder.setCallback(callback);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return rows == null ? 0 : rows.size();
    }

    /**
     * init runs inside this constructor, before a subclass's own field initializers execute. So
     * init must not use such fields (amountFormat, expenseStr), and giving the view fields an
     * explicit initializer would overwrite what init stored.
     */
    abstract static class RowViewHolder extends RecyclerView.ViewHolder {
        protected ListRowCallback callback;

        RowViewHolder(View itemView) {
            super(itemView);
            this.init(itemView);
        }

        public void setCallback(ListRowCallback callback) {
            this.callback = callback;
        }

        abstract void init(View itemView);
        abstract void setRowData(TransactionListReportRow row);
    }

    private static class AccountRowHolder extends RowViewHolder {
        private TextView name1;
        private TextView name2;
        private TextView amount;
        private ImageView ownerPhoto;
        private ImageView accountIcon;

        /**
         * Each holder keeps its own formatter for the row's total.
         */
        private final Format amountFormat = FormatHelper.get("BaseCurrencyFormat");

        AccountRowHolder(View itemView) {
            super(itemView);
        }

        @Override
        void init(View itemView) {
            name1 = (TextView) itemView.findViewById(R.id.item_name_line1);
            name2 = (TextView) itemView.findViewById(R.id.item_name_line2);
            amount = (TextView) itemView.findViewById(R.id.amount);
            ownerPhoto = (ImageView) itemView.findViewById(R.id.account_owner_photo);
            accountIcon = (ImageView) itemView.findViewById(R.id.account_icon);

            final Typeface regularTypeface = App.getRegularTypeface();

            name1.setTypeface(regularTypeface);
            name2.setTypeface(regularTypeface);
            amount.setTypeface(regularTypeface);
        }

        @Override
        void setRowData(TransactionListReportRow row) {
            // The owner may be null. The second line is then empty and a placeholder drawable
            // replaces the owner photo.
            Account account = row.getAccount();
            Person accountOwner = row.getAccountOwner();

            name1.setText(account.getDisplayName());
            name2.setText(accountOwner != null ? accountOwner.getName() : "");

            AccountHelper accountHelper = AccountHelper.getInstance();

            accountIcon.setImageResource(accountHelper.getIconById(account.getIconId()).getResId());

            if (accountOwner != null) {
                ImageCache imageCache = ImageCache.getInstance();
                ownerPhoto.setImageBitmap(imageCache.getRoundBitmap(accountOwner.getPhotoUri()));
            } else {
                ownerPhoto.setImageResource(R.drawable.icon_photo_empty_white_full);
            }

            amount.setText(amountFormat.format(row.getTotalAmount()));
        }
    }

    private static class TransactRowHolder extends RowViewHolder
            implements View.OnClickListener, View.OnLongClickListener {

        private TextView name1;
        private TextView name2;
        private TextView amount;
        private ImageView ownerPhoto;
        private ImageView itemIcon;
        private View comment;
        private TextView commentText;

        /**
         * Stored at bind time so onClick and onLongClick report the transaction of the row
         * currently shown.
         */
        private Transaction transaction;

        private final Format amountFormat = FormatHelper.get("BaseCurrencyFormat");

        private int defCurId = App.getDefaultCurrencyId();

        /**
         * Read from resources once per holder. It is the second line for a cost that has no cost
         * group.
         */
        private final String expenseStr;

        TransactRowHolder(View itemView) {
            super(itemView);
            this.expenseStr = itemView.getContext().getString(R.string.cost);
        }

        void init(View itemView) {
            name1 = (TextView) itemView.findViewById(R.id.item_name_line1);
            name2 = (TextView) itemView.findViewById(R.id.item_name_line2);
            amount = (TextView) itemView.findViewById(R.id.amount);
            ownerPhoto = (ImageView) itemView.findViewById(R.id.owner_photo);
            itemIcon = (ImageView) itemView.findViewById(R.id.item_icon);
            comment = itemView.findViewById(R.id.comment);
            commentText = (TextView) itemView.findViewById(R.id.comment_text);

            Typeface regularTypeface = App.getRegularTypeface();

            name1.setTypeface(regularTypeface);
            name2.setTypeface(regularTypeface);
            amount.setTypeface(regularTypeface);
            commentText.setTypeface(regularTypeface);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        void setRowData(TransactionListReportRow row) {
            // getParObjType picks which object names the row: 1 income, 2 account, 3 cost, 4
            // credit. Any other value leaves names, icon and photo as they were when this recycled
            // holder last showed a row.
            transaction = row.getTransaction();
            FinanceItem item = row.getItem();
            Person itemOwner = row.getItemOwner();

            switch (row.getParObjType()) {
                case 1: // income
                    name1.setText(item.getDisplayName());
                    name2.setText(itemOwner.getName());

                    itemIcon.setImageResource(IncomeHelper.getInstance().getIconById(item.getIconId()).getResId());
                    ownerPhoto.setImageBitmap(
                            ImageCache.getInstance().getRoundBitmap(itemOwner.getPhotoUri()));

                    break;

                // Here the row shows the parent account and that account's owner, not the item and
                // item owner. The owner may be null, which gives an empty second line and a
                // placeholder photo.
                case 2: // account

                    FinanceItem parAccount = row.getParAccount();
                    itemOwner = row.getParAccountOwner();

                    name1.setText(parAccount.getDisplayName());
                    name2.setText(itemOwner == null ? "" : itemOwner.getName());

                    itemIcon.setImageResource(AccountHelper.getInstance().getIconById(parAccount.getIconId()).getResId());

                    if (itemOwner != null) {
                        ownerPhoto.setImageBitmap(ImageCache.getInstance()
                                .getRoundBitmap(itemOwner.getPhotoUri()));
                    } else {
                        ownerPhoto.setImageResource(R.drawable.icon_photo);
                    }


                    break;

                case 3: // cost
                    // A cost's first line is the cost name and its second is its group, or the
                    // generic cost label when it has no group. The photo still comes from the item
                    // owner.
                    Cost cost = row.getCost();
                    CostGroup costGroup = row.getCostGroup();

                    name1.setText(cost.getName());
                    name2.setText(costGroup != null ? costGroup.getName() : expenseStr);

                    itemIcon.setImageResource(CostHelper.getInstance().getCostIconById(cost.getIconId()).getResId());
                    ownerPhoto.setImageBitmap(ImageCache.getInstance()
                            .getRoundBitmap(itemOwner.getPhotoUri()));

                    break;

                case 4: // credit
                    name1.setText(item.getDisplayName());
                    name2.setText(itemOwner.getName());
                    ownerPhoto.setImageBitmap(ImageCache.getInstance()
                            .getRoundBitmap(itemOwner.getPhotoUri()));

                    itemIcon.setImageResource(CreditHelper.getInstance().getIconById(item.getIconId()).getResId());

                    break;
            }

            // direction 1 is shown with a minus sign
            String amountStr = row.getAccountDirection()
                    == 1 ? "-" : "";

            amountStr += amountFormat.format(row.getAmountDefault());

            amount.setText(amountStr);

            // A null or empty comment hides the comment block with GONE, so it takes no space.
            // Both branches must set the visibility because a recycled holder may still show the
            // previous row's comment.
            String commentStr = row.getComment();
            if (!Utils.ifNull(commentStr, "").equals("")) {
                commentText.setText(commentStr);
                comment.setVisibility(View.VISIBLE);
            } else {
                comment.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View view) {
            if (callback != null) {
                // A press goes through UI.btnClick before reaching the callback, while a long
                // press calls the callback directly.
                UI.btnClick(() -> callback.onListRowPressed(transaction));
            }
        }

        @Override
        public boolean onLongClick(View view) {
            if (callback != null) {
                callback.onListRowLongPressed(transaction);
            }
            // Returning true consumes the long press, so Android does not also deliver a normal
            // click for the same touch.
            return true;
        }
    }

}
