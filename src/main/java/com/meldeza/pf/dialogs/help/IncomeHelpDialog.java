/*
 * A deprecated dialog that only inflates a fixed income help layout using the alert dialog theme;
 * it holds no state and sets no listeners.
 */
package com.meldeza.pf.dialogs.help;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.meldeza.pf.R;

@Deprecated
public class IncomeHelpDialog extends Dialog {

    public IncomeHelpDialog(@NonNull Context context) {
        super(context, R.style.AlertDialogTheme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_dialog_income);
    }
}
