/*
 * Displays a subscription information layout whose only exit is its close button, which passes
 * dismissal to UI.btnClick.
 */
package com.meldeza.pf.dialogs.info;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import com.meldeza.common.ui.UI;
import com.meldeza.pf.R;

public class InfoSubscribeDialog extends Dialog implements View.OnClickListener {

    public InfoSubscribeDialog(@NonNull Context context) {
        super(context, R.style.AlertDialogTheme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_dialog_subscribe);
        findViewById(R.id.btn_close).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_close:
                UI.btnClick(() -> dismiss());
        }
    }

    /**
     * Left empty without calling super, so Dialog's default back handling, which would close the
     * dialog, never runs.
     */
    @Override
    public void onBackPressed() {
        //disabled
    }
}
