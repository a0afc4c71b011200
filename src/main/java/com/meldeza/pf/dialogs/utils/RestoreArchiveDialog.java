/*
 * Asks the user to confirm restoring one backup entry. The constructor inflates the layout, wires
 * both buttons and sets their fonts, so the views exist as soon as the dialog is built. OK passes
 * the held backup item to the listener and closes the dialog. Cancel only closes it.
 */
package com.meldeza.pf.dialogs.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.meldeza.common.ui.UI;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.utils.backup.BackupHelper;

/**
 * Диалог восстановления из архива.
 */
public class RestoreArchiveDialog extends Dialog implements View.OnClickListener {

    /**
     * Held only to be handed back unchanged to the listener when OK is pressed.
     */
    private BackupHelper.BackupItem backupItem;

    private Listener listener;


    public RestoreArchiveDialog(Context context, BackupHelper.BackupItem backupItem, Listener listener) {
        super(context, R.style.AlertDialogTheme);
        setContentView(R.layout.dialog_restore_from_archive);
        this.backupItem = backupItem;
        this.listener = listener;
        TextView nameText = findViewById(R.id.text1);
        Button okBtn = findViewById(R.id.btn_ok);
        Button cancelBtn = findViewById(R.id.btn_cancel);
        okBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        Typeface medFont = App.getMediumTypeface();
        Typeface regFont = App.getRegularTypeface();
        okBtn.setTypeface(medFont);
        nameText.setTypeface(regFont);
        cancelBtn.setTypeface(regFont);
    }

    @Override
    public void onClick(View v) {
        // Both buttons share this handler, so the view id decides the action; a click from any
        // other view does nothing.
        UI.btnClick(() -> {
            switch (v.getId()) {
                case R.id.btn_ok:
                    // The listener must be non-null, and it runs before the dialog is dismissed.
                    listener.onSuccess(backupItem);
                    dismiss();
                    break;
                case R.id.btn_cancel:
                    dismiss();
                    break;
            }
        });

    }

    public interface Listener {
        void onSuccess(BackupHelper.BackupItem backupItem);
    }
}
