/*
 * ListView adapter for the costs of one group, where each row shows the cost's icon and name. It
 * shows nothing until setCosts supplies a list, and it reuses row views through a Holder kept in
 * each row's tag. Rows use the same layout as the group adapter's rows.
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
import com.meldeza.pf.app.costs.Cost;
import com.meldeza.pf.helpers.CostHelper;

import java.util.List;

class CostsAdapter extends BaseAdapter {

    private Context context;
    /**
     * Null until setCosts is called.
     */
    private List<Cost> costs;

    // ------------------------------------------------------------------------

    CostsAdapter(@NonNull Context context) {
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
        if(costs == null) return 0;
        return costs.size();
    }

    // ------------------------------------------------------------------------

    @Override
    public Cost getItem(int position) {
        return costs.get(position);
    }

    // ------------------------------------------------------------------------

    @Override
    public long getItemId(int position) {
        // Every row reports id 0; CostSelectionPanel looks costs up by position.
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
        Cost cost = costs.get(position);
        // The drawable comes from CostHelper's cost icons, not its group icons, by the cost's icon
        // id.
        holder.icon.setImageResource(CostHelper.getInstance().getCostIconById(cost.getIconId()).getResId());
        holder.name.setText(cost.getName());

        return convertView;
    }

    // ------------------------------------------------------------------------

    public void setCosts(List<Cost> costs) {
        // Keeps the given list and redraws the list view; CostSelectionPanel calls this from
        // setCostsList.
        this.costs = costs;
        notifyDataSetChanged();
    }

    // ------------------------------------------------------------------------

}
