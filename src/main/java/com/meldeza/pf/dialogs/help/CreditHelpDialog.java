/*
 * Shows the credit help layout in a plain Dialog with the alert theme. It sets no key or click
 * listeners, so the Dialog class's default Back and cancel behaviour applies.
 */
package com.meldeza.pf.dialogs.help;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.meldeza.pf.R;

@Deprecated
public class CreditHelpDialog extends Dialog {

    public CreditHelpDialog(@NonNull Context context) {
        super(context, R.style.AlertDialogTheme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_dialog_credit);
    }
}
