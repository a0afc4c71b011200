/*
 * Shows a static help layout in a DialogEx with the tutorial theme. It applies the app's regular
 * typeface to the close button and three text views, and dismisses through UI.btnClick when the
 * close button is tapped.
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

public class EditTranHelpDialog extends DialogEx implements View.OnClickListener {

    public EditTranHelpDialog(@NonNull Context context) {
        super(context, R.style.TutorialDialogTheme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_dialog_edit_tran);

        // Must come after setContentView, because findViewById searches the inflated
        // help_dialog_edit_tran layout.
        Button button = (Button) findViewById(R.id.btn_close);
        button.setOnClickListener(this);

        Typeface regularTypeface = App.getRegularTypeface();
        button.setTypeface(regularTypeface);
        Utils.setTypeface(this, R.id.prompt, regularTypeface);
        Utils.setTypeface(this, R.id.label1, regularTypeface);
        Utils.setTypeface(this, R.id.label2, regularTypeface);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_close:
                UI.btnClick(this::dismiss);
                break;
        }
    }

}
