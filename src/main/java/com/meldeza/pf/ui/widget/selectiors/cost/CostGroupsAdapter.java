/*
 * ListView adapter for cost groups, where each row shows the group's icon and name. It shows
 * nothing until setCostGroups supplies a list, and it reuses row views through a Holder stored in
 * each row's tag.
 */
package com.meldeza.pf.ui.widget.selectiors.cost;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.app.costs.CostGroup;
import com.meldeza.pf.helpers.CostHelper;

import java.util.List;

class CostGroupsAdapter extends BaseAdapter {

    private static final boolean DEBUG = true;

    private Context context;
    /**
     * Null until setCostGroups is called.
     */
    private List<CostGroup> costGroups;

    // ------------------------------------------------------------------------

    CostGroupsAdapter(@NonNull Context context) {
        this.context = context;
    }

    // ------------------------------------------------------------------------

    private class Holder {
        ImageView icon;
        TextView name;
    }

    // ------------------------------------------------------------------------

    @Override
    public int getCount() {
        // A null list counts as empty.
        if(costGroups == null) return 0;
        return costGroups.size();
    }

    // ------------------------------------------------------------------------

    @Override
    public CostGroup getItem(int position) {
        return costGroups.get(position);
    }

    // ------------------------------------------------------------------------

    @Override
    public long getItemId(int position) {
        // Every row reports id 0; CostSelectionPanel looks groups up by position.
        return 0L;
    }

    // ------------------------------------------------------------------------

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Inflates and caches child lookups only for a new row; a recycled row reuses the Holder
        // in its tag.
        if(convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.row_cost_selection_panel_l1, parent, false);
            Holder holder = new Holder();
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            // Set once per inflated row, since the typeface does not change with the data.
            holder.name.setTypeface(App.getRegularTypeface());

            convertView.setTag(holder);
        }

        Holder holder = (Holder) convertView.getTag();
        CostGroup cg = costGroups.get(position);
        // The drawable comes from CostHelper by the group's icon id.
        holder.icon.setImageResource(CostHelper.getInstance().getGroupIconById(cg.getIconId()).getResId());
        holder.name.setText(cg.getName());

        return convertView;
    }

    // ------------------------------------------------------------------------

    public void setCostGroups(List<CostGroup> costGroups) {
        // Keeps the given list and redraws the list view.
        this.costGroups = costGroups;
        notifyDataSetChanged();
    }

    // ------------------------------------------------------------------------

}
