/*
 * Shows a static help card explaining the cost item popup menu. The heading uses the medium
 * typeface, and the button and labels use the regular one. Only the close button dismisses it,
 * because Back presses are consumed by the key listener.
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

public class CostPopupMenuHelpDialog extends DialogEx implements
        View.OnClickListener,
        DialogInterface.OnKeyListener {

    public CostPopupMenuHelpDialog(@NonNull Context context) {
        super(context, R.style.TutorialDialogTheme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.help_dialog_cost_popup_menu_v2);

        Button btn_close = (Button) findViewById(R.id.btn_close);
        btn_close.setOnClickListener(this);

        Typeface mediumFont = App.getMediumTypeface();
        Typeface regularFont = App.getRegularTypeface();

        // text1 is the one view given the medium typeface, which sets it apart as the heading from
        // the regular-weight labels.
        Utils.setTypeface(this, R.id.text1, mediumFont);
        btn_close.setTypeface(regularFont);
        Utils.setTypeface(this, R.id.label11, regularFont);
        Utils.setTypeface(this, R.id.label1, regularFont);
        Utils.setTypeface(this, R.id.label2, regularFont);
        Utils.setTypeface(this, R.id.label3, regularFont);
        Utils.setTypeface(this, R.id.label4, regularFont);

        setOnKeyListener(this);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        switch (id) {
            case R.id.btn_close:
                // The close goes through UI.btnClick with dismiss as the action, the same way as
                // in the other help cards.
                UI.btnClick(this::dismiss);
                break;
        }
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Swallowing the Back key-down leaves the close button as the only way to dismiss. All
        // other keys fall through.
        if (event.getAction() == KeyEvent.ACTION_DOWN & keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return false;
    }
}
