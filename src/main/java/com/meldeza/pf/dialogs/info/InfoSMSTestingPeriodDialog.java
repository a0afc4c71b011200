/*
 * Shows a fixed informational layout with a single close button. The prompt and the button use the
 * app's medium typeface and the three body texts use the regular one. The back key is ignored, so
 * the close button is the only way to dismiss it.
 */
package com.meldeza.pf.dialogs.info;

import android.app.Dialog;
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

public class InfoSMSTestingPeriodDialog extends Dialog implements View.OnClickListener {

    public InfoSMSTestingPeriodDialog(@NonNull Context context) {
        super(context, R.style.AlertDialogTheme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_dialog_sms_testing_period);

        Button btnClose = (Button) findViewById(R.id.btn_close);
        btnClose.setOnClickListener(this);

        // One Typeface variable is reused: medium first for the heading and button, then regular
        // for the body lines.
        Typeface tf = App.getMediumTypeface();
        Utils.setTypeface(this, R.id.tv_prompt, tf);
        btnClose.setTypeface(tf);
        tf = App.getRegularTypeface();
        Utils.setTypeface(this, R.id.text1, tf);
        Utils.setTypeface(this, R.id.text2, tf);
        Utils.setTypeface(this, R.id.text3, tf);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_close:
                UI.btnClick(() -> dismiss());
        }
    }

    @Override
    public void onBackPressed() {
        //disabled
    }
}
