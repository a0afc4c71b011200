/*
 * Feeds a list of roles to a ListView. Each row shows the role's round avatar image and the name
 * PersonRole.getRoleName gives for the role id.
 */
package com.meldeza.pf.dialogs.person;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.app.PersonRole;
import com.meldeza.pf.helpers.PersonHelper;
import com.meldeza.pf.images.ImageCache;

import java.util.List;

class PersonRoleAdapter extends BaseAdapter {

    private Context context;

    private List<PersonRole> roles;

    PersonRoleAdapter(Context context, List<PersonRole> roles) {
        this.context = context;
        this.roles = roles;
    }

    @Override
    public int getCount() {
        return roles.size();
    }

    @Override
    public PersonRole getItem(int position) {
        return roles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PersonRole role = roles.get(position);
        // A fresh row is inflated on every call and convertView is not reused; the bitmap comes
        // from ImageCache via the URI PersonHelper gives for the role's avatar id.
        View row = View.inflate(context, R.layout.dialog_simple_list_row, null);
        ImageView icon = (ImageView) row.findViewById(R.id.icon);
        TextView name = (TextView) row.findViewById(R.id.text);
        name.setTypeface(App.getRegularTypeface());
        icon.setImageBitmap(ImageCache.getInstance().getRoundBitmap(PersonHelper.getInstance().getAvatarUriById(role.getAvatarId())));
        name.setText(PersonRole.getRoleName(context, role.getId()));
        return row;
    }

}
