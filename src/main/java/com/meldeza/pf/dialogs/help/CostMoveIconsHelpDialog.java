/*
 * Shows a static help card about moving cost icons, using the tutorial theme and the regular
 * typeface for its close button and labels. The only way out is the close button, because the key
 * listener swallows the Back key-down.
 */
package com.meldeza.pf.dialogs.help;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.meldeza.common.Utils;
import com.meldeza.common.ui.UI;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.dialogs.abs.DialogEx;

public class CostMoveIconsHelpDialog extends DialogEx implements
        View.OnClickListener,
        DialogInterface.OnKeyListener {

    public CostMoveIconsHelpDialog(@NonNull Context context) {
        super(context, R.style.TutorialDialogTheme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_dialog_cost_move_icons);

        Button btn_close = (Button) findViewById(R.id.btn_close);
        btn_close.setOnClickListener(this);
        Typeface regularFont = App.getRegularTypeface();
        btn_close.setTypeface(regularFont);
        Utils.setTypeface(this, R.id.label1, regularFont);
        Utils.setTypeface(this, R.id.label11, regularFont);

        setOnKeyListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_close:
                // The dismiss is handed to UI.btnClick as a method reference rather than called
                // directly, so that helper decides when it runs.
                UI.btnClick(this::dismiss);
                break;
        }
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Consuming the Back key-down stops the dialog from closing on Back. Other keys are passed
        // on.
        if (event.getAction() == KeyEvent.ACTION_DOWN & keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return false;
    }
}
