/*
 * Confirms deleting all data. The delete button calls the listener's onDelete and closes the
 * dialog, while cancel only closes it. Layout, click handlers and fonts are set in the
 * constructor, so the views exist as soon as the object is built.
 */
package com.meldeza.pf.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;

import com.meldeza.common.Utils;
import com.meldeza.common.ui.UI;
import com.meldeza.pf.App;
import com.meldeza.pf.R;

public class PurgeAllDataDialog extends Dialog implements View.OnClickListener {


    private Listener listener;

    public PurgeAllDataDialog(final Context context, final Listener listener) {
        super(context, R.style.AlertDialogTheme);
        setContentView(R.layout.dialog_purge_all_info_alert);
        this.listener = listener;


        Button btnDelete = (Button) findViewById(R.id.btn_delete);
        Button btnCancel = (Button) findViewById(R.id.btn_cancel);

        btnDelete.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

        Typeface mediumTF = App.getMediumTypeface();
        Utils.setTypeface(this, R.id.prompt, mediumTF);
        btnDelete.setTypeface(mediumTF);

        Typeface regularTF = App.getRegularTypeface();
        Utils.setTypeface(this, R.id.text, regularTF);
        btnCancel.setTypeface(regularTF);
    }

    @Override
    public void onClick(View v) {
        // Ids other than the two buttons match no case and leave the dialog open.
        UI.btnClick(() -> {
            switch (v.getId()) {
                case R.id.btn_delete:
                    // listener must be non-null, or this click throws a NullPointerException.
                    // onDelete runs before dismiss.
                    listener.onDelete();
                    dismiss();
                    break;
                case R.id.btn_cancel:
                    dismiss();
                    break;
            }
        });
    }

    public interface Listener {

        void onDelete();
    }
}
