/*
 * Shows a static help screen about costs, inflated from a layout. onCreate applies the app's
 * regular typeface to seven views by id. A click on either the close button or the window view
 * dismisses the dialog.
 */
package com.meldeza.pf.dialogs.help;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;

import com.meldeza.common.Utils;
import com.meldeza.common.ui.UI;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.dialogs.abs.DialogEx;

public class CostHelpDialog extends DialogEx implements View.OnClickListener {

    public CostHelpDialog(@NonNull Context context) {
        super(context, R.style.TutorialDialogTheme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.help_dialog_cost);

        Button closeBtn = (Button) findViewById(R.id.btn_close);
        closeBtn.setOnClickListener(this);

        Typeface regularTypeface = App.getRegularTypeface();

        Utils.setTypeface(this, R.id.cost_label11, regularTypeface);
        Utils.setTypeface(this, R.id.label11, regularTypeface);
        Utils.setTypeface(this, R.id.text1, regularTypeface);
        Utils.setTypeface(this, R.id.label1, regularTypeface);
        Utils.setTypeface(this, R.id.label2, regularTypeface);
        Utils.setTypeface(this, R.id.label3, regularTypeface);
        Utils.setTypeface(this, R.id.label4, regularTypeface);

        // The window view gets the same listener as the close button, so tapping it also closes
        // the help.
        findViewById(R.id.window).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Both ids fall through to a single dismiss, so the two views behave the same.
        switch (v.getId()) {
            case R.id.btn_close:
            case R.id.window: {
                UI.btnClick(() -> dismiss());
                break;
            }
        }
    }
}
