/*
 * RecyclerView adapter for one month's event list, mixing date header rows and event rows taken
 * from a MonthCalendarEventsListModel. The model gives each position's view type (0 for a date, 1
 * for an event) and its data. This adapter then uses the matching factory to inflate a holder and
 * the matching holder to bind it. Until setEventsListModel is called the list reports no items.
 */
package com.meldeza.pf.activity.app.calendar;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldeza.common.base.Date;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.costs.Cost;
import com.meldeza.pf.app.costs.CostGroup;
import com.meldeza.pf.app.finance.FinanceItem;
import com.meldeza.pf.data.models.calendar.CalendarEventRow;
import com.meldeza.pf.data.models.calendar.MonthCalendarEventsListModel;
import com.meldeza.pf.helpers.CostHelper;
import com.meldeza.pf.helpers.CreditHelper;
import com.meldeza.pf.helpers.FormatHelper;
import com.meldeza.pf.helpers.IncomeHelper;
import com.meldeza.pf.images.ImageCache;

import java.text.DateFormat;
import java.text.Format;
import java.util.Locale;

class CalendarEventsListAdapter extends RecyclerView.Adapter {

    /**
     * Null until the first setEventsListModel; getItemCount treats null as zero items, so the
     * other model calls are not reached before then.
     */
    private MonthCalendarEventsListModel model;

    static class EventRowViewHolderFactory {
        static EventRowViewHolder create(ViewGroup parent) {
            // Inflated without attaching to the parent, because RecyclerView attaches holder views
            // itself.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_event_list_for_event, parent, false);
            return new EventRowViewHolder(view);
        }
    }

    static class EventRowViewHolder extends RecyclerView.ViewHolder {
        /**
         * Each holder gets its own currency format from FormatHelper, used only for the row
         * amount.
         */
        private final Format format = FormatHelper.get("BaseCurrencyFormat");

        private ImageView ownerPhoto;
        private ImageView itemIcon;
        private TextView name1;
        private TextView name2;

        private TextView amount;

        EventRowViewHolder(View itemView) {
            super(itemView);
            ownerPhoto = (ImageView) itemView.findViewById(R.id.owner_photo);
            itemIcon = (ImageView) itemView.findViewById(R.id.item_icon);
            name1 = (TextView) itemView.findViewById(R.id.item_name_line1);
            name2 = (TextView) itemView.findViewById(R.id.item_name_line2);

            amount = (TextView) itemView.findViewById(R.id.amount);

            Typeface typeface = App.getRegularTypeface();
            name1.setTypeface(typeface);
            name2.setTypeface(typeface);
            amount.setTypeface(typeface);
        }

        /**
         * Fills one event row: the icon and both text lines depend on the item type, the photo
         * depends on the owner, and the amount is always formatted from the row's default amount.
         */
        void bind(CalendarEventRow eventRow) {
            Context context = itemView.getContext();
            FinanceItem financeItem = eventRow.getFinanceItem();
            Person owner = eventRow.getOwner();
            // Item type codes are 1 income, 3 cost and 4 credit. Any other code blanks both text
            // lines and the icon.
            switch (eventRow.getItemType()) {
                case 1: // income
                    // The icon is looked up by the finance item's icon id in the income helper,
                    // and its resource id is applied.
                    itemIcon.setImageResource(IncomeHelper.getInstance()
                            .getIconById(financeItem.getIconId()).getResId());
                    name1.setText(financeItem.getDisplayName());
                    name2.setText(context.getString(R.string.income));
                    break;

                case 3: // cost
                    // Cost rows read the cost and its group from the row rather than the finance
                    // item, and a missing group falls back to the generic cost label.
                    Cost cost = eventRow.getCost();
                    CostGroup costGroup = eventRow.getCostGroup();
                    itemIcon.setImageResource(CostHelper.getInstance()
                            .getCostIconById(cost.getIconId()).getResId());
                    name1.setText(cost.getName());
                    name2.setText(costGroup != null
                        ? costGroup.getName()
                        : context.getString(R.string.cost));
                    break;

                case 4: // credit
                    itemIcon.setImageResource(CreditHelper.getInstance()
                            .getIconById(financeItem.getIconId()).getResId());
                    name1.setText(financeItem.getDisplayName());
                    name2.setText(context.getString(R.string.credit));
                    break;
                default:
                    // Holders are recycled, so clearing here keeps an unknown row from showing the
                    // icon and text of the row last bound to this holder.
                    itemIcon.setImageDrawable(null);
                    name1.setText("");
                    name2.setText("");
                    break;
            }

            // Rows without an owner show no photo.
            if (owner != null) {
                // The round bitmap is taken from the shared image cache by the owner's photo URI.
                ownerPhoto.setImageBitmap(ImageCache.getInstance()
                        .getRoundBitmap(owner.getPhotoUri()));
            } else {
                ownerPhoto.setImageDrawable(null);
            }

            amount.setText(format.format(eventRow.getDefaultAmount()));
        }
    }

    static class DateRowViewHolderFactory {
        static DateRowViewHolder create(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_event_list_for_date, parent, false);
            return new DateRowViewHolder(view);
        }
    }

    static class DateRowViewHolder extends RecyclerView.ViewHolder {
        private TextView label;
        /**
         * Medium date style in the device's default locale, fixed when the holder is created.
         */
        private DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM,
            Locale.getDefault());

        DateRowViewHolder(View itemView) {
            super(itemView);
            label = (TextView) itemView.findViewById(R.id.label);

            Typeface typeface = App.getRegularTypeface();
            label.setTypeface(typeface);
        }

        void bind(Date date) {
            // The app's Date is converted to a java.util.Date so the JDK formatter can handle it.
            label.setText(dateFormat.format(date.toJavaDate()));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A view type other than 0 or 1 leaves this null.
        RecyclerView.ViewHolder viewHolder = null;
        switch (viewType) {
            case 0: // date row
                viewHolder = DateRowViewHolderFactory.create(parent);
                break;
            case 1: // event row
                viewHolder = EventRowViewHolderFactory.create(parent);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Each cast relies on the model returning the same type here as it did when the holder was
        // created for this position.
        switch (getItemViewType(position)) {
            case 0: // date row
                DateRowViewHolder dateHolder = (DateRowViewHolder) holder;
                dateHolder.bind(model.getDate(position));
                break;
            case 1: // event row
                EventRowViewHolder eventHolder = (EventRowViewHolder) holder;
                eventHolder.bind(model.getEventRow(position));
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        return model.getItemType(position);
    }

    @Override
    public int getItemCount() {
        if (model == null) {
            return 0;
        }
        return model.getCount();
    }

    void setEventsListModel(MonthCalendarEventsListModel model) {
        this.model = model;
        // Full refresh: every visible row is rebound when a month's model arrives.
        notifyDataSetChanged();
    }
}
