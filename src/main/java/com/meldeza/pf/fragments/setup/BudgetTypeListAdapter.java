/*
 * Supplies the fixed four budget-type rows for the budget selection list, each showing an icon, a
 * title and a comment loaded from resources. Row order and role ids are separate: getItemId
 * returns each entry's role id rather than its position, which is how the fragment's click handler
 * learns which type was chosen.
 */
package com.meldeza.pf.fragments.setup;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldeza.pf.App;
import com.meldeza.pf.R;

import java.util.ArrayList;
import java.util.List;

class BudgetTypeListAdapter extends BaseAdapter {

    List<BudgetType> budgetTypes;
    private Context context;


    public BudgetTypeListAdapter(Context context) {
        super();

        this.context = context;
        // Display order is family (id 1), couple (4), single1 (2), single2 (3); e.g. the second
        // row has position 1 but item id 4.
        this.budgetTypes = new ArrayList<>(4);
        budgetTypes.add(new BudgetType(1, R.drawable.help_img_family, R.string.settings_family_budget, R.string.settings_family_budget_comment));
        budgetTypes.add(new BudgetType(4, R.drawable.help_img_couple, R.string.settings_couple_budget, R.string.settings_couple_budget_comment));
        budgetTypes.add(new BudgetType(2, R.drawable.help_img_single_man, R.string.settings_single1_budget, R.string.settings_single1_budget_comment));
        budgetTypes.add(new BudgetType(3, R.drawable.help_img_single_girl, R.string.settings_single2_budget, R.string.settings_single2_budget_comment));
    }


    @Override
    public int getCount() {
        return budgetTypes.size();
    }

    @Override
    public BudgetType getItem(int position) {
        return budgetTypes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the role id, not the position, so reordering the adds above changes positions
        // without changing the ids the click handler receives.
        return budgetTypes.get(position).roleId;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {

        // Rows are inflated only when no recycled view is passed in; the Holder that caches the
        // child views and the typeface setup happen once per inflated row and are reused when the
        // list hands the row back.
        if (row == null) {
            row = View.inflate(context, R.layout.row_budget_type, null);

            final Holder holder = new Holder();
            holder.icon = row.findViewById(R.id.icon);
            holder.text1 = row.findViewById(R.id.text1);
            holder.comment = row.findViewById(R.id.comment);

            Typeface typeface = App.getRegularTypeface();

            holder.text1.setTypeface(typeface);
            holder.comment.setTypeface(typeface);

            row.setTag(holder);
        }

        final Holder holder = (Holder) row.getTag();
        final BudgetType budgetType = getItem(position);

        // Content is rebound on every call, because a recycled row may still show another entry's
        // data.
        holder.icon.setImageResource(budgetType.iconId);
        holder.text1.setText(context.getString(budgetType.mainTextId));
        holder.comment.setText(context.getString(budgetType.commentTextId));

        return row;
    }


    private static class Holder {
        ImageView icon;
        TextView text1;
        TextView comment;
    }

    /**
     * Plain holder for one list entry; the enclosing adapter reads its private fields directly.
     */
    private final static class BudgetType {
        private int roleId;
        private int iconId;
        private int mainTextId;
        private int commentTextId;

        BudgetType(int roleId, int iconId, int mainTextId, int commentTextId) {
            this.roleId = roleId;
            this.iconId = iconId;
            this.mainTextId = mainTextId;
            this.commentTextId = commentTextId;
        }
    }
}
