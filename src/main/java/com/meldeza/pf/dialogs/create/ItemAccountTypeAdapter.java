/*
 * Shows account types as rows with an icon, a name and an optional description. It replaces
 * ItemAdapter's getView with a richer row layout and its own holder. getIconResId and getName
 * still satisfy the base class, using the same lookups.
 */
package com.meldeza.pf.dialogs.create;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.app.AccountType;
import com.meldeza.pf.helpers.AccountHelper;

import java.util.List;

class ItemAccountTypeAdapter extends ItemAdapter<AccountType> {

    ItemAccountTypeAdapter(Context context, int resource, List<AccountType> objects) {
        super(context, resource, objects);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        Holder holder;
        // A new row is inflated only when there is no recycled view; its children are cached in a
        // Holder stored as the tag.
        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.dialog_create_item_from_list_item_with_desc_view, null);
            holder = new Holder();
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.text = (TextView) convertView.findViewById(R.id.text);
            holder.description = (TextView) convertView.findViewById(R.id.description);
            holder.text.setTypeface(App.getRegularTypeface());
            holder.description.setTypeface(App.getRegularTypeface());
            convertView.setTag(holder);
        } else {
            // A recycled view is assumed to come from this adapter, so its tag is this Holder
            // type.
            holder = (Holder) convertView.getTag();
        }
        AccountType accountType = getItem(position);
        // The icon is looked up in AccountHelper by the type's stored icon id.
        holder.icon.setImageResource(AccountHelper.getInstance().getIconById(accountType.getIconId()).getResId());
        holder.text.setText(accountType.getName());
        String description = accountType.getDescription();
        // The description must not be null, since equals is called on it; an empty string hides
        // the line.
        if (description.equals("")) {
            // GONE also removes the space the line would take, so name-only rows stay compact.
            holder.description.setVisibility(View.GONE);
        } else {
            // Setting VISIBLE again matters because a recycled row may have been hidden for an
            // earlier item.
            holder.description.setVisibility(View.VISIBLE);
            holder.description.setText(description);
        }
        return convertView;
    }

    /**
     * This getView does not call it, but the abstract base requires it.
     */
    @Override
    protected int getIconResId(AccountType accountType) {
        return AccountHelper.getInstance().getIconById(accountType.getIconId()).getResId();
    }

    @Override
    protected String getName(AccountType accountType) {
        return accountType.getName();
    }

    private static class Holder {
        ImageView icon;
        TextView text, description;
    }
}
