/*
 * Base list adapter that shows elements as grid cells, each with a name and an icon. Subclasses
 * supply the mapping from icon id to drawable through getIconRes. An element whose id equals
 * ItemEx.UNKNOWN_ID is drawn with the add-new-item image instead.
 */
package com.meldeza.pf.dialogs.workflow.create;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldeza.common.base.ItemEx;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.app.Element;

import java.util.List;

abstract class ItemTypeAdapter<I extends Element> extends BaseAdapter {
    private List<I> itemTypes;
    private Context context;
    private Typeface tf = App.getRegularTypeface();

    ItemTypeAdapter(Context context, List<I> itemTypes) {
        this.context = context;
        this.itemTypes = itemTypes;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        if (itemTypes == null) {
            return 0;
        }
        return itemTypes.size();
    }

    @Override
    public I getItem(int position) {
        return itemTypes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every position reports the same id, 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new cell is inflated on every call; convertView is never reused.
        View v = View.inflate(context, R.layout.cell_create_item_types_grid, null);

        TextView name = (TextView) v.findViewById(R.id.name);
        ImageView icon = (ImageView) v.findViewById(R.id.icon);
        name.setTypeface(tf);
        I i = getItem(position);
        name.setText(i.getName());

        // The UNKNOWN_ID element serves as the add-new cell, and getIconRes is never called for
        // it.
        icon.setImageResource(i.getId().equals(ItemEx.UNKNOWN_ID)
                ? R.drawable.btn_add_new_item
                : getIconRes(i.getIconId()));
        return v;
    }

    /**
     * Subclasses map an element's icon id to a drawable resource id.
     */
    abstract int getIconRes(int iconId);

}
