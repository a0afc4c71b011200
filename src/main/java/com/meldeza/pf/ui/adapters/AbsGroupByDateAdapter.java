/*
 * A base RecyclerView adapter that shows items of type C newest first, with a date header row
 * before each run of items that share a date. Subclasses supply each item's id, its date and the
 * holder for content rows. The base builds a flat rows list from source and uses each entry's view
 * type to pick the holder. setContentList, addContentRow and updContentRow change source and
 * rebuild rows completely, while delContentRow edits rows in place. setContentList must run before
 * the other mutators, because they use source and rows directly.
 */
package com.meldeza.pf.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldeza.common.base.Date;
import com.meldeza.common.util.ListFilter;
import com.meldeza.pf.App;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public abstract class AbsGroupByDateAdapter<C> extends RecyclerView.Adapter {

    private static final int DATE_ROW = 0;
    private static final int CONTENT_ROW = 1;

    /**
     * This is the caller's own list, so it is sorted and changed in place.
     */
    private List<C> source;
    /**
     * The display list: each header entry is followed by the content entries for its date.
     */
    private List<ListRow<C>> rows;

    @Override
    public int getItemViewType(int position) {
        return rows.get(position).viewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case DATE_ROW:
                return new DateRowHolder(inflater.inflate(com.meldeza.pf.R.layout.row_report_list_for_date, parent, false));
            case CONTENT_ROW:
                return getContentRowHolder(inflater, parent);
            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case DATE_ROW:
                ((DateRowHolder) holder).setLabel(rows.get(position).date);
                break;
            case CONTENT_ROW:
                ((ContentRowHolder) holder).setContent(rows.get(position).contentRow);
                break;
        }
    }

    @Override
    public int getItemCount() {
        if (rows == null) return 0;
        return rows.size();
    }

    /**
     * Sorts newest first, then adds a header whenever the date changes. For example, items on days
     * d2, d1, d2 (d2 being later) sort to d2, d2, d1 and give five rows: header d2, item, item,
     * header d1, item.
     */
    private void modifyBySource() {
        Collections.sort(source,
                (o1, o2) -> getContentRowDate(o2).compareTo(getContentRowDate(o1))
        );
        rows = new ArrayList<>(source.size());
        // This is the seed for the comparison: the first item gets a header whenever its date
        // differs from this value.
        Date lastDate = new Date(2000, 1, 1);
        for (C c : source) {
            Date contentRowDate = getContentRowDate(c);
            if (!lastDate.equals(contentRowDate)) rows.add(new ListRow<>(contentRowDate.clone()));
            rows.add(new ListRow<>(c));
            lastDate = contentRowDate;
        }
    }

    public void setContentList(List<C> list) {
        source = list;
        modifyBySource();
        notifyDataSetChanged();
    }

    public void addContentRow(C contentRow) {
        source.add(contentRow);
        modifyBySource();
        notifyDataSetChanged();
    }

    public void updContentRow(C newContentRow, C oldContentRow) {
        // Matching by id lets the caller pass a different instance of the old item. The full
        // rebuild then files the new item under its possibly changed date.
        ListFilter.removeAll(source, c -> getId(c).equals(getId(oldContentRow)));
        source.add(newContentRow);
        modifyBySource();
        notifyDataSetChanged();
    }

    /**
     * Removes one item without a rebuild. A single pass finds the item's row, its date header and
     * how many items share that date, the deleted one included.
     */
    public void delContentRow(C contentRow) {
        Date contentRowDate = getContentRowDate(contentRow);
        int delIndex = -1;
        int delDateIndex = -1;
        int rowsForDate = 0;
        int rowsCount = rows.size();
        for (int i = 0; i < rowsCount; i++) {
            ListRow<C> row = rows.get(i);
            if (row.viewType == CONTENT_ROW && getId(row.contentRow).equals(getId(contentRow))) delIndex = i;
            if (row.viewType == DATE_ROW && row.date.equals(contentRowDate)) delDateIndex = i;
            if (row.viewType == CONTENT_ROW && getContentRowDate(row.contentRow).equals(contentRowDate)) rowsForDate++;
        }
        if (delIndex >= 0) {
            // The content row is removed first. Its header comes before it, so the header's index
            // stays valid after the removal.
            rows.remove(delIndex);
            notifyItemRemoved(delIndex);
            // the date header goes too when its last content row is removed
            if (rowsForDate - 1 == 0 & delDateIndex >= 0) {
                rows.remove(delDateIndex);
                notifyItemRemoved(delDateIndex);
            }
        }
        // Source is updated as well, so a later rebuild does not bring the row back.
        ListFilter.removeAll(source, c -> getId(c).equals(getId(contentRow)));
    }

    protected abstract Object getId(C row);

    protected abstract Date getContentRowDate(C contentRow);

    protected abstract ContentRowHolder<C> getContentRowHolder(LayoutInflater inflater, ViewGroup parent);

    /**
     * Subclasses must override setContent, because the base version throws.
     */
    public static class ContentRowHolder<R> extends RecyclerView.ViewHolder {

        protected ContentRowHolder(View itemView) {
            super(itemView);
        }

        protected void setContent(R row) {
            throw new RuntimeException("Must override setBankSmsList method");
        }

    }

    private final class DateRowHolder extends RecyclerView.ViewHolder {

        private TextView label;

        DateRowHolder(View itemView) {
            super(itemView);
            label = (TextView) itemView.findViewById(com.meldeza.pf.R.id.label);
            label.setTypeface(App.getRegularTypeface());
        }

        /**
         * Formats the header date in the default locale's medium date style.
         */
        void setLabel(Date date) {
            label.setText(DateFormat
                    .getDateInstance(DateFormat.MEDIUM, Locale.getDefault())
                    .format(date.toJavaDate()));
        }

    }

    /**
     * A single display entry, where viewType tells whether date or contentRow is set.
     */
    private static final class ListRow<B> {
        int viewType;
        Date date;
        B contentRow;

        ListRow(Date date) {
            this.viewType = DATE_ROW;
            this.date = date;
        }

        public ListRow(B contentRow) {
            this.viewType = CONTENT_ROW;
            this.contentRow = contentRow;
        }

    }

}
