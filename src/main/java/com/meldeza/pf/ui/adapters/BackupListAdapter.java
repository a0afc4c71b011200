/*
 * Shows backup entries in a RecyclerView, one row each with a name, a formatted size and an
 * optional description, and passes taps and long presses to a Callback. The adapter keeps the list
 * given to setItems and hands the same callback to every holder it creates. Each holder remembers
 * the item it last bound, so its listeners report that item.
 */
package com.meldeza.pf.ui.adapters;

import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.utils.backup.BackupHelper;

import java.text.DecimalFormat;
import java.text.Format;
import java.util.List;

public class BackupListAdapter extends RecyclerView.Adapter<BackupListAdapter.ViewHolder> {

    private Callback callback;
    /**
     * Null until setItems is called, and getItemCount treats null as an empty list.
     */
    private List<BackupHelper.BackupItem> items;

    public BackupListAdapter(Callback callback) {
        this.callback = callback;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Every holder gets the adapter's callback, so all rows report to the same listener.
        return new ViewHolder(inflater.inflate(R.layout.row_backup_list, parent, false), callback);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.setItem(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public void setItems(List<BackupHelper.BackupItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public interface Callback {

        void onRowClick(BackupHelper.BackupItem backupItem);

        void onRowLongClick(BackupHelper.BackupItem backupItem);

    }

    static final class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {

        private Callback callback;

        private TextView name;
        private TextView description;
        private TextView size;

        /**
         * Shows whole numbers with grouping, so a size of 1048576 appears as 1,048,576 with the
         * default locale's separators.
         */
        private final Format sizeFormat = new DecimalFormat("###,###,###,##0");

        private BackupHelper.BackupItem backupItem;

        ViewHolder(View itemView, Callback callback) {
            super(itemView);
            this.callback = callback;
            name = (TextView) itemView.findViewById(R.id.name);
            size = (TextView) itemView.findViewById(R.id.size);
            description = (TextView) itemView.findViewById(R.id.description);
            Typeface regularTypeface = App.getRegularTypeface();
            name.setTypeface(regularTypeface);
            size.setTypeface(regularTypeface);
            description.setTypeface(regularTypeface);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        void setItem(BackupHelper.BackupItem item) {
            this.backupItem = item;
            name.setText(item.getName());
            size.setText(sizeFormat.format(item.getSize()));
            String descriptionValue = item.getDescription();
            // Holders are recycled, so the description is hidden when it is null or empty and
            // explicitly made visible again otherwise.
            if (descriptionValue == null || descriptionValue.equals("")) {
                description.setVisibility(View.GONE);
            } else {
                description.setVisibility(View.VISIBLE);
                description.setText(descriptionValue);
            }
        }

        @Override
        public void onClick(View v) {
            if (callback != null) callback.onRowClick(backupItem);
        }

        @Override
        public boolean onLongClick(View v) {
            // The long press counts as handled only when a callback received it. With no callback
            // it returns false and other handling can proceed.
            boolean consumed = false;
            if (callback != null) {
                callback.onRowLongClick(backupItem);
                consumed = true;
            }
            return consumed;
        }

    }

}
