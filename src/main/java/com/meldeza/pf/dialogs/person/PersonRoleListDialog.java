/*
 * Shows the roles available under a given head-person role id in a list, passes the tapped role to
 * Callback and then closes. The constructor only stores the id and the callback. The list is built
 * in onCreate, so the roles are fetched when the dialog is first created.
 */
package com.meldeza.pf.dialogs.person;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.meldeza.common.Utils;
import com.meldeza.common.ui.UI;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.app.PersonRole;

import java.util.List;

public class PersonRoleListDialog extends Dialog {

    public interface Callback {
        void onSelect(PersonRole role);
    }

    private Callback callback;

    private int headPersonRoleId;

    public PersonRoleListDialog(Context context, int headPersonRoleId, Callback callback) {
        super(context, R.style.BaseDialogTheme);
        this.callback = callback;
        this.headPersonRoleId = headPersonRoleId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_person_role_list);

        final Window window = getWindow();
        if (window != null) {
            // Keeps the dialog layout unchanged when the soft keyboard appears.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }

        // The set of roles depends only on headPersonRoleId, which is passed straight to
        // PersonRole.getRolesForFamily.
        List<PersonRole> roles = PersonRole.getRolesForFamily(headPersonRoleId);
        PersonRoleAdapter adapter = new PersonRoleAdapter(getContext(), roles);

        ListView listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                UI.btnClick(() -> {
                    PersonRole role = (PersonRole) parent.getAdapter().getItem(position);
                    // callback is called with no null check, so a non-null Callback must be given
                    // to the constructor; the dialog is dismissed only after onSelect returns.
                    callback.onSelect(role);
                    dismiss();
                });
            }
        });

        Utils.setTypeface(this, R.id.header_text, App.getMediumTypeface());
    }

}
