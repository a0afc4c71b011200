/*
 * Shows a transaction's document item rows, followed by one extra "add" row at the end, in a
 * RecyclerView. View type 1 marks positions backed by itemRows and type 2 marks the trailing
 * position. Rows can be appended, replaced in place or removed, and each change is reported to the
 * RecyclerView at the affected position. Replacing and removing also sum all item totals and pass
 * the sum to the Callback. Content rows send amount clicks and long presses to the Callback, and
 * the add row sends create clicks.
 */
package com.meldeza.pf.dialogs.transaction;

import android.graphics.Typeface;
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
import com.meldeza.pf.app.costs.Cost;
import com.meldeza.pf.app.costs.CostGroup;
import com.meldeza.pf.app.finance.FinanceDocumentItem;
import com.meldeza.pf.app.finance.FinanceItem;
import com.meldeza.pf.data.models.finance.FinanceDocumentItemRow;
import com.meldeza.pf.helpers.CostHelper;
import com.meldeza.pf.helpers.FormatHelper;
import com.meldeza.pf.images.ImageCache;

import java.math.BigDecimal;
import java.text.Format;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

class MultiCostDocumentListAdapter extends RecyclerView.Adapter<MultiCostDocumentListAdapter.ItemRowViewHolder> {
    /**
     * Holds the data rows in display order: adapter position i below its size maps to
     * itemRows.get(i), while position itemRows.size() is the add row, which has no entry here.
     */
    private final List<FinanceDocumentItemRow> itemRows = new ArrayList<>();
    /**
     * Optional: every use checks for null, so click and total notifications are dropped until
     * setAdapterCallback is called.
     */
    private Callback callback;

    void setAdapterCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public ItemRowViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Type 1 comes from getItemViewType for data positions; any other type gets the add-row
        // layout.
        if (type == 1) {
            return new ItemRowViewHolderContent(inflater.inflate(R.layout.row_dialog_multi_cost_transaction_item, parent, false));
        }
        return new ItemRowViewHolderAddItem(inflater.inflate(R.layout.row_dialog_multi_cost_transaction_add, parent, false));
    }

    @Override
    public void onBindViewHolder(ItemRowViewHolder holder, int position) {
        // Only content holders are bound, because the add row's position has no entry in itemRows.
        int type = getItemViewType(position);
        if (type == 1) {
            holder.setContent(itemRows.get(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with 3 rows, positions 0 to 2 give type 1 and position 3 gives type 2.
        return position < itemRows.size() ? 1 : 2;
    }

    @Override
    public int getItemCount() {
        // The extra item is the trailing add row, so an empty list still shows one item.
        return itemRows.size() + 1;
    }

    void setDocumentItemsList(List<FinanceDocumentItemRow> documentItemRows) {
        // Appends to the rows already present rather than replacing them, then redraws everything;
        // the total callback is not fired here.
        this.itemRows.addAll(documentItemRows);
        notifyDataSetChanged();
    }

    Set<FinanceDocumentItem> getCurrentItems() {
        // Items equal by equals collapse into one entry, so the set can be smaller than the number
        // of rows.
        Set<FinanceDocumentItem> ret = new HashSet<>();
        for (FinanceDocumentItemRow row : itemRows) {
            ret.add(row.getFinDocumentItem());
        }
        return ret;
    }

    int addDocumentItemRowToList(FinanceDocumentItemRow itemRow) {
        itemRows.add(itemRow);
        // The new row is always last, so its adapter position is size - 1, which is returned to
        // the caller; the total callback is not fired here.
        int idx = itemRows.size() - 1;
        notifyItemInserted(idx);
        return idx;
    }

    void updItemInList(FinanceDocumentItemRow itemRow) {
        int idx = -1;
        boolean found = false;
        // Rows match by equals on their document item, so the first row whose item equals the
        // incoming one is replaced even if the row objects differ; idx counts the rows visited, so
        // it ends on the matched position.
        for (Iterator<FinanceDocumentItemRow> iter = itemRows.iterator(); iter.hasNext(); ) {
            idx++;
            FinanceDocumentItemRow row = iter.next();
            if (row.getFinDocumentItem().equals(itemRow.getFinDocumentItem())) {
                iter.remove();
                found = true;
                break;
            }
        }
        // Reinserting at idx keeps the row's position, so a single change notification is enough;
        // without a match the list stays as it was. The total is recomputed in both cases.
        if (found) {
            itemRows.add(idx, itemRow);
            notifyItemChanged(idx);
        }
        updTotalIfNeed();
    }

    void delItemFromList(FinanceDocumentItem documentItem) {
        int idx = -1;
        boolean found = false;
        // Same scan as in updItemInList: the first row whose document item equals the argument is
        // removed, and idx ends on its position.
        for (Iterator<FinanceDocumentItemRow> iter = itemRows.iterator(); iter.hasNext(); ) {
            idx++;
            FinanceDocumentItemRow row = iter.next();
            if (row.getFinDocumentItem().equals(documentItem)) {
                iter.remove();
                found = true;
                break;
            }
        }
        if (found) {
            // idx is only meaningful when a row was found; without a match nothing is announced,
            // but the total is still sent.
            notifyItemRemoved(idx);
        }
        updTotalIfNeed();
    }

    private void updTotalIfNeed() {
        // Sums getTotal over all rows starting from zero; with no rows the callback gets
        // BigDecimal.ZERO. Example: totals 10.50 and 4.25 give 14.75.
        BigDecimal total = BigDecimal.ZERO;
        for (FinanceDocumentItemRow row : itemRows) {
            total = total.add(row.getFinDocumentItem().getTotal());
        }
        if (callback != null) {
            callback.onItemListChanged(total);
        }
    }


    interface Callback {
        void onListRowClick(FinanceDocumentItem item);

        void onListRowAmountClick(FinanceDocumentItem item);

        void onListRowLongClick(FinanceDocumentItem item);

        void onCreateRowClick();

        void onItemListChanged(BigDecimal total);
    }

    /**
     * Common base type that lets onCreateViewHolder return either row kind; setContent is only
     * called on type 1 holders.
     */
    static abstract class ItemRowViewHolder extends RecyclerView.ViewHolder {

        ItemRowViewHolder(View itemView) {
            super(itemView);
        }

        abstract void setContent(FinanceDocumentItemRow row);

    }

    class ItemRowViewHolderContent extends ItemRowViewHolder implements View.OnClickListener, View.OnLongClickListener {
        /**
         * Applied in setContent to the item's total for the amount text.
         */
        private final Format amountFormat = FormatHelper.get("CurrencyWithCentFormat");

        /**
         * Document item of the row most recently bound; the click handlers report this value, so
         * after recycling they follow the new row.
         */
        private FinanceDocumentItem item;
        private TextView name;
        private TextView category_name1;
        private TextView category_name2;
        private TextView amount;
        private ImageView photo;
        private ImageView icon;

        ItemRowViewHolderContent(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.item_name);
            category_name1 = (TextView) itemView.findViewById(R.id.item_name_line1);
            category_name2 = (TextView) itemView.findViewById(R.id.item_name_line2);
            amount = (TextView) itemView.findViewById(R.id.amount);
            photo = (ImageView) itemView.findViewById(R.id.photo);
            icon = (ImageView) itemView.findViewById(R.id.icon);

            Typeface regTypeface = App.getRegularTypeface();
            name.setTypeface(regTypeface);
            category_name1.setTypeface(regTypeface);
            category_name2.setTypeface(regTypeface);
            amount.setTypeface(regTypeface);

            // One listener serves both the whole row and the amount view; onClick acts only on the
            // amount view's id.
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);

            amount.setOnClickListener(this);
        }

        @Override
        void setContent(FinanceDocumentItemRow row) {
            item = row.getFinDocumentItem();

            FinanceItem finItem = row.getFinanceItem();
            // Icon and texts are filled only when the finance item exists and has type 3;
            // otherwise only the photo and amount are set here.
            if (finItem != null) {
                // item type 3 is a cost item
                if (finItem.getItemType() == 3) {
                    CostGroup costGroup = row.getCostGroup();
                    Cost cost = row.getCost();
                    // The icon resource is resolved through CostHelper from the cost's icon id;
                    // the second category line is empty when the row has no cost group.
                    icon.setImageResource(CostHelper.getInstance().getCostIconById(cost.getIconId()).getResId());
                    name.setText(item.getText());
                    category_name1.setText(cost.getName());
                    category_name2.setText(costGroup != null ? costGroup.getName() : "");
                }
            }

            Person itemOwner = row.getItemOwner();
            if (itemOwner != null) {
                // The photo is set only when the row has an owner. Otherwise the image is
                // cleared.
                photo.setImageBitmap(ImageCache.getInstance().getRoundBitmap(itemOwner.getPhotoUri()));
            } else {
                photo.setImageDrawable(null);
            }
            amount.setText(amountFormat.format(item.getTotal()));
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.amount: {
                    if (callback != null) {
                        // The click goes through UI.safeClick, and the lambda reads item when it
                        // runs.
                        UI.safeClick(() -> callback.onListRowAmountClick(item));
                    }
                    break;
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (callback != null) {
                callback.onListRowLongClick(item);
            }
            // Returning true consumes the long press.
            return true;
        }

    }

    class ItemRowViewHolderAddItem extends ItemRowViewHolder implements View.OnClickListener {

        ItemRowViewHolderAddItem(View itemView) {
            super(itemView);
            // Clicks anywhere on the add row call onCreateRowClick through UI.btnClick.
            Utils.setTypeface(itemView, R.id.label, App.getRegularTypeface());
            itemView.setOnClickListener(this);
        }

        @Override
        void setContent(FinanceDocumentItemRow chartCategoryAmount) {

        }

        @Override
        public void onClick(View v) {
            if (callback != null) {
                UI.btnClick(() -> callback.onCreateRowClick());
            }
        }
    }
}
